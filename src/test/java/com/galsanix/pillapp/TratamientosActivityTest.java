/*
 * Drives the treatments screen, an expandable list whose groups are named treatments and whose
 * child rows each hold a medication with its quantity and a schedule, shown on two buttons. The
 * activity is built through an ActivityController so a test can recreate it mid-flow, as a
 * rotation does. Buttons open a search that the shared elegir and elegido helpers play; picking a
 * medication then opens a number-picker dialog for the quantity. Checks go to the
 * ListadoTratamientos and Tratamientos tables through the provider, and to button texts and
 * toasts.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Treatments: rows of medication, schedule and quantity. */
public class TratamientosActivityTest extends PillAppTest {

	/**
	 * Kept so devolverTrasGirar can recreate the activity; after that, tratamientos and lista must
	 * be reassigned from the new instance.
	 */
	private ActivityController<TratamientosActivity> control;
	private TratamientosActivity tratamientos;
	private ExpandableListView lista;

	private void abrir() {
		control = Robolectric.buildActivity(TratamientosActivity.class, new Intent()).setup();
		tratamientos = control.get();
		lista = tratamientos.findViewById(R.id.list);
	}

	/** A button of the treatment's row, freshly bound (flat position: header, group, its rows). */
	private Button boton(int filaFlat, int id) {
		// The looper runs first so the row is rebound with current data before its button is read,
		// instead of showing stale text.
		idle();
		return fila(lista, filaFlat).findViewById(id);
	}

	/** Picks, in the search that the button opened, the row with that text. */
	private void elegir(Button boton, String texto) {
		boton.performClick();
		// Resolves to the one-argument helper below, which passes this activity as the parent of
		// the search.
		elegir(texto);
	}

	private void elegir(String texto) {
		elegir(tratamientos, texto);
	}

