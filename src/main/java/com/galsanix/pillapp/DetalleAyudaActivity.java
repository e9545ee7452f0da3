/*
 * Shows one help topic on its own screen. It loads the detalle_ayuda layout, reads the integer
 * "id" extra from the launching intent, and fills a title, an icon and a body text with the
 * resources for that id. Each branch accepts either of two view ids, an image id or a text id, and
 * both map to the same topic. If the id matches no branch, the three views keep whatever the
 * layout defines.
 */
package com.galsanix.pillapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Actividad para mostrar los textos de ayuda.
 *
 */
public class DetalleAyudaActivity extends  Activity {	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before the findViewById calls below, or they would find no views
		// to fill.
		setContentView(R.layout.detalle_ayuda);
		
		// Identificamos los distintos campos de la pantalla.
		ImageView icono = (ImageView) findViewById(R.id.icono_ayuda);
		TextView titulo = (TextView) findViewById(R.id.texto_ayuda);
		TextView texto = (TextView) findViewById(R.id.textview_ayuda);
		
		// Rellenamos los diferentes campos en función del int que se nos pasa por los extras.
		int id = getIntent().getExtras().getInt("id");
		
		// The extra is read with the literal key "id", which has the same value as
		// Constantes.KEY_ID. The intent must carry extras, since getInt is called directly on
		// getExtras(). Matching either id lets the image and the label of a help entry open the
		// same topic.
		if (id == R.id.imagen_alarma || id == R.id.texto_alarma) {
			titulo.setText(R.string.alarmas);
			icono.setImageResource(R.drawable.ic_launcher);
			texto.setText(R.string.ayuda_alarmas);
		} else if (id == R.id.imagen_pacientes || id == R.id.texto_pacientes) {
			titulo.setText(R.string.pacientes);
			icono.setImageResource(R.drawable.ic_dashboard_perfil);
			texto.setText(R.string.ayuda_pacientes);
		} else if (id == R.id.imagen_medicamentos || id == R.id.texto_medicamentos) {
			titulo.setText(R.string.medicamentos);
			icono.setImageResource(R.drawable.ic_dashboard_pildora);
			texto.setText(R.string.ayuda_medicamentos);
		} else if (id == R.id.imagen_dosis || id == R.id.texto_dosis) {
			titulo.setText(R.string.horarios);
			icono.setImageResource(R.drawable.ic_dashboard_dosis);
			texto.setText(R.string.ayuda_dosis);
		} else if (id == R.id.imagen_citas || id == R.id.texto_citas) {
			titulo.setText(R.string.citas);
			icono.setImageResource(R.drawable.ic_dashboard_doctor);
			texto.setText(R.string.ayuda_citas);
		} else if (id == R.id.imagen_tratamientos || id == R.id.texto_tratamientos) {
			titulo.setText(R.string.tratamientos);
			icono.setImageResource(R.drawable.ic_dashboard_estetoscopio);
			texto.setText(R.string.ayuda_tratamientos);
		} else if (id == R.id.imagen_menu_ajustes || id == R.id.texto_menu_ajustes) {
			titulo.setText(R.string.menu_ajustes);
			icono.setImageResource(R.drawable.ic_menu_ajustes);
			texto.setText(R.string.ayuda_ajustes);
		} else if (id == R.id.imagen_menu_ayuda || id == R.id.texto_menu_ayuda) {
			titulo.setText(R.string.ayuda);
			icono.setImageResource(R.drawable.ic_menu_ayuda);
			texto.setText(R.string.ayuda_ayuda);
		} else if (id == R.id.imagen_menu_historial || id == R.id.texto_menu_historial) {
			titulo.setText(R.string.historial);
			icono.setImageResource(R.drawable.ic_menu_historial);
			texto.setText(R.string.ayuda_historial);
		} else if (id == R.id.imagen_menu_compartir || id == R.id.texto_menu_compartir) {
			titulo.setText(R.string.compartir);
			icono.setImageResource(R.drawable.ic_menu_compartir);
			texto.setText(R.string.ayuda_compartir);
		} else if (id == R.id.imagen_menu_donar || id == R.id.texto_menu_donar) {
			// This topic takes its title from R.string.version_pro, not from a string named after
			// donar like the icon and text.
			titulo.setText(R.string.version_pro);
			icono.setImageResource(R.drawable.ic_menu_donar);
			texto.setText(R.string.ayuda_donar);
		}
	}
	
}
