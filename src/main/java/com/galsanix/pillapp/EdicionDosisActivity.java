package com.galsanix.pillapp;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Edits one row of the Dosis table and hands the result back to the caller instead of writing it.
 * Callers must pass a long extra "id": -1 opens a blank record, and any other value loads that
 * row. On save, the result Intent carries "id", "campos" and "datos", where datos[i] is the value
 * for campos[i].
 */
public class EdicionDosisActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	// Definicion de la tabla trabajada en este activity
	private static final String TABLA = "Dosis";

	// Campos utilizados para devolver el resultado de la edicion de datos
	private static final String[] campos = { "nombre", "horarios", "descansos",
			"diasActivos", "diasDescanso", "fechaInicio" };

	// Definicion del content URI para acceder a los datos de la tabla
	private static final Uri CONTENT_URI = Uri.parse("content://"
			+ MyContentProvider.authority + "/" + TABLA);

	private ListView listViewHorarios;
	private CheckBox modoDescanso;
	private EditText nombreDosis;
	private Long idParent;

	// Adapter
	private miBaseAdapter adapter;

	// Variables auxiliares
	private int seleccion = -1; // Se almacena la posicion del elemento
								// seleccionado de la listView
	private int horaSeleccionada;
	private int minutoSeleccionado;
	private EditText diasActivos;
	private EditText diasDescanso;
	private Button botonFechaInicio;

	// Coleccion de horarios introducidos por el usuario
	private ArrayList<String> horariosCollection;
	/**
	 * Start date as day/month/year, with a 1-based month and no zero padding, so monthOfYear 0 is
	 * stored as month 1. Empty means no date has been chosen.
	 */
	private String diaSeleccionado = "";

	// Manejador del datePickerDialog
	private DatePickerDialog.OnDateSetListener manejadorFechaSeleccionada = new DatePickerDialog.OnDateSetListener() {

		// Date takes years since 1900 and a 0-based month, so year is offset by 1900 and
		// monthOfYear is passed unchanged. The button shows the device format, while
		// diaSeleccionado keeps the fixed format that is returned.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Construimos un objeto tipo Date con la fecha elegida
			@SuppressWarnings("deprecation")
			Date date = new Date(year - 1900, monthOfYear, dayOfMonth);

			// Obtenemos un formato de texto para fecha
			DateFormat formato = android.text.format.DateFormat
					.getDateFormat(EdicionDosisActivity.this);

			// Establecemos el boton con la fecha en el formato
			botonFechaInicio.setText(formato.format(date));

			// En nuestra variable sólo guardamos la fecha en formato dd/MM/yyyy
			// (sin formateo segun la configuracion del teléfono)
			diaSeleccionado = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Definicion del layout
		setContentView(R.layout.edicion_dosis);

		// Recuperar el id del parent en caso de edición de registro
		idParent = getIntent().getExtras().getLong("id");

		// Manejador de la coleccion
		horariosCollection = new ArrayList<String>();

		// Se instancia el adaptador
		adapter = new miBaseAdapter();

		// Se recuperan las view del layout
		nombreDosis = (EditText) findViewById(R.id.nombre_dosis);
		modoDescanso = (CheckBox) findViewById(R.id.checkBox_modoDescanso);
		listViewHorarios = (ListView) findViewById(R.id.listado_horario);
		diasActivos = (EditText) findViewById(R.id.dias_activos);
		diasDescanso = (EditText) findViewById(R.id.dias_descanso);
		botonFechaInicio = (Button) findViewById(R.id.boton_fecha_inicio);

		// Creacion de los listener
		botonFechaInicio.setOnClickListener(new ManejadorClicks());
		modoDescanso
				.setOnCheckedChangeListener(new ManejadorCheckedChange());

		// Definimos los botones de acción en la actividad (guardar/cancelar)
		Button botonAceptar = (Button) findViewById(R.id.boton_guardar_dosis);
		Button botonCancelar = (Button) findViewById(R.id.boton_cancelar_dosis);
		Button botonAddTime = (Button) findViewById(R.id.boton_addTime);
		Button botonClearTime = (Button) findViewById(R.id.boton_clearTime);

		ManejadorClicks manejadorClicks = new ManejadorClicks();

		botonAceptar.setOnClickListener(manejadorClicks);
		botonCancelar.setOnClickListener(manejadorClicks);
		botonAddTime.setOnClickListener(manejadorClicks);
		botonClearTime.setOnClickListener(manejadorClicks);

		// Se añade una cabecera a la lista

		TextView header = new TextView(this);
		header.setText(R.string.horas);
		header.setTypeface(null, Typeface.BOLD);
		header.setGravity(Gravity.CENTER_HORIZONTAL);
		header.setTextSize(16);

		// Registro del menu contextual para la listView
		registerForContextMenu(listViewHorarios);

		// Creacion de manejadores para los eventos clicks y long click del
		// listView
		listViewHorarios
				.setOnItemLongClickListener(new ManejadorOnItemClickLargo());
		listViewHorarios.setOnItemClickListener(new ManejadorOnItemClick());

		// Añadimos la cabecera y vinculamos la listView al adaptador (allí se
		// crea y maneja el listado definitivo)
		listViewHorarios.addHeaderView(header, null, false);
		// The header takes list position 0, so the click listeners subtract 1 to index
		// horariosCollection. It is added before setAdapter because older ListView versions reject
		// headers added afterwards.
		listViewHorarios.setAdapter(adapter);

		/*
		 * SECCION REGISTRO EXISTENTE
		 */

		// Si hay un id diferente de -1 significa que queremos trabajar sobre un
		// registro existente y por tanto tenemos que cargar sus datos
		if (idParent != -1) {

			// La carga se debe realizar mediante el loader pero antes
			// comprobamos si hay alguna alarma relacionada
			checkAlarmas();

			// Cargamos el id de la tabla con la carga del loader, después
			// se cargarán los datos
			getSupportLoaderManager().initLoader(0, null, this);

		} else {
			// En caso contrario estamos trabajando con un registro nuevo por lo
			// que ocultaremos los elementos de descansos
			updateViewState(View.GONE);
		}
	}

	/**
	 * showDialog builds each dialog only once and reuses it. This runs before every display to
	 * load the current values, so the values given in onCreateDialog only count the first time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case Constantes.DIALOG_TIME_PICKER: // Edicion de una hora existente
			((TimePickerDialog) dialog).updateTime(horaSeleccionada,
					minutoSeleccionado);
			break;

		case Constantes.DIALOG_DATE_PICKER: // Seleccion de la fecha de inicio

			// Se inicializa una variable para almacenar los valores del dialogo
			int dia;
			int mes;
			int ano;

			// A date already picked or loaded reopens the picker on that date, otherwise on today.
			// Calendar.MONTH is 0-based, as updateDate expects.
			if (Constantes.notEmpty(diaSeleccionado)) {
				dia = Constantes.getSplitDate(diaSeleccionado, Constantes.DAY);
				mes = Constantes.getSplitDate(diaSeleccionado, Constantes.MONTH);
				ano = Constantes.getSplitDate(diaSeleccionado, Constantes.YEAR);
			} else {
				Calendar cal = Calendar.getInstance();
				dia = cal.get(Calendar.DAY_OF_MONTH);
				mes = cal.get(Calendar.MONTH);
				ano = cal.get(Calendar.YEAR);
			}

			// Actualizamos el dialogo
			((DatePickerDialog) dialog).updateDate(ano, mes, dia);

		}

		super.onPrepareDialog(id, dialog);
	}

	/**
	 * DIALOG_TIME_PICKER_CUSTOM adds hours, DIALOG_TIME_PICKER edits the selected hour,
	 * DIALOG_DATE_PICKER picks the start date, DIALOG_BASICO warns about alarms. Any other id yields
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case Constantes.DIALOG_TIME_PICKER_CUSTOM: // Alta de nuevas horas
			DialogoTimePicker customDialog = new DialogoTimePicker(this);

			customDialog.setOnTimeResult(new ManejadorOnTimePickerResult());
			dialog = customDialog;
			break;

		case Constantes.DIALOG_TIME_PICKER: // Edicion de una hora existente

			dialog = new TimePickerDialog(this,
					manejadorTimePicker, horaSeleccionada, minutoSeleccionado,
					android.text.format.DateFormat.is24HourFormat(this));
			break;

		case Constantes.DIALOG_DATE_PICKER: // Seleccion de la fecha de inicio

			// These initial values are always replaced in onPrepareDialog before the dialog is
			// shown.
			dialog = new DatePickerDialog(this,
					manejadorFechaSeleccionada, 2012, 1, 1);
			break;

		case Constantes.DIALOG_BASICO: // Aviso de alarmas que usan el horario

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Dosis");
			builder.setMessage(getString(R.string.el_horario_esta_siendo_usado_alarma) + "\n" +
							getString(R.string.los_cambios_realizados_modificaran));
			builder.setPositiveButton("Aceptar", null);

			dialog = builder.create();
			break;
		}

		return dialog;

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Creacion del menu contextual para la listView
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		// The shared context menu is reused without its "entrar" item, which leaves edit and
		// delete.
		menu.removeItem(R.id.entrar);
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	/**
	 * seleccion was set by the long-click listener just before this menu opened. A value of -1,
	 * the header, does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.editar) {
			if (seleccion != -1) {
				showDialog(Constantes.DIALOG_TIME_PICKER);
			}

		} else if (item.getItemId() == R.id.eliminar) {

			// seleccion is an int, so the hour is removed by index. The remaining hours stay
			// sorted.
			if (seleccion != -1) {
				// Eliminar registro seleccionado
				horariosCollection.remove(seleccion);
				adapter.notifyDataSetChanged();
			}

		}

		return super.onContextItemSelected(item);

	}

	/**
	 * Values come in the same order as campos. Hours are joined with "/" and the trailing slash is
	 * cut, so entries A and B give "A/B". With no hours the value is null. The rest flag is "1" or
	 * "0", and the day counts are returned as typed.
	 */
	private String[] getStringDatos() {

		// Recuperar datos de la dosis
		String nombre = nombreDosis.getText().toString();

		String horarios = "";
		for (String horas : horariosCollection) {
			horarios += horas + "/";
		}

		if (Constantes.notEmpty(horarios)) {
			horarios = horarios.substring(0, horarios.length() - 1);
		}

		if (horarios.length() == 0) {
			horarios = null;
		}

		String modoDescansoValor = "";
		if (modoDescanso.isChecked())
			modoDescansoValor = "1";
		else
			modoDescansoValor = "0";

		// Nuevos campos para las dosis con descanso
		String diasToma = diasActivos.getText().toString();
		String diasDes = diasDescanso.getText().toString();
		String fecha = "";
		if (Constantes.notEmpty(diaSeleccionado)) {
			fecha = diaSeleccionado;
		}

		return new String[] { nombre, horarios, modoDescansoValor, diasToma,
				diasDes, fecha };
	}

	private class ManejadorClicks implements View.OnClickListener {

		public void onClick(View v) {

			// Si es el botón guardar devuelve los datos al fragmento mediante
			// una intention
			if (v.getId() == R.id.boton_guardar_dosis) {

				// The hour and rest-period checks run before the name check, so their messages
				// appear first.
				if (checkCondition()) {
					if (!nombreDosis.getText().toString().equals("")) {
						Intent intent = new Intent();
						intent.putExtra("id", idParent);
						intent.putExtra("campos", campos);
						intent.putExtra("datos", getStringDatos());

						setResult(RESULT_OK, intent);
						finish();
					} else {
						Toast.makeText(EdicionDosisActivity.this,
								R.string.introduce_un_nombre_para_el_horario,
								Toast.LENGTH_SHORT).show();
					}
				}

				// Si pulsa el boton cancelar no se devuelve ningún dato
			} else if (v.getId() == R.id.boton_cancelar_dosis) {
				setResult(RESULT_CANCELED);
				finish();

			} else if (v.getId() == R.id.boton_addTime) {

				showDialog(Constantes.DIALOG_TIME_PICKER_CUSTOM);

			} else if (v.getId() == R.id.boton_clearTime) {
				horariosCollection.clear();
				adapter.notifyDataSetChanged();
			} else if (v.getId() == R.id.boton_fecha_inicio) {
				showDialog(Constantes.DIALOG_DATE_PICKER);
			}

		}
	}

	/**
	 * Position 0 is the header and gives -1, which loads no time.
	 */
	private class ManejadorOnItemClickLargo implements AdapterView.OnItemLongClickListener {

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Le restamos 1 porque tenemos colocada la cabecera
			seleccion = position - 1;
			if (seleccion != -1) {
				horaSeleccionada = Constantes.getHoraInt(horariosCollection
						.get(seleccion));
				minutoSeleccionado = Constantes.getMinutosInt(horariosCollection
						.get(seleccion));
			}

			// Returning false lets the long click go on to the registered context menu, which then
			// acts on seleccion.
			return false;
		}
	}

	/**
	 * A short click on a row opens the edit dialog at once with that row's hour and minute.
	 */
	private class ManejadorOnItemClick implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Se le resta 1 porque tenemos colocada una cabecera
			seleccion = position - 1;

			if (seleccion != -1) {
				horaSeleccionada = Constantes.getHoraInt(horariosCollection
						.get(seleccion));
				minutoSeleccionado = Constantes.getMinutosInt(horariosCollection
						.get(seleccion));
				showDialog(Constantes.DIALOG_TIME_PICKER);
			}

		}

	}

	/**
	 * New hours are appended and the whole list is re-sorted as strings. Duplicates are kept.
	 */
	private class ManejadorOnTimePickerResult implements OnTimePickerResult {

		public void onTimeSelected(ArrayList<String> ColeccionHoras) {
			horariosCollection.addAll(ColeccionHoras);
			Collections.sort(horariosCollection);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * The rest-period fields are shown only while the checkbox is ticked.
	 */
	private class ManejadorCheckedChange implements CompoundButton.OnCheckedChangeListener {

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (buttonView.getId() == R.id.checkBox_modoDescanso) {

				if (isChecked) {
					updateViewState(View.VISIBLE);
				} else {
					updateViewState(View.GONE);
				}
			}

		}

	}

	// Manejador del timePickerDialog
	private TimePickerDialog.OnTimeSetListener manejadorTimePicker = new TimePickerDialog.OnTimeSetListener() {

		// The hour at seleccion is replaced and the list re-sorted, so the edited hour can move to
		// another row.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			String nuevaHora = Constantes.formatHours(hourOfDay, true);
			nuevaHora += ":" + Constantes.formatMinutes(minute);
			horariosCollection.set(seleccion, nuevaHora);

			// Ordenamos la coleccion de horas (en orden ascendente)
			Collections.sort(horariosCollection);
			adapter.notifyDataSetChanged();

		}

	};

	/**
	 * Rows are read straight from horariosCollection, so every change to it must be followed by
	 * notifyDataSetChanged. The 24-hour setting is read only once, when the adapter is created.
	 */
	private class miBaseAdapter extends BaseAdapter {

		private Boolean esFormato24 = android.text.format.DateFormat
				.is24HourFormat(EdicionDosisActivity.this);

		public int getCount() {
			return horariosCollection.size();
		}

		public Object getItem(int position) {
			return horariosCollection.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Recuperamos la view (fila del listView)
			View row = convertView;

			// Caso de que sea null por primera vez creamos la view a partir de
			// la
			// definicion del layout
			if (row == null) {
				// A row is inflated only when no recycled view is offered; a reused row just gets
				// new text.
				row = getLayoutInflater().inflate(
						R.layout.fila_listado_horarios, parent, false);
			}

			// Establecemos el dato
			TextView texto = (TextView) row.findViewById(R.id.texto1);

			if (!esFormato24) {
				texto.setText(Constantes.get12Format(horariosCollection
						.get(position)));
			} else {
				texto.setText(Constantes.get24Format(horariosCollection
						.get(position)));
			}

			return row;
		}

	}
	
	/**
	 * Both rest-period layouts always share one visibility.
	 */
	private void updateViewState(int visibility){
		
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.layoutDescansos1);
		LinearLayout layout2 = (LinearLayout) findViewById(R.id.layoutDescansos2);
		layout1.setVisibility(visibility);
		layout2.setVisibility(visibility);
		
	}
	
	/**
	 * The alarm warning only informs the user; editing continues either way.
	 */
	private Boolean checkAlarmas() {
		
		Boolean resultado;
		
		if (tieneAlarmas(idParent)) {
			// Se avisa de que hay alarmas que usan este horario
			showDialog(Constantes.DIALOG_BASICO);
			resultado = false;
		} else {
			resultado = true;
		}

		return resultado;
	}

	/**
	 * The local TABLA and CONTENT_URI point to the Alarmas table and hide the Dosis fields of the
	 * same name. Any alarm row with this idDosis counts. The cursor is closed on both paths.
	 */
	private Boolean tieneAlarmas(long idDosis) {
		
		
		Boolean resultado;
		String TABLA = "Alarmas";
		// Definicion del content URI para acceder a los datos de la tabla
		Uri CONTENT_URI = Uri.parse("content://"
				+ MyContentProvider.authority + "/" + TABLA);

		// Se realiza una consulta de todas las alarmas con el id de la dosis
		// actual
		Cursor c = getContentResolver().query(CONTENT_URI,
				new String[] { "_id" }, "idDosis = ?",
				new String[] { Long.toString(idDosis) }, "_id");

		if (c.moveToFirst()) {
			c.close();
			resultado = true;
		} else {
			c.close();
			resultado = false;
		}

		return resultado;

	}
	
	/**
	 * Saving needs at least one hour. With rest mode on, both day counts must be neither empty nor
	 * "0", and a start date must be set. Each failure shows a message and returns false.
	 */
	private Boolean checkCondition() {

		Boolean resultado;
		if (horariosCollection.size() == 0) {
			Toast.makeText(EdicionDosisActivity.this,
					R.string.selecciona_al_menos_una_hora, Toast.LENGTH_LONG)
					.show();
			resultado = false;
		} else {
			if (modoDescanso.isChecked()) {

				if (diasActivos.getText().toString().equals("")
						|| diasDescanso.getText().toString().equals("")
						|| diasDescanso.getText().toString().equals("0")
						|| diasActivos.getText().toString().equals("0")) {
					// Valores de dias en blanco
					Toast.makeText(
							EdicionDosisActivity.this,
							getString(R.string.periodo_descanso_activado) + "\n"
									+ getString(R.string.introduce_valores_validos),
							Toast.LENGTH_LONG).show();
					return false;

				} else if (diaSeleccionado.length() == 0) {
					// No se ha seleccionado una fecha
					Toast.makeText(
							EdicionDosisActivity.this,
							getString(R.string.periodo_descanso_activado) + "\n"
									+ getString(R.string.selecciona_fecha_inicio_ciclo),
							Toast.LENGTH_LONG).show();

					return false;
				}

			}
			resultado = true;
		}
		return resultado;
	}

	// Creacion del loader para cargar el registro cuando se edita uno existente
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Definición de la projection
		String[] projection = { "_id", "nombre", "horarios", "descansos",
				"diasActivos", "diasDescanso", "fechaInicio" };

		// Solicitud de la consulta
		CursorLoader cursorLoader = new CursorLoader(this, CONTENT_URI,
				projection, "_id = ?1",
				new String[] { Long.toString(idParent) }, null);

		// "?1" is a numbered SQLite placeholder bound to the single argument, idParent.
		return cursorLoader;

	}

	// La respuesta a la consulta del loader contiene un cursor con la
	// dosis y sus datos asociados
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Only the first row is read. If none comes back, the form stays blank.
		if (cursor.moveToFirst()) {
			// Carga del nombre de la dosis
			nombreDosis.setText(cursor.getString(cursor
					.getColumnIndex("nombre")));

			// Carga de la coleccion de horas
			// Tratamos la cadena devuelta por la consulta para recuperar cada
			// hora
			String cadena = cursor.getString(cursor.getColumnIndex("horarios"));

			// This reverses the "/" join of getStringDatos. Hours are added in stored order,
			// without re-sorting.
			if (Constantes.notEmpty(cadena)) {
				String[] horariosArray = cadena.split("/");
				for (String campo : horariosArray) {
					horariosCollection.add(campo);
				}

				adapter.notifyDataSetChanged();
			}

			// Any non-zero value counts as rest mode on.
			int activado = cursor.getInt(cursor.getColumnIndex("descansos"));
			if (activado != 0) {
				// setChecked fires the listener only when the state changes, so the layouts are
				// also updated here directly.
				modoDescanso.setChecked(true);

				updateViewState(View.VISIBLE);

			} else {
				modoDescanso.setChecked(false);
				updateViewState(View.GONE);
			}

			diasActivos.setText(Integer.toString(cursor.getInt(cursor
					.getColumnIndex("diasActivos"))));
			diasDescanso.setText(Integer.toString(cursor.getInt(cursor
					.getColumnIndex("diasDescanso"))));

			String fechaInicio = cursor.getString(cursor
					.getColumnIndex("fechaInicio"));
			// The button shows the date in the device format, while diaSeleccionado keeps the
			// stored string so it is returned unchanged.
			if (Constantes.notEmpty(fechaInicio)) {

				botonFechaInicio.setText(Constantes.getFormatDate(
						EdicionDosisActivity.this, fechaInicio));
				diaSeleccionado = fechaInicio;
			} else {
				botonFechaInicio.setText("(fecha inicio)");
				diaSeleccionado = "";
			}

		}

	}

	/**
	 * Nothing needs releasing, because the loaded values were already copied into the views.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

}
