package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A patient's alarms: medications and appointments. */
public class AlarmasActivityTest extends PillAppTest {

	private long paciente;
	private long med;
	private long horario;
	private Calendar enDosHoras;
	private ActivityController<AlarmasActivity> control;
	private AlarmasActivity alarmas;
	private ExpandableListView lista;

	@Before
	public void datos() {
		paciente = insertar("Pacientes", "nombre", "Ana");
		med = insertar("Medicamentos", "nombre", "Ibuprofeno", "cantidad", 20);
		enDosHoras = Calendar.getInstance();
		enDosHoras.add(Calendar.HOUR_OF_DAY, 2);
		horario = insertar("Dosis", "nombre", "En dos horas", "horarios", hora(enDosHoras));
	}

	private void abrir() {
		control = Robolectric.buildActivity(AlarmasActivity.class, new Intent().putExtra("id", paciente).putExtra("nombre", "Ana")).setup();
		alarmas = control.get();
		lista = alarmas.findViewById(R.id.list);
		lista.expandGroup(0);
		lista.expandGroup(1);
	}

	private View vista(int filaFlat, int id) {
		idle();
		return fila(lista, filaFlat).findViewById(id);
	}

	private void elegir(String texto) {
		elegir(alarmas, texto);
	}

	private boolean programada(long idAlarma, String accion) {
		Intent i = new Intent(app, MyAlarmReceiver.class).setAction(accion);
		return PendingIntent.getBroadcast(app, (int) idAlarma, i, PendingIntent.FLAG_NO_CREATE) != null;
	}

	@Test
	public void anadeUnMedicamentoConSuCantidadYHorarioYLoActivaYDesactiva() {
		abrir();
		shadowOf(alarmas).clickMenuItem(R.id.nuevo_medicamento);
		elegir("Ibuprofeno");
		Dialog cantidad = dialogo();
		((NumberPicker) cantidad.findViewById(R.id.numberPicker)).setValue(2);
		cantidad.findViewById(R.id.boton_aceptar_dialogo).performClick();
		long alarma = Long.parseLong(valorUnico("idMedicamento = " + med));
		assertEquals("2", valor("Alarmas", alarma, "cantidad"));
		assertEquals("0", valor("Alarmas", alarma, "activada"));

		// header 0, Citas 1, Medicamentos 2, its alarm 3
		vista(3, R.id.boton_fila_child2).performClick();
		elegir("En dos horas");
		assertEquals(Long.toString(horario), valor("Alarmas", alarma, "idDosis"));
		assertEquals("1", valor("Alarmas", alarma, "activada"));
		assertEquals(enDosHoras.getTimeInMillis() / 60000, alarmasProgramadas().get(0).getTriggerAtMs() / 60000);

		CheckBox marcada = (CheckBox) vista(3, R.id.checkBox_child);
		assertTrue(marcada.isChecked());
		marcada.performClick();
		assertEquals("0", valor("Alarmas", alarma, "activada"));
		assertFalse(programada(alarma, "Notificacion medicamento"));
		((CheckBox) vista(3, R.id.checkBox_child)).performClick();
		assertEquals("1", valor("Alarmas", alarma, "activada"));
		assertTrue(programada(alarma, "Notificacion medicamento"));
	}

