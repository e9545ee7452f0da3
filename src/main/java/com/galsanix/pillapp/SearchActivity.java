package com.galsanix.pillapp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Actividad para mostrar lista filtrada de pacientes, tratamientos, etc, para elegir
 */
public class SearchActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private SimpleCursorAdapter adapter;

	public static final int PACIENTES = 0;
	public static final int MEDICAMENTOS = 1;
	public static final int DOSIS = 2;
	public static final int LIS_TRATAMIENTOS = 3;
	private static final Uri CONTENT_URI_TRATAMIENTOS = Uri.parse("content://" +
			MyContentProvider.authority + "/" + TablasBD.TABLA_TRATAMIENTOS);
	/**
	 * Entries must stay in the same order as PACIENTES, MEDICAMENTOS, DOSIS and LIS_TRATAMIENTOS,
	 * because those constants and the "tabla" extra are used as indexes into this array.
	 */
	private static final Uri CONTENT_URI[] = {Uri.parse("content://" + MyContentProvider.authority +
			"/" + TablasBD.TABLA_PACIENTES), Uri.parse("content://" +
			MyContentProvider.authority + "/" + TablasBD.TABLA_MEDICAMENTOS),
			Uri.parse("content://" + MyContentProvider.authority + "/" + TablasBD.TABLA_DOSIS),
			Uri.parse("content://" +	MyContentProvider.authority +
			"/" + TablasBD.TABLA_LIS_TRATAMIENTOS)};
	private int tabla;
	private String campo;
	private int parentActivity;
	public static final int CONTEXT_MENU_NUEVO_PACIENTE = 1;
	public static final int CONTEXT_MENU_NUEVO_MEDICAMENTO = 2;
	public static final int CONTEXT_MENU_NUEVA_DOSIS = 3;
	public static final int CONTEXT_MENU_NUEVO_TRATAMIENTO = 4;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_activity_layout);
		/* Se recogen argumentos */
		Bundle mensajes = getIntent().getExtras();
		// A missing "tabla" extra reads as 0, which selects the Pacientes table.
		tabla = mensajes.getInt("tabla");
		campo = mensajes.getString("campo");
		// This code picks the icon, the title, the click action and the menu option.
		// REQ_BUSCAR_MEDICAMENTOS and REQ_CAMBIAR_MEDICAMENTO both select medications, but only
		// the latter offers creating a new one; the two dose codes work the same way.
		parentActivity = mensajes.getInt("requestCode");
		/* Se inicializa el Loader */
		getSupportLoaderManager().initLoader(0, null, this);
		/* Configurar adaptador del listview */
		adapter = new SimpleCursorAdapter(this, R.layout.fila_busqueda, null,
				new String[] {campo}, new int[] {R.id.texto_fila}, 0);
		/* Referencias a views */
		ListView listView = (ListView)findViewById(R.id.listado);
		ImageView icono = (ImageView)findViewById(R.id.icono_busqueda);
		TextView titulo = (TextView)findViewById(R.id.texto_busqueda);
		/* Icono y titulo segun la actividad que solicita la busqueda */
		switch (parentActivity) {
		case Constantes.REQ_BUSCAR_MEDICAMENTOS:
		case Constantes.REQ_CAMBIAR_MEDICAMENTO: //Medicamentos
			icono.setImageResource(R.drawable.ic_lupa_pildora);
			titulo.setText(R.string.selecciona_medicamento);
			break;
		case Constantes.REQ_BUSCAR_DOSIS:
		case Constantes.REQ_CAMBIAR_DOSIS: //Dosis
			icono.setImageResource(R.drawable.ic_lupa_dosis);
			titulo.setText(R.string.selecciona_horario);
			break;
		case Constantes.REQ_BUSCAR_TRATAMIENTOS: //Tratamientos
			icono.setImageResource(R.drawable.ic_lupa_estetoscopio);
			titulo.setText(R.string.selecciona_tratamiento);
			break;
		case Constantes.REQ_BUSCAR_PACIENTE: //Pacientes
			icono.setImageResource(R.drawable.ic_lupa_perfil);
			titulo.setText(R.string.selecciona_paciente);
		}
		//Filtro del listview
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String cadena = "";
				if (constraint != null) {
					cadena = constraint.toString();
				}
				// Filtering always matches on the nombre column, whatever campo names. The pattern
				// cadena + "%" keeps the names that start with the typed text, so "ab" matches "ab"
				// and "abc".
				Cursor c = getContentResolver().query(CONTENT_URI[tabla], new String[] {campo, "_id"},
						"nombre LIKE ?", new String[] {cadena + "%"}, campo);
				return c;
			}
		});
		// Typing in the list goes through the FilterQueryProvider above, which runs a new query
		// instead of filtering the loaded rows.
		listView.setTextFilterEnabled(true);
		listView.setAdapter(adapter);
		//Si se pulsa algun elemento de los previamente cargados en la lista
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//Se envia de vuelta el resultado
				Intent intent = new Intent();
				/* El id de cada registro se devulve con el resultado por si se necesita */
				intent.putExtra("id", id);
				/* El contenido del registro seleccionado */
				TextView tv = (TextView)view;
				// This reads the row text straight from the view, so the row layout's root must be
				// a TextView.
				String texto = tv.getText().toString();
				intent.putExtra("nombre", texto);
				switch (parentActivity) {
				case Constantes.REQ_BUSCAR_MEDICAMENTOS:
				case Constantes.REQ_BUSCAR_DOSIS:
					setResult(RESULT_OK, intent);
					finish();
					break;
				// A treatment can be returned only if its data is complete.
				case Constantes.REQ_BUSCAR_TRATAMIENTOS: //Comprobar tratamiento cargado
					Cursor c = getContentResolver().query(CONTENT_URI_TRATAMIENTOS, new String[] 
							{"idMedicamento", "idDosis"}, 
							"idTratamiento = ?", new String[] {Long.toString(id)}, null);
					// Only the first Tratamientos row of the selected treatment is checked.
					c.moveToFirst();
					long idMed = c.getLong(c.getColumnIndex("idMedicamento"));
					long idDos = c.getLong(c.getColumnIndex("idDosis"));
					c.close();
					// Zero is the schema default for idMedicamento and idDosis, so it means that
					// link was never set.
					if (idMed == 0 || idDos == 0) {
						Toast.makeText(SearchActivity.this, R.string.el_tratamiento_esta_incompleto, 
								Toast.LENGTH_LONG).show();
					} else {
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				// Patients open AlarmasActivity instead of returning a result. This activity is
				// not finished, so it stays on the back stack.
				case Constantes.REQ_BUSCAR_PACIENTE: //Cargar paciente y editar
					intent.setClass(SearchActivity.this, AlarmasActivity.class);
					startActivity(intent);
					break;
				case Constantes.REQ_CAMBIAR_MEDICAMENTO:
				case Constantes.REQ_CAMBIAR_DOSIS:
					setResult(RESULT_OK, intent);
					finish();
					break;
				}
			}
		});
	}

	/**
	 * Genera menu de opciones
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//La opcion para crear un nuevo registro depende de la tabla
		switch (parentActivity) {
		case Constantes.REQ_BUSCAR_PACIENTE: //Nuevo paciente
			MenuItem menuNuevoPaciente = menu.add(Menu.NONE, CONTEXT_MENU_NUEVO_PACIENTE, 
					1, R.string.nuevo_paciente);
			menuNuevoPaciente.setIcon(getResources().getDrawable(
					R.drawable.ic_action_add_perfil));
			// setShowAsAction exists only from API level 11 onward.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menuNuevoPaciente.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|
						MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			break;
		case Constantes.REQ_BUSCAR_TRATAMIENTOS: //Ir a tratamientos
			MenuItem menuNuevoTratamiento = menu.add(Menu.NONE, CONTEXT_MENU_NUEVO_TRATAMIENTO, 
					1, R.string.ir_a_tratamientos);
			menuNuevoTratamiento.setIcon(getResources().getDrawable(
					R.drawable.ic_action_estetoscopio));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menuNuevoTratamiento.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|
						MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			break;
		case Constantes.REQ_CAMBIAR_MEDICAMENTO: //Nuevo medicamento
			MenuItem menuNuevoMedicamento = menu.add(Menu.NONE, CONTEXT_MENU_NUEVO_MEDICAMENTO, 
					1, R.string.nuevo_medicamento);
			menuNuevoMedicamento.setIcon(getResources().getDrawable(
					R.drawable.ic_action_add_medicamentos));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menuNuevoMedicamento.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|
						MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			break;
		case Constantes.REQ_CAMBIAR_DOSIS: //Nueva dosis
			MenuItem menuNuevaDosis = menu.add(Menu.NONE, CONTEXT_MENU_NUEVA_DOSIS, 
					1, R.string.nuevo_horario);
			menuNuevaDosis.setIcon(getResources().getDrawable(
					R.drawable.ic_action_add_dosis));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				menuNuevaDosis.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|
						MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			break;
		}
		return true;
	}

	/**
	 * Gestiona la seleccion de opciones del menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case CONTEXT_MENU_NUEVO_PACIENTE: //Nuevo paciente
			// Opens the managed dialog built in onCreateDialog with the same id.
			showDialog(Constantes.DIALOG_NEW);
			break;
		case CONTEXT_MENU_NUEVO_MEDICAMENTO: //Nuevo medicamento
			intent = new Intent(this, EdicionMedicamentosActivity.class);
			intent.putExtra("id", -1L);
			// These request codes must match the cases in onActivityResult. An id of -1 asks the
			// editor for a new record.
			startActivityForResult(intent, Constantes.REQ_NUEVO_MEDICAMENTO);
			break;
		case CONTEXT_MENU_NUEVA_DOSIS: //Nueva dosis
			intent = new Intent(this, EdicionDosisActivity.class);
			intent.putExtra("id", -1L);
			startActivityForResult(intent, Constantes.REQ_NUEVA_DOSIS);
			break;
		case CONTEXT_MENU_NUEVO_TRATAMIENTO: //Ir a tratamientos
			startActivity(new Intent(this, TratamientosActivity.class));
			break;
		default:
			return super.onOptionsItemSelected(item); //Opciones comunes
		}
		return true;
	}

	/**
	 * Crear dialogo que contiene un campo para escribir texto
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog miDialog = null;
		switch (id) {
		case Constantes.DIALOG_NEW: //Dialogo para insertar elemento en tabla pacientes
			DialogoEdicionGenerico dialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_NEW, 
					getString(R.string.nombre_del_paciente));
			dialog.setOnDialogResult(new ManejadorDialogResult());
			miDialog = dialog;
			break;
		}
		return miDialog;
	}

	/**
	 * Manejador de resultados del dialogo
	 */
	private class ManejadorDialogResult implements OnDialogPacientesResult {
		@Override
		public void onDataInsert(String nombre) { //Insertar nuevo registro
			ContentValues values = new ContentValues();
			values.put("nombre", nombre);
			getContentResolver().insert(CONTENT_URI[PACIENTES], values); //Insertar en pacientes
			// The new patient shows up through the loader's cursor; this call only redraws the
			// current rows.
			adapter.notifyDataSetChanged(); //Actualizar lista
		}
		@Override
		public void onDataUpdate(String nombre) {} //No se requiere 
		@Override
		public void onDataDelete() {} //No se requiere
		@Override
		public void onDataDeleteChild() {} //No se requiere
	}
	
	/**
	 * Recibe los resultados de las subactividades para insertar nuevos registros
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = new Intent();
		ContentValues values = null;
		String[] campos;
		String[] datos;
		long id;
		Uri uri;
		switch (requestCode) {
		case Constantes.REQ_NUEVO_MEDICAMENTO:
			if (resultCode == RESULT_OK) {
				values = new ContentValues();
				// "campos" and "datos" are paired by index. The loop runs over datos, so campos
				// needs at least as many entries.
				campos = data.getStringArrayExtra("campos");
				datos = data.getStringArrayExtra("datos");
				for (int i=0; i<datos.length; i++) {
					values.put(campos[i], datos[i]);
				}
				uri = getContentResolver().insert(CONTENT_URI[MEDICAMENTOS], values);
				// The provider's insert URI ends with the new row id, for example
				// ".../Medicamentos/12" gives 12.
				id = Long.parseLong(uri.getLastPathSegment());
				intent.putExtra("id", id);
				setResult(RESULT_OK, intent);
				// A newly created record is sent back to the caller as if it had been picked from
				// the list, and the search closes.
				finish();
			}
			break;
		case Constantes.REQ_NUEVA_DOSIS:
			if (resultCode == RESULT_OK) {
				values = new ContentValues();
				campos = data.getStringArrayExtra("campos");
				datos = data.getStringArrayExtra("datos");
				for (int i=0; i<datos.length; i++) {
					values.put(campos[i], datos[i]);
				}
				uri = getContentResolver().insert(CONTENT_URI[DOSIS], values);
				id = Long.parseLong(uri.getLastPathSegment());
				intent.putExtra("id", id);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// "_id" is required by SimpleCursorAdapter; campo is the column shown and sorted on.
		String[] projection = {"_id", campo};
		CursorLoader cursorLoader = new CursorLoader(this,
				CONTENT_URI[tabla], projection, null, null, campo);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		/* Asignar cursor al adaptador */
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		/* Invalidar cursor del adaptador */
		adapter.swapCursor(null);
	}

}
