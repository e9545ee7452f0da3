/*
 * Checks the dashboard's buttons and menu by the intents they start, along with the default
 * settings written on first launch, the tab ListadosActivity opens, the settings screen's
 * preferences and the help topics. Each click is followed by siguiente to read the intent the
 * activity started, and clase compares that intent's target class by name. The help detail is the
 * only target actually started.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The dashboard, its menu, the tabs, the settings and the help. */
public class MainActivityTest extends PillAppTest {

	/**
	 * Reads the class named by an explicit intent's component.
	 */
	private static String clase(Intent i) {
		return i.getComponent().getClassName();
	}

	@Test
	public void losBotonesAbrenCadaPantallaYSeFijanLosAjustesPorDefecto() {
		MainActivity main = iniciar(MainActivity.class, new Intent(Intent.ACTION_MAIN));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Defaults are written on first start; getBoolean gets true as its fallback, so false
		// proves a stored value.
		assertEquals("0", prefs.getString("semana", null));
		assertEquals("0", prefs.getString("repeticionAlarmas", null));
		assertFalse(prefs.getBoolean("vibracion", true));

		main.findViewById(R.id.imagen_alarma).performClick();
		// The alarm image goes through the search on the patients table.
		Intent buscar = siguiente(main);
		assertEquals(SearchActivity.class.getName(), clase(buscar));
		assertEquals(SearchActivity.PACIENTES, buscar.getIntExtra("tabla", -1));

		int[] listados = {R.id.imagen_pacientes, R.id.imagen_medicamentos, R.id.imagen_dosis};
		// key_tab follows the array order: patients 0, medications 1, schedules 2.
		for (int tab = 0; tab < listados.length; tab++) {
			main.findViewById(listados[tab]).performClick();
			Intent i = siguiente(main);
			assertEquals(ListadosActivity.class.getName(), clase(i));
			assertEquals(tab, i.getIntExtra("key_tab", -1));
		}
		main.findViewById(R.id.imagen_tratamientos).performClick();
		assertEquals(TratamientosActivity.class.getName(), clase(siguiente(main)));
		main.findViewById(R.id.imagen_citas).performClick();
		assertEquals(CitasActivity.class.getName(), clase(siguiente(main)));
	}

	@Test
	public void elMenuAbreAjustesAyudaHistorialCompartirYDonar() {
		MainActivity main = iniciar(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		String enlace = main.getString(R.string.pill_app_link);

		shadowOf(main).clickMenuItem(R.id.ajustes);
		assertEquals(MyPreferenceActivity.class.getName(), clase(siguiente(main)));
		shadowOf(main).clickMenuItem(R.id.ayuda);
		assertEquals(AyudaActivity.class.getName(), clase(siguiente(main)));
		shadowOf(main).clickMenuItem(R.id.historial);
		assertEquals(HistorialActivity.class.getName(), clase(siguiente(main)));

		shadowOf(main).clickMenuItem(R.id.compartir);
		// Sharing wraps an ACTION_SEND intent in a chooser, and its text ends with a space
		// followed by the app link.
		Intent chooser = siguiente(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent enviar = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, enviar.getAction());
		String texto = enviar.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(texto.endsWith(" " + enlace));

		shadowOf(main).clickMenuItem(R.id.donar);
		Intent donar = siguiente(main);
		assertEquals(Intent.ACTION_VIEW, donar.getAction());
		assertEquals(main.getString(R.string.pill_app_pro_link), donar.getDataString());
		// The pro link must name the app's package.
		assertTrue(donar.getDataString().contains("com.galsanix.pillapp"));
	}

	@Test
	public void listadosAbreLaPestanaPedidaEntreLasTres() {
		// Only onCreate: the host starts no tab activity, so the tabs' menu cannot be built here.
		ListadosActivity listados = Robolectric.buildActivity(ListadosActivity.class,
				new Intent(app, ListadosActivity.class).putExtra("key_tab", Constantes.KEY_TAB_DOSIS)).create().get();
		TabHost tabs = listados.getTabHost();
		// KEY_TAB_DOSIS selects tab 2, tagged horarios, whose content is DosisActivity.
		assertEquals(2, tabs.getCurrentTab());
		assertEquals("horarios", tabs.getCurrentTabTag());
		assertEquals(DosisActivity.class.getName(), clase(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent()));
	}

	@Test
	public void ajustesMuestraTonoVibracionRepeticionesYSemana() {
		MyPreferenceActivity ajustes = iniciar(MyPreferenceActivity.class, new Intent());
		for (String clave : new String[] {"tono", "vibracion", "repeticionAlarmas", "repeticionCitas", "repeticionComprar"}) {
			assertNotNull(clave, ajustes.findPreference(clave));
		}
		ListPreference semana = (ListPreference) ajustes.findPreference("semana");
		// The second entry value of the week list is 1.
		assertEquals("1", semana.getEntryValues()[1]);

		shadowOf(ajustes).clickMenuItem(R.id.home);
		Intent inicio = siguiente(ajustes);
		assertEquals(MainActivity.class.getName(), clase(inicio));
		// Home returns to the main screen with CLEAR_TOP set, so activities above it are closed.
		assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void cadaTemaDeAyudaSeAbreDesdeSuImagenOSuTexto() {
		AyudaActivity ayuda = iniciar(AyudaActivity.class, new Intent());
		// A topic's image and its text open the same detail; the clicked view's id travels as
		// extra id.
		int[] vistas = {R.id.imagen_dosis, R.id.texto_dosis};
		for (int vista : vistas) {
			ayuda.findViewById(vista).performClick();
			Intent i = siguiente(ayuda);
			assertEquals(vista, i.getIntExtra("id", 0));
			DetalleAyudaActivity detalle = iniciar(DetalleAyudaActivity.class, i);
			assertEquals(ayuda.getString(R.string.horarios), ((TextView) detalle.findViewById(R.id.texto_ayuda)).getText().toString());
			assertEquals(ayuda.getString(R.string.ayuda_dosis), ((TextView) detalle.findViewById(R.id.textview_ayuda)).getText().toString());
		}
		ayuda.findViewById(R.id.texto_menu_donar).performClick();
		// The donate text opens a detail showing the donate help.
		DetalleAyudaActivity donar = iniciar(DetalleAyudaActivity.class, siguiente(ayuda));
		assertEquals(ayuda.getString(R.string.ayuda_donar), ((TextView) donar.findViewById(R.id.textview_ayuda)).getText().toString());
	}
}
