/*
 * Exercises the medications' list and its editor: a new medication saved and then edited, the
 * required name, deletion blocked by alarms or treatments, and the search that reopens the editor.
 * The list is built through an ActivityController kept in control, so a later result can be
 * returned through devolverTrasGirar. Stored values are checked in the Medicamentos table.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The medications' list and its editor. */
public class MedicamentosActivityTest extends PillAppTest {

	/**
	 * Kept so the second save can be returned through devolverTrasGirar, which takes the
	 * controller.
	 */
	private ActivityController<MedicamentosActivity> control;
	private MedicamentosActivity medicamentos;
	private ListView lista;

	private void abrir() {
		control = Robolectric.buildActivity(MedicamentosActivity.class, new Intent()).setup();
		medicamentos = control.get();
		lista = medicamentos.findViewById(R.id.listado);
	}

	private static void escribir(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	@Test
	public void unMedicamentoNuevoSeGuardaDesdeElEditorYSeEditaDespues() {
		abrir();
		shadowOf(medicamentos).clickMenuItem(R.id.nuevo);
		EdicionMedicamentosActivity editor = editor(medicamentos, EdicionMedicamentosActivity.class);
		escribir(editor, R.id.nombre_medicamento, "Ibuprofeno");
		escribir(editor, R.id.cantidad_medicamento, "20");
		((CheckBox) editor.findViewById(R.id.checkBox_alarma_medicamento)).setChecked(true);
		escribir(editor, R.id.cantidad_alarma_medicamento, "5");
		editor.findViewById(R.id.boton_guardar_medicamento).performClick();
		devolver(medicamentos, editor);

		// No medications are seeded, so the saved one is the only row.
		esperar(() -> lista.getCount() == 1);
		long id = lista.getItemIdAtPosition(0);
		assertEquals("20", valor("Medicamentos", id, "cantidad"));
		// The checked purchase-alert box is stored as alarma 1.
		assertEquals("1", valor("Medicamentos", id, "alarma"));
		ImageView icono = fila(lista, 0).findViewById(R.id.icono_fila);
		// An enabled purchase alert shows the activated pill icon.
		assertEquals(R.drawable.ic_list_pildora_activado, shadowOf(icono.getDrawable()).getCreatedFromResId());

		click(lista, 0);
		editor = editor(medicamentos, EdicionMedicamentosActivity.class);
		EditText cantidad = editor.findViewById(R.id.cantidad_medicamento);
		// Waits until the editor has loaded the stored 20 before overwriting it, so the load
		// cannot replace the new value.
		esperar(() -> cantidad.getText().toString().equals("20"));
		cantidad.setText("30");
		editor.findViewById(R.id.boton_guardar_medicamento).performClick();
		devolverTrasGirar(control, editor);
		assertEquals("30", valor("Medicamentos", id, "cantidad"));
		// Still one row: saving an existing medication updates it in place.
		assertEquals(1, contar("Medicamentos", null));
	}

	@Test
	public void elEditorExigeUnNombre() {
		EdicionMedicamentosActivity editor = iniciar(EdicionMedicamentosActivity.class, new Intent().putExtra("id", -1L));
		editor.findViewById(R.id.boton_guardar_medicamento).performClick();
		assertEquals(editor.getString(R.string.introduce_un_nombre_de_medicamento), ShadowToast.getTextOfLatestToast());
		// Without a name the editor stays open.
		assertFalse(editor.isFinishing());
	}

	@Test
	public void noSeEliminaElMedicamentoDeUnaAlarmaODeUnTratamiento() {
		long enAlarma = insertar("Medicamentos", "nombre", "A");
		long enTratamiento = insertar("Medicamentos", "nombre", "B");
		long libre = insertar("Medicamentos", "nombre", "C");
		insertar("Alarmas", "idMedicamento", enAlarma, "idEntrada", 1);
		insertar("Tratamientos", "idTratamiento", 1, "idMedicamento", enTratamiento);
		abrir();
		// Three rows in insertion order, with no predefined medications.
		esperar(() -> lista.getCount() == 3);

		menuContextual(lista, 0, R.id.eliminar);
		// A medication referenced by an alarm or a treatment is kept after confirming, and the
		// toast says which one uses it.
		aceptar(null);
		assertEquals(medicamentos.getString(R.string.el_medicamento_esta_siendo_usado_alarma), ShadowToast.getTextOfLatestToast());
		menuContextual(lista, 1, R.id.eliminar);
		aceptar(null);
		assertEquals(medicamentos.getString(R.string.el_medicamento_esta_siendo_usado_tratamiento), ShadowToast.getTextOfLatestToast());
		menuContextual(lista, 2, R.id.eliminar);
		aceptar(null);

		assertEquals("A", valor("Medicamentos", enAlarma, "nombre"));
		assertEquals("B", valor("Medicamentos", enTratamiento, "nombre"));
		// Only the unreferenced medication is deleted.
		assertNull(valor("Medicamentos", libre, "nombre"));
	}

	@Test
	public void laBusquedaAbreElEditorDelElegido() {
		long id = insertar("Medicamentos", "nombre", "Paracetamol");
		abrir();
		shadowOf(medicamentos).clickMenuItem(R.id.buscar);
		SearchActivity buscar = editor(medicamentos, SearchActivity.class);
		ListView resultados = buscar.findViewById(R.id.listado);
		esperar(() -> resultados.getCount() == 1);
		click(resultados, 0);
		devolver(medicamentos, buscar);

		Intent edicion = siguiente(medicamentos);
		assertEquals(EdicionMedicamentosActivity.class.getName(), edicion.getComponent().getClassName());
		// The editor receives the id of the only search result.
		assertEquals(id, edicion.getLongExtra("id", 0));
	}
}
