package com.galsanix.pillapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

public class AlarmasBaseTreeAdapter extends BaseExpandableListAdapter{

	private static final int CHILD_TYPE_COUNT = 2;
	public static final int TYPE_CITAS = 0;
	public static final int TYPE_MEDICAMENTOS = 1;

	private static final Uri CONTENT_URI_ALARMAS = 
			Uri.parse("content://" + MyContentProvider.authority + "/Alarmas");
	private static final Uri CONTENT_URI_MEDICAMENTOS = 
			Uri.parse("content://" + MyContentProvider.authority + "/Medicamentos");
	private static final Uri CONTENT_URI_CITAS = 
			Uri.parse("content://" + MyContentProvider.authority + "/Citas");
	private static final Uri CONTENT_URI_TRATAMIENTOS = 
			Uri.parse("content://" + MyContentProvider.authority + "/Tratamientos");
	/**
	 * These join views carry several tables with their own _id columns. Projections therefore
	 * qualify Alarmas._id and alias it back to _id.
	 */
	private static final Uri CONTENT_URI_CHILD_CITAS = 
			Uri.parse("content://" + MyContentProvider.authority + "/AlarmasCitas");
	private static final Uri CONTENT_URI_CHILD_MEDICAMENTOS = 
			Uri.parse("content://" + MyContentProvider.authority + "/AlarmasMedicamentos");
	
	private Context context;
	private Long idParent;
	private OnChildButtonClicked onChildButtonClicked;

