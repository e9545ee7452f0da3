/*
 * Follows a medication alarm from scheduling to firing: its notification, the history row, the
 * next scheduled alarm, the stock decrease with its purchase warning, timed repetitions and the
 * summary screen opened from the notification. Each test schedules the alarm with Activaciones,
 * fires it through the shadow AlarmManager, then reads notifications by id, the scheduled alarms
 * and the database. Alarm notifications use the alarm id, repetitions use its negation, and
 * purchase warnings use ID_MIN_COMPRAS plus it. A last test sends the boot broadcast and checks
 * which alarms are scheduled again.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** An alarm that fires: its notification, history, next alarm, stock, repetitions and summary. */
public class MyAlarmReceiverTest extends PillAppTest {

	private long medicamento;
	private long alarma;

	@Before
	public void alarmaDeMedicamento() {
		// Stock 10 with a purchase threshold of 9, a two-hour schedule and an activated alarm
		// taking 2 units per dose, so one firing brings the stock to 8, under the threshold.
		long paciente = insertar("Pacientes", "nombre", "Ana");
		medicamento = insertar("Medicamentos", "nombre", "Ibuprofeno", "cantidad", 10, "alarma", "1", "cantidadAlarma", 9);
		long horario = insertar("Dosis", "nombre", "Dos tomas", "horarios", "08:00/20:00");
		alarma = insertar("Alarmas", "idPaciente", paciente, "idEntrada", 1, "idMedicamento", medicamento, "idDosis", horario, "activada", "1", "cantidad", 2);
	}

	private ShadowNotificationManager notificaciones() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Lets AlarmManager deliver the scheduled alarm with that id, as the broadcast it was set with. */
	private void sonar(long id) {
		alarmManager().fireAlarm(programadaCon(id));
		idle();
	}

	private static String titulo(Notification n) {
		return shadowOf(n).getContentTitle().toString();
	}

