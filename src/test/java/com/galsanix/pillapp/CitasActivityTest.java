package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Appointments of every patient, and their editor. */
public class CitasActivityTest extends PillAppTest {

	private static void guardar(EdicionCitasActivity editor) {
		editor.findViewById(R.id.boton_guardar_cita).performClick();
	}

	private static void hora(EdicionCitasActivity editor, int h, int m) {
		editor.findViewById(R.id.button_hora_citas).performClick();
		((android.app.TimePickerDialog) dialogo()).updateTime(h, m);
		pulsar(Dialog.BUTTON_POSITIVE);
	}

	@Test
	public void anadeUnaCitaSemanalYLaEditaDesactivaYElimina() {
		long ana = insertar("Pacientes", "nombre", "Ana");
		ActivityController<CitasActivity> control = Robolectric.buildActivity(CitasActivity.class, new Intent()).setup();
		CitasActivity citas = control.get();
		ExpandableListView lista = citas.findViewById(R.id.list);

		menuContextual(lista, 1, R.id.add);
		EdicionCitasActivity editor = editor(citas, EdicionCitasActivity.class);
		((EditText) editor.findViewById(R.id.editText_nombre_citas)).setText("Dr. Sanz");
		((CheckBox) editor.findViewById(R.id.checkBox_repetir_citas)).setChecked(true);
		((ToggleButton) editor.findViewById(R.id.lunes)).setChecked(true);
		hora(editor, 9, 0);
		guardar(editor);
		devolver(citas, editor);

		assertEquals(1, contar("Citas", "nombre = 'Dr. Sanz' AND repetirDiasSemana = 1 AND diasSemana = '0100000' AND hora = '09:00'"));
		assertEquals(1, contar("Alarmas", "idPaciente = ? AND idEntrada = 0 AND activada = 1", Long.toString(ana)));
		Calendar lunes = Calendar.getInstance();
		lunes.set(Calendar.HOUR_OF_DAY, 9);
		lunes.set(Calendar.MINUTE, 0);
		while (lunes.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY || !lunes.after(Calendar.getInstance())) {
			lunes.add(Calendar.DATE, 1);
		}
		lunes.add(Calendar.HOUR_OF_DAY, -2);
		assertEquals(lunes.getTimeInMillis() / 60000, alarmasProgramadas().get(0).getTriggerAtMs() / 60000);

		lista.expandGroup(0);
		idle();
		fila(lista, 2).findViewById(R.id.boton_fila_child_citas).performClick();
		EdicionCitasActivity edicion = editor(citas, EdicionCitasActivity.class);
		esperar(() -> ((CheckBox) edicion.findViewById(R.id.checkBox_repetir_citas)).isChecked());
		((EditText) edicion.findViewById(R.id.editText_especialidad_citas)).setText("Cardiología");
		guardar(edicion);
		devolver(citas, edicion);
		assertEquals(1, contar("Citas", "especialidad = 'Cardiología'"));

		menuContextual(fila(lista, 2).findViewById(R.id.boton_fila_child_citas), R.id.activar);
		assertEquals(1, contar("Alarmas", "activada = 0"));
		menuContextual(fila(lista, 2).findViewById(R.id.boton_fila_child_citas), R.id.eliminar);
		aceptar(null);
		assertEquals(0, contar("Alarmas", null));
		assertEquals(0, contar("Citas", null));

		menuContextual(lista, 1, R.id.add);
		EdicionCitasActivity pasada = editor(citas, EdicionCitasActivity.class);
		((EditText) pasada.findViewById(R.id.editText_nombre_citas)).setText("Dr. Sanz");
		pasada.findViewById(R.id.button_fecha_citas).performClick();
		((android.app.DatePickerDialog) dialogo()).updateDate(2020, 0, 10);
		pulsar(Dialog.BUTTON_POSITIVE);
		hora(pasada, 9, 0);
		guardar(pasada);
		devolverTrasGirar(control, pasada);
		assertEquals(1, contar("Alarmas", "idPaciente = ? AND activada = 0", Long.toString(ana)));
	}

	@Test
	public void eliminaTodasLasCitasDeUnPaciente() {
		long ana = insertar("Pacientes", "nombre", "Ana");
		long luis = insertar("Pacientes", "nombre", "Luis");
		for (long p : new long[] {ana, ana, luis}) {
			insertar("Alarmas", "idPaciente", p, "idEntrada", 0, "activada", "0", "idCitas", insertar("Citas", "nombre", "Dr."));
		}
		CitasActivity citas = iniciar(CitasActivity.class, new Intent());
		ExpandableListView lista = citas.findViewById(R.id.list);
		menuContextual(lista, 1, R.id.eliminar);
		aceptar(null);
		assertEquals(0, contar("Alarmas", "idPaciente = ?", Long.toString(ana)));
		assertEquals(1, contar("Alarmas", "idPaciente = ?", Long.toString(luis)));
		assertEquals(1, contar("Citas", null));
	}

	@Test
	public void elEditorExigeDoctorFechaUHoraODiaDeLaSemana() {
		EdicionCitasActivity editor = iniciar(EdicionCitasActivity.class, new Intent().putExtra("id", -1L));
		assertEquals(2, ((Spinner) editor.findViewById(R.id.antelacion)).getSelectedItemPosition());
		assertEquals(View.GONE, editor.findViewById(R.id.lunes).getVisibility());

		guardar(editor);
		assertEquals(editor.getString(R.string.introduce_un_nombre_para_el_doctor), ShadowToast.getTextOfLatestToast());
		((EditText) editor.findViewById(R.id.editText_nombre_citas)).setText("Dr. Sanz");
		guardar(editor);
		assertEquals(editor.getString(R.string.selecciona_una_fecha_para_la_cita), ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.button_fecha_citas).performClick();
		pulsar(Dialog.BUTTON_POSITIVE);
		guardar(editor);
		assertEquals(editor.getString(R.string.selecciona_una_hora_para_la_cita), ShadowToast.getTextOfLatestToast());

		((CheckBox) editor.findViewById(R.id.checkBox_repetir_citas)).setChecked(true);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.lunes).getVisibility());
		assertFalse(editor.findViewById(R.id.button_fecha_citas).isEnabled());
		guardar(editor);
		assertEquals(editor.getString(R.string.selecciona_un_dia_de_la_semana), ShadowToast.getTextOfLatestToast());
		((ToggleButton) editor.findViewById(R.id.viernes)).setChecked(true);
		guardar(editor);
		assertEquals(editor.getString(R.string.selecciona_una_hora_para_la_cita), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		hora(editor, 17, 45);
		guardar(editor);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void laSemanaEmpiezaEnLunesSiAsiSeAjusta() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("semana", "1").commit();
		EdicionCitasActivity editor = iniciar(EdicionCitasActivity.class, new Intent().putExtra("id", -1L));
		int[] lunes = ((RelativeLayout.LayoutParams) editor.findViewById(R.id.lunes).getLayoutParams()).getRules();
		int[] domingo = ((RelativeLayout.LayoutParams) editor.findViewById(R.id.domingo).getLayoutParams()).getRules();
		assertEquals(0, lunes[RelativeLayout.RIGHT_OF]);
		assertEquals(R.id.sabado, domingo[RelativeLayout.RIGHT_OF]);
	}
}
