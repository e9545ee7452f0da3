package com.galsanix.pillapp;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;

/**
 * Hands the dose times, starting at the picked time, to the listener set through setOnTimeResult,
 * which must exist before accept is pressed. Cancelling does not notify it.
 */
public class DialogoTimePicker extends Dialog {
	private OnTimePickerResult timePickerResult;
	private TimePicker timePicker;
	private Spinner spinnerIntervalos;

	public DialogoTimePicker(Context context) {	
		
		super(context);
		
		// Carga el dialog
		setContentView(R.layout.time_picker);
		// Ponemos el título 
		setTitle(R.string.selecciona_la_hora);
		
		// Asignamos los elementos
		spinnerIntervalos = (Spinner) findViewById(R.id.spinner_intervalos);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		Button botonAceptar = (Button) findViewById(R.id.boton_aceptarTimePicker);
		Button botonCancelar = (Button) findViewById(R.id.boton_cancelarTimePicker);
		
		final ManejadorBotones manejadorBotones = new ManejadorBotones();
		
		//listener a los botones
		botonAceptar.setOnClickListener(manejadorBotones);
		botonCancelar.setOnClickListener(manejadorBotones);
	
		// Pone TimePicker en 0:00
		timePicker.setCurrentHour(0);
		// The picker starts at 0:00 rather than the current time, and the 24-hour view follows the
		// device setting.
		timePicker.setCurrentMinute(0);
		
		// Comprueba si es formato 24 horas y asigna el formato en caso afirmativo
		
		timePicker.setIs24HourView (DateFormat.is24HourFormat(context));	
	}
	
	public void setOnTimeResult(OnTimePickerResult timePickerResult){
		this.timePickerResult = timePickerResult;
		}
	
	// Manejador de los botones
	private class ManejadorBotones implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Si se acepta el dialog
			if (v.getId() == R.id.boton_aceptarTimePicker) {
				
				ArrayList<String> ColeccionHoras;
				int hora, minutos;
				
						
				// Definimos el valor de la hora seleccionada
				hora = timePicker.getCurrentHour();
				minutos = timePicker.getCurrentMinute();	
				
				// Obtenemos la lista de horas según el intervalo elegido
				ColeccionHoras = Constantes.getColeccionHoras(spinnerIntervalos.getSelectedItemPosition(), hora, minutos);
				
				// The spinner index goes straight to getColeccionHoras, so its entries must stay
				// in the order 0 once, 1 every 12 h, 2 every 8 h, 3 every 6 h, 4 every 4 h.
				timePickerResult.onTimeSelected(ColeccionHoras);
				
				
				
				// Cierra el dialog
				
				dismiss();
				
			// Si se cancela el dialog	
			} else if (v.getId() == R.id.boton_cancelarTimePicker) {
				cancel();
			} 
			
		}	
		
	}



}