	/**
	 * The intent behind the notification's tap action, which opens the alarm summary.
	 */
	private Intent resumen(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void alSonarNotificaGuardaHistorialReprogramaYDescuentaLasTomas() {
		String tono = "content://media/internal/audio/media/7";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("vibracion", true).putString("tono", tono).commit();
		// Schedules the alarm and records its trigger time before firing it.
		Activaciones.activarAlarmaMedicamento(app, alarma, false);
		long programada = alarmasProgramadas().get(0).getTriggerAtMs();
		sonar(alarma);

		Notification n = notificaciones().getNotification((int) alarma);
		// The title is patient, dose quantity and medication.
		assertEquals("Ana: 2 uds. de Ibuprofeno", titulo(n));
		assertTrue(shadowOf(n).getContentText().toString().startsWith("Alarma: "));
		// Sound and vibration follow the stored preferences.
		assertEquals(tono, n.sound.toString());
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(ResumenAlarmaActivity.class.getName(), resumen(n).getComponent().getClassName());
		// Each firing writes one history row carrying the title and the action name.
		assertEquals(1, contar("Historial", "idAlarma = ? AND contentTitle = ? AND action = ?",
				Long.toString(alarma), "Ana: 2 uds. de Ibuprofeno", "Notificacion medicamento"));

		List<ShadowAlarmManager.ScheduledAlarm> siguientes = alarmasProgramadas();
		// The fired alarm is followed by its next occurrence, leaving exactly one scheduled alarm.
		assertEquals(1, siguientes.size());
		assertEquals(programada, siguientes.get(0).getTriggerAtMs(), 1000);

		// 10 minus the 2 units of a dose gives 8.
		assertEquals("8", valor("Medicamentos", medicamento, "cantidad"));
		// 8 is under the threshold of 9, so a purchase notification is posted under ID_MIN_COMPRAS
		// plus the alarm id, apart from the alarm's own.
		Notification comprar = notificaciones().getNotification(MyAlarmReceiver.ID_MIN_COMPRAS + (int) alarma);
		assertEquals("Comprar: Ibuprofeno", titulo(comprar));
		assertEquals("Quedan 8 unidades de Ibuprofeno", shadowOf(comprar).getContentText().toString());
	}

	@Test
	public void elStockNoBajaDeCeroYSoloAvisaConLaAlarmaDeCompraActivada() {
		cr.update(uri("Medicamentos/" + medicamento), valores("cantidad", "1", "alarma", "0"), null, null);
		// With 1 in stock and a dose of 2, the stock stops at 0; the purchase alert is off, so no
		// message is returned.
		assertNull(Activaciones.checkForMedicamentAlarm(app, (int) alarma));
		assertEquals("0", valor("Medicamentos", medicamento, "cantidad"));

		cr.update(uri("Medicamentos/" + medicamento), valores("cantidad", "12", "alarma", "1", "cantidadAlarma", "9"), null, null);
		assertNull(Activaciones.checkForMedicamentAlarm(app, (int) alarma));
		// From 12, the first call leaves 10, still above 9, and returns null; the second leaves 8
		// and returns the message.
		assertEquals("Quedan 8 unidades de Ibuprofeno", Activaciones.checkForMedicamentAlarm(app, (int) alarma));
	}

	@Test
	public void laPrimeraVezProgramaSuRepeticionYLaRepeticionSoloAvisa() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("repeticionAlarmas", "300").putString("repeticionComprar", "600").commit();
		Activaciones.activarAlarmaMedicamento(app, alarma, false);
		long antes = System.currentTimeMillis();
		sonar(alarma);

		int id = (int) alarma;
		// Repetitions are scheduled under negated ids: -id for the alarm and -(ID_MIN_COMPRAS +
		// id) for the purchase reminder.
		ShadowAlarmManager.ScheduledAlarm repeticion = programadaCon(-id);
		ShadowAlarmManager.ScheduledAlarm compra = programadaCon(-(MyAlarmReceiver.ID_MIN_COMPRAS + id));
		// Five seconds of tolerance covers the time between reading antes and scheduling.
		assertEquals(antes + 300000, repeticion.getTriggerAtMs(), 5000);
		assertEquals(antes + 600000, compra.getTriggerAtMs(), 5000);
		// The summary intent records that a repetition is pending.
		assertEquals(1, resumen(notificaciones().getNotification(id)).getIntExtra("hayRepeticion", 0));

		int avisos = contar("Historial", null);
		int programadas = alarmasProgramadas().size();
		alarmManager().fireAlarm(repeticion);
		idle();
		Notification rep = notificaciones().getNotification(-id);
		assertEquals("(Rep.) Ana: 2 uds. de Ibuprofeno", titulo(rep));
		assertEquals(1, resumen(rep).getIntExtra("esRepeticion", 0));
		// The repetition replaces the original notification: a new one under -id with a (Rep.)
		// title, and none left under id.
		assertNull(notificaciones().getNotification(id));
		// No history row, one fewer scheduled alarm and an unchanged stock: a repetition only
		// notifies.
		assertEquals(avisos, contar("Historial", null));
		assertEquals(programadas - 1, alarmasProgramadas().size());
		assertEquals("8", valor("Medicamentos", medicamento, "cantidad"));
	}

	@Test
	public void elResumenMuestraLaAlarmaYCancelaLaRepeticion() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("repeticionAlarmas", "300").commit();
		Activaciones.activarAlarmaMedicamento(app, alarma, false);
		sonar(alarma);
		ResumenAlarmaActivity resumen = iniciar(ResumenAlarmaActivity.class, resumen(notificaciones().getNotification((int) alarma)));

		assertEquals("Ana", ((TextView) resumen.findViewById(R.id.paciente)).getText().toString());
		assertEquals("2 uds. de Ibuprofeno", ((TextView) resumen.findViewById(R.id.datos)).getText().toString());
		assertEquals(resumen.getString(R.string.tomar_medicamento), ((Button) resumen.findViewById(R.id.titulo_alarma)).getText().toString());
		Button cancelar = resumen.findViewById(R.id.cancelar_repeticion);
		assertEquals(resumen.getString(R.string.cancelar_repeticion), cancelar.getText().toString());

