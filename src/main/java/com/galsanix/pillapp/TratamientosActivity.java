/*
 * Runs the treatments screen: an expandable list backed by TratamientosBaseTreeAdapter, with a
 * header label, row buttons, long-press context menus and managed dialogs. The adapter holds the
 * selected group and row ids, and this activity keeps the text of the long-pressed view in its own
 * fields so dialogs and menu titles can show it. The usual order is long press first, which
 * records the view, then the context menu, which sets the adapter's ids, then a menu choice that
 * opens a dialog, starts SearchActivity or calls the adapter directly. Dialog and search results
 * come back through the inner handlers or onActivityResult and end in adapter methods that write
 * through the content resolver.
 */
package com.galsanix.pillapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

/**
 * Treatments screen: each group is a treatment and each child is one of its rows, which pairs a
 * medicamento with a dosis. Dialogs: DIALOG_NEW new treatment, DIALOG_EDIT rename it, DIALOG_DELETE
 * delete it, DIALOG_DELETE_CHILD delete a row, DIALOG_PICK_NUMBER pick a quantity.
 */
public class TratamientosActivity extends FragmentActivity{
	/**
	 * Both markers are compared with == against botonPulsadoLong, which works because that field
	 * is only ever assigned one of these two constants.
	 */
	private static final String MEDICAMENTO = "medicamento";
	private static final String DOSIS = "dosis";
	private TratamientosBaseTreeAdapter adapter;
	/**
	 * Text of the last long-pressed group label, shown by the edit and delete dialogs.
	 */
	private String seleccionGrupoStr;
	/**
	 * Text of the last long-pressed row button; in the delete dialog a dosis row gets the horario
	 * label in front of it.
	 */
	private String seleccionHijoStr;
	/**
	 * Which row button was long-pressed, MEDICAMENTO or DOSIS; null until the first long press.
	 */
	private String botonPulsadoLong;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list_layout);
		
		ExpandableListView expListView = (ExpandableListView) findViewById(R.id.list);		
		adapter = new TratamientosBaseTreeAdapter(this);
		// Set before the list is shown so each bound row's buttons can route their clicks to a
		// search.
		adapter.setOnChildClickedButton(new ManejadorOnChildButtonClicked());
	    
	    TextView tv = new TextView(this);
	    tv.setText(R.string.tratamientos);
	    tv.setTypeface(null, Typeface.BOLD);
		tv.setPadding(10, 10, 0, 10);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setCompoundDrawablesWithIntrinsicBounds(
	    		getResources().getDrawable(R.drawable.ic_dashboard_estetoscopio),
	    		null, null, null);
		tv.setCompoundDrawablePadding(10);
	    // Added before setAdapter, which older platform versions require for header views; passing
	    // false keeps the header from being selected.
	    expListView.addHeaderView(tv, null, false);
		
		expListView.setAdapter(adapter);
		
		// The listener only records which view was pressed; it returns false, so the long press
		// still goes on to the context menu registered below, which reads those fields.
		expListView.setOnItemLongClickListener(new ManejadorOnItemLongClick());
		
		registerForContextMenu(expListView);
		// Lets the buttons inside each row take focus and clicks instead of the whole item.
		expListView.setItemsCanFocus(true);

		// The selection outlives a recreation: the search's result and the dialogs still need it.
		if (savedInstanceState != null) {
			adapter.setGrupoId(savedInstanceState.getLong("seleccionGrupoId"));
			adapter.setChildId(savedInstanceState.getLong("seleccionHijoId"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the two ids are saved; the selection strings and botonPulsadoLong are not, so they
		// stay empty until the next long press.
		outState.putLong("seleccionGrupoId", adapter.getGrupoId());
		outState.putLong("seleccionHijoId", adapter.getChildId());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		switch (requestCode) {
			// Request codes match those passed to buscarElemento: one for the medicamento search
			// and one for the dosis search. The quantity dialog opens only when editMedicamento actually
			// stored the medicamento. It returns false when that medicamento is already in the
			// treatment.
			case Constantes.REQ_BUSCAR_MEDICAMENTOS:
				// A cancelled search leaves the row unchanged.
				if (resultCode == RESULT_OK)
					if (adapter.editMedicamento(data))
						showDialog(Constantes.DIALOG_PICK_NUMBER);
				break;
			case Constantes.REQ_BUSCAR_DOSIS:
				// Handle the dosis edition
				if (resultCode == RESULT_OK)
					adapter.editDosis(data);
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		DialogoEdicionGenerico mDialog;
		ManejadorDialogResult manejadorDialogos;

		// One result handler serves all four edit dialogs; its callbacks act on whatever selection
		// the adapter holds when the user confirms.
		manejadorDialogos = new ManejadorDialogResult();

		// The managed-dialog system calls this once per id and reuses the instance on later
		// showDialog calls, so per-show text is set in onPrepareDialog instead.
		switch (id) {
			case Constantes.DIALOG_NEW:
				mDialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_NEW, getString(R.string.nombre_del_tratamiento));
				mDialog.setOnDialogResult(manejadorDialogos);
				d = mDialog;
				break;
			case Constantes.DIALOG_EDIT:
				mDialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_EDIT, getString(R.string.nombre_del_tratamiento));
				mDialog.setOnDialogResult(manejadorDialogos);
				d = mDialog;
				break;
			case Constantes.DIALOG_DELETE:
				mDialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE, getString(R.string.eliminar_tratamiento_int));
				mDialog.setOnDialogResult(manejadorDialogos);
				d = mDialog;
				break;
			case Constantes.DIALOG_DELETE_CHILD:
				mDialog = new DialogoEdicionGenerico(this, Constantes.DIALOG_DELETE_CHILD, getString(R.string.eliminar_medicamento_int));
				mDialog.setOnDialogResult(manejadorDialogos);
				d = mDialog;
				break;
			case Constantes.DIALOG_PICK_NUMBER:
				DialogoPickNumero picker = new DialogoPickNumero(this);
				picker.setTitle(R.string.cantidad_a_tomar);
				picker.setOnDialogPickNumberResult(new ManejadorDialogPickNumberResult());
				d = picker;
				break;
			default:
				d = null;
				break;
		}
		return d;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		DialogoEdicionGenerico mDialog;

		// Runs before every show, so a reused dialog picks up the current selection text.
		switch (id) {
			case Constantes.DIALOG_NEW:
				((DialogoEdicionGenerico) d).setTextoEdicion("");
				break;
			case Constantes.DIALOG_EDIT:
				((DialogoEdicionGenerico) d).setTextoEdicion(seleccionGrupoStr);
				break;
			case Constantes.DIALOG_DELETE:
				((DialogoEdicionGenerico) d).setTextoEliminar(seleccionGrupoStr);
				break;
			case Constantes.DIALOG_DELETE_CHILD:
				mDialog = (DialogoEdicionGenerico) d;
				mDialog.setTitle(R.string.eliminar_medicamento_int);
				// A null marker, as after a recreation, takes the horario branch.
				if (botonPulsadoLong == MEDICAMENTO)
					mDialog.setTextoEliminar(seleccionHijoStr);
				else
					mDialog.setTextoEliminar(getString(R.string.horario) + ": " + seleccionHijoStr);
				break;
			case Constantes.DIALOG_PICK_NUMBER:
				((DialogoPickNumero) d).setValue(adapter.getCantidad());
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_opciones_tratamientos, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == R.id.nuevo) {
	    	// The name dialog's onDataInsert creates both the treatment and its first row.
	    	showDialog(Constantes.DIALOG_NEW);
	    } else if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.home) {
			Intent i = new Intent(this, MainActivity.class);
			// CLEAR_TOP finishes the activities above an existing MainActivity instead of stacking
			// a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
	    	return super.onOptionsItemSelected(item);
	    }
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {

		ExpandableListView.ExpandableListContextMenuInfo info =
			(ExpandableListView.ExpandableListContextMenuInfo) menuInfo; 

		int type =
			ExpandableListView.getPackedPositionType(info.packedPosition); 
		int group =
			ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int child =
			ExpandableListView.getPackedPositionChild(info.packedPosition);

		// The group id is stored for group and child presses alike, so later adapter calls act on
		// that treatment.
		adapter.setGrupoId(adapter.getGroupId(group));
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// Turns the list positions into the stored row id; this overload queries the provider,
			// unlike the no-argument getter.
			adapter.setChildId(adapter.getChildId(group, child));
			getMenuInflater().inflate(R.menu.child_tratamiento_context_menu, menu);

			MenuItem mi = menu.findItem(R.id.cambiar);
			// The title appends the raw marker, so it reads as the cambiar string followed by
			// medicamento or dosis.
			mi.setTitle(getString(R.string.cambiar) + " " + botonPulsadoLong);

			if (botonPulsadoLong == MEDICAMENTO)
				menu.setHeaderTitle(R.string.medicamento);
			else
				menu.setHeaderTitle(R.string.horario);
		} else if (type ==
					ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			getMenuInflater().inflate(R.menu.group_tratamiento_context_menu, menu);
			menu.setHeaderTitle(R.string.tratamiento);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		// The type is recomputed from the item's menu info; the selection ids were already stored
		// when the menu was built.
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			if (item.getItemId() == R.id.cambiar) {
				// With a null marker neither branch runs and no search starts.
				if (botonPulsadoLong == MEDICAMENTO)
					buscarElemento(SearchActivity.MEDICAMENTOS, Constantes.REQ_BUSCAR_MEDICAMENTOS);
				else if (botonPulsadoLong == DOSIS)
					buscarElemento(SearchActivity.DOSIS, Constantes.REQ_BUSCAR_DOSIS);
			} else if (item.getItemId() == R.id.cambiar_cantidad) {
				showDialog(Constantes.DIALOG_PICK_NUMBER);
			} else if (item.getItemId() == R.id.add) {
				// Adds a new row to the treatment in the adapter's group id, the same action the
				// group menu offers.
				adapter.crearFilaTratamiento();
			} else if (item.getItemId() == R.id.eliminar) {
				showDialog(Constantes.DIALOG_DELETE_CHILD);
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			if (item.getItemId() == R.id.cambiar) {
				showDialog(Constantes.DIALOG_EDIT);
			} else if (item.getItemId() == R.id.add) {
				adapter.crearFilaTratamiento();
			} else if (item.getItemId() == R.id.eliminar) {
				showDialog(Constantes.DIALOG_DELETE);
			}
		}

		return false;
	}
	
	/**
	 * The request code is also sent as an extra, and onActivityResult dispatches on it. Callers
	 * pair each table with its own search code.
	 */
	private void buscarElemento(int tabla, int reqCode) {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("tabla", tabla);
		// The search runs on the nombre field of the chosen table.
		i.putExtra("campo", "nombre");
		i.putExtra("requestCode", reqCode);
		startActivityForResult(i, reqCode);
	}
	
	private class ManejadorOnChildButtonClicked implements OnChildButtonClicked {
		@Override
		public void onChildIdSelected(long idGroup, long idChild, View button) {
			// These ids were captured when the row was bound; the update in onActivityResult
			// writes to this row.
			adapter.setGrupoId(idGroup);
			adapter.setChildId(idChild);
			if (button.getId() == R.id.boton_fila_child1) {
				buscarElemento(SearchActivity.MEDICAMENTOS, Constantes.REQ_BUSCAR_MEDICAMENTOS);
			} else if (button.getId() == R.id.boton_fila_child2) {
				buscarElemento(SearchActivity.DOSIS, Constantes.REQ_BUSCAR_DOSIS);
			}
		}
	}
	
	private class ManejadorDialogResult implements OnDialogPacientesResult {
		@Override
		public void onDataUpdate(String nombre) {
			// Every callback acts on ids the adapter already holds; the dialogs pass at most the
			// entered name.
			adapter.cambiarNombreTratamiento(nombre);
		}

		@Override
		public void onDataInsert(String nombre) {
			adapter.crearNuevoTratamiento(nombre);
		}
		
		@Override
		public void onDataDelete() {
			adapter.deleteTratamiento();
		}
		
		@Override
		public void onDataDeleteChild() {
			adapter.deleteFilaTratamiento();
		}
	}
	
	private class ManejadorDialogPickNumberResult implements OnDialogPickNumberResult {
		@Override
		public void onPickedNumber(int cantidad) {
			// Stores the picked value on the row in the adapter's selected row id.
			adapter.updateCantidad(cantidad);
		}

		@Override
		public void onCancel() {
		}
	}
	
	private class ManejadorOnItemLongClick implements android.widget.AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> a, View v, int pos,
				long id) {
			// These strings fill the edit and delete dialogs and the context-menu title. A view with any
			// other id leaves the previous selection in place.
			if (v.getId() == android.R.id.text1) {
				// Group rows use the platform simple_expandable_list_item_1 layout, whose text
				// view has this id.
				seleccionGrupoStr = ((TextView) v).getText().toString();
			} else if (v.getId() == R.id.boton_fila_child1) {
				botonPulsadoLong = MEDICAMENTO;
				seleccionHijoStr = ((Button) v).getText().toString();
			} else if (v.getId() == R.id.boton_fila_child2) {
				botonPulsadoLong = DOSIS;
				seleccionHijoStr = ((Button) v).getText().toString();
			}
			return false;
		}
	}
}
