/*
 * Drives the dose schedules' list and editor through Robolectric, against a database seeded with
 * seven predefined schedules. abrir opens the list activity; its menus start the editor or the
 * search, and results go back through devolver. The editor is also started on its own to test its
 * time dialog and its validation. Hours are entered with anadirHoras and read back with
 * horasMostradas, and saved data is checked in the Dosis table or in the editor's result intent.
 * Tests that touch alarms also check what AlarmManager holds after a save.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The dose schedules' list and its editor. */
public class DosisActivityTest extends PillAppTest {

	/**
	 * Set by abrir, which each list test calls only after inserting its own rows, so the list
	 * starts with them present.
	 */
	private DosisActivity dosis;
	private ListView lista;

	private void abrir() {
		dosis = iniciar(DosisActivity.class, new Intent());
		lista = dosis.findViewById(R.id.listado);
	}

	/** Adds hours through the editor's time dialog: spinner position, first hour and minute. */
	private static void anadirHoras(EdicionDosisActivity editor, int intervalo, int hora, int minuto) {
		editor.findViewById(R.id.boton_addTime).performClick();
		Dialog d = dialogo();
		((Spinner) d.findViewById(R.id.spinner_intervalos)).setSelection(intervalo);
		TimePicker tp = d.findViewById(R.id.timePicker);
		tp.setCurrentHour(hora);
		tp.setCurrentMinute(minuto);
		// Accepting spreads the first hour over the day at the spinner's interval; the tests'
		// expectations show position 0 keeps one hour, 1 repeats every 12 hours, 2 every 8 and 4
		// every 4.
		d.findViewById(R.id.boton_aceptarTimePicker).performClick();
	}

	/**
	 * Starts at adapter position 1 because position 0 is not an hour row, so index k of the result
	 * is list position k+1; each text comes from a fresh row view built by the adapter.
	 */
	private static List<String> horasMostradas(EdicionDosisActivity editor) {
		ListView horas = editor.findViewById(R.id.listado_horario);
		List<String> l = new ArrayList<>();
		for (int i = 1; i < horas.getCount(); i++) {
			l.add(((TextView) horas.getAdapter().getView(i, null, horas)).getText().toString());
		}
		return l;
	}

	private static void guardar(EdicionDosisActivity editor) {
		editor.findViewById(R.id.boton_guardar_dosis).performClick();
	}

	@Test
	public void listaLosSietePredefinidosYGuardaUnoNuevo() {
		abrir();
		// A new database already holds seven predefined schedules before any insert.
		esperar(() -> lista.getCount() == 7);

		shadowOf(dosis).clickMenuItem(R.id.nuevo);
		EdicionDosisActivity editor = editor(dosis, EdicionDosisActivity.class);
		// The menu opens the editor for a new schedule with id -1.
		assertEquals(-1L, editor.getIntent().getLongExtra("id", 0));
		((EditText) editor.findViewById(R.id.nombre_dosis)).setText("Tres tomas");
		anadirHoras(editor, 2, 8, 30);
		guardar(editor);
		devolver(dosis, editor);

		esperar(() -> lista.getCount() == 8);
		// Hours are stored zero-padded, sorted and joined by '/': 8:30 every 8 hours becomes
		// 00:30/08:30/16:30.
		assertEquals(1, contar("Dosis", "nombre = ? AND horarios = ?", "Tres tomas", "00:30/08:30/16:30"));
	}