		// Matches the repetition's broadcast by class, action and request code -alarma;
		// FLAG_NO_CREATE returns null instead of creating one when none exists.
		Intent repeticion = new Intent(app, MyAlarmReceiver.class).setAction("Notificacion medicamento");
		assertNotNull(PendingIntent.getBroadcast(app, (int) -alarma, repeticion, PendingIntent.FLAG_NO_CREATE));
		// Cancelling removes that PendingIntent and closes the summary.
		cancelar.performClick();
		assertNull(PendingIntent.getBroadcast(app, (int) -alarma, repeticion, PendingIntent.FLAG_NO_CREATE));
		assertTrue(resumen.isFinishing());
	}

	@Test
	public void sinRepeticionElResumenRepiteEnLosMinutosElegidosYVuelveAlInicio() {
		Activaciones.activarAlarmaMedicamento(app, alarma, false);
		sonar(alarma);
		ResumenAlarmaActivity resumen = iniciar(ResumenAlarmaActivity.class, resumen(notificaciones().getNotification((int) alarma)));
		Button repetir = resumen.findViewById(R.id.cancelar_repeticion);
		// With no repetition set, the button offers to repeat later.
		assertEquals(resumen.getString(R.string.repetir_en), repetir.getText().toString());

		repetir.performClick();
		long antes = System.currentTimeMillis();
		// Item 2 of the choice dialog is five minutes, that is 300000 ms under -alarma.
		shadowOf((AlertDialog) dialogo()).clickOnItem(2);
		idle();
		assertEquals(antes + 300000, programadaCon(-alarma).getTriggerAtMs(), 5000);
		assertTrue(resumen.isFinishing());

		// The same notification intent is opened again to check the other two buttons.
		resumen = iniciar(ResumenAlarmaActivity.class, resumen(notificaciones().getNotification((int) alarma)));
		resumen.findViewById(R.id.titulo_alarma).performClick();
		Intent inicio = siguiente(resumen);
		assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
		resumen.findViewById(R.id.comprar_version_pro).performClick();
		assertEquals(resumen.getString(R.string.pill_app_pro_link), siguiente(resumen).getDataString());
	}

	@Test
	public void elHistorialMuestraLoQueSonoLoUltimoPrimero() {
		Activaciones.activarAlarmaMedicamento(app, alarma, false);
		sonar(alarma);
		MainActivity main = iniciar(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(main).clickMenuItem(R.id.historial);
		HistorialActivity historial = iniciar(HistorialActivity.class, siguiente(main));
		ListView lista = historial.findViewById(R.id.listado);
		// Two rows from one firing: the alarm and the purchase notice.
		esperar(() -> lista.getCount() == 2);

		// Newest first: the purchase notice, written after the alarm row, sits at position 0.
		assertEquals("Comprar: Ibuprofeno", texto(lista, 0, android.R.id.text1));
		assertEquals("Quedan 8 unidades de Ibuprofeno", texto(lista, 0, android.R.id.text2));
		assertEquals("Ana: 2 uds. de Ibuprofeno", texto(lista, 1, android.R.id.text1));
		assertTrue(texto(lista, 1, android.R.id.text2).startsWith("Alarma: "));
	}

	/**
	 * Builds a fresh row view for the position and reads one of its text views.
	 */
	private static String texto(ListView lista, int posicion, int id) {
		return ((TextView) lista.getAdapter().getView(posicion, null, lista).findViewById(id)).getText().toString();
	}

	@Test
	public void alReiniciarSeReprogramanLasAlarmasActivadas() {
		long paciente = insertar("Pacientes", "nombre", "Luis");
		// An appointment alarm uses idEntrada 0 and idCitas, unlike the medication alarms with
		// idEntrada 1.
		long cita = insertar("Citas", "nombre", "Dr. Sanz", "repetirDiasSemana", "1", "diasSemana", "1111111", "hora", "09:00");
		long alarmaCita = insertar("Alarmas", "idPaciente", paciente, "idEntrada", 0, "idCitas", cita, "activada", "1");
		// A deactivated medication alarm, which the boot pass must skip.
		insertar("Alarmas", "idPaciente", paciente, "idEntrada", 1, "idMedicamento", medicamento, "idDosis", 1, "activada", "0");
		// Nothing is scheduled yet, since the setup alarm was only inserted.
		assertTrue(alarmasProgramadas().isEmpty());

		// Boot completion schedules the activated alarms again: the one from setup and the
		// appointment.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		List<ShadowAlarmManager.ScheduledAlarm> programadas = alarmasProgramadas();
		assertEquals(2, programadas.size());
		long[] ids = {shadowOf(programadas.get(0).operation).getSavedIntent().getIntExtra("id", 0),
				shadowOf(programadas.get(1).operation).getSavedIntent().getIntExtra("id", 0)};
		// Sorted so the check does not depend on scheduling order; each broadcast carries its
		// alarm id as extra id.
		java.util.Arrays.sort(ids);
		assertEquals(Math.min(alarma, alarmaCita), ids[0]);
		assertEquals(Math.max(alarma, alarmaCita), ids[1]);
	}
}