	/**
	 * NumberPicker resolves to a class in this package, since no android.widget version is
	 * imported; the value is set directly, then accepted.
	 */
	private void cantidad(int n) {
		Dialog d = dialogo();
		((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(n);
		d.findViewById(R.id.boton_aceptar_dialogo).performClick();
	}

	@Test
	public void unTratamientoNuevoSeCompletaConMedicamentoCantidadYHorario() {
		long med = insertar("Medicamentos", "nombre", "Ibuprofeno");
		abrir();
		shadowOf(tratamientos).clickMenuItem(R.id.nuevo);
		aceptar("Gripe");
		assertEquals(1, contar("ListadoTratamientos", "nombre = ?", "Gripe"));
		// A new treatment gets one empty row, with medication and dose ids both 0.
		assertEquals(1, contar("Tratamientos", "idMedicamento = 0 AND idDosis = 0"));

		// With the group expanded, flat position 0 is the header, 1 the group and 2 its first row.
		lista.expandGroup(0);
		// An empty row's medication button shows the insert prompt.
		assertEquals(tratamientos.getString(R.string.insertar_parentesis), boton(2, R.id.boton_fila_child1).getText().toString());
		elegir(boton(2, R.id.boton_fila_child1), "Ibuprofeno");
		// The quantity dialog opens right after the pick, starting at 1.
		assertEquals(1, ((NumberPicker) dialogo().findViewById(R.id.numberPicker)).getValue());
		cantidad(2);
		boton(2, R.id.boton_fila_child2).performClick();
		// The schedule pick is handed to a recreated activity, so the pending request must survive
		// recreation; the references are then refreshed from the new instance.
		tratamientos = devolverTrasGirar(control, elegido(tratamientos, "Comida"));
		lista = tratamientos.findViewById(R.id.list);

		// The subquery finds the Comida dose by name, so the check does not depend on its id.
		assertEquals(1, contar("Tratamientos", "idMedicamento = ? AND cantidad = 2 AND idDosis = "
				+ "(SELECT _id FROM Dosis WHERE nombre = 'Comida')", Long.toString(med)));
		// The button joins the medication name with the quantity in parentheses.
		assertEquals("Ibuprofeno (2)", boton(2, R.id.boton_fila_child1).getText().toString());
		assertEquals("Comida", boton(2, R.id.boton_fila_child2).getText().toString());
	}

	@Test
	public void unMedicamentoNoSeRepiteEnElMismoTratamiento() {
		long med = insertar("Medicamentos", "nombre", "Ibuprofeno");
		long trat = insertar("ListadoTratamientos", "nombre", "Gripe");
		insertar("Tratamientos", "idTratamiento", trat, "idMedicamento", med);
		// A second, empty row of the same treatment, at flat position 3.
		long vacia = insertar("Tratamientos", "idTratamiento", trat);
		abrir();
		lista.expandGroup(0);
		// Kept to show that no quantity dialog opens when the pick is refused.
		Dialog antes = dialogo();
		elegir(boton(3, R.id.boton_fila_child1), "Ibuprofeno");

		assertEquals(tratamientos.getString(R.string.el_medicamento_ya_esta_en_uso_tratamiento, "Ibuprofeno"),
				ShadowToast.getTextOfLatestToast());
		// The refused row keeps idMedicamento at 0.
		assertEquals("0", valor("Tratamientos", vacia, "idMedicamento"));
		assertEquals(antes, dialogo());
	}

	@Test
	public void renombraAnadeYEliminaFilasYTratamientos() {
		long med = insertar("Medicamentos", "nombre", "Ibuprofeno");
		long trat = insertar("ListadoTratamientos", "nombre", "Gripe");
		long fila = insertar("Tratamientos", "idTratamiento", trat, "idMedicamento", med, "idDosis", 1);
		abrir();

		// Flat position 1 is the group; its context menu renames the treatment, adds a row or
		// deletes it.
		menuContextual(lista, 1, R.id.cambiar);
		assertEquals("Gripe", ((TextView) dialogo().findViewById(R.id.edicion_dialogo)).getText().toString());
		aceptar("Catarro");
		assertEquals("Catarro", valor("ListadoTratamientos", trat, "nombre"));

		menuContextual(lista, 1, R.id.add);
		// add inserts a new row for the treatment, giving two.
		assertEquals(2, contar("Tratamientos", "idTratamiento = ?", Long.toString(trat)));

		lista.expandGroup(0);
		// Deleting the new row at position 3 removes it outright.
		menuContextual(boton(3, R.id.boton_fila_child1), R.id.eliminar);
		aceptar(null);
		assertEquals(1, contar("Tratamientos", "idTratamiento = ?", Long.toString(trat)));

		// the last row is emptied, not deleted
		menuContextual(boton(2, R.id.boton_fila_child2), R.id.eliminar);
		aceptar(null);
		// Both ids of the one remaining row are reset to "0".
		assertEquals("0", valor("Tratamientos", fila, "idMedicamento"));
		assertEquals("0", valor("Tratamientos", fila, "idDosis"));

		// Deleting the group removes the treatment and every one of its rows.
		menuContextual(lista, 1, R.id.eliminar);
		aceptar(null);
		assertEquals(0, contar("ListadoTratamientos", null));
		assertEquals(0, contar("Tratamientos", null));
	}

	@Test
	public void elMenuDeUnaFilaCambiaSuMedicamentoOSuCantidad() {
		insertar("Medicamentos", "nombre", "Ibuprofeno");
		insertar("Medicamentos", "nombre", "Paracetamol");
		long trat = insertar("ListadoTratamientos", "nombre", "Gripe");
		// The test relies on the two medications getting ids 1 and 2 in insert order.
		long fila = insertar("Tratamientos", "idTratamiento", trat, "idMedicamento", 1, "cantidad", 3);
		abrir();
		lista.expandGroup(0);

		// Long-pressing the medication button offers a quantity change, with the picker opened at
		// the stored 3.
		menuContextual(boton(2, R.id.boton_fila_child1), R.id.cambiar_cantidad);
		assertEquals(3, ((NumberPicker) dialogo().findViewById(R.id.numberPicker)).getValue());
		cantidad(4);
		assertEquals("4", valor("Tratamientos", fila, "cantidad"));

		// cambiar reopens the search; elegir plays it and hands the pick back, replacing the
		// medication.
		menuContextual(boton(2, R.id.boton_fila_child1), R.id.cambiar);
		elegir("Paracetamol");
		assertEquals("2", valor("Tratamientos", fila, "idMedicamento"));
	}
}