	@Test
	public void editarUnHorarioEnUsoAvisaYReprogramaSusAlarmasActivas() {
		long paciente = insertar("Pacientes", "nombre", "Ana");
		long med = insertar("Medicamentos", "nombre", "Ibuprofeno");
		// A one-hour schedule referenced by an activated alarm, so editing it counts as editing a
		// schedule in use.
		long horario = insertar("Dosis", "nombre", "A", "horarios", "00:00", "descansos", 0);
		long alarma = insertar("Alarmas", "idPaciente", paciente, "idEntrada", 1, "idMedicamento", med, "idDosis", horario, "activada", "1");
		abrir();
		esperar(() -> lista.getCount() == 8);

		// Eight rows, the seven predefined plus A, and the test edits position 0 as A.
		menuContextual(lista, 0, R.id.editar);
		EdicionDosisActivity editor = editor(dosis, EdicionDosisActivity.class);
		// Opening a schedule in use shows a warning dialog straight away.
		assertTrue(((AlertDialog) dialogo()).isShowing());
		esperar(() -> horasMostradas(editor).size() == 1);
		// Clears the stored 00:00, so the saved schedule holds only the new hour.
		editor.findViewById(R.id.boton_clearTime).performClick();
		Calendar dentroDeDosHoras = Calendar.getInstance();
		dentroDeDosHoras.add(Calendar.HOUR_OF_DAY, 2);
		anadirHoras(editor, 0, dentroDeDosHoras.get(Calendar.HOUR_OF_DAY), dentroDeDosHoras.get(Calendar.MINUTE));
		guardar(editor);
		devolver(dosis, editor);

		List<ShadowAlarmManager.ScheduledAlarm> programadas = alarmasProgramadas();
		assertEquals(1, programadas.size());
		// Compared in whole minutes because the picker sets no seconds: both millisecond values
		// are divided by 60000 first.
		assertEquals(dentroDeDosHoras.getTimeInMillis() / 60000, programadas.get(0).getTriggerAtMs() / 60000);
		// Saving reschedules the alarm without deactivating it.
		assertEquals("1", valor("Alarmas", alarma, "activada"));
	}

	@Test
	public void noSeEliminaElHorarioDeUnaAlarmaODeUnTratamiento() {
		long enAlarma = insertar("Dosis", "nombre", "A1", "horarios", "08:00");
		long enTratamiento = insertar("Dosis", "nombre", "A2", "horarios", "08:00");
		long libre = insertar("Dosis", "nombre", "A3", "horarios", "08:00");
		insertar("Alarmas", "idDosis", enAlarma, "idEntrada", 1);
		insertar("Tratamientos", "idTratamiento", 1, "idDosis", enTratamiento);
		abrir();
		// Ten rows: seven predefined plus the three inserted, which take positions 0 to 2 in
		// insertion order.
		esperar(() -> lista.getCount() == 10);

		menuContextual(lista, 0, R.id.eliminar);
		// Each deletion is confirmed; a referenced schedule is kept and a toast says whether an
		// alarm or a treatment uses it.
		aceptar(null);
		assertEquals(dosis.getString(R.string.el_horario_esta_siendo_usado_alarma), ShadowToast.getTextOfLatestToast());
		menuContextual(lista, 1, R.id.eliminar);
		aceptar(null);
		assertEquals(dosis.getString(R.string.el_horario_esta_siendo_usado_tratamiento), ShadowToast.getTextOfLatestToast());
		menuContextual(lista, 2, R.id.eliminar);
		aceptar(null);

		assertEquals("A1", valor("Dosis", enAlarma, "nombre"));
		assertEquals("A2", valor("Dosis", enTratamiento, "nombre"));
		// Only the unreferenced schedule is gone, so its name reads as null.
		assertNull(valor("Dosis", libre, "nombre"));
	}

	@Test
	public void laBusquedaAbreElEditorDelElegido() {
		abrir();
		shadowOf(dosis).clickMenuItem(R.id.buscar);
		SearchActivity buscar = editor(dosis, SearchActivity.class);
		assertEquals(SearchActivity.DOSIS, buscar.getIntent().getIntExtra("tabla", -1));
		ListView resultados = buscar.findViewById(R.id.listado);
		esperar(() -> resultados.getCount() == 7);
		click(resultados, 0);
		// Read before returning, so the expected id is the one the search showed at position 0.
		long elegido = resultados.getItemIdAtPosition(0);
		devolver(dosis, buscar);

		// The list answers the search result by starting the editor for that id.
		Intent edicion = siguiente(dosis);
		assertEquals(EdicionDosisActivity.class.getName(), edicion.getComponent().getClassName());
		assertEquals(elegido, edicion.getLongExtra("id", 0));
	}