	private String valorUnico(String where) {
		android.database.Cursor c = cr.query(uri("Alarmas"), new String[] {"_id"}, where, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String id = c.getString(0);
		c.close();
		return id;
	}

	@Test
	public void anadeUnTratamientoCompletoComoAlarmasActivadas() {
		long trat = insertar("ListadoTratamientos", "nombre", "Gripe");
		insertar("Tratamientos", "idTratamiento", trat, "idMedicamento", med, "idDosis", horario, "cantidad", 3);
		abrir();
		shadowOf(alarmas).clickMenuItem(R.id.nuevo_tratamiento);
		elegir("Gripe");

		long alarma = Long.parseLong(valorUnico("idMedicamento = " + med + " AND idDosis = " + horario + " AND cantidad = 3"));
		assertEquals("1", valor("Alarmas", alarma, "activada"));
		assertTrue(programada(alarma, "Notificacion medicamento"));
	}

	@Test
	public void unaCitaNuevaSeProgramaYSeEdita() {
		abrir();
		shadowOf(alarmas).clickMenuItem(R.id.nueva_cita);
		EdicionCitasActivity editor = editor(alarmas, EdicionCitasActivity.class);
		((EditText) editor.findViewById(R.id.editText_nombre_citas)).setText("Dra. Gil");
		editor.findViewById(R.id.button_fecha_citas).performClick();
		((android.app.DatePickerDialog) dialogo()).updateDate(2040, 5, 10);
		pulsar(Dialog.BUTTON_POSITIVE);
		editor.findViewById(R.id.button_hora_citas).performClick();
		((android.app.TimePickerDialog) dialogo()).updateTime(10, 30);
		pulsar(Dialog.BUTTON_POSITIVE);
		editor.findViewById(R.id.boton_guardar_cita).performClick();
		devolver(alarmas, editor);

		long alarma = Long.parseLong(valorUnico("idEntrada = 0"));
		String cita = valor("Alarmas", alarma, "idCitas");
		assertEquals("10/6/2040", valor("Citas", Long.parseLong(cita), "dia"));
		Calendar aviso = Calendar.getInstance();
		aviso.set(2040, 5, 10, 8, 30, 0);
		assertEquals(aviso.getTimeInMillis() / 60000, alarmasProgramadas().get(0).getTriggerAtMs() / 60000);

		vista(2, R.id.boton_fila_child_citas).performClick();
		editor = editor(alarmas, EdicionCitasActivity.class);
		EditText nombre = editor.findViewById(R.id.editText_nombre_citas);
		esperar(() -> nombre.getText().toString().equals("Dra. Gil"));
		nombre.setText("Dr. Sanz");
		editor.findViewById(R.id.boton_guardar_cita).performClick();
		devolver(alarmas, editor);
		assertEquals("Dr. Sanz", valor("Citas", Long.parseLong(cita), "nombre"));
		assertEquals(1, contar("Citas", null));
	}

	@Test
	public void cambiaElMedicamentoYSusDatosLaCantidadYBorraUnaAlarmaOElGrupo() {
		long otro = insertar("Medicamentos", "nombre", "Paracetamol");
		long alarma = insertar("Alarmas", "idPaciente", paciente, "idEntrada", 1, "idMedicamento", med, "idDosis", horario, "cantidad", 2, "activada", "1");
		insertar("Alarmas", "idPaciente", paciente, "idEntrada", 0, "idCitas", insertar("Citas", "nombre", "Dra. Gil"), "activada", "0");
		abrir();
		// header 0, Citas 1, its appointment 2, Medicamentos 3, its alarm 4
		vista(4, R.id.boton_fila_child1).performClick();
		alarmas = devolverTrasGirar(control, elegido(alarmas, "Paracetamol"));
		lista = alarmas.findViewById(R.id.list);
		assertEquals(Long.toString(otro), valor("Alarmas", alarma, "idMedicamento"));
		assertEquals("Ana: 2 uds. de Paracetamol", shadowOf(programadaCon(alarma).operation).getSavedIntent().getStringExtra("contentTitle"));

		menuContextual(vista(4, R.id.boton_fila_child1), R.id.editar_elemento);
		Activity editor = editor(alarmas, EdicionMedicamentosActivity.class);
		EditText nombre = editor.findViewById(R.id.nombre_medicamento);
		esperar(() -> nombre.getText().toString().equals("Paracetamol"));
		nombre.setText("Paracetamol 1 g");
		editor.findViewById(R.id.boton_guardar_medicamento).performClick();
		devolver(alarmas, editor);
		assertEquals("Paracetamol 1 g", valor("Medicamentos", otro, "nombre"));

		menuContextual(vista(4, R.id.boton_fila_child1), R.id.cambiar_cantidad);
		((NumberPicker) dialogo().findViewById(R.id.numberPicker)).setValue(3);
		dialogo().findViewById(R.id.boton_aceptar_dialogo).performClick();
		assertEquals("Ana: 3 uds. de Paracetamol 1 g", shadowOf(programadaCon(alarma).operation).getSavedIntent().getStringExtra("contentTitle"));

		menuContextual(vista(4, R.id.boton_fila_child1), R.id.eliminar_medicamento);
		aceptar(null);
		assertNull(valor("Alarmas", alarma, "_id"));

		menuContextual(lista, 1, R.id.eliminar);
		aceptar(null);
		assertEquals(0, contar("Alarmas", null));
		assertEquals(0, contar("Citas", null));
	}
}
