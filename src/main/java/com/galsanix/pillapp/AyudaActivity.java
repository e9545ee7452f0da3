/*
 * Shows the help screen and binds every topic image and label to one shared click handler, which
 * opens DetalleAyudaActivity with the tapped view's resource id as the "id" extra. The donate
 * image and label are bound only when the version string equals "FREE". No state is kept between
 * clicks, because each click builds its own intent from the view alone.
 */
package com.galsanix.pillapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Actividad de ayuda
 */
public class AyudaActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, since findViewById searches the current
        // content view and a lookup made before this call would yield null and fail on
        // setOnClickListener.
        setContentView(R.layout.ayuda);
         
        // A single listener instance serves every view, because onClick tells topics apart only by
        // the id of the view it receives.
        ManejadorClicks manejador = new ManejadorClicks();

        ImageView imagen_alarma = (ImageView) findViewById(R.id.imagen_alarma);
        imagen_alarma.setOnClickListener(manejador);

        ImageView imagen_pacientes = (ImageView) findViewById(R.id.imagen_pacientes);
        imagen_pacientes.setOnClickListener(manejador);
        
        ImageView imagen_medicamentos = (ImageView) findViewById(R.id.imagen_medicamentos);
        imagen_medicamentos.setOnClickListener(manejador);
        
        ImageView imagen_dosis = (ImageView) findViewById(R.id.imagen_dosis);
        imagen_dosis.setOnClickListener(manejador);
        
        ImageView imagen_citas = (ImageView) findViewById(R.id.imagen_citas);
        imagen_citas.setOnClickListener(manejador);
        
        ImageView imagen_tratamientos = (ImageView) findViewById(R.id.imagen_tratamientos);
        imagen_tratamientos.setOnClickListener(manejador);
        
        ImageView imagen_menu_ajustes = (ImageView) findViewById(R.id.imagen_menu_ajustes);
        imagen_menu_ajustes.setOnClickListener(manejador);
        
        ImageView imagen_menu_ayuda = (ImageView) findViewById(R.id.imagen_menu_ayuda);
        imagen_menu_ayuda.setOnClickListener(manejador);
        
        ImageView imagen_menu_historial = (ImageView) findViewById(R.id.imagen_menu_historial);
        imagen_menu_historial.setOnClickListener(manejador);
        
        ImageView imagen_menu_compartir = (ImageView) findViewById(R.id.imagen_menu_compartir);
        imagen_menu_compartir.setOnClickListener(manejador);
        
        // Only the FREE build wires the donate entries. In any other build they get no listener
        // here, so tapping them opens no detail screen.
        if(getString(R.string.version).equals("FREE")){
        
        	ImageView imagen_menu_donar = (ImageView) findViewById(R.id.imagen_menu_donar);
        	imagen_menu_donar.setOnClickListener(manejador);
        	
        	TextView texto_menu_donar = (TextView) findViewById(R.id.texto_menu_donar);
        	texto_menu_donar.setOnClickListener(manejador);
        }
        
        // Labels reuse the same handler as the images. Tapping a label sends the label's id, not
        // its image's id, so each topic can reach the detail screen under two different ids.
        TextView texto_alarma = (TextView) findViewById(R.id.texto_alarma);
        texto_alarma.setOnClickListener(manejador);

        TextView texto_pacientes = (TextView) findViewById(R.id.texto_pacientes);
        texto_pacientes.setOnClickListener(manejador);
        
        TextView texto_medicamentos = (TextView) findViewById(R.id.texto_medicamentos);
        texto_medicamentos.setOnClickListener(manejador);
        
        TextView texto_dosis = (TextView) findViewById(R.id.texto_dosis);
        texto_dosis.setOnClickListener(manejador);
        
        TextView texto_citas = (TextView) findViewById(R.id.texto_citas);
        texto_citas.setOnClickListener(manejador);
        
        TextView texto_tratamientos = (TextView) findViewById(R.id.texto_tratamientos);
        texto_tratamientos.setOnClickListener(manejador);
        
        TextView texto_menu_ajustes = (TextView) findViewById(R.id.texto_menu_ajustes);
        texto_menu_ajustes.setOnClickListener(manejador);
        
        TextView texto_menu_ayuda = (TextView) findViewById(R.id.texto_menu_ayuda);
        texto_menu_ayuda.setOnClickListener(manejador);
        
        TextView texto_menu_historial = (TextView) findViewById(R.id.texto_menu_historial);
        texto_menu_historial.setOnClickListener(manejador);
        
        TextView texto_menu_compartir = (TextView) findViewById(R.id.texto_menu_compartir);
        texto_menu_compartir.setOnClickListener(manejador);
    }

	/**
	 * Manejador de los clicks en los botones
	 */
	private class ManejadorClicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent i = new Intent(AyudaActivity.this, DetalleAyudaActivity.class);
			// The extra is the view's layout resource id. For example, tapping the appointments
			// label sends R.id.texto_citas, and tapping the appointments image sends
			// R.id.imagen_citas.
			i.putExtra("id", v.getId());
			startActivity(i);
		}
	}
}
