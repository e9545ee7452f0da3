/*
 * Shows a patient's alarms as an expandable list with a medications group and an appointments
 * group, backed by an AlarmasBaseTreeAdapter built for the patient id from the launching intent.
 * Long-clicks and context menus record the chosen group, child and button in activity fields.
 * Dialogs and onActivityResult later read those fields, so the selection must be set before
 * showDialog or startActivityForResult is called. Child buttons and menu items start
 * SearchActivity or the editing activities with a request code, and onActivityResult uses that
 * code to decide which adapter method receives the result.
 */
package com.galsanix.pillapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

public class AlarmasActivity extends Activity {
	
	/**
	 * The two child-button ids that botonPulsado is compared against; they decide whether the edit
	 * item opens the medication editor or the dose (schedule) editor.
	 */
	private int BOTON_PULSADO_MEDICAMENTO = R.id.boton_fila_child1;
	private int BOTON_PULSADO_DOSIS = R.id.boton_fila_child2;
	
	private ExpandableListView expListView;
	private AlarmasBaseTreeAdapter adapter;
	
	/**
	 * View id of the last long-pressed child button, set by ManejadorOnItemLongClick. It starts at
	 * 0, which matches neither id, so until a button is long-pressed the edit item keeps its
	 * inflated title and does nothing.
	 */
	private int botonPulsado;
	/**
	 * Patient id from the "id" extra; it is passed to the adapter and to the appointment editor as
	 * "idPaciente".
	 */
	private Long idParent;
	private String seleccionHijoStr;//Texto del elemento hijo
	private String seleccionGrupoStr;//Nombre del grupo
	private Long seleccionGrupoId;//TYPE_CITAS o TYPE_MEDICAMENTOS
	/**
	 * Set by the context menu, by a child-button click or by a fresh medication insert; read by
	 * the dialogs and by the edit and change results.
	 */
	private Long seleccionHijoId;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.expandable_list_layout);
        
        // The launching intent must carry the "id" and "nombre" extras.
        Bundle datos = getIntent().getExtras();
        idParent = datos.getLong("id");
        String textoCabecera = getString(R.string.alarmas) + " " + getString(R.string.de) + " " + datos.getString("nombre");
        
        expListView = (ExpandableListView) findViewById(R.id.list);
        
        adapter = new AlarmasBaseTreeAdapter(this, idParent);
        // Child button taps go to ManejadorOnChildButtonClicked, which records the child and
        // starts a search or editor.
        adapter.setOnChildButtonClicked(new ManejadorOnChildButtonClicked());
        
        final TextView tv = new TextView(this);
        tv.setText(textoCabecera);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(10, 10, 0, 10);
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_launcher), null, null, null);
        tv.setCompoundDrawablePadding(10);
        // The header is added before setAdapter, as older ListView versions require. Passing false
        // keeps it unselectable, but it still takes flat position 0.
        expListView.addHeaderView(tv, null, false);

        expListView.setAdapter(adapter);
        
        // The listener returns false, so the same long press still opens the context menu
        // registered below; it runs first and records which button or text was pressed.
        expListView.setOnItemLongClickListener(new ManejadorOnItemLongClick());

        registerForContextMenu(expListView);

        // Lets the buttons inside child rows take focus and clicks instead of the row swallowing
        // them.
        expListView.setItemsCanFocus(true);

        // The selection outlives a recreation: a dialog restored open still acts on it.
        if (savedInstanceState != null) {
            // getSerializable is used because the fields may be null, which a plain long extra
            // cannot hold.
            seleccionGrupoId = (Long) savedInstanceState.getSerializable("seleccionGrupoId");
            seleccionHijoId = (Long) savedInstanceState.getSerializable("seleccionHijoId");
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("seleccionGrupoId", seleccionGrupoId);
		outState.putSerializable("seleccionHijoId", seleccionHijoId);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are dropped, leaving the current selection unchanged.
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
				case Constantes.REQ_BUSCAR_MEDICAMENTOS://Insert Medicamento
					long idMedicamento = data.getLongExtra("id", -1);
					// addMedicamento returns -1 when nothing was added. Otherwise the new child is
					// selected first, because DIALOG_PICK_NUMBER reads seleccionHijoId in onPrepareDialog.
					idMedicamento = adapter.addMedicamento(idMedicamento);
					if(idMedicamento != -1){
						seleccionHijoId = idMedicamento;
						showDialog(Constantes.DIALOG_PICK_NUMBER);
					}
					break;
				case Constantes.REQ_EDITAR_MEDICAMENTOS://Edit Medicamento
					idMedicamento = data.getLongExtra("id", -1);
					if(idMedicamento != -1){
						// The editor's returned data is written through MedicamentosActivity, then
						// the list is redrawn to show it.
						MedicamentosActivity.actualizaMedicamento(this, data, idMedicamento);
						adapter.notifyDataSetChanged();
					}
					break;
				case Constantes.REQ_EDITAR_DOSIS://Edit Dosis
					long idDosis = data.getLongExtra("id", -1);
					if(idDosis != -1){
						DosisActivity.actualizaAlarmasDosis(this, data, idDosis);
						adapter.notifyDataSetChanged();
					}
					break;
				case Constantes.REQ_EDITAR_CITAS://Edit-Insert Citas
					// The editor was started with "id" -1 for a new appointment, so -1 takes the
					// insert path. Any other value edits the appointment chosen through its child
					// button, which set seleccionHijoId.
					long idCitas = data.getLongExtra("id", -1);
					if(idCitas == -1){
						adapter.addCita(data);
					}
					else{
						adapter.editCita(data.getLongExtra("idCitas", -1), seleccionHijoId, data.getStringArrayExtra("campos"), data.getStringArrayExtra("datos"));
					}
					break;
				case Constantes.REQ_BUSCAR_TRATAMIENTOS://Insert Tratamiento from SearchActivity
					// A treatment picked in SearchActivity is handed to the adapter by its id.
					adapter.addTratamiento(data.getLongExtra("id", -1));
					break;
				case Constantes.REQ_CAMBIAR_MEDICAMENTO://Edit Medicamento from SearchActivity
					// Replaces the medication of the child row whose button started the search;
					// seleccionHijoId was set just before launch.
					long returnedId = data.getLongExtra("id", -1);
					adapter.editMedicamento(returnedId, seleccionHijoId);
					break;
				case Constantes.REQ_CAMBIAR_DOSIS://Edit Dosis from SearchActivity
					returnedId = data.getLongExtra("id", -1);
					// Same as the medication case, but swaps the dose (schedule) of the selected
					// child.
					adapter.editDosis(returnedId, seleccionHijoId);
					break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Runs once per dialog id; later showings reuse the cached dialog and only onPrepareDialog
		// runs, so text that depends on the selection is set there. An unknown id returns null.
		Dialog diag = null;
		
		if(id == Constantes.DIALOG_PICK_NUMBER){
			// Result goes to ManejadorDialogPickNumberResult, which writes the quantity to
			// seleccionHijoId.
			DialogoPickNumero dpn = new DialogoPickNumero(this);
			dpn.setTitle(R.string.cantidad_a_tomar);

			dpn.setOnDialogPickNumberResult(new ManejadorDialogPickNumberResult());
			
			diag = dpn;
		}
		else if(id == Constantes.DIALOG_DELETE){
			// The prompt text is fixed here; the group name shown is supplied in onPrepareDialog.
			DialogoEdicionGenerico deg = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE, getString(R.string.eliminar_grupo_int));
			deg.setOnDialogResult(new ManejadorDialogResult());
			
			diag = deg;
		}
		else if(id == Constantes.DIALOG_DELETE_CHILD){
			DialogoEdicionGenerico deg = null;
			// Only the two group types are handled, so seleccionGrupoId must be one of them by the
			// time DIALOG_DELETE_CHILD is built.
			if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS){//Medicamentos
				deg = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE_CHILD, getString(R.string.eliminar_medicamento_int));
			}
			else if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_CITAS){//Citas
				deg = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE_CHILD, getString(R.string.eliminar_cita_int));
			}
			
			deg.setOnDialogResult(new ManejadorDialogResult());
			
			diag = deg;
		}
		
		return diag;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if(id == Constantes.DIALOG_PICK_NUMBER){
			((DialogoPickNumero)dialog).setValue(adapter.getCantidad(seleccionHijoId));
		}
		else if(id == Constantes.DIALOG_DELETE){
			DialogoEdicionGenerico deg = (DialogoEdicionGenerico)dialog;
			// seleccionGrupoStr comes from the context menu or from a long press on the group
			// text.
			deg.setTextoEliminar(seleccionGrupoStr);
		}
		else if(id == Constantes.DIALOG_DELETE_CHILD){
			// Title and text are reset on every showing, because the cached dialog may have been
			// built while the other group was selected.
			if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS){//Medicamentos
				((DialogoEdicionGenerico)dialog).setTitle(R.string.eliminar_medicamento_int);
				((DialogoEdicionGenerico)dialog).setTextoEliminar(seleccionHijoStr);
			}
			else if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_CITAS){//Citas
				((DialogoEdicionGenerico)dialog).setTitle(R.string.eliminar_cita_int);
				((DialogoEdicionGenerico)dialog).setTextoEliminar(seleccionHijoStr);
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo){
		
		// packedPosition encodes the row type together with the group and child indexes.
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		// For a group row the child index carries no meaning and is used only in the child branch.
		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		// The group id is stored for both row types, since the item handlers and dialogs branch on
		// it.
		seleccionGrupoId = adapter.getGroupId(group);
		
		MenuInflater mi;
		
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			mi = getMenuInflater();
			seleccionHijoId = adapter.getChildId(group, child);
			
			if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS){//Medicamentos
				mi.inflate(R.menu.child_alarmas_context_medicaciones, menu);
				
				MenuItem mi2 = menu.findItem(R.id.editar_elemento);
				// botonPulsado was set by the long-click listener just before this menu opened, so
				// the edit item is titled for the pressed button.
				if(botonPulsado == BOTON_PULSADO_MEDICAMENTO){
					mi2.setTitle(R.string.editar_medicamento);
				}
				else if(botonPulsado == BOTON_PULSADO_DOSIS){
					mi2.setTitle(R.string.editar_horario);
				}
				
				// For child rows the header names the group; for group rows seleccionGrupoStr
				// keeps the text captured by the long-click listener.
				seleccionGrupoStr = getString(R.string.medicacion);
			}
			else if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_CITAS){//Citas
				mi.inflate(R.menu.child_alarmas_context_citas, menu);
				
				seleccionGrupoStr = getString(R.string.citas);
			}
		} 
		else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			mi = getMenuInflater();
			mi.inflate(R.menu.group_alarmas_context_menu, menu);
			MenuItem mi2 = menu.findItem(R.id.add);
			if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS){//Medicamentos
				mi2.setTitle(R.string.insertar_medicacion);
			}
			else if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_CITAS){//Citas
				mi2.setTitle(R.string.insertar_nueva_cita);
			}
		}

		// If no branch set seleccionGrupoStr, the header shows the previous value or null.
		menu.setHeaderTitle(seleccionGrupoStr);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem mi){
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) mi.getMenuInfo();
		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		
		if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// Child menus also offer adding a sibling; both start the same flows as the group
			// menu.
			if(mi.getItemId() == R.id.add_medicamento){
				Intent intent = new Intent(this, SearchActivity.class);
				intent.putExtra("tabla", SearchActivity.MEDICAMENTOS);
				intent.putExtra("campo", "nombre");
				intent.putExtra("requestCode", Constantes.REQ_BUSCAR_MEDICAMENTOS);
				startActivityForResult(intent, Constantes.REQ_BUSCAR_MEDICAMENTOS);
			}
			else if(mi.getItemId() == R.id.add_cita){
				Intent intent = new Intent(this, EdicionCitasActivity.class);
				// -1l tells the appointment editor to create a new entry; it returns -1, which
				// onActivityResult sends to addCita.
				intent.putExtra("id", -1l);
				intent.putExtra("idPaciente", idParent);
				startActivityForResult(intent, Constantes.REQ_EDITAR_CITAS);
			}
			else if(mi.getItemId() == R.id.cambiar_cantidad){
				// The picker acts on seleccionHijoId, set when this menu was built.
				showDialog(Constantes.DIALOG_PICK_NUMBER);
			}
			else if(mi.getItemId() == R.id.eliminar_medicamento
					|| mi.getItemId() == R.id.eliminar_cita){
				showDialog(Constantes.DIALOG_DELETE_CHILD);
			}
			else if(mi.getItemId() == R.id.editar_elemento){
				if(botonPulsado == BOTON_PULSADO_MEDICAMENTO){
					Intent intent = new Intent(this, EdicionMedicamentosActivity.class);
					// The editor gets the medication id that the adapter looks up from the alarm
					// child, not the child id.
					intent.putExtra("id", adapter.getIdMedicamento(seleccionHijoId));
					startActivityForResult(intent, Constantes.REQ_EDITAR_MEDICAMENTOS);
				}
				else if(botonPulsado == BOTON_PULSADO_DOSIS){
					Intent intent = new Intent(this, EdicionDosisActivity.class);
					intent.putExtra("id", adapter.getIdDosis(seleccionHijoId));
					startActivityForResult(intent, Constantes.REQ_EDITAR_DOSIS);
				}				
			}
		}
		else if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			// Group items are told apart by the group id stored in onCreateContextMenu, since both
			// groups inflate the same menu.
			if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS){//Medicamentos
				if(mi.getItemId() == R.id.add){//add
					Intent intent = new Intent(this, SearchActivity.class);
					intent.putExtra("tabla", SearchActivity.MEDICAMENTOS);
					intent.putExtra("campo", "nombre");
					intent.putExtra("requestCode", Constantes.REQ_BUSCAR_MEDICAMENTOS);
					startActivityForResult(intent, Constantes.REQ_BUSCAR_MEDICAMENTOS);
				}
				else if(mi.getItemId() == R.id.eliminar){//delete
					// The delete dialog ends in onDataDelete, which clears every child of this
					// group.
					showDialog(Constantes.DIALOG_DELETE);
				}
			}
			else if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_CITAS){//Citas
				if(mi.getItemId() == R.id.add){//add
					Intent intent = new Intent(this, EdicionCitasActivity.class);
					intent.putExtra("id", -1l);
					intent.putExtra("idPaciente", idParent);
					startActivityForResult(intent, Constantes.REQ_EDITAR_CITAS);
				}
				else if(mi.getItemId() == R.id.eliminar){//delete
					showDialog(Constantes.DIALOG_DELETE);
				}
			}
		}
		
		// The result is false whichever item was chosen.
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_opciones_alarmas, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi){
		// Both the menu's own home item and the action-bar home id are handled. CLEAR_TOP brings
		// back an existing MainActivity and removes the activities above it.
		if(mi.getItemId() == R.id.home || mi.getItemId() == android.R.id.home){
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
		}
		else if(mi.getItemId() == R.id.nuevo_tratamiento){
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("tabla", SearchActivity.LIS_TRATAMIENTOS);
			intent.putExtra("campo", "nombre");
			intent.putExtra("requestCode", Constantes.REQ_BUSCAR_TRATAMIENTOS);
			startActivityForResult(intent, Constantes.REQ_BUSCAR_TRATAMIENTOS);
		}
		else if(mi.getItemId() == R.id.nuevo_medicamento){
			Intent intent = new Intent(this, SearchActivity.class);
			intent.putExtra("tabla", SearchActivity.MEDICAMENTOS);
			intent.putExtra("campo", "nombre");
			intent.putExtra("requestCode", Constantes.REQ_BUSCAR_MEDICAMENTOS);
			startActivityForResult(intent, Constantes.REQ_BUSCAR_MEDICAMENTOS);
		}
		else if(mi.getItemId() == R.id.nueva_cita){
			Intent intent = new Intent(this, EdicionCitasActivity.class);
			intent.putExtra("id", -1l);
			intent.putExtra("idPaciente", idParent);
			startActivityForResult(intent, Constantes.REQ_EDITAR_CITAS);
		}
		
		// Returns true for every item, handled or not.
		return true;
	}
	
	/**
	 * Starts SearchActivity on the given table, searching the "nombre" field. The request code
	 * goes both as an extra and as the result code, so the pick comes back to that case of
	 * onActivityResult.
	 */
	private void buscarElemento(int tabla, int reqCode){
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("tabla", tabla);
		intent.putExtra("campo", "nombre");
		intent.putExtra("requestCode", reqCode);
		startActivityForResult(intent, reqCode);
	}
	
	/**
	 * Records the text of the long-pressed view so the context menu and delete dialogs can show
	 * it. pos and id are not used; the view's own id decides what is stored.
	 */
	private class ManejadorOnItemLongClick implements OnItemLongClickListener{

		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int pos, long id) {
			
			//Register clicked button text
			if(view.getId() == R.id.boton_fila_child1
					|| view.getId() == R.id.boton_fila_child2){
				// Only the two medication-row buttons set botonPulsado; appointment buttons leave
				// it as it was.
				botonPulsado = view.getId();
				Button b = (Button)view;
				seleccionHijoStr = b.getText().toString();
			}
			if(view.getId() == android.R.id.text1){
				TextView tv = (TextView)view;
				// android.R.id.text1 is the group label, so a long press there sets the group name
				// used as the menu header.
				seleccionGrupoStr = tv.getText().toString();
			}
			else if(view.getId() == R.id.boton_fila_child_citas){
				Button b = (Button)view;
				seleccionHijoStr = b.getText().toString();
			}
			
			// Not consuming the press lets the context menu open afterwards.
			return false;
		}
		
	}
	
	private class ManejadorOnChildButtonClicked implements OnChildButtonClicked{
		
		public void onChildIdSelected(long idGroup, long idChild, View buttonView) {
			// The child id is stored before launching, because the result handler for the change
			// request reads it.
			seleccionHijoId = idChild;
			if(buttonView.getId() == R.id.boton_fila_child1){
				buscarElemento(SearchActivity.MEDICAMENTOS, Constantes.REQ_CAMBIAR_MEDICAMENTO);
			}
			else if(buttonView.getId() == R.id.boton_fila_child2){
				buscarElemento(SearchActivity.DOSIS, Constantes.REQ_CAMBIAR_DOSIS);
			}
			else if(buttonView.getId() == R.id.boton_fila_child_citas){
				// The existing appointment id is sent so the editor opens it for editing; its
				// result returns through REQ_EDITAR_CITAS.
				Intent intent = new Intent(AlarmasActivity.this, EdicionCitasActivity.class);
				intent.putExtra("id", seleccionHijoId);
				intent.putExtra("idPaciente", idParent);
				startActivityForResult(intent, Constantes.REQ_EDITAR_CITAS);
			}
		}
		
	}
	
	private class ManejadorDialogResult implements OnDialogPacientesResult{

		/**
		 * The delete dialogs here never insert or update, so these callbacks do nothing.
		 */
		public void onDataInsert(String result) {}
		public void onDataUpdate(String result) {}

		/**
		 * Reached from DIALOG_DELETE and clears the whole selected group.
		 */
		public void onDataDelete() {
			//Get the Id of the group and delete all of its children
			if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS){//Medicamentos
				// The adapter removes every medication child; the appointment branch below does
				// the same for appointments.
				adapter.deleteMedicamentos();
			}
			else if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_CITAS){//Citas
				adapter.deleteCitas();
			}
		}
		
		/**
		 * Reached from DIALOG_DELETE_CHILD and deletes only seleccionHijoId.
		 */
		public void onDataDeleteChild() {
			if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS){//Medicamentos
				// seleccionHijoId was set when the child's context menu was built.
				adapter.deleteMedicamento(seleccionHijoId);
			}
			else if(seleccionGrupoId == AlarmasBaseTreeAdapter.TYPE_CITAS){//Citas
				adapter.deleteCita(seleccionHijoId);
			}
		}
		
	}
	
	private class ManejadorDialogPickNumberResult implements OnDialogPickNumberResult{

		public void onPickedNumber(int cantidad) {
			// seleccionHijoId is either the child from the context menu or the medication just
			// added in onActivityResult.
			adapter.updateCantidad(seleccionHijoId, cantidad);
		}

		/**
		 * Cancelling leaves the stored quantity as it was.
		 */
		public void onCancel() {
			//Do nothing
		}
		
	}

}
