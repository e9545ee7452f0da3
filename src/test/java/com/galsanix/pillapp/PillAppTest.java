package com.galsanix.pillapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ListAdapter;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the host's part (the provider, created first as Android does at process
 * start) and short ways to reach the database, the screens and the alarms.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PillAppTest {

	static final String AUTHORITY = "com.galsanix.pillapp.provider";

	Application app;
	ContentResolver cr;

	@Before
	public void crearProveedor() {
		Robolectric.setupContentProvider(MyContentProvider.class, AUTHORITY);
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
	}

	static Uri uri(String ruta) {
		return Uri.parse("content://" + AUTHORITY + "/" + ruta);
	}

	static ContentValues valores(Object... campos) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < campos.length; i += 2) {
			v.put((String) campos[i], String.valueOf(campos[i + 1]));
		}
		return v;
	}

	/** Inserts a row from column/value pairs and returns its id. */
	long insertar(String tabla, Object... campos) {
		return Long.parseLong(cr.insert(uri(tabla), valores(campos)).getLastPathSegment());
	}

	/** The "HH:mm" of that time, as the schedules store it. */
	static String hora(Calendar c) {
		return Constantes.formatHours(c.get(Calendar.HOUR_OF_DAY), true) + ":" + Constantes.formatMinutes(c.get(Calendar.MINUTE));
	}

	int contar(String tabla, String where, String... args) {
		Cursor c = cr.query(uri(tabla), null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	String valor(String tabla, long id, String campo) {
		Cursor c = cr.query(uri(tabla + "/" + id), new String[] {campo}, null, null, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** Runs the main looper, and waits for the loaders' threads, until the condition holds. */
	static void esperar(BooleanSupplier condicion) {
		for (int i = 0; i < 500 && !condicion.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue("condición no alcanzada", condicion.getAsBoolean());
	}

	static <T extends Activity> T iniciar(Class<T> clase, Intent intent) {
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	static Intent siguiente(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Plays the started editor with the intent it got, lets the test fill it, then hands its result back. */
	static <T extends Activity> T editor(Activity padre, Class<T> clase) {
		return iniciar(clase, shadowOf(padre).peekNextStartedActivityForResult().intent);
	}

	static void devolver(Activity padre, Activity editor) {
		shadowOf(padre).receiveResult(shadowOf(padre).getNextStartedActivityForResult().intent,
				shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Recreates the parent while its editor is open, as a rotation does, and hands the result to the new one. */
	static <T extends Activity> T devolverTrasGirar(ActivityController<T> padre, Activity editor) {
		Intent pedida = shadowOf(padre.get()).getNextStartedActivityForResult().intent;
		T nuevo = padre.recreate().get();
		shadowOf(nuevo).receiveResult(pedida, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return nuevo;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button of the shown alert dialog (date, time, warning). */
	static void pulsar(int boton) {
		((AlertDialog) dialogo()).getButton(boton).performClick();
		idle();
	}

	/** Plays the search that the activity just opened, picks the row with that text and hands it back. */
	static void elegir(Activity padre, String texto) {
		devolver(padre, elegido(padre, texto));
	}

	/** Plays the search that the activity just opened and picks the row with that text. */
	static SearchActivity elegido(Activity padre, String texto) {
		SearchActivity buscar = editor(padre, SearchActivity.class);
		ListView resultados = buscar.findViewById(R.id.listado);
		esperar(() -> resultados.getCount() > 0);
		for (int i = 0; i < resultados.getCount(); i++) {
			if (((TextView) resultados.getAdapter().getView(i, null, resultados)).getText().toString().equals(texto)) {
				click(resultados, i);
			}
		}
		return buscar;
	}

	static Dialog dialogo() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types the text, if any, into the shown edition dialog and presses accept. */
	static void aceptar(String texto) {
		Dialog d = dialogo();
		if (texto != null) {
			((EditText) d.findViewById(R.id.edicion_dialogo)).setText(texto);
		}
		d.findViewById(R.id.boton_aceptar_dialogo).performClick();
	}

	/** Long-presses a row of the list and picks the context menu item with that id. */
	static void menuContextual(AbsListView lista, int posicion, int item) {
		menuContextual(fila(lista, posicion), item);
	}

	/** Long-presses the view, as a finger does, and picks the context menu item with that id. */
	static void menuContextual(View vista, int item) {
		vista.performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) dialogo();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == item) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("sin opción " + item);
	}

	/** The row at that position, once the list has laid it out. */
	static View fila(AbsListView lista, int posicion) {
		esperar(() -> lista.getChildAt(posicion - lista.getFirstVisiblePosition()) != null);
		return lista.getChildAt(posicion - lista.getFirstVisiblePosition());
	}

	/** Clicks the item at that position, laid out or not. */
	static void click(AbsListView lista, int posicion) {
		lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, lista.getItemIdAtPosition(posicion));
	}

	/** The scheduled alarm whose intent carries that id, or null. */
	ShadowAlarmManager.ScheduledAlarm programadaCon(long id) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarmasProgramadas()) {
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("id", 0) == id) {
				return a;
			}
		}
		return null;
	}

	List<ShadowAlarmManager.ScheduledAlarm> alarmasProgramadas() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}
}
