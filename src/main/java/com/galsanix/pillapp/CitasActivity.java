package com.galsanix.pillapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

/**
 * Actividad de citas médicas
 */
public class CitasActivity extends FragmentActivity {

	private static final Uri CONTENT_URI_GROUP = Uri.parse("content://" + MyContentProvider.authority + "/Pacientes");
	private static final Uri CONTENT_URI_CHILD = Uri.parse("content://" + MyContentProvider.authority + "/AlarmasCitas");
	private static final Uri CONTENT_URI_ALARMAS = Uri.parse("content://" + MyContentProvider.authority + "/Alarmas");
	private static final Uri CONTENT_URI_CITAS = Uri.parse("content://" + MyContentProvider.authority + "/Citas");
	private MiBaseTreeAdapter adapter;
	public String seleccionGrupoStr;
	public String seleccionHijoStr;
	/**
	 * Selection state shared by the context menu, dialogs and edit results. idPaciente and
	 * idAlarma are set when a context menu is built or a child is clicked, and read later by the
	 * handlers, so they always refer to the last row touched.
	 */
	private Boolean activado;
	public Long seleccionHijoId;
	private Long idPaciente;
	private Long idAlarma;

	@Override
	/**
	 * Implementación del método onCreate
	 * 
	 * @param savedInstanceState
	 *            del sistema
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list_layout);

		// Cabecera
		TextView header = new TextView(this);
		header.setText(getString(R.string.citas));
		header.setTypeface(null, Typeface.BOLD);
		header.setPadding(10, 10, 0, 10);
		header.setTextSize(20);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_doctor), null, null, null);
		header.setCompoundDrawablePadding(10);

		adapter = new MiBaseTreeAdapter();

		ExpandableListView elv = (ExpandableListView) findViewById(R.id.list);
		// false keeps the header from being selectable.
		elv.addHeaderView(header, null, false);
		elv.setItemsCanFocus(true);
		elv.setAdapter(adapter);
		elv.setOnItemLongClickListener(new ManejadorItemLongClick());

		// Registramos el menú contextual
		registerForContextMenu(elv);

		// The selection outlives a recreation: the editor's result and the dialogs still need it.
		if (savedInstanceState != null) {
			idPaciente = (Long) savedInstanceState.getSerializable("idPaciente");
			idAlarma = (Long) savedInstanceState.getSerializable("idAlarma");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("idPaciente", idPaciente);
		outState.putSerializable("idAlarma", idAlarma);
	}

	/**
	 * -1 asks the editor for a new appointment. The request code must match the case handled in
	 * onActivityResult.
	 */
	private void abrirEdicion(Long idAlarma) {
		Intent i = new Intent(this, EdicionCitasActivity.class);
		i.putExtra("id", idAlarma);
		startActivityForResult(i, Constantes.REQ_EDITAR_CITAS);
	}