	public AlarmasBaseTreeAdapter(Context context, long idParent) {
		this.context = context;
		this.idParent = idParent;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Cursor cursor = null;
		switch (getChildType(groupPosition, childPosition)) {
		case TYPE_CITAS:
			long id = getChildId(groupPosition, childPosition);
			String[] projection = {"Alarmas._id as _id", "nombre", "especialidad", "activada"};
			cursor = context.getContentResolver().query(CONTENT_URI_CHILD_CITAS, 
					projection,
					"Alarmas._id = ?",
					new String[]{Long.toString(id)},
					"Alarmas._id");
			break;

		case TYPE_MEDICAMENTOS:
			id = getChildId(groupPosition, childPosition);
			String[] projection1 = {"Alarmas._id as _id", 
					"Medicamentos.nombre as Medicamentos", 
					"Dosis.nombre as Dosis", 
					"activada",
					"Alarmas.cantidad as cantidad",
					"Dosis._id as idDosis"};
			cursor = context.getContentResolver().query(CONTENT_URI_CHILD_MEDICAMENTOS, 
					projection1,
					"Alarmas._id = ?",
					new String[]{Long.toString(id)},
					"Alarmas._id");
			break;
		}
		return cursor;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child positions map onto the patient's alarm rows whose idEntrada equals the group
		// position, taken in _id order, so position 2 of group 1 is the third medication alarm.
		// Returns 0 when no row exists at that position.
		long idChild = 0;
		long idGroup = getGroupId(groupPosition);
		Cursor c = context.getContentResolver().query(CONTENT_URI_ALARMAS, 
				new String[]{"_id"},
				"idEntrada = ?1 AND idPaciente = ?2",
				new String[]{Long.toString(idGroup), Long.toString(idParent)},
				"_id");
		if (c.moveToPosition(childPosition)) {
			idChild = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		return idChild;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		//-------- Si la fila todavia no se habia creado, se crea segun su tipo

		LayoutInflater inflater = LayoutInflater.from(context);
		View row = convertView;
		// A recycled row is only passed in for the same child type, so an existing convertView
		// already has the layout that matches this type.
		if (row == null) {
			switch (getChildType(groupPosition, childPosition)) {
			case TYPE_CITAS:
				row = inflater.inflate(R.layout.listado_alarmas_child_citas, parent, false);
				break;
			case TYPE_MEDICAMENTOS:
				row = inflater.inflate(R.layout.listado_alarmas_child, parent, false);
				break;
			default:
				break;
			}
		}

		//-------- Se establecen cada uno de los elementos de la fila-----------------------
		manejadorOnCheckedChange manejador = new manejadorOnCheckedChange();
		long id = getChildId(groupPosition, childPosition);
		Cursor c = (Cursor)getChild(groupPosition, childPosition);
		if (c.moveToFirst()) {
			switch (getChildType(groupPosition, childPosition)) {
			case TYPE_CITAS:
				//Se establece el CheckBox
				CheckBox checkBoxCitas = (CheckBox) row.findViewById(R.id.checkBox_child_citas);
				//Se establece el boton
				Button botonCitas = (Button) row.findViewById(R.id.boton_fila_child_citas);
				botonCitas.setLongClickable(true);
				botonCitas.setClickable(true);
				botonCitas.setOnClickListener(new ManejadorOnClick(id));
				//Se establece el nombre de la cita
				String citaCompleta = c.getString(c.getColumnIndex("nombre"));
				String especialidad = c.getString(c.getColumnIndex("especialidad"));
				if (Constantes.notEmpty(especialidad)) {
					citaCompleta = citaCompleta + " / " + especialidad;
				}
				botonCitas.setText(citaCompleta);
				//Se establece si la alarma esta activada
				int checked = c.getInt(c.getColumnIndex("activada"));
				// The listener is detached before setChecked so that restoring the stored state on
				// a recycled row does not run the activation handler for this alarm.
				checkBoxCitas.setOnCheckedChangeListener(null);
				checkBoxCitas.setChecked(checked != 0);
				checkBoxCitas.setOnCheckedChangeListener(manejador);
				//Se establece el tag del checkBox
				Bundle datosAlarma = new Bundle();
				// The handler reads this back with getInt, so the alarm id travels as an int.
				datosAlarma.putInt("id", (int)id);
				checkBoxCitas.setTag(datosAlarma);

				break;

			// Every type other than TYPE_CITAS is drawn as a medication row.
			default:
				//Se establece el CheckBox
				CheckBox checkBoxTrat = (CheckBox) row.findViewById(R.id.checkBox_child);
				//Se establecen los botones y el listener de cada uno
				Button botonMedicamentos = (Button) row.findViewById(R.id.boton_fila_child1);
				botonMedicamentos.setLongClickable(true);
				botonMedicamentos.setClickable(true);
				Button botonDosis = (Button) row.findViewById(R.id.boton_fila_child2);
				botonDosis.setLongClickable(true);
				botonDosis.setClickable(true);
				
				botonMedicamentos.setOnClickListener(new ManejadorOnClick(id));
				botonDosis.setOnClickListener(new ManejadorOnClick(id));
				//Se cogen los nombres del Medicamento y la Dosis y se muestran
				String nombreMedicamento = c.getString(c.getColumnIndex("Medicamentos"));
				if (Constantes.notEmpty(nombreMedicamento)) {
					// An empty amount is displayed as 1, so a medication with no stored amount
					// shows as "name (1)".
					String cantidad = c.getString(c.getColumnIndex("cantidad"));
					if (!Constantes.notEmpty(cantidad)) {
						cantidad = "1";
					}
					botonMedicamentos.setText(nombreMedicamento + " (" + cantidad +")");
					botonMedicamentos.setTypeface(null, Typeface.NORMAL);
				} else {
					// When no medication or dose is set, the button shows the placeholder text in
					// italics as a prompt to fill it in.
					botonMedicamentos.setText(R.string.insertar_parentesis);
					botonMedicamentos.setTypeface(null, Typeface.ITALIC);
				}
				String nombreDosis = c.getString(c.getColumnIndex("Dosis"));
				if (Constantes.notEmpty(nombreDosis)) {
					botonDosis.setText(nombreDosis);
					botonDosis.setTypeface(null, Typeface.NORMAL);
				} else {
					botonDosis.setText(R.string.insertar_parentesis);
					botonDosis.setTypeface(null, Typeface.ITALIC);
				}
				//Se establece si la alarma esta activada
				checked = c.getInt(c.getColumnIndex("activada"));
				checkBoxTrat.setOnCheckedChangeListener(null);
				checkBoxTrat.setChecked(checked != 0);
				checkBoxTrat.setOnCheckedChangeListener(manejador);
				//Se establece el tag del checkBox
				datosAlarma = new Bundle();
				datosAlarma.putInt("id", (int)id);
				checkBoxTrat.setTag(datosAlarma);
				break;
			}
		}
		c.close();
		return row;
	}

	/**
	 * Se obtiene el numero de alarmas que hay para cada tipo y se devuelve
	 */

	@Override
	public int getChildrenCount(int groupPosition) {
		long idGroup = getGroupId(groupPosition);
		// The result is the number of this patient's alarms for the group's idEntrada, or 0 when
		// there are none.
		Cursor c = context.getContentResolver().query(CONTENT_URI_ALARMAS,
				new String[]{"Alarmas._id"}, 
				"idEntrada = ?1 AND idPaciente = ?2", 
				new String[]{Long.toString(idGroup), Long.toString(idParent)},
				"Alarmas._id");
		int childrenCount = 0;
		if (c.moveToFirst()) {
			childrenCount = c.getCount();
		}
		c.close();
		return childrenCount;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		// Group positions 0 and 1 are TYPE_CITAS and TYPE_MEDICAMENTOS. getGroupId returns the
		// position unchanged, and that value is used directly as the idEntrada filter in the child
		// queries.
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.listado_alarmas_collapsed, parent, false);
		}
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		switch (groupPosition) {
		case TYPE_CITAS:
			textView.setText(R.string.citas);
			textView.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					null,
					context.getResources().getDrawable(R.drawable.ic_dashboard_doctor), 
					null);
			break;
		case TYPE_MEDICAMENTOS:
			textView.setText(R.string.medicamentos);
			textView.setCompoundDrawablesWithIntrinsicBounds(
					null, 
					null,
					context.getResources().getDrawable(R.drawable.ic_dashboard_pildora), 
					null);
			break;
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Child ids are database _id values of the alarms, so they stay the same while rows are
		// added or removed.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/*
	 * Se obtiene el tipo del child para ese grupo y esa posicion
	 */

