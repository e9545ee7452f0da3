/*
 * Shows the home screen's image buttons and sends each tap to the screen for that area, and offers
 * an options menu for settings, help, history, sharing and an external link. A single
 * ManejadorBotones instance handles all six buttons and chooses the target activity from the
 * clicked view's id. Three buttons open the same ListadosActivity and differ only in the "key_tab"
 * extra that selects its starting tab.
 */
package com.galsanix.pillapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Para acceder a las imagenes, layout main
		ImageButton ib_alarma = (ImageButton) findViewById(R.id.imagen_alarma);
		ImageButton ib_pacientes = (ImageButton) findViewById(R.id.imagen_pacientes);
		ImageButton ib_tratamientos = (ImageButton) findViewById(R.id.imagen_tratamientos);
		ImageButton ib_medicamentos = (ImageButton) findViewById(R.id.imagen_medicamentos);
		ImageButton ib_dosis = (ImageButton) findViewById(R.id.imagen_dosis);
		ImageButton ib_citas = (ImageButton) findViewById(R.id.imagen_citas);
		

		
		// Objeto ManejadorBotones para asignar las acciones de cada boton
		ManejadorBotones mb = new ManejadorBotones();
		
		// All six buttons share one listener, so a new button must be registered here and also
		// given a branch in onClick, or its tap lands in the final else and opens nothing.
		ib_alarma.setOnClickListener(mb);
		ib_pacientes.setOnClickListener(mb);
		ib_tratamientos.setOnClickListener(mb);
		ib_medicamentos.setOnClickListener(mb);
		ib_dosis.setOnClickListener(mb);
		ib_citas.setOnClickListener(mb);
		
		// With readAgain set to false, the XML defaults are written only when they have not been
		// applied before, so later launches keep values the user changed.
		PreferenceManager.setDefaultValues(this, R.xml.preference, false);

		
	}
	
	// Manejador botones
	private class ManejadorBotones implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Objeto intent
			Intent i = new Intent();
			
			// Preguntar para saber que botón enviaba la señal
			if (v.getId() == R.id.imagen_alarma) {
				i.setClass(MainActivity.this, SearchActivity.class);
				// SearchActivity is started with startActivity, so no result returns here.
				// The request code travels only as an extra.
				i.putExtra("tabla", SearchActivity.PACIENTES);
				i.putExtra("campo", "nombre");
				i.putExtra("requestCode", Constantes.REQ_BUSCAR_PACIENTE);
			} else if (v.getId() == R.id.imagen_pacientes) {
				i.setClass(MainActivity.this, ListadosActivity.class);
				// ListadosActivity passes this value to setCurrentTab, and its tabs are added in
				// the order pacientes, medicamentos, horarios.
				i.putExtra("key_tab", Constantes.KEY_TAB_PACIENTES);
			} else if (v.getId() == R.id.imagen_tratamientos) {
				i.setClass(MainActivity.this, TratamientosActivity.class);
			} else if (v.getId() == R.id.imagen_medicamentos) {
				i.setClass(MainActivity.this, ListadosActivity.class);
				i.putExtra("key_tab", Constantes.KEY_TAB_MEDICAMENTOS);
			} else if (v.getId() == R.id.imagen_dosis) {
				i.setClass(MainActivity.this, ListadosActivity.class);
				i.putExtra("key_tab", Constantes.KEY_TAB_DOSIS);
			} else if (v.getId() == R.id.imagen_citas) {
				i.setClass(MainActivity.this, CitasActivity.class);
			} else {
				// A view id outside the six above leaves no intent, so the null check below skips
				// startActivity.
				i = null;
			}
			
			if (i != null)
				startActivity(i);
			
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_opciones_main, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.ajustes) {
			Intent intent_ajustes = new Intent(this, MyPreferenceActivity.class);
			startActivity(intent_ajustes);
		} else if (item.getItemId() == R.id.ayuda) {
			Intent intent_ayuda = new Intent(this, AyudaActivity.class);
			startActivity(intent_ayuda);
		} else if (item.getItemId() == R.id.compartir) {
			Intent mi = new Intent(android.content.Intent.ACTION_SEND);
			mi.setType("text/plain");
			// Lets the chosen share target open as its own entry in the recent-apps list instead
			// of inside this task.
			mi.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			mi.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_extra_subject));
			// The link is concatenated straight after the text, so any space or line break between
			// them has to be part of the share_extra_text string.
			mi.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_extra_text) + getString(R.string.pill_app_link));
			// The chooser shows the app picker titled with share_title_dialog.
			startActivity(Intent.createChooser(mi, getString(R.string.share_title_dialog)));
		} else if (item.getItemId() == R.id.donar) {
			Intent intent_donar = new Intent(Intent.ACTION_VIEW);
			intent_donar.setData(Uri.parse(getString(R.string.pill_app_pro_link)));
			startActivity(intent_donar);
		} else if (item.getItemId() == R.id.historial) {
			// Abre la activity que muestra el log
			Intent intent_log = new Intent(this, HistorialActivity.class);
			startActivity(intent_log);
		}
		
	    // Every branch, handled or not, returns the superclass result.
	    return super.onOptionsItemSelected(item);
	}
	
}
