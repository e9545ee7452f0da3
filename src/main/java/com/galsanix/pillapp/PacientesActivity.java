package com.galsanix.pillapp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Patient list fed by a CursorLoader on the Pacientes table. Clicks and the context menu store the
 * chosen row before any dialog or intent uses it.
 */
public class PacientesActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private mSimpleCursorAdapter adapter;
	private static final String TABLA = "Pacientes";
	private static final Uri CONTENT_URI = Uri.parse("content://" + MyContentProvider.authority + "/"+ TABLA);
	private String seleccionStr;
	/**
	 * Set by a list click or a context menu choice before dialogs 1 and 2 are shown. The dialog
	 * callbacks and onPrepareDialog read these fields, so they must be assigned first.
	 */
	private Long seleccionId;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.listado_no_title);

		ListView listView = (ListView) findViewById(R.id.listado);
		listView.setOnItemClickListener(new ManejadorListView());
		registerForContextMenu(listView);  //menú contextual

		//propiedades del ListView

		getSupportLoaderManager().initLoader(0, null, this);		
		// The adapter starts with no cursor. The loaded cursor reaches it only through
		// onLoadFinished.
		adapter = new mSimpleCursorAdapter(this,
				new String [] {"nombre"},
				new int [] {R.id.texto_fila});

		listView.setAdapter(adapter);

		// The selection outlives a recreation: a dialog restored open still acts on it.
		if (savedInstanceState != null) {
			seleccionId = (Long) savedInstanceState.getSerializable("seleccionId");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("seleccionId", seleccionId);
	}

	
	// ------ Indica si el paciente tiene alarmas (para mostrar un icono u otro):

	private Boolean tieneAlarmas(long idPaciente) {
		
		//Consulta a la BD todas las alarmas del paciente
		
		Uri uri = Uri.parse("content://" + MyContentProvider.authority + "/Alarmas");
		// One query per call. bindView calls this for every row shown, so each visible patient
		// costs a query on the UI thread.
		Cursor c = getContentResolver().query(uri,
				new String[] {"_id"},
				"idPaciente = ?",
				new String[] {Long.toString(idPaciente)},
				"_id");

		Boolean b;

		// Any matching row at all counts as having alarms. The cursor is closed on both branches.
		if (c.moveToFirst()) {
			c.close();
			b = true;
		} else {
			c.close();    
			b = false;
		}

		return b;
		
	}

	
	
	
	// --------- Búsqueda Before Honeycomb:
	
	private void buscar(int tabla, String campo) {
		
		Intent intent = new Intent(PacientesActivity.this, SearchActivity.class);
		intent.putExtra("tabla", tabla);
		intent.putExtra("campo", campo);
		startActivity(intent);
		
	}

	
	
	
	// --- Lanza el buscador cuando se pulsa el botón físico
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {  

		// The search key opens search but still falls through to the default key handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {  

			buscar(SearchActivity.PACIENTES, "nombre");

		}  

		return super.onKeyDown(keyCode, event);  


	}  






	// ---------------------- Métodos de y para el diálogo ------------------------

	private class ManejadorDialogResult implements OnDialogPacientesResult {

		@Override
		public void onDataUpdate(String str) {

			ContentValues v = new ContentValues();

			v.put("nombre", str);
			// Updates only the row at CONTENT_URI/id of the last selected patient.
			getContentResolver().update( Uri.parse(CONTENT_URI+"/"+String.valueOf(seleccionId)), v, null, null );

		}


		@Override
		public void onDataInsert(String str) {

			ContentValues v = new ContentValues();

			v.put("nombre", str);

			getContentResolver().insert(CONTENT_URI, v);

		}

		
		// No usado aquí
		
		@Override
		public void onDataDeleteChild() {


		}

		
		@Override
		public void onDataDelete() {
			
			
			// Deletion is refused while any alarm has this idPaciente, so no alarm is left
			// pointing at a removed patient.
			if (!tieneAlarmas(seleccionId)) {
				
				getContentResolver().delete( Uri.parse(CONTENT_URI+"/"+String.valueOf(seleccionId)), null, null );
				
			} else {
				
				Toast.makeText(PacientesActivity.this, R.string.el_paciente_tiene_alarmas, Toast.LENGTH_LONG).show();
				
			}

		}
	}





	// --------- Listener click listado

	private class ManejadorListView implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			// This is the row's _id from the adapter, not its position in the list.
			seleccionId = id;
			
			// Usamos come query el id como número de fila en la tabla, sino sale de la vista!
			Cursor c = getContentResolver().query(Uri.parse(CONTENT_URI+"/"+seleccionId), null, null, null, null);
			
			// If the row is gone, seleccionStr keeps its previous value and that name is passed
			// on.
			if (c.moveToFirst()) {

				seleccionStr = c.getString(c.getColumnIndex("nombre"));
				

			}


			// Sólo cierre explícito del cursor secundario

			c.close();

			Intent intent = new Intent(PacientesActivity.this, AlarmasActivity.class);

			//Este intent lleva el id (para el query y la tabla de alarmas) y una cadena para el nombre
			
			intent.putExtra("id", id);
			intent.putExtra("nombre", seleccionStr);
			startActivity(intent);

		}
	}






	// -------- Creación del diálogo (nuevo, editar, eliminar)

	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// The id is also the mode passed to DialogoEdicionGenerico. Any other id returns
		// null.
		switch(id) {

		case Constantes.DIALOG_NEW :

			dialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_NEW, getString(R.string.nombre_del_paciente));
			((DialogoEdicionGenerico) dialog).setOnDialogResult(new ManejadorDialogResult());

			break;

			
		case Constantes.DIALOG_EDIT :


			dialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_EDIT, getString(R.string.nombre_del_paciente));
			((DialogoEdicionGenerico) dialog).setOnDialogResult(new ManejadorDialogResult());

			break;
				

		case Constantes.DIALOG_DELETE :

			dialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE, getString(R.string.eliminar_paciente_int));
			((DialogoEdicionGenerico) dialog).setOnDialogResult(new ManejadorDialogResult());
			
			break;
			
		}

		return dialog;

	}



	// -------- El texto depende del valor guardado

	protected void onPrepareDialog(int id, Dialog dialog) {

		// showDialog builds each dialog once and reuses it, so its text must be refreshed here on
		// every show.
		switch(id) {

		
		case Constantes.DIALOG_NEW :
			
			((DialogoEdicionGenerico) dialog).setTextoEdicion("");
			
			break;
			
			
		case Constantes.DIALOG_EDIT :
			
			((DialogoEdicionGenerico) dialog).setTextoEdicion(seleccionStr);
			
			break;
		
		case Constantes.DIALOG_DELETE :
			
			((DialogoEdicionGenerico) dialog).setTextoEliminar(seleccionStr);
			break;
		}


	}




	



	//  ----------- Creación, preparación y variación de elementos del menú contextual

	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the _id of the long-pressed row because the adapter's cursor includes _id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		
		// --- Id mediante el que buscar el String
		
		seleccionId = info.id;
		

		Cursor c = getContentResolver().query(Uri.parse(CONTENT_URI+"/"+seleccionId), null, null, null, null);
		
		
		if (c.moveToFirst()) {

			seleccionStr = c.getString(c.getColumnIndex("nombre"));
			
			

		}

		c.close();


		// Gestiona selección del menú contextual

		if(item.getItemId() == R.id.editar) {

			showDialog(Constantes.DIALOG_EDIT); 
			
			
		} else if (item.getItemId() == R.id.eliminar) {

			showDialog(Constantes.DIALOG_DELETE);
		
		
		} else if (item.getItemId() == R.id.entrar) {

			Intent i = new Intent(this, AlarmasActivity.class);

			//Este intent lleva tanto el id como el nombre para el query y la tabla de alarmas
			
			i.putExtra("id", seleccionId); 
			i.putExtra("nombre", seleccionStr);
			startActivity(i);


		} 

		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle(R.string.pacientes);
		inflater.inflate(R.menu.context_menu, menu);

		// Textos propios de pacientes para las opciones editar y eliminar

		MenuItem menuItem = menu.findItem(R.id.editar);
		// The shared context menu layout is reused, with the edit and delete items renamed for
		// patients.
		menuItem.setTitle(getString(R.string.cambiar_nombre));
		menu.findItem(R.id.eliminar).setTitle(R.string.eliminar_paciente);

	}

	// ---------------- Creación del menú de opciones

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_opciones_pacientes, menu);

		return true;  

	}  




	// ---------- Pulsación de elementos del menú de opciones

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Caso especial Nuevo: administrar resultado del diálogo en el evento click del OK del
		// OK del diálogo.

		if (item.getItemId() == R.id.nuevo) {

			showDialog(Constantes.DIALOG_NEW);
			
		} else if (item.getItemId() == R.id.buscar){

			buscar(SearchActivity.PACIENTES, "nombre");

		} else if (R.id.home == item.getItemId()) {

			// Esto asegura que se llegue al activity principal sin otros intents intermedios.

			Intent intent = new Intent(PacientesActivity.this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and drops the activities above it
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		} else if (android.R.id.home == item.getItemId()){

			Intent intent = new Intent(PacientesActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		} else {

			// Asegura el manejo por defecto

			return super.onOptionsItemSelected(item);

		} 

		return true;

	} 



	// --------- Clase genérica para rellenar los ListView o Spinner de la app:
	// añade el icono al ListView de pacientes

	private class mSimpleCursorAdapter extends SimpleCursorAdapter {

		public mSimpleCursorAdapter(Context context, String [] from, int[] to) {

			// Row layout with an icon. The cursor stays null until the loader delivers one, and
			// flags 0 means no automatic requery or observer.
			super(context, R.layout.fila_listado_icono, null, from, to, 0);
			
		}

		@Override
		public void bindView(View row, Context context, Cursor cursor) {

			ImageView iv = (ImageView) row.findViewById(R.id.icono_fila);

			// The icon is set before the superclass binds the name. This reads _id, so the
			// projection must include it.
			if (tieneAlarmas(cursor.getLong(cursor.getColumnIndex("_id")))) {

				iv.setImageResource(R.drawable.ic_list_alarma_activado);

			} else {

				iv.setImageResource(R.drawable.ic_list_alarma_desactivado);

			}

			super.bindView(row, context, cursor);

		}


	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// sólo necesitamos el nombre del paciente, pero el Id es indispensable
		// para localizar al paciente en los listeners

		String [] projection = new String [] { 
				"_id",
				"nombre"};

		// No selection or sort order: every patient, in the provider's default order.
		CursorLoader loader = new CursorLoader(this, CONTENT_URI, projection, null, null, null);
		return loader;
	}




	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// swapCursor does not close the old cursor. The loader owns and closes it.
		adapter.swapCursor(data);

	}




	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Drops the reference so the adapter never reads a cursor the loader has closed.
		adapter.swapCursor(null);

	}




}
