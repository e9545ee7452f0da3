/*
 * Exercises the search screen, which abrir opens with a table code, the field to show and the
 * request code as intent extras. Tests fill tables through the provider first, wait for the list
 * to load, then drive the adapter's filter, row clicks and the options menu. They check the
 * started intents, the result set on the activity, whether it is finishing, and toasts. Editors
 * started for a result are played with editor and their result handed back with devolver, so the
 * search's own result can be read afterwards.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The search: filtered as you type, it returns the pick or opens the patient's alarms. */
public class SearchActivityTest extends PillAppTest {

	private SearchActivity buscar;
	private ListView lista;

	/**
	 * Each call replaces buscar and lista with a new activity, so one test can open several
	 * searches in turn.
	 */
	private void abrir(int tabla, int requestCode) {
		buscar = iniciar(SearchActivity.class, new Intent()
				.putExtra("tabla", tabla).putExtra("campo", "nombre").putExtra("requestCode", requestCode));
		lista = buscar.findViewById(R.id.listado);
	}

	@Test
	public void filtraAlEscribirYAbreLasAlarmasDelPaciente() {
		insertar("Pacientes", "nombre", "Ana");
		insertar("Pacientes", "nombre", "Anabel");
		insertar("Pacientes", "nombre", "Luis");
		abrir(SearchActivity.PACIENTES, Constantes.REQ_BUSCAR_PACIENTE);
		// For the patients table the header shows the select-patient prompt.
		assertEquals(buscar.getString(R.string.selecciona_paciente), ((TextView) buscar.findViewById(R.id.texto_busqueda)).getText().toString());
		esperar(() -> lista.getCount() == 3);

		((Filterable) lista.getAdapter()).getFilter().filter("Ana");
		esperar(() -> lista.getCount() == 2);
		((Filterable) lista.getAdapter()).getFilter().filter(null);
		esperar(() -> lista.getCount() == 3);
		// With REQ_BUSCAR_PACIENTE a pick opens the patient's alarms instead of returning a
		// result, and the search stays open.
		click(lista, 0);
		Intent alarmas = siguiente(buscar);
		assertEquals(AlarmasActivity.class.getName(), alarmas.getComponent().getClassName());
		assertEquals("Ana", alarmas.getStringExtra("nombre"));
		assertFalse(buscar.isFinishing());
	}

	@Test
	public void soloDevuelveUnTratamientoCompleto() {
		// A's row has a medication but no dose, while B's has both; only B is expected to be
		// returned.
		long incompleto = insertar("ListadoTratamientos", "nombre", "A");
		insertar("Tratamientos", "idTratamiento", incompleto, "idMedicamento", 1);
		long completo = insertar("ListadoTratamientos", "nombre", "B");
		insertar("Tratamientos", "idTratamiento", completo, "idMedicamento", 1, "idDosis", 1);
		abrir(SearchActivity.LIS_TRATAMIENTOS, Constantes.REQ_BUSCAR_TRATAMIENTOS);
		esperar(() -> lista.getCount() == 2);

		click(lista, 0);
		// Picking the incomplete treatment shows a toast and keeps the search open.
		assertEquals(buscar.getString(R.string.el_tratamiento_esta_incompleto), ShadowToast.getTextOfLatestToast());
		assertFalse(buscar.isFinishing());
		click(lista, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(buscar).getResultCode());
		// The pick comes back as the "id" extra with RESULT_OK, and the search finishes.
		assertEquals(completo, shadowOf(buscar).getResultIntent().getLongExtra("id", 0));
		assertTrue(buscar.isFinishing());
	}

	@Test
	public void elMenuCreaPacienteMedicamentoYHorarioOVaATratamientos() {
		abrir(SearchActivity.PACIENTES, Constantes.REQ_BUSCAR_PACIENTE);
		// For patients the menu item opens the edition dialog, and accepting inserts the row
		// directly.
		shadowOf(buscar).clickMenuItem(SearchActivity.CONTEXT_MENU_NUEVO_PACIENTE);
		aceptar("Ana");
		assertEquals(1, contar("Pacientes", "nombre = 'Ana'"));

		abrir(SearchActivity.MEDICAMENTOS, Constantes.REQ_CAMBIAR_MEDICAMENTO);
		shadowOf(buscar).clickMenuItem(SearchActivity.CONTEXT_MENU_NUEVO_MEDICAMENTO);
		// The medication editor is started for a result; editor plays it with the intent it got,
		// and after saving, its result is handed back to the search.
		EdicionMedicamentosActivity medicamento = editor(buscar, EdicionMedicamentosActivity.class);
		((EditText) medicamento.findViewById(R.id.nombre_medicamento)).setText("Ibuprofeno");
		medicamento.findViewById(R.id.boton_guardar_medicamento).performClick();
		devolver(buscar, medicamento);
		// The search passes the new medication's id on as its own result and finishes, so its
		// caller receives the created row.
		long nuevo = shadowOf(buscar).getResultIntent().getLongExtra("id", 0);
		assertEquals("Ibuprofeno", valor("Medicamentos", nuevo, "nombre"));
		assertTrue(buscar.isFinishing());

		abrir(SearchActivity.DOSIS, Constantes.REQ_CAMBIAR_DOSIS);
		shadowOf(buscar).clickMenuItem(SearchActivity.CONTEXT_MENU_NUEVA_DOSIS);
		// For doses only the started editor is checked, peeking so the request is not consumed.
		assertEquals(EdicionDosisActivity.class.getName(), shadowOf(buscar).peekNextStartedActivityForResult().intent.getComponent().getClassName());

		abrir(SearchActivity.LIS_TRATAMIENTOS, Constantes.REQ_BUSCAR_TRATAMIENTOS);
		shadowOf(buscar).clickMenuItem(SearchActivity.CONTEXT_MENU_NUEVO_TRATAMIENTO);
		// For treatments the menu item opens TratamientosActivity.
		assertEquals(TratamientosActivity.class.getName(), siguiente(buscar).getComponent().getClassName());
	}
}