	@Override
	/**
	 * Método que se ejecuta al volver a la actividad principal desde una actividad hija.
	 * 
	 * @param requestCode
	 * 			código que identifica la actividad (abrirEdicion)
	 * @param resultCode
	 * 			resultado de la operación (OK, CANCEL...)
	 * @param data
	 * 			Datos de la actividad terminada
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constantes.REQ_EDITAR_CITAS: {
			if (resultCode == Activity.RESULT_OK) {
				ContentResolver cr = getContentResolver();
				// Comprobamos si es una inserción o una edición
				if (data.getLongExtra("id", -1) != -1) { // Edición
					// The Citas row id comes from "idCitas", while the alarm reactivated below is
					// the idAlarma field set by the last click or context menu.
					long id = data.getLongExtra("idCitas", -1);
					String[] campos = data.getStringArrayExtra("campos");
					String[] datos = data.getStringArrayExtra("datos");
					ContentValues values = new ContentValues();
					// campos and datos are parallel arrays. The loop runs over datos, so campos
					// must be at least as long.
					for (int i = 0; i < datos.length; i++) {
						values.put(campos[i], datos[i]);
					}
					// Actualizamos datos
					cr.update(Uri.parse(CONTENT_URI_CITAS + "/" + id), values, null, null);
					// Activamos la alarma de la cita
					if (!Activaciones.activarAlarmaCita(CitasActivity.this, idAlarma, true, true)) {
						values.clear();
						values.put("activada", "0");
						cr.update(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), values, null, null);
					}
					adapter.notifyDataSetChanged();
				}
				else // Inserción
				{
					String[] campos = data.getStringArrayExtra("campos");
					String[] datos = data.getStringArrayExtra("datos");
					ContentValues values = new ContentValues();
					for (int i = 0; i < datos.length; i++) {
						values.put(campos[i], datos[i]);
					}
					// Insertamos la cita y devolvemos el id recién insertado.
					Uri uri = cr.insert(CONTENT_URI_CITAS, values);
					String id = uri.getLastPathSegment();
					// Insertamos el nuevo registro (Paciente - Alarma - Cita)
					values.clear();
					// idPaciente is the group of the last context menu. idEntrada TYPE_CITAS is what every
					// children query filters on, so it makes the new alarm show up in this list.
					values.put("idPaciente", idPaciente.toString());
					values.put("idEntrada", AlarmasBaseTreeAdapter.TYPE_CITAS);
					values.put("idCitas", id);
					values.put("activada", "1");
					uri = cr.insert(CONTENT_URI_ALARMAS, values);
					long _id = Long.parseLong(uri.getLastPathSegment());
					// The alarm is activated by the id of the Alarmas row just inserted, not by
					// the cita id.
					if (!Activaciones.activarAlarmaCita(CitasActivity.this, _id, true, true)) {
						values.clear();
						values.put("activada", "0");
						cr.update(Uri.parse(CONTENT_URI_ALARMAS + "/" + _id), values, null, null);
					}
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		}
	}

	@Override
	/**
	 * Crea los diálogos de eliminación
	 * 
	 * @param id
	 * 			Identificador del diálogo
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// DIALOG_DELETE deletes all of a patient's appointments, DIALOG_DELETE_CHILD a single one. showDialog creates
		// each dialog once and reuses it, so the changing text is set in onPrepareDialog.
		switch (id) {
		case Constantes.DIALOG_DELETE:
			dialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE, getString(R.string.eliminar_citas_int));
			((DialogoEdicionGenerico) dialog).setOnDialogResult(new ManejadorDialogResult());
			break;
		case Constantes.DIALOG_DELETE_CHILD:
			dialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE_CHILD, getString(R.string.eliminar_cita_int));
			((DialogoEdicionGenerico) dialog).setOnDialogResult(new ManejadorDialogResult());
			break;
		}
		return dialog;
	}

	@Override
	/**
	 * Metodo ejecutado antes de abrir el dialogo de la función anterior.
	 * 
	 * @param id
	 * 			identificador del diálogo
	 * @param dialog
	 * 			diálogo a modificar
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case Constantes.DIALOG_DELETE:
			((DialogoEdicionGenerico) dialog).setTextoEliminar(getString(R.string.paciente) + ": " + seleccionGrupoStr);
			break;
		case Constantes.DIALOG_DELETE_CHILD:
			((DialogoEdicionGenerico) dialog).setTextoEliminar(seleccionHijoStr);
			break;
		}
	}

	@Override
	/**
	 * Manejador de menu context cuando se mantiene pulsado
	 * 
	 * @param menu
	 * 			menú contextual
	 * @param v
	 * 			Vista principal
	 * @param menuInfo
	 * 			Información del menú
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		// The long-click listener returns false and runs before this, filling seleccionGrupoStr or
		// seleccionHijoStr used as header titles.
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		// idPaciente is recorded for both group and child rows.
		idPaciente = adapter.getGroupId(group);
		// Abrir un MenuInflater
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			idAlarma = adapter.getChildId(group, child);
			// Obtenemos el estado de la alarma
			Cursor c = getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), new String[] { "activada" }, null, null, null);
			// If the alarm row is not found, activado keeps the value from the previous menu.
			if (c.moveToFirst()) {
				activado = c.getInt(c.getColumnIndex("activada")) != 0;
			}
			c.close();

			getMenuInflater().inflate(R.menu.child_citas_context_menu, menu);
			MenuItem menuItem = menu.findItem(R.id.activar);
			if (activado) {
				menuItem.setTitle(R.string.desactivar_alarma);
			}
			else {
				menuItem.setTitle(R.string.activar_alarma);
			}
			menu.setHeaderTitle(seleccionHijoStr);

		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			getMenuInflater().inflate(R.menu.group_citas_context_menu, menu);
			menu.setHeaderTitle(seleccionGrupoStr);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	/**
	 * Manejador de las opciones del menú contextual
	 * 
	 * @param item
	 * 			elemento a ejecutar mostrado en el menú context
	 */
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			if (item.getItemId() == R.id.cambiar) {
				abrirEdicion(idAlarma);
			}
			else if (item.getItemId() == R.id.add) {
				abrirEdicion(-1L);
			}
			else if (item.getItemId() == R.id.eliminar) {
				showDialog(Constantes.DIALOG_DELETE_CHILD);
			}
			else if (item.getItemId() == R.id.activar) {
				if(!activado){
					Activaciones.activarAlarmaCita(CitasActivity.this, idAlarma, true, true);
				}
				else{
					Activaciones.desactivarAlarma(CitasActivity.this, idAlarma, "Notificacion cita");
				}
				adapter.notifyDataSetChanged();
			}
		}
		else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			if (item.getItemId() == R.id.add) {
				abrirEdicion(-1L);
			}
			else if (item.getItemId() == R.id.eliminar) {
				showDialog(Constantes.DIALOG_DELETE);
			}
		}
		// Returns false in every case, so the item is never reported as consumed.
		return false;
	}

	private class ManejadorDialogResult implements OnDialogPacientesResult {

		@Override
		public void onDataUpdate(String nombre) {
		}

		@Override
		public void onDataInsert(String nombre) {
		}

		@Override
		public void onDataDelete() {
			// Obtenemos los hijos del grupo seleccionado
			Cursor c = getContentResolver().query(CONTENT_URI_CHILD, new String[] { "Alarmas._id" }, "idPaciente = ?1 AND idEntrada = ?2", new String[] { Long.toString(idPaciente), Integer.toString(AlarmasBaseTreeAdapter.TYPE_CITAS) }, null);
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					long _idAlarma = c.getLong(c.getColumnIndex("_id"));
					// Eliminamos la fila, alarma y cita en caso de que exista
					eliminarChild(_idAlarma);
					c.moveToNext();
				}
			}
			c.close();
		}

		@Override
		public void onDataDeleteChild() {
			eliminarChild(idAlarma);
		}

		/**
		 * Order is: read idCitas from the alarm row, delete the cita, delete the alarm, then
		 * cancel its notification with the same tag used by the menu's deactivation. If the alarm
		 * row is gone, nothing is deleted but the list is still refreshed.
		 */
		private void eliminarChild(Long idAlarma) {
			// Obtenemos el id de cita relacionado y lo eliminamos en caso de que exista
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), new String[] { "idCitas" }, null, null, "_id");
			if (c.moveToFirst()) {
				long idCitas = c.getLong(c.getColumnIndex("idCitas"));
				cr.delete(Uri.parse(CONTENT_URI_CITAS + "/" + idCitas), null, null);
				cr.delete(Uri.parse(CONTENT_URI_ALARMAS + "/" + idAlarma), null, null);
				Activaciones.desactivarAlarma(CitasActivity.this, idAlarma, "Notificacion cita");
			}
			adapter.notifyDataSetChanged();
			c.close();
		}
	}

	/**
	 * Manejador de las pulsaciones largas en la lista expandible
	 *
	 */
	private class ManejadorItemLongClick implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (view.getId() == android.R.id.text1) {
				seleccionGrupoStr = ((TextView) view).getText().toString();
			}
			else if (view.getId() == R.id.boton_fila_child_citas) {
				seleccionHijoStr = ((TextView) view).getText().toString();
			}
			return false;
		}
	}

	/** 
	 * Adaptador de Base Tree para grupos => pacientes, hijos => 
	 * citas
	 **/
	private class MiBaseTreeAdapter extends BaseExpandableListAdapter {

		/**
		 * Button text is "nombre" alone, or "nombre / especialidad" when the specialty is not
		 * empty.
		 */
		protected void bindChildView(View view, Cursor cursor) {
			Button b = (Button) view.findViewById(R.id.boton_fila_child_citas);
			String especialidad = cursor.getString(cursor.getColumnIndex("especialidad"));
			String nombre = cursor.getString(cursor.getColumnIndex("nombre"));
			if (Constantes.notEmpty(especialidad)) {
				nombre += " / " + especialidad;
			}
			b.setText(nombre);
			b.setLongClickable(true);
			b.setClickable(true);
			b.setOnClickListener(new ManejadorChildClick());

			// Creamos el bundle que contiene los datos
			Bundle datos = new Bundle();
			// The tag carries the alarm _id that ManejadorChildClick reads to open the editor.
			datos.putLong("id", cursor.getLong(cursor.getColumnIndex("_id")));
			b.setTag(datos);
			int activado = cursor.getInt(cursor.getColumnIndex("activada"));
			if (activado != 0) {
				b.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_list_doctor_activado), null);
			}
			else {
				b.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_list_doctor_desactivado), null);
			}
		}

		/**
		 * Returns an open cursor that the caller must close.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			long id = getChildId(groupPosition, childPosition);
			// The alias "Alarmas._id as _id" lets bindChildView read the column as "_id".
			String[] projection = new String[] { "Alarmas._id as _id", "nombre", "idPaciente", "especialidad", "activada" };
			Cursor c = getContentResolver().query(CONTENT_URI_CHILD, projection, "Alarmas._id = ?", new String[] { Long.toString(id) }, "Alarmas._id");
			return c;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			long idChild = 0;
			Cursor c = (Cursor) getGroup(groupPosition);
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndex("_id"));
				c.close();
				// ?1 and ?2 are numbered SQLite parameters, bound in order to the two selection
				// args.
				c = getContentResolver().query(CONTENT_URI_CHILD, new String[] { "Alarmas._id" }, "idPaciente = ?1 AND idEntrada = ?2", new String[] { Long.toString(id), Integer.toString(AlarmasBaseTreeAdapter.TYPE_CITAS) }, "Alarmas._id");
				if (c.moveToPosition(childPosition)) {
					idChild = c.getLong(c.getColumnIndex("_id"));
				}
			}
			// Closes the children cursor, or the group cursor when the group was not found.
			c.close();
			return idChild;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.listado_child_citas, parent, false);
			}
			Cursor c = (Cursor) getChild(groupPosition, childPosition);
			if (c.moveToFirst()) {
				bindChildView(view, c);
			}
			c.close();
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			long idGroup = getGroupId(groupPosition);
			Cursor c = getContentResolver().query(CONTENT_URI_CHILD, new String[] { "Alarmas._id" }, "idPaciente = ?1 AND idEntrada = ?2", new String[] { Long.toString(idGroup), Integer.toString(AlarmasBaseTreeAdapter.TYPE_CITAS) }, "Alarmas._id");
			int childrenCount = 0;
			if (c.moveToFirst()) {
				childrenCount = c.getCount();
			}
			c.close();
			return childrenCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			String[] projection = new String[] { "_id", "nombre" };
			return getContentResolver().query(Uri.parse(CONTENT_URI_GROUP + "/" + getGroupId(groupPosition)), projection, null, null, "_id");

		}

		@Override
		public int getGroupCount() {
			int groupCount = 0;
			Cursor c = getContentResolver().query(CONTENT_URI_GROUP, new String[] { "_id" }, null, null, "_id");
			if (c.moveToFirst()) {
				groupCount = c.getCount();
			}
			c.close();
			return groupCount;
		}

		@Override
		public long getGroupId(int groupPosition) {
			long idGroup = 0;
			Cursor c = getContentResolver().query(CONTENT_URI_GROUP, new String[] { "_id" }, null, null, "_id");
			if (c.moveToPosition(groupPosition)) {
				idGroup = c.getLong(c.getColumnIndex("_id"));
			}
			c.close();
			return idGroup;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Always inflates a fresh view; convertView is not reused here.
			View view = getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			Cursor c = (Cursor) getGroup(groupPosition);
			if (c.moveToFirst()) {
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(c.getString(c.getColumnIndex("nombre")));
			}
			c.close();
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Group and child ids are database _id values, so they stay the same across refreshes.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private class ManejadorChildClick implements android.view.View.OnClickListener {
			@Override
			public void onClick(View v) {
				// Recuperamos el bundle con los datos
				Bundle datos = (Bundle) v.getTag();
				// idAlarma is set before opening the editor so an edit result reactivates this
				// row's alarm.
				idAlarma = datos.getLong("id");
				abrirEdicion(idAlarma);
			}
		}
	}
}
