/*
 * Backs the treatments list directly with content-provider queries: groups come from
 * ListadoTratamientos and children are rows of Tratamientos joined with medicamento and dosis
 * names. No cursor is kept between calls; every count, id and view comes from a fresh query that
 * orders by _id and moves to the requested position, so a position maps to an id through that
 * order. The activity first sets the selected group and row ids, then calls the edit, insert and
 * delete methods, which write through the resolver on those ids and call notifyDataSetChanged so
 * the list queries again. Row buttons report clicks through the OnChildButtonClicked handler.
 */
package com.galsanix.pillapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TratamientosBaseTreeAdapter extends BaseExpandableListAdapter {
	/**
	 * Parses to the same path as CONTENT_URI_LIS_TRATAMIENTOS; this one is used for reading and
	 * the other for writes.
	 */
	private static final Uri CONTENT_URI_GROUP = Uri.parse("content://"+MyContentProvider.authority+"/ListadoTratamientos");
	private static final Uri CONTENT_URI_CHILD = Uri.parse("content://"+MyContentProvider.authority+"/TratamientosMedicamentos");
	/**
	 * Holds one record per row with idTratamiento, idMedicamento, idDosis and cantidad.
	 */
	private static final Uri CONTENT_URI_TRATAMIENTOS = Uri.parse("content://"+MyContentProvider.authority+"/Tratamientos");
	private static final Uri CONTENT_URI_LIS_TRATAMIENTOS = Uri.parse("content://"+MyContentProvider.authority+"/ListadoTratamientos");
	private static final Uri CONTENT_URI_MEDICAMENTOS = Uri.parse("content://"+MyContentProvider.authority+"/Medicamentos");

	private Context context;
	/**
	 * Selected treatment and row ids, 0 until set; every write method acts on these.
	 */
	private long seleccionGrupoId;
	private long seleccionHijoId;
	/**
	 * Called by each row button's click handler, so it has to be set before rows are bound.
	 */
	private OnChildButtonClicked onChildButtonClicked;

	public TratamientosBaseTreeAdapter(Context context) {
		this.context = context;
	}
	
	// HIJOS
	@Override
	public Object getChild(int groupPosition, int childPosition) {		
		// Finds the row's _id first and then queries the joined view for that one row; the caller
		// must close the returned cursor.
		long id = getChildId(groupPosition, childPosition);
		
		Cursor c;
		// The aliases give the column names that getChildView reads: Medicamentos, Dosis and
		// cantidad.
		String[] projection = new String[] {"Tratamientos._id as _id",
							"idMedicamento", 
							"idDosis", 
							"Medicamentos.nombre as Medicamentos", 
							"Dosis.nombre as Dosis", 
							"Tratamientos.cantidad as cantidad"
							};

		c = this
				.context
				.getContentResolver()
				.query(CONTENT_URI_CHILD,
						projection,
						"Tratamientos._id = ?", new String[]{Long.toString(id)},
						"Tratamientos._id");
		
		return c;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {		
		long idGroup;
		long idChild = 0;		
		Cursor c;
		
		// Used only to recover the group _id; for example positions (1, 2) give the third
		// Tratamientos _id, in _id order, of the second treatment.
		c = (Cursor) this.getGroup(groupPosition);
		if (c.moveToFirst()) {
			idGroup = c.getLong(c.getColumnIndex("_id"));
			c.close();
			
			c = this.context.getContentResolver().query(CONTENT_URI_CHILD,
					new String[] {
							"Tratamientos._id"},
					"idTratamiento = ?", new String[] { Long.toString(idGroup) }, "Tratamientos._id");
			
			// A position past the end leaves idChild at 0.
			if (c.moveToPosition(childPosition))
				 idChild = c.getLong(c.getColumnIndex("_id"));
		}
		
		// Closes whichever cursor is still open: the group cursor if it had no row, otherwise the
		// child query.
		c.close();
		return idChild;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Button botonMedicamento;
		Button botonDosis;
		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.listado_tratamientos_child, parent, false);
		}
		
		botonMedicamento = (Button) row.findViewById(R.id.boton_fila_child1);
		botonDosis = (Button) row.findViewById(R.id.boton_fila_child2);
		
		// Each bind creates new listeners holding the current ids, so a recycled row reports the
		// row it now shows; both buttons share the ids, and the activity tells them apart by view
		// id.
		botonMedicamento.setOnClickListener(new ManejadorOnClick(getGroupId(groupPosition), getChildId(groupPosition, childPosition)));
		botonDosis.setOnClickListener(new ManejadorOnClick(getGroupId(groupPosition), getChildId(groupPosition, childPosition)));
		
		botonMedicamento.setClickable(true);
		botonMedicamento.setLongClickable(true);
		botonDosis.setClickable(true);
		botonDosis.setLongClickable(true);
		
		Cursor cursor = (Cursor) this.getChild(groupPosition, childPosition);

		// Debe haber sólo uno
		if(cursor.moveToFirst()) {
			String mCantidad = cursor.getString(cursor.getColumnIndex("cantidad"));
			// A cantidad that Constantes.notEmpty rejects is shown as 1, giving text such as name
			// (1).
			if (! Constantes.notEmpty(mCantidad))
				mCantidad = "1";

			// An id of 0 marks an empty slot, as emptyChild writes; it is shown with the insert
			// placeholder in italics.
			if (cursor.getLong(cursor.getColumnIndex("idMedicamento")) == 0) {
				botonMedicamento.setText(R.string.insertar_parentesis);
				botonMedicamento.setTypeface(null, Typeface.ITALIC);
			} else {
				botonMedicamento.setText(cursor.getString(cursor.getColumnIndex("Medicamentos")) + " (" + mCantidad + ")");
				botonMedicamento.setTypeface(null, Typeface.NORMAL);
			}
			if (cursor.getLong(cursor.getColumnIndex("idDosis")) == 0) {
				botonDosis.setText(R.string.insertar_parentesis);
				botonDosis.setTypeface (null, Typeface.ITALIC);
			} else {
				botonDosis.setText(cursor.getString(cursor.getColumnIndex("Dosis")));
				botonDosis.setTypeface(null, Typeface.NORMAL);
			}
		}
		cursor.close();
		
		return row;
	}

	@Override
	public int getChildrenCount(int groupPosition) {		
		Cursor c;
		long idGroup = this.getGroupId(groupPosition);
		int recuento = 0;
		
		c = this.context.getContentResolver().query(CONTENT_URI_CHILD,
				new String[] {
						"Tratamientos._id"},
				"idTratamiento = ?", 
				new String[] { Long.toString(idGroup) }, 
				"Tratamientos._id");
		
		// The count is taken only when a first row exists; an empty result stays 0.
		if (c.moveToFirst())
			recuento = c.getCount();
		
		c.close();
		return recuento;
	}

	// GRUPOS
	@Override
	public Object getGroup(int groupPosition) {
		Cursor c;
		c = this
				.context
				.getContentResolver()
				.query(Uri.parse(CONTENT_URI_GROUP + "/" + this.getGroupId(groupPosition)),
						new String[] {
								BaseColumns._ID, "nombre" },
						null, null, BaseColumns._ID);
		
		return c;
	}

	@Override
	public int getGroupCount() {
		Cursor c;
		int recuento = 0;
		
		c = this.context.getContentResolver().query(CONTENT_URI_GROUP,
				new String[] {
						"_id"},
				null, null, "_id");
		
		if (c.moveToFirst())
			recuento = c.getCount();			
		
		c.close();
		return recuento;
	}

	@Override
	public long getGroupId(int groupPosition) {			
		Cursor c;
		long idgroup = 0;

		c = this.context.getContentResolver().query(CONTENT_URI_GROUP,
				new String[] {
						"_id"},
				null, null, "_id");

		// A position out of range returns 0.
		if (c.moveToPosition(groupPosition))
			idgroup = c.getLong(c.getColumnIndex("_id"));

		c.close();
		return idgroup;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) { 
		View view;
		TextView tv;
		Cursor c;
		
		view = LayoutInflater.from(context).inflate(
				android.R.layout.simple_expandable_list_item_1, parent, false);
		tv = (TextView) view.findViewById(android.R.id.text1);			
		
		c = (Cursor) this.getGroup(groupPosition);
		if (c.moveToFirst())
			tv.setText(c.getString(c.getColumnIndex("nombre")));

		c.close();	
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are database _id values, so they do not change when other rows are added or removed.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void setOnChildClickedButton(OnChildButtonClicked onChildButtonClicked) {
		this.onChildButtonClicked = onChildButtonClicked;
	}
	
	public void setGrupoId(long idGroup) {
		seleccionGrupoId = idGroup;
	}

	public void setChildId(long idChild) {
		seleccionHijoId = idChild;
	}

	public long getGrupoId() {
		return seleccionGrupoId;
	}

	public long getChildId() {
		return seleccionHijoId;
	}

	public Boolean editMedicamento(Intent data) {
		// Handle the medicamento edition
		long idMedicamento;
		ContentValues values;
		Boolean retorno = false;

		// The search result carries the chosen record's id in the id extra, 0 if it is absent.
		idMedicamento = data.getLongExtra("id", 0);

		// The check covers only the selected treatment, so the same medicamento may still appear
		// in other treatments; when it is found, a toast is shown and nothing is written.
		if (! existeMedicamento(idMedicamento)) {
			values = new ContentValues();
			values.put("idMedicamento", Long.toString(idMedicamento));
			// Updates only the row in seleccionHijoId.
			context.getContentResolver().update(
					Uri.parse(CONTENT_URI_TRATAMIENTOS + "/" + seleccionHijoId),
					values, null, null);

			notifyDataSetChanged();

			retorno = true;
		}

		return retorno;
	}

	public void editDosis(Intent data) {
		long idDosis;
		ContentValues values;

		values = new ContentValues();
		idDosis = data.getLongExtra("id", 0);
		values.put("idDosis", Long.toString(idDosis));
		context.getContentResolver().update(
				Uri.parse(CONTENT_URI_TRATAMIENTOS + "/" + seleccionHijoId),
				values, null, null);

		notifyDataSetChanged();
	}

	public void cambiarNombreTratamiento(String nombre) {
		ContentValues values = new ContentValues();
		values.put("nombre", nombre);
		// Update the nombre into the table
		context.getContentResolver()
				.update(Uri.parse(CONTENT_URI_LIS_TRATAMIENTOS
						+ "/" + seleccionGrupoId), 
						values, null, null);
		
		notifyDataSetChanged();
	}
	
	public void crearNuevoTratamiento(String nombre) {
		ContentResolver cr = context.getContentResolver();
		Uri uri;
		ContentValues values = new ContentValues();
		values.put("nombre", nombre);
		// Create a new treatment in the table; the returned Uri carries its ID
		uri = cr.insert(CONTENT_URI_LIS_TRATAMIENTOS, values);
		// Then add its first row in the other table
		String id = uri.getLastPathSegment();
		
		// The first row is added only when the provider returned a positive id; it sets only
		// idTratamiento.
		if (Long.parseLong(id) > 0) {
			values = new ContentValues();
			values.put("idTratamiento", id);
			cr.insert(CONTENT_URI_TRATAMIENTOS, values);
		}
		
		notifyDataSetChanged();
	}
	
	public void deleteTratamiento() {
		// Removes the treatment record, then all its Tratamientos rows matched by idTratamiento.
		context.getContentResolver().delete(
				Uri.parse(CONTENT_URI_LIS_TRATAMIENTOS
						+ "/" + seleccionGrupoId),
				null, null);

		context.getContentResolver().delete(
				CONTENT_URI_TRATAMIENTOS,
				"idTratamiento = ?",
				new String[] { Long.toString(seleccionGrupoId) });
		
		notifyDataSetChanged();
	}
	
	public void deleteFilaTratamiento() {
		Cursor cursor = context
				.getContentResolver()
				.query(CONTENT_URI_TRATAMIENTOS,
						new String[] { BaseColumns._ID },
						"idTratamiento = ?",
						new String[] { Long.toString(seleccionGrupoId) }, null);

		cursor.moveToFirst();

		// With three rows the selected one is deleted; with one it is cleared through emptyChild;
		// with zero nothing changes.
		int recuento = cursor.getCount();
		cursor.close();
		
		// The last row of a treatment is emptied instead of deleted
		if (recuento > 1)
			context.getContentResolver().delete(
					Uri.parse(CONTENT_URI_TRATAMIENTOS
							+ "/" + seleccionHijoId), null, null);
		else if (recuento == 1)
			emptyChild();
		
		notifyDataSetChanged();
	}
	
	public void crearFilaTratamiento() {
		ContentValues values;
		// Create a new row for the selected treatment
		values = new ContentValues();
		// Rows are ordered by _id, so the new row appears last in its group.
		values.put("idTratamiento", Long.toString(seleccionGrupoId));
		context.getContentResolver()
				.insert(CONTENT_URI_TRATAMIENTOS, values);

		notifyDataSetChanged();
	}
	
	public void emptyChild() {
		ContentValues values = new ContentValues();
		values.put("idMedicamento", "0");
		values.put("idDosis", "0");
		// Clear the medicamento and dosis of the selected row
		context.getContentResolver().update(
				Uri.parse(CONTENT_URI_TRATAMIENTOS
						+ "/" + seleccionHijoId),
				values, null, null);

		notifyDataSetChanged();
	}
	
	private Boolean existeMedicamento(long idMedicamento) {
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String medicamento;
		Boolean retorno;
		
		retorno = false;
		// The numbered placeholders ?1 and ?2 bind to the two arguments in order.
		c = cr.query(CONTENT_URI_TRATAMIENTOS,
				new String[] { BaseColumns._ID },
				"idTratamiento = ?1 AND idMedicamento = ?2",
				new String[] { 
					Long.toString(seleccionGrupoId), 
					Long.toString(idMedicamento) }
					, null);
		
		if (c.moveToFirst()) {
			c.close();
			// Obtenemos el nombre del medicamento
			c = cr.query(Uri.parse(CONTENT_URI_MEDICAMENTOS + "/" + idMedicamento),
					new String[] { "nombre" }, null, null, null);
			c.moveToFirst();
			
			medicamento = c.getString(c.getColumnIndex("nombre"));
			
			// The caller sees true and skips the quantity dialog, so the toast is the only sign
			// that nothing changed.
			Toast.makeText(context, 
					context.getString(R.string.el_medicamento_ya_esta_en_uso_tratamiento, medicamento), 
					Toast.LENGTH_LONG).show();
			c.close();
			retorno = true;
		} else {
			c.close();
			retorno = false;
		}
		
		return retorno;
	}
	
	public void updateCantidad(int cantidad) {
		ContentValues values = new ContentValues();
		// Stored as an integer, while the id columns are put as strings.
		values.put("cantidad", cantidad);
		// Update the cantidad of the selected row
		context.getContentResolver()
				.update(Uri.parse(CONTENT_URI_TRATAMIENTOS + "/"
						+ seleccionHijoId), values, null, null);
		
		notifyDataSetChanged();
	}

	public int getCantidad() {
		Cursor c;
		// Stays 1 when the row is not found, and a stored 0 is also read as 1, so the picker
		// starts at 1 or more.
		int cantidad = 1;
		
		c = context.getContentResolver()
				.query(Uri.parse(CONTENT_URI_TRATAMIENTOS + "/" + seleccionHijoId),
						new String[] { "cantidad" }, null, null, "_id");

		if (c.moveToFirst()) {
			cantidad = c.getInt(c.getColumnIndex("cantidad"));
			// Si es 0, ponemos un 1
			if (cantidad == 0)
				cantidad = 1;
		}
		
		c.close();
		
		return cantidad;
	}

	// Clases privadas
	private class ManejadorOnClick implements View.OnClickListener {
		/**
		 * Ids captured when the row was bound.
		 */
		private long idGroup;
		private long idChild;
		
		public ManejadorOnClick(long idGroup, long idChild){
			this.idGroup = idGroup;
			this.idChild = idChild;
		}			

		@Override
		public void onClick(View v) {
			// Passes the clicked view so the activity can tell the medicamento button from the
			// dosis button.
			onChildButtonClicked.onChildIdSelected(idGroup, idChild, v);	
		}		
	}
}
