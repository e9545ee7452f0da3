package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/** The time and date helpers that the schedules rest on. */
public class ConstantesTest {

	private static Calendar fecha(int anio, int mes, int dia, int hora, int minuto) {
		return new GregorianCalendar(anio, mes, dia, hora, minuto);
	}

	private static String dia(Calendar c) {
		return String.format("%1$td/%1$tm/%1$tY %1$tH:%1$tM", c);
	}

	@Test
	public void lasHorasSeRepartenPorIntervaloDesdeLaPrimera() {
		assertEquals(Arrays.asList("08:30"), Constantes.getColeccionHoras(0, 8, 30));
		assertEquals(Arrays.asList("08:30", "16:30", "00:30"), Constantes.getColeccionHoras(2, 8, 30));
		assertEquals(Arrays.asList("22:05", "02:05", "06:05", "10:05", "14:05", "18:05"), Constantes.getColeccionHoras(4, 22, 5));
	}

	@Test
	public void formatos12y24Horas() {
		assertEquals("1:05 PM", Constantes.get12Format("13:05"));
		assertEquals("12:30 AM", Constantes.get12Format("00:30"));
		assertEquals("12:00 PM", Constantes.get12Format("12:00"));
		assertEquals("9:05", Constantes.get24Format("09:05"));
	}

	@Test
	public void laActivacionEsLaSiguienteHoraDelDiaOLaPrimeraTrasElDescanso() {
		Calendar jueves = fecha(2030, Calendar.JANUARY, 10, 14, 0);
		assertEquals("10/01/2030 20:00", dia(Constantes.getDiaDeActivacion("08:00/20:00", (Calendar) jueves.clone(), (Calendar) jueves.clone(), 0)));
		assertEquals("14/01/2030 08:00", dia(Constantes.getDiaDeActivacion("08:00/12:00", (Calendar) jueves.clone(), (Calendar) jueves.clone(), 3)));
	}

	@Test
	public void lasCitasSemanalesCaenEnElSiguienteDiaMarcado() {
		// Thursday afternoon: Monday's morning appointment is the coming Monday
		assertEquals("14/01/2030 09:00", dia(Constantes.getCalendarFromHorarios("0100000", "09:00", fecha(2030, Calendar.JANUARY, 10, 14, 0), true)));
		// Monday before the hour: the same day; after it: a week later
		assertEquals("14/01/2030 09:00", dia(Constantes.getCalendarFromHorarios("0100000", "09:00", fecha(2030, Calendar.JANUARY, 14, 8, 0), true)));
		assertEquals("21/01/2030 09:00", dia(Constantes.getCalendarFromHorarios("0100000", "09:00", fecha(2030, Calendar.JANUARY, 14, 10, 0), true)));
		// Monday after the hour, with Thursday also marked: Thursday
		assertEquals("17/01/2030 09:00", dia(Constantes.getCalendarFromHorarios("0100100", "09:00", fecha(2030, Calendar.JANUARY, 14, 10, 0), true)));
	}

	@Test
	public void diasTranscurridosYFechas() {
		Calendar lunes = fecha(2030, Calendar.JANUARY, 14, 10, 0);
		assertEquals(1, Constantes.getDiasTranscurridos(lunes, fecha(2030, Calendar.JANUARY, 16, 10, 0)));
		assertEquals(2, Constantes.getDiasTranscurridos(lunes, fecha(2030, Calendar.JANUARY, 16, 11, 0)));
		assertEquals(-2, Constantes.getDiasTranscurridos(fecha(2030, Calendar.JANUARY, 16, 10, 0), lunes));
		assertEquals(0, Constantes.getDiasTranscurridos(lunes, (Calendar) lunes.clone()));

		assertEquals("05/03/2030 00:00", dia(Constantes.getCalendarFromDateString("5/3/2030")));
		assertNull(Constantes.getCalendarFromDateString(""));
	}
}