	@Override public int getChildType(int groupPosition, int childPosition) { 
		// The type is the idEntrada stored on the alarm itself. It falls back to TYPE_MEDICAMENTOS
		// when the alarm row is not found. Stored values must stay within 0 and CHILD_TYPE_COUNT -
		// 1, because the list uses the type to pick which recycled view to pass back.
		long id = getChildId(groupPosition, childPosition);
		int tipo = TYPE_MEDICAMENTOS;
		String[] projection = {"idEntrada"};
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS + "/" + id), 
				projection,
				null,
				null,
				"_id");
		if (c.moveToFirst()) {
			tipo = c.getInt(c.getColumnIndex("idEntrada"));
		}
		c.close();
		return tipo;
	}

	/**
	 * Método que devuelve el total de tipos del child
	 */
	@Override
	public int getChildTypeCount() { 
		return CHILD_TYPE_COUNT; 
	}

	/*
	 * Se establece el listener al que se avisa cuando se pulsa un boton de una fila
	 */
	public void setOnChildButtonClicked(OnChildButtonClicked onChildButtonClicked){
		this.onChildButtonClicked = onChildButtonClicked;
	}

	/**
	 * =================================================================================================
	 * =================================================================================================
	 * MANEJADORES
	 * =================================================================================================
	 * =================================================================================================
	 */

	/**
	 * Manejador para saber cual de los botones se ha seleccionado
	 */
	private class ManejadorOnClick implements View.OnClickListener{

		/**
		 * The alarm id is fixed when the row is bound. The listener must have been set with
		 * setOnChildButtonClicked before any button is clicked.
		 */
		private Long id;
		public ManejadorOnClick(Long id){
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			onChildButtonClicked.onChildIdSelected(idParent, id, v);
		}
	}

	/**
	 * Manejador para el checkBox
	 */
	private class manejadorOnCheckedChange implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			long id = getIdByButtonView(buttonView);

			if (buttonView.getId() == R.id.checkBox_child) {
				if (isChecked) {
					if (!Activaciones.activarAlarmaMedicamento(context, id, true)) {
						ContentValues values = new ContentValues();
						values.put("activada", "0");
						context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + id), 
								values, null, null);
					}
				} else {
					Activaciones.desactivarAlarma(context, id, "Notificacion medicamento");
				}
			} else if (buttonView.getId() == R.id.checkBox_child_citas) {
				if (isChecked) {
					if (!Activaciones.activarAlarmaCita(context, id, true, true)) {
						ContentValues values = new ContentValues();
						values.put("activada", "0");
						context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + id), 
								values, null, null);
					}
				} else {
					Activaciones.desactivarAlarma(context, id, "Notificacion cita");
				}
			}
			notifyDataSetChanged();

		} 
	}

	/**
	 * =================================================================================================
	 * =================================================================================================
	 * METODOS AUXILIARES
	 * =================================================================================================
	 * =================================================================================================
	 */

	/**
	 * Método que obtiene el id de la Alarma correspondiente con el boton o el checkbox
	 */
	
	private int getIdByButtonView(View buttonView){
		Bundle datosAlarma = (Bundle) buttonView.getTag();
		int id = datosAlarma.getInt("id");
		return id;
	}


	/**
	 * Método que comprueba si un medicamento ya esta siendo usado
	 */
	
	private Boolean existeMedicamento(long idMedicamento) {
		Boolean b;
		Cursor c = context.getContentResolver().query(CONTENT_URI_ALARMAS, 
				new String[]{"_id"}, 
				"idMedicamento = ?1 AND idPaciente = ?2", 
				new String[]{Long.toString(idMedicamento), Long.toString(idParent)}, 
				"_id");
		if (c.moveToFirst()) {
			//Entonces significa que ya existe un medicamento igual y se devuelve true
			c.close();
			c = context.getContentResolver().query(
					Uri.parse(CONTENT_URI_MEDICAMENTOS + "/" + idMedicamento), 
					new String[]{"nombre"},
					null,
					null,
					null);
			c.moveToFirst();
			String medicamento = c.getString(c.getColumnIndex("nombre"));
			Toast.makeText(
					context, 
					context.getString(R.string.el_medicamento_ya_esta_en_uso, medicamento), 
					Toast.LENGTH_LONG)
					.show();
			c.close();
			b = true;
		} else {
			c.close();
			b = false;
		}
		return b;
	}

	/*
	 * =================================================================================================
	 * =================================================================================================
	 * Metodos utilizados comunmente por las actividades
	 * =================================================================================================
	 * =================================================================================================
	 */

	/**
	 * Método que añade un tratamiento a modo de alarmas de medicamentos
	 */
	
	public void addTratamiento(long idTratamiento) {
		Long idMed;
		Long idDosis;
		String cantidad;
		Cursor c = context.getContentResolver().query(CONTENT_URI_TRATAMIENTOS, 
				new String[]{"idMedicamento", "idDosis", "cantidad" },
				"idTratamiento = ?",
				new String[]{Long.toString(idTratamiento)},
				"_id");
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				idMed = c.getLong(c.getColumnIndex("idMedicamento"));
				if (!existeMedicamento(idMed)) {
					idDosis = c.getLong(c.getColumnIndex("idDosis"));
					cantidad = c.getString(c.getColumnIndex("cantidad"));
					ContentValues values = new ContentValues();
					values.put("idPaciente", idParent.toString());
					values.put("idEntrada", TYPE_MEDICAMENTOS);
					values.put("activada", "1");
					values.put("idMedicamento", idMed);
					values.put("idDosis", idDosis);
					values.put("cantidad", cantidad);
					Uri uri = context.getContentResolver().insert(CONTENT_URI_ALARMAS, values);
					long idAlarma = Long.parseLong(uri.getLastPathSegment());
					if (!Activaciones.activarAlarmaMedicamento(context, idAlarma, true)) {
						//Quiere decir que no se ha podido activar la alarma
						values.clear();
						values.put("activada", "0");
						context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
								values, 
								null, 
								null);
					}else {
						notifyDataSetChanged();
					}
				}
				// The loop runs getCount times and advances by hand, so every path through the
				// body must reach this line.
				c.moveToNext();
			}
		}
		c.close();
		notifyDataSetChanged();
	}

	/**
	 * Método que añade un medicamento a la lista
	 */
	
	public long addMedicamento(long idMedicamento){
		long idAlarma = -1;

		if (!existeMedicamento(idMedicamento)) {
			ContentValues valores = new ContentValues();
			valores.put("idEntrada", TYPE_MEDICAMENTOS);
			valores.put("idMedicamento", idMedicamento);
			valores.put("idPaciente", idParent);
			valores.put("activada", "0");
			//se introduce una nueva entrada, se busca la alarma y se notifica al adaptador
			Uri uri = context.getContentResolver().insert(CONTENT_URI_ALARMAS, valores);
			idAlarma = Long.parseLong(uri.getLastPathSegment());
			notifyDataSetChanged();
		}
		return idAlarma;
	}

	/**
	 * Método que añade una cita y su correspondiente alarma a la lista
	 */
	
	public void addCita(Intent data) {

		ContentValues valoresCitas = new ContentValues();
		String[] campos = data.getStringArrayExtra("campos");
		String[] datos = data.getStringArrayExtra("datos");
		for (int i = 0; i < datos.length; i++) {
			valoresCitas.put(campos[i], datos[i]);
		}
		//Se introduce la nueva cita y se guarda el identificador
		Uri uri = context.getContentResolver().insert(CONTENT_URI_CITAS, valoresCitas);
		long idCita = Long.parseLong(uri.getLastPathSegment());
		//Se le asocia una alarma con ella
		valoresCitas.clear();
		valoresCitas.put("idPaciente", idParent);
		valoresCitas.put("idEntrada", TYPE_CITAS);
		valoresCitas.put("idCitas", idCita);
		valoresCitas.put("activada", "1");
		Uri uriAlarmas = context.getContentResolver().insert(CONTENT_URI_ALARMAS, valoresCitas);
		long idAlarma = Long.parseLong(uriAlarmas.getLastPathSegment());
		// If the alarm cannot be activated, the alarm row is still kept, with activada set back to
		// 0.
		if (!Activaciones.activarAlarmaCita(context, idAlarma, idCita, idParent, true, true)) {
			//quiere decir que no se ha podido activar la alarma
			valoresCitas.clear();
			valoresCitas.put("activada", "0");
			context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
					valoresCitas, 
					null, 
					null);
		}
		notifyDataSetChanged();

	}

	/**
	 * Método que edita un medicamento de la lista
	 */
	
	public void editMedicamento(long idMedicamento, long idAlarma) {
		// The check covers every alarm of the patient, including idAlarma itself. Picking the
		// medication the alarm already has therefore changes nothing and shows the "in use" toast.
		if (!existeMedicamento(idMedicamento)) {
			//Se sustituye el valor del medicamento
			ContentValues valores = new ContentValues();
			valores.put("idMedicamento", idMedicamento);
			context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
					valores, null, null);
			if (Activaciones.estaActivada(context, idAlarma)) {
				Activaciones.activarAlarmaMedicamento(context, idAlarma, false);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Método que edita una dosis de una alarma
	 */
	
	public void editDosis(long idDosis, long idAlarma) {
		//Se cambia la dosis a la alarma adecuada
		ContentValues valores = new ContentValues();
		valores.put("idDosis", idDosis);
		context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
				valores, null, null);
		//Se vuelve a activar la alarma
		if (!Activaciones.activarAlarmaMedicamento(context, idAlarma, true)) {
			//Quiere decir que no se ha podido activar la alarma
			valores.clear();
			valores.put("activada", "0");
			context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
					valores, 
					null, 
					null);
		}
		notifyDataSetChanged();
	}

	/**
	 * Método que edita una cita de una alarma
	 */
	
	public void editCita(long idCita, long idAlarma, String[] campos, String[] datos) {
		ContentValues valores = new ContentValues();
		for (int i = 0; i < datos.length; i++) {
			valores.put(campos[i], datos[i]);
		}
		context.getContentResolver().update(Uri.parse(CONTENT_URI_CITAS + "/" + idCita), valores, null, null);
		if (!Activaciones.activarAlarmaCita(context, idAlarma, idCita, idParent, true, true)) {
			//Quiere decir que no se ha podido activar la alarma
			valores.clear();
			valores.put("activada", "0");
			context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
					valores, 
					null, 
					null);
		}
		notifyDataSetChanged();
	}

	/**
	 * Método que borra todos los medicamentos de la lista
	 */
	
	public void deleteMedicamentos() {
		Cursor c = context.getContentResolver().query(CONTENT_URI_ALARMAS, 
				new String[]{"_id"}, 
				"idEntrada = ?1 AND idPaciente = ?2", 
				new String[]{Integer.toString(TYPE_MEDICAMENTOS), Long.toString(idParent)}, 
				"_id");
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				long idAlarma = c.getLong(c.getColumnIndex("_id"));
				// Active alarms are deactivated before their rows are deleted, while the alarm row
				// is still there.
				if (Activaciones.estaActivada(context, idAlarma)) {
					Activaciones.desactivarAlarma(context, idAlarma, "Notificacion medicamento");
				}
				//Se borra la alarma pero se mantiene el medicamento ya que no se borra de la base de 
				//datos
				context.getContentResolver().delete(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
						null, 
						null);
				c.moveToNext();
			}
			notifyDataSetChanged();
		}
		c.close();
	}

	/**
	 * Método que borra un medicamento de la lista
	 */
	
	public void deleteMedicamento(long id) {
		if (Activaciones.estaActivada(context, id)) {
			Activaciones.desactivarAlarma(context, id, "Notificacion medicamento");
		}
		context.getContentResolver().delete(Uri.parse(CONTENT_URI_ALARMAS + "/" + id), null, null);
		notifyDataSetChanged();
	}

	/**
	 * Método que borra todas las citas de la lista
	 */
	
	public void deleteCitas() {
		//se borran todas las alarmas de citas junto con sus citas
		Cursor c = context.getContentResolver().query(CONTENT_URI_CHILD_CITAS, 
				new String[]{"Alarmas._id as _id", "idCitas"}, 
				"idEntrada = ?1 AND idPaciente = ?2", 
				new String[]{Integer.toString(TYPE_CITAS), Long.toString(idParent)}, 
				null);
		// Each alarm is deleted together with the appointment it points to. The adapter is only
		// notified when at least one row existed.
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				long idAlarma = c.getLong(c.getColumnIndex("_id"));
				if (Activaciones.estaActivada(context, idAlarma)) {
					Activaciones.desactivarAlarma(context, idAlarma, "Notificacion cita");
				}
				context.getContentResolver().delete(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
						null, 
						null);
				context.getContentResolver().delete(
						Uri.parse(CONTENT_URI_CITAS + "/" + c.getLong(c.getColumnIndex("idCitas"))), 
						null, 
						null);
				c.moveToNext();
			}
			notifyDataSetChanged();
		}
		c.close();
	}

	/**
	 * Método que borra una cita de una alarma
	 */
	
	public void deleteCita(long id) {
		long idCitas = 0;
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS + "/" + id), 
				new String[]{"idCitas"}, 
				null, 
				null, 
				"_id");
		// An unknown alarm id leaves everything unchanged.
		if (c.moveToFirst()) {
			idCitas = c.getLong(c.getColumnIndex("idCitas"));
			if (Activaciones.estaActivada(context, id)) {
				Activaciones.desactivarAlarma(context, id, "Notificacion cita");
			}
			context.getContentResolver().delete(
					Uri.parse(CONTENT_URI_ALARMAS + "/" + id), 
					null, 
					null);
			context.getContentResolver().delete(
					Uri.parse(CONTENT_URI_CITAS + "/" + idCitas), 
					null, 
					null);
			notifyDataSetChanged();
		}
		c.close();
	}

	/**
	 * Método que obtiene el número de cantidad que tiene una alarma
	 */
	
	public int getCantidad(long idAlarma) {
		// A stored amount of 0 is reported as 1, which matches the "1" shown on the row when the
		// amount is empty. A missing alarm also yields 1.
		int cantidad = 1;
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
				new String[]{"cantidad"}, 
				null, 
				null, 
				"_id");
		if (c.moveToFirst()) {
			cantidad = c.getInt(c.getColumnIndex("cantidad"));
			if (cantidad == 0) {
				cantidad = 1;
			}
		}
		c.close();
		return cantidad;
	}

	/**
	 * Método que actualiza la cantidad de una alarma
	 */

	public void updateCantidad(Long idAlarma, int cantidad) {
		ContentValues values = new ContentValues();
		values.put("cantidad", cantidad);
		context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), values, null, null);
		if (Activaciones.estaActivada(context, idAlarma)) {
			Activaciones.activarAlarmaMedicamento(context, idAlarma, false);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Método que devuelve el id del medicamento
	 */
	
	public long getIdMedicamento(Long idAlarma) {
		// Returns -1 when the alarm row does not exist.
		long idMedicamento = -1;
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
				new String[]{"idMedicamento"}, 
				null, 
				null, 
				null);
		if (c.moveToFirst()) {
			idMedicamento = c.getLong(c.getColumnIndex("idMedicamento"));
		}
		c.close();
		return idMedicamento;
	}
	
	/**
	 * Método que devuelve el id de la dosis
	 */
	
	public long getIdDosis(Long idAlarma) {
		// Returns -1 when the alarm row does not exist.
		long idDosis = -1;
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), 
				new String[]{"idDosis"}, 
				null, 
				null, 
				null);
		if (c.moveToFirst()) {
			idDosis = c.getLong(c.getColumnIndex("idDosis"));
		}
		c.close();
		return idDosis;
	}
}