	@Test
	public void elEditorAnadeCambiaQuitaYBorraHoras() {
		// 24-hour format makes the list show hours such as 9:00 and 21:00, with no leading zero or
		// AM/PM.
		Settings.System.putString(cr, Settings.System.TIME_12_24, "24");
		EdicionDosisActivity editor = iniciar(EdicionDosisActivity.class, new Intent().putExtra("id", -1L));
		anadirHoras(editor, 1, 9, 0);
		assertEquals(List.of("9:00", "21:00"), horasMostradas(editor));
		anadirHoras(editor, 4, 2, 5);
		// Position 4 with 2:05 adds six hours 4 apart, merged and sorted with the earlier two.
		assertEquals(List.of("2:05", "6:05", "9:00", "10:05", "14:05", "18:05", "21:00", "22:05"), horasMostradas(editor));

		ListView horas = editor.findViewById(R.id.listado_horario);
		// List position 1 is the first hour, 2:05; its time dialog replaces it.
		click(horas, 1);
		((TimePickerDialog) dialogo()).updateTime(23, 0);
		pulsar(Dialog.BUTTON_POSITIVE);
		// Replacing 2:05 by 23:00 re-sorts the list: 6:05 comes first and 23:00 last, at index 7.
		assertEquals("23:00", horasMostradas(editor).get(7));

		// Removing list position 1 drops 6:05, leaving seven hours that start at 9:00.
		menuContextual(horas, 1, R.id.eliminar);
		assertEquals(7, horasMostradas(editor).size());
		assertEquals("9:00", horasMostradas(editor).get(0));

		editor.findViewById(R.id.boton_clearTime).performClick();
		assertTrue(horasMostradas(editor).isEmpty());
	}

	@Test
	public void elEditorExigeHorasCicloValidoFechaDeInicioYNombre() {
		EdicionDosisActivity editor = iniciar(EdicionDosisActivity.class, new Intent().putExtra("id", -1L));
		View descansos = editor.findViewById(R.id.layoutDescansos1);
		// The cycle fields stay hidden until rest mode is checked.
		assertEquals(View.GONE, descansos.getVisibility());

		guardar(editor);
		// Checks run in a fixed order: hours, then cycle values, then cycle start date, then name;
		// each failure shows a toast and stops the save.
		assertEquals(editor.getString(R.string.selecciona_al_menos_una_hora), ShadowToast.getTextOfLatestToast());

		anadirHoras(editor, 0, 8, 0);
		((CheckBox) editor.findViewById(R.id.checkBox_modoDescanso)).setChecked(true);
		assertEquals(View.VISIBLE, descansos.getVisibility());
		((EditText) editor.findViewById(R.id.dias_activos)).setText("21");
		((EditText) editor.findViewById(R.id.dias_descanso)).setText("0");
		// 21 active days with 0 rest days are rejected.
		guardar(editor);
		assertEquals(editor.getString(R.string.periodo_descanso_activado) + "\n" + editor.getString(R.string.introduce_valores_validos),
				ShadowToast.getTextOfLatestToast());

		((EditText) editor.findViewById(R.id.dias_descanso)).setText("7");
		guardar(editor);
		assertEquals(editor.getString(R.string.periodo_descanso_activado) + "\n" + editor.getString(R.string.selecciona_fecha_inicio_ciclo),
				ShadowToast.getTextOfLatestToast());

		editor.findViewById(R.id.boton_fecha_inicio).performClick();
		((android.app.DatePickerDialog) dialogo()).updateDate(2030, 0, 15);
		pulsar(Dialog.BUTTON_POSITIVE);
		guardar(editor);
		assertEquals(editor.getString(R.string.introduce_un_nombre_para_el_horario), ShadowToast.getTextOfLatestToast());
		// A missing name keeps the editor open.
		assertFalse(editor.isFinishing());

		((EditText) editor.findViewById(R.id.nombre_dosis)).setText("Ciclo");
		guardar(editor);
		// Result order: name, hours, rest mode as 1, active days, rest days, and the start date
		// with unpadded day and month.
		String[] datos = shadowOf(editor).getResultIntent().getStringArrayExtra("datos");
		assertEquals(List.of("Ciclo", "08:00", "1", "21", "7", "15/1/2030"), List.of(datos));
	}
}
