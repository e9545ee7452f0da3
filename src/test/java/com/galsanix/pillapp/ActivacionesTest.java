package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** When an alarm is set: rest cycles, appointments and their notice. */
public class ActivacionesTest extends PillAppTest {

	private long paciente;
	private long medicamento;

	@Before
	public void paciente() {
		paciente = insertar("Pacientes", "nombre", "Ana");
		medicamento = insertar("Medicamentos", "nombre", "Ibuprofeno");
	}

	/** Today at midnight plus some days. */
	private static Calendar hoyMas(int dias) {
		Calendar c = Calendar.getInstance();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		c.add(Calendar.DATE, dias);
		return c;
	}

	private static String texto(Calendar c) {
		return c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
	}

	/** Schedules a midnight dose in a cycle of 5 active and 2 rest days that started that many days ago. */
	private long cicloEmpezadoHace(int dias) {
		long dosis = insertar("Dosis", "nombre", "Ciclo", "horarios", "00:00", "descansos", "1",
				"diasActivos", 5, "diasDescanso", 2, "fechaInicio", texto(hoyMas(-dias)));
		long alarma = insertar("Alarmas", "idPaciente", paciente, "idEntrada", 1, "idMedicamento", medicamento, "idDosis", dosis);
		assertTrue(Activaciones.activarAlarmaMedicamento(app, alarma, false));
		return alarmasProgramadas().get(0).getTriggerAtMs();
	}

	@Test
	public void unDiaActivoDelCicloActivaElDiaSiguiente() {
		assertEquals(hoyMas(1).getTimeInMillis() / 1000, cicloEmpezadoHace(0) / 1000);
	}

	@Test
	public void elUltimoDiaActivoSaltaLosDiasDeDescanso() {
		assertEquals(hoyMas(3).getTimeInMillis() / 1000, cicloEmpezadoHace(4) / 1000);
	}

	@Test
	public void unDiaDeDescansoActivaElPrimerDiaDelCicloSiguiente() {
		assertEquals(hoyMas(2).getTimeInMillis() / 1000, cicloEmpezadoHace(5) / 1000);
	}

	@Test
	public void unCicloQueEmpiezaDespuesActivaSuPrimerDia() {
		assertEquals(hoyMas(3).getTimeInMillis() / 1000, cicloEmpezadoHace(-3) / 1000);
	}

	@Test
	public void sinHorasNoSeActivaLaAlarma() {
		long dosis = insertar("Dosis", "nombre", "Vacío", "descansos", "0");
		long alarma = insertar("Alarmas", "idPaciente", paciente, "idEntrada", 1, "idMedicamento", medicamento, "idDosis", dosis);
		assertFalse(Activaciones.activarAlarmaMedicamento(app, alarma, true));
		assertEquals(app.getString(R.string.selecciona_un_horario_para), ShadowToast.getTextOfLatestToast());
		assertTrue(alarmasProgramadas().isEmpty());
	}

	private long cita(Object... campos) {
		long cita = insertar("Citas", campos);
		return insertar("Alarmas", "idPaciente", paciente, "idEntrada", 0, "idCitas", cita);
	}

	@Test
	public void unaCitaPasadaNoSeProgramaYUnaFuturaAvisaConSuAntelacion() {
		long pasada = cita("nombre", "Dr.", "dia", texto(hoyMas(-1)), "hora", "10:00");
		assertFalse(Activaciones.activarAlarmaCita(app, pasada, true, true));
		assertEquals(app.getString(R.string.alarma_caducada), ShadowToast.getTextOfLatestToast());
		assertTrue(alarmasProgramadas().isEmpty());

		// antelacion 3 is the fourth entry of antelacionCitasHoras: 4 hours
		long futura = cita("nombre", "Dr.", "dia", texto(hoyMas(2)), "hora", "10:00", "antelacion", 3);
		assertTrue(Activaciones.activarAlarmaCita(app, futura, true, true));
		Calendar aviso = hoyMas(2);
		aviso.set(Calendar.HOUR_OF_DAY, 6);
		assertEquals(aviso.getTimeInMillis() / 1000, alarmasProgramadas().get(0).getTriggerAtMs() / 1000);
	}

	@Test
	public void trasAvisarUnaCitaRepetidaSeProgramaSuSiguienteDia() {
		// a daily appointment whose 2-hour notice is due now, as when its alarm fires
		Calendar ahora = Calendar.getInstance();
		Calendar cita = (Calendar) ahora.clone();
		cita.add(Calendar.MINUTE, 119);
		long alarma = cita("nombre", "Dr.", "repetirDiasSemana", "1", "diasSemana", "1111111", "hora", hora(cita));

		assertTrue(Activaciones.activarAlarmaCita(app, alarma, false, false));
		cita.add(Calendar.DATE, 1);
		cita.add(Calendar.HOUR_OF_DAY, -2);
		assertEquals(cita.getTimeInMillis() / 60000, alarmasProgramadas().get(0).getTriggerAtMs() / 60000);
	}
}
