package com.galsanix.pillapp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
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

public class MedicamentosActivity extends FragmentActivity implements
LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TABLA = "Medicamentos";
	private static final Uri CONTENT_URI = Uri.parse("content://" + MyContentProvider.authority + "/" + TABLA);
	
	private mSimpleCursorAdapter adapter;
	
	/**
	 * These fields are shared state. List clicks, the context menu and search results set them,
	 * and the delete dialog and the update path read them later.
	 */
	private Long seleccionId; // Variable que almacena la selección
	private String seleccionStr; // Variable que almacena la selección

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Para eliminar el titlebar
		setContentView(R.layout.listado_no_title);
	
        ListView list_pacientes = (ListView) findViewById(R.id.listado);
        
        // Establecer el listener al listado
        list_pacientes.setOnItemClickListener(new ManejadorClick());
        
        // Registra el menú contextual
        registerForContextMenu(list_pacientes);
		
		// Para mostrar los datos
		adapter = new mSimpleCursorAdapter(this,
                new String[] {"nombre"}, new int[] {R.id.texto_fila});

		// Loader 0 calls back into this activity, which supplies the Medicamentos cursor to the
		// adapter.
		this.getSupportLoaderManager().initLoader(0, null, this);

		// Establecer adaptador al ListView
		list_pacientes.setAdapter(adapter);
		
		// The selection outlives a recreation: an edit result still updates that row.
		if (savedInstanceState != null) {
			seleccionId = (Long) savedInstanceState.getSerializable("seleccionId");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("seleccionId", seleccionId);
	}
	
	// Manejador de acciones del click para la búsqueda
		private void buscar(int tabla, String campo) {
			// Inent que inicia la activity para seleccionar una fila del listado
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("tabla", tabla);
			intent.putExtra("campo", campo);
			// The requestCode extra matches the request code handled in onActivityResult.
			intent.putExtra("requestCode", Constantes.REQ_BUSCAR_MEDICAMENTOS);
			startActivityForResult(intent, Constantes.REQ_BUSCAR_MEDICAMENTOS);
		}
		
		// Manejador de acciones del click para editar
		private void abrirEdicion(Long id) {
			// Inent que inicia la activity para seleccionar una fila del listado
			Intent intent = new Intent(this, EdicionMedicamentosActivity.class);
			// An id of -1 opens the editor for a new medicine, which onActivityResult turns into
			// an insert.
			intent.putExtra("id", id); // id vale -1 si el objetivo es insertar
			startActivityForResult(intent, Constantes.REQ_EDITAR_MEDICAMENTOS);
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			
			switch(requestCode) {
			case Constantes.REQ_BUSCAR_MEDICAMENTOS: // Si viene de Buscar
				
				if(resultCode==RESULT_OK) {
					// If "id" is missing, the default is resultCode, which is RESULT_OK (-1) here,
					// so the editor opens in insert mode.
					seleccionId = data.getLongExtra("id", resultCode);
					seleccionStr = data.getStringExtra("nombre");
					abrirEdicion(seleccionId); // Abrir la edición al mismo tiempo
				}
				
				break;
			case Constantes.REQ_EDITAR_MEDICAMENTOS:		//Abrir reedición/nuevo
				if(resultCode==RESULT_OK) {
					// A returned id other than -1 means an edit. The row updated is seleccionId,
					// not the returned id, so seleccionId must still hold the row that was opened.
					if(data.getLongExtra("id", -1)!=-1) {
						// Existe ID, entonces es una reedición: UPDATE
						actualizaMedicamento(this, data, seleccionId);
					} else {
						// No existe ID, entoces es para nuevo: INSERT
						// Primero construye el ContentValues con la respuesta contenida en intent
						ContentValues values = new ContentValues();
						// campos and datos are parallel arrays: campos[i] names the column for
						// datos[i], and datos needs at least campos.length entries.
						String[] campos = data.getStringArrayExtra("campos");
						String[] datos = data.getStringArrayExtra("datos");
						for(int i=0; i<campos.length; i++) {
							values.put(campos[i], datos[i]);
						}
						getContentResolver().insert(CONTENT_URI, values);
						
					}
				}
				break;
			}
			
		}
		
		

		
		public static void actualizaMedicamento(Context context, Intent data, long idDosis) {
			// Primero construye el ContentValues con la respuesta contenida en intent
			ContentValues values = new ContentValues();
			String[] campos = data.getStringArrayExtra("campos");
			String[] datos = data.getStringArrayExtra("datos");
			for(int i=0; i<campos.length; i++) {
				values.put(campos[i], datos[i]);
			}
			context.getContentResolver().update(Uri.parse(CONTENT_URI+"/"+idDosis), values, null, null);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// super still runs, so default key handling continues after the search opens.
			if(keyCode==KeyEvent.KEYCODE_SEARCH) {
				buscar(SearchActivity.MEDICAMENTOS, "nombre");
			}
			return super.onKeyDown(keyCode, event);
		}
			
		static final int DIALOG_ELIMINAR = 2;
		
		// Manejo del diálogo
		protected Dialog onCreateDialog(int id) {
	        Dialog dialog=null;
	        DialogoEdicionGenerico dlgGen;
	        
	        switch(id) {
	        case DIALOG_ELIMINAR:
	        		dlgGen = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE, getString(R.string.eliminar_medicamento_int));
	        		dlgGen.setOnDialogResult(new ManejadorDialogResult());
	        		dialog = dlgGen;
	        		break;
	        }
	        return dialog;
	    }
		
		// Prepara el diálogo al abrir
		protected void onPrepareDialog(int id, Dialog dialog) {
			// onCreateDialog builds the dialog once per id, so the name of the current selection
			// has to be set here each time it opens.
			switch(id) {
			case DIALOG_ELIMINAR:
				((DialogoEdicionGenerico)dialog).setTextoEliminar(seleccionStr);
				break;
			}
		}

		// Listener para el diálogo
		private class ManejadorDialogResult implements OnDialogPacientesResult {

			@Override
			public void onDataUpdate(String nombre) {
				// No se necesita para la edición
			}
			
			@Override
			public void onDataInsert(String newname) {
				// No se necesita para la inserción
				
			}

			@Override
			public void onDataDelete() {
				// A medicine is deleted only when no Alarmas row and no Tratamientos row
				// references it. The alarm check runs first, so its message wins when both apply.
				if(!tieneAlarmas(seleccionId)) {
					if(!tieneTratamientos(seleccionId)) {
						// Elimina la fila tanto en el listado como en la base de datos en un solo paso
						getContentResolver().delete(Uri.parse(CONTENT_URI+"/"+seleccionId), null, null);
					} else {
						// El medicamento está siendo usado en un tratamiento, no se puede eliminar
						Toast.makeText(MedicamentosActivity.this, R.string.el_medicamento_esta_siendo_usado_tratamiento, Toast.LENGTH_SHORT).show();
					}
				} else {
					// El medicamento está siendo usado por una alarma, no se puede eliminar
					Toast.makeText(MedicamentosActivity.this, R.string.el_medicamento_esta_siendo_usado_alarma, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onDataDeleteChild() {
				
			}
		}
		
		// Clase para manejar las acciones cuando se selecciona un medicamento del listado
		private class ManejadorClick implements AdapterView.OnItemClickListener {

			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The adapter id is the _id column, because the loader projects BaseColumns._ID.
				seleccionId = id; // Toma el Id de la lista
				
				// Se obtiene el string correspondiente al item pulsado
				Cursor c = getContentResolver().query(CONTENT_URI, new String[] {"nombre"}, "_id = ?", new String[] {Long.toString(id)}, "_id");
				// If no row matches, seleccionStr keeps its previous value.
				if(c.moveToFirst()) {
					seleccionStr = c.getString(c.getColumnIndex("nombre"));
				}
				c.close();
				
				abrirEdicion(seleccionId);
			}
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			AdapterView.AdapterContextMenuInfo adapterMenuInfo= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// The row is read from the context-menu info, so it does not depend on any earlier
			// click.
			seleccionId = adapterMenuInfo.id; // Toma el Id
			// Se obtiene el string correspondiente al item pulsado
			Cursor c = getContentResolver().query(Uri.parse(CONTENT_URI+"/"+seleccionId), null, null, null, null);
			if(c.moveToFirst()) {
				seleccionStr = c.getString(c.getColumnIndex("nombre"));
			}
			c.close();
			
			if (item.getItemId() == R.id.editar) {
				abrirEdicion(seleccionId);
			} else if (item.getItemId() == R.id.eliminar) {
				showDialog(DIALOG_ELIMINAR);
			}
			return super.onContextItemSelected(item);
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.context_menu, menu);
		    menu.setHeaderTitle(R.string.medicamentos);
		    // The entrar item is removed from the shared context_menu; only edit and delete apply
		    // here.
		    menu.removeItem(R.id.entrar);
		    menu.findItem(R.id.editar).setTitle(R.string.editar_medicamento);
		    menu.findItem(R.id.eliminar).setTitle(R.string.eliminar_medicamento);
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.menu_opciones_medicamentos, menu);
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean res = true;
			if (item.getItemId() == R.id.nuevo) {
				// Añadir a las opciones del menú
				abrirEdicion(-1L); //-1 indica que queremos nueva medicamento
			} else if (item.getItemId() == R.id.buscar) {
				buscar(SearchActivity.MEDICAMENTOS, "nombre");
			} else if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP returns to an existing MainActivity and finishes the activities above
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				res = true;
			} else {
				res = super.onOptionsItemSelected(item);
			}
			return res;
		}		
		
		private class mSimpleCursorAdapter extends SimpleCursorAdapter  {

		   public mSimpleCursorAdapter(Context context, String[] from, int[] to) {

		      // The adapter starts with no cursor and flags 0, so the list is empty until the
		      // loader delivers data.
		      super(context, R.layout.fila_listado_icono, null, from, to, 0);
		   }

		   @Override
		   public void bindView(View view, Context context, Cursor cursor) {

			   // Icono
			   ImageView iv = (ImageView) view.findViewById(R.id.icono_fila);
			   
			   // The alarma column must be in the onCreateLoader projection. A value of 1 shows
			   // the active icon; any other value shows the inactive one.
			   if (cursor.getInt(cursor.getColumnIndex("alarma")) == 1) {
				   // Alarma activada
				   iv.setImageResource(R.drawable.ic_list_pildora_activado);
			   } else {
				   // Alarma descativada
				   iv.setImageResource(R.drawable.ic_list_pildora_desactivado);
			   }

		      // Establece el nombre en el TextView
		      super.bindView(view, context, cursor);
		   }
		}
		
		//Verifica si el medicamento está siendo usado por una alarma
		private Boolean tieneAlarmas(long idMedicamento) {
			// Only whether at least one referencing row exists matters. Any match returns true.
			final Uri CONTENT_URI_2 = Uri.parse("content://" + MyContentProvider.authority + "/Alarmas");
			Cursor c = getContentResolver().query(CONTENT_URI_2, new String[] {"_id"}, "idMedicamento = ?", new String[] {Long.toString(idMedicamento)}, "_id");
			Boolean res;
			if(c.moveToFirst()) {
				res = true;
				c.close();
			} else {
				res = false;
				c.close();
			}
			return res;
		}
		
		//Verifica si el medicamento está siendo usado por un tratamiento
		private Boolean tieneTratamientos(long idMedicamento) {
			final Uri CONTENT_URI_2 = Uri.parse("content://" + MyContentProvider.authority + "/Tratamientos");
			Cursor c = getContentResolver().query(CONTENT_URI_2, new String[] {"_id"}, "idMedicamento = ?", new String[] {Long.toString(idMedicamento)}, "_id");
			Boolean res;
			if(c.moveToFirst()) {
				res = true;
				c.close();
			} else {
				res = false;
				c.close();
			}
			return res;
		}

		/**
		 * CursorAdapter requires the _id column. The alarma column feeds the row icon.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			
			// Columnas de la tabla que se mostrarán en el listado
			String[] projection = {BaseColumns._ID, "nombre", "alarma"};
			
			// Esto es lo que el CursorLoader construirá
			CursorLoader cursorLoader = new CursorLoader(this, CONTENT_URI, projection, null, null, null);
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// swapCursor does not close the old cursor; the loader owns and closes it.
			adapter.swapCursor(data);
			
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// The reference is dropped so the adapter never reads a cursor the loader is closing.
			adapter.swapCursor(null);
		}
		
}
