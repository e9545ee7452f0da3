/*
 * Drives the patients' screen under Robolectric through the shared helpers. Each test opens the
 * activity with abrir, waits for the list to load, then acts through the options menu, row clicks,
 * long-press context menus and the edition dialog. Outcomes are checked in the provider's tables
 * with valor, in started intents with siguiente, and in toasts.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The patients' list: new, rename, delete, open the alarms, search. */
public class PacientesActivityTest extends PillAppTest {

	private PacientesActivity pacientes;
	private ListView lista;

	/**
	 * Must run before any helper that reads pacientes or lista, since both stay null until it
	 * does.
	 */
	private void abrir() {
		pacientes = iniciar(PacientesActivity.class, new Intent());
		lista = pacientes.findViewById(R.id.listado);
	}

	/**
	 * fila waits until the row at that position is a laid-out child of the list, and fails by
	 * assertion if it never appears.
	 */
	private String nombreFila(int posicion) {
		return ((TextView) fila(lista, posicion).findViewById(R.id.texto_fila)).getText().toString();
	}

	@Test
	public void unPacienteNuevoSeListaYAbreSusAlarmas() {
		abrir();
		shadowOf(pacientes).clickMenuItem(R.id.nuevo);
		aceptar("Ana");
		// The list fills through a loader, so the count is polled rather than read once.
		esperar(() -> lista.getCount() == 1);
		assertEquals("Ana", nombreFila(0));

		click(lista, 0);
		Intent alarmas = siguiente(pacientes);
		assertEquals(AlarmasActivity.class.getName(), alarmas.getComponent().getClassName());
		assertEquals("Ana", alarmas.getStringExtra("nombre"));
		// The adapter's row id travels as the "id" extra; -1 is only the default for a missing
		// extra.
		assertEquals(lista.getItemIdAtPosition(0), alarmas.getLongExtra("id", -1));

		// Each siguiente call consumes one started intent, so the context-menu entry is checked
		// against a fresh one.
		menuContextual(lista, 0, R.id.entrar);
		assertEquals("Ana", siguiente(pacientes).getStringExtra("nombre"));
	}

	@Test
	public void renombraYSoloEliminaAlPacienteSinAlarmas() {
		long ana = insertar("Pacientes", "nombre", "Ana");
		long luis = insertar("Pacientes", "nombre", "Luis");
		// Ana gets one alarm, stored with activada "0"; the test still expects her row to show the
		// activated icon and Luis, with no alarm, the deactivated one.
		insertar("Alarmas", "idPaciente", ana, "idEntrada", 1, "activada", "0");
		abrir();
		esperar(() -> lista.getCount() == 2);
		assertEquals(R.drawable.ic_list_alarma_activado, icono(0));
		assertEquals(R.drawable.ic_list_alarma_desactivado, icono(1));

		menuContextual(lista, 0, R.id.editar);
		assertEquals("Ana", ((TextView) dialogo().findViewById(R.id.edicion_dialogo)).getText().toString());
		aceptar("Ana María");
		assertEquals("Ana María", valor("Pacientes", ana, "nombre"));

		menuContextual(lista, 0, R.id.eliminar);
		// Null presses accept without typing, confirming the delete.
		aceptar(null);
		// Ana has an alarm, so the delete is refused with a toast and her renamed row stays.
		assertEquals(pacientes.getString(R.string.el_paciente_tiene_alarmas), ShadowToast.getTextOfLatestToast());
		assertEquals("Ana María", valor("Pacientes", ana, "nombre"));

		menuContextual(lista, 1, R.id.eliminar);
		aceptar(null);
		// valor returns null once the query finds no row, which shows Luis was deleted.
		assertNull(valor("Pacientes", luis, "nombre"));
	}

	/**
	 * getCreatedFromResId gives the resource the drawable came from, so the icon can be compared
	 * with R.drawable ids.
	 */
	private int icono(int posicion) {
		ImageView iv = fila(lista, posicion).findViewById(R.id.icono_fila);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void buscarAbreUnaSolaBusqueda() {
		abrir();
		shadowOf(pacientes).clickMenuItem(R.id.buscar);
		Intent buscar = siguiente(pacientes);
		assertEquals(SearchActivity.class.getName(), buscar.getComponent().getClassName());
		assertEquals(SearchActivity.PACIENTES, buscar.getIntExtra("tabla", -1));
		// A second siguiente returning null shows the menu item started only one activity.
		assertNull(siguiente(pacientes));
	}
}
