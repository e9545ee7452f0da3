package com.galsanix.pillapp;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

/**
 * Both buttons call the listener unconditionally, so setOnDialogPickNumberResult must be called
 * before either is pressed.
 */
public class DialogoPickNumero extends Dialog {
	
	private NumberPicker numero;
	private OnDialogPickNumberResult onDialogPickNumberResult;

	public DialogoPickNumero (Context context) {
		
		super(context);
		setCancelable(true);
		setContentView(R.layout.dialogo_pick_numero);
		
		// Obtenemos el picker
		numero = (NumberPicker) findViewById(R.id.numberPicker);	
		
		// Muestra los botones del cuadro de diálogo
		Button boton_aceptar = (Button) findViewById(R.id.boton_aceptar_dialogo);
		Button boton_cancelar = (Button) findViewById(R.id.boton_cancelar_dialogo);	
		ManejadorOnClick manejadorOnClick = new ManejadorOnClick();
		
		// Asignar listeners a los botones
		boton_aceptar.setOnClickListener(manejadorOnClick);
		boton_cancelar.setOnClickListener(manejadorOnClick);
		
		
	}
	
	public void setValue (int value) {
		numero.setValue(value);
	}
	
	public void setOnDialogPickNumberResult(OnDialogPickNumberResult onDialogPickNumberResult) {
		this.onDialogPickNumberResult = onDialogPickNumberResult;
	}
	
	/**
	 * Clase que gestiona los botones
	 *
	 */
	private class ManejadorOnClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Si se pulsa el botón cancelar se avisa al listener y se cierra el diálogo
			if(v.getId() == R.id.boton_cancelar_dialogo) {
				onDialogPickNumberResult.onCancel();
				// Only this button reports onCancel. Leaving with the back key
				// (setCancelable(true)) cancels without notifying the listener.
				cancel();
			} 
			
			// Si se pulsa el botón aceptar
			else if(v.getId() == R.id.boton_aceptar_dialogo) {
				onDialogPickNumberResult.onPickedNumber(numero.getValue());		
				// Cierra el diálogo
				dismiss();
			}
		}
		
	}
}
