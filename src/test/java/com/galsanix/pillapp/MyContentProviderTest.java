/*
 * Queries the content provider directly through cr: the seeded schedules, insert, update and
 * delete on table and row uris, a join of alarms with medications and schedules that refuses
 * updates, and an unknown table.
 */
package com.galsanix.pillapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

/** The provider: tables, rows and joins over the database. */
public class MyContentProviderTest extends PillAppTest {

	@Test
	public void unaBaseNuevaTraeLosSieteHorariosPredefinidos() {
		Cursor c = cr.query(uri("Dosis"), new String[] {"nombre", "horarios", "descansos"}, null, null, "_id");
		assertEquals(7, c.getCount());
		while (c.moveToNext()) {
			String[] horas = c.getString(1).split("/");
			for (int i = 0; i < horas.length; i++) {
				// Zero-padded HH:MM strings sort the same way as the times they show, so compareTo
				// checks that the hours strictly rise.
				assertTrue(horas[i], horas[i].matches("\\d\\d:\\d\\d"));
				assertTrue(i == 0 || horas[i - 1].compareTo(horas[i]) < 0);
			}
			// No predefined schedule uses rest mode.
			assertEquals(0, c.getInt(2));
		}
		c.close();
	}

	@Test
	public void tablaFilaYJoinConsultanInsertanActualizanYBorran() {
		Uri nuevo = cr.insert(uri("Medicamentos"), valores("nombre", "Ibuprofeno"));
		long med = Long.parseLong(nuevo.getLastPathSegment());
		// Insert returns the row uri: the table path followed by the new id.
		assertEquals(uri("Medicamentos/" + med), nuevo);
		long otro = insertar("Medicamentos", "nombre", "Paracetamol");

		assertEquals(1, cr.update(uri("Medicamentos/" + med), valores("cantidad", "5"), null, null));
		// On a row uri the selection is combined with the id, so a selection matching another row
		// updates nothing.
		assertEquals(0, cr.update(uri("Medicamentos/" + med), valores("cantidad", "6"), "nombre = ?", new String[] {"Paracetamol"}));
		assertEquals("5", valor("Medicamentos", med, "cantidad"));
		// A table uri without a selection updates every row, here both.
		assertEquals(2, cr.update(uri("Medicamentos"), valores("indicaciones", "con comida"), null, null));

		long alarma = insertar("Alarmas", "idMedicamento", otro, "idDosis", 1, "idEntrada", 1);
		Cursor c = cr.query(uri("AlarmasMedicamentos"), new String[] {"Alarmas._id as _id", "Medicamentos.nombre", "Dosis.horarios"},
				"Alarmas._id = ?", new String[] {Long.toString(alarma)}, null);
		c.moveToFirst();
		assertEquals("Paracetamol", c.getString(1));
		// Dosis row 1 holds the single hour 09:00.
		assertEquals("09:00", c.getString(2));
		c.close();

		try {
			// Updates through a join are refused with IllegalArgumentException.
			cr.update(uri("AlarmasMedicamentos"), valores("cantidad", "2"), null, null);
			fail("update on a join");
		} catch (IllegalArgumentException e) {
			// refused
		}
		// Deleting through the join removes nothing, and the alarm row stays.
		assertEquals(0, cr.delete(uri("AlarmasMedicamentos"), null, null));
		assertEquals(1, contar("Alarmas", null));

		assertEquals(1, cr.delete(uri("Medicamentos/" + med), null, null));
		assertEquals(1, cr.delete(uri("Medicamentos"), "nombre = ?", new String[] {"Paracetamol"}));
		assertEquals(0, contar("Medicamentos", null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unaUriDesconocidaSeRechaza() {
		// A path the provider does not know fails with IllegalArgumentException.
		cr.query(uri("Recetas"), null, null, null, null);
	}
}
