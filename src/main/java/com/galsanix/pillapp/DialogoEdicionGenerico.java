package com.galsanix.pillapp;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The layout and the accept action depend on tipoDialogo. The listener has to be set through
 * setOnDialogResult before accept is pressed.
 */
public class DialogoEdicionGenerico extends Dialog {
	
	private EditText textoEdicion;
	private TextView textoEliminar; 
	private OnDialogPacientesResult dialogResult;
	private int tipoDialogo;
	
	public void setOnDialogResult(OnDialogPacientesResult dialogResult){
        this.dialogResult = dialogResult;
    }
	
	/**
	 * Dialogo para añadir, editar o eliminar un registro
	 * 
	 * @param context
	 * @param tipoDialogo
	 * @param title
	 */
	public DialogoEdicionGenerico(Context context, int tipoDialogo, String title) {
		
		super(context);
		
		this.tipoDialogo = tipoDialogo;
		setCancelable(true);
		
		switch (tipoDialogo) {
		case Constantes.DIALOG_NEW:
		case Constantes.DIALOG_EDIT:
			setContentView(R.layout.dialogo_texto);			
			textoEdicion = (EditText) findViewById(R.id.edicion_dialogo);
			setTitle(title);
			break;
		case Constantes.DIALOG_DELETE:
		case Constantes.DIALOG_DELETE_CHILD:
			setContentView(R.layout.dialogo_no_texto);
			textoEliminar = (TextView) findViewById(R.id.mensaje_dialogo);
			setTitle(title);
			break;
		// Any other type sets no layout, so the button lookups below return null and the
		// constructor throws.
		default:
			
		}
		
		// Muestra los botones del cuadro de diálogo
		Button boton_aceptar = (Button) findViewById(R.id.boton_aceptar_dialogo);
		Button boton_cancelar = (Button) findViewById(R.id.boton_cancelar_dialogo);	
		ManejadorOnClick manejadorOnClick = new ManejadorOnClick();
		
		// Asignar listeners a los botones
		boton_aceptar.setOnClickListener(manejadorOnClick);
		boton_cancelar.setOnClickListener(manejadorOnClick);
		
	}
	
	/**
	 * Valid only for DIALOG_NEW and DIALOG_EDIT; for the delete types textoEdicion stays null.
	 */
	public void setTextoEdicion(String texto) {
		textoEdicion.setText(texto);
	}
	
	/**
	 * Valid only for DIALOG_DELETE and DIALOG_DELETE_CHILD; otherwise textoEliminar stays null.
	 */
	public void setTextoEliminar(String texto) {
		textoEliminar.setText(texto);
	}
	
	/**
	 * Clase que gestiona los botones
	 *
	 */
	private class ManejadorOnClick implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// Si se pulsa el botón cancelar no hace nada y se cierra el diálogo
			if(v.getId() == R.id.boton_cancelar_dialogo) {
				// Cancelling, whether by this button or the back key, never calls the listener.
				cancel();
			} 
			
			// Si se pulsa el botón aceptar
			else if(v.getId() == R.id.boton_aceptar_dialogo) {
				
				// En función del tipo de diálogo se realizará una acción
				switch (tipoDialogo) {
				// The callback runs before dismiss, while the dialog is still showing.
				case Constantes.DIALOG_NEW:
					// inserta el registro	
					dialogResult.onDataInsert(textoEdicion.getText().toString());
					break;
				case Constantes.DIALOG_EDIT:
					dialogResult.onDataUpdate(textoEdicion.getText().toString());
					break;
				case Constantes.DIALOG_DELETE:
					dialogResult.onDataDelete();					
					break;
				case Constantes.DIALOG_DELETE_CHILD:
					dialogResult.onDataDeleteChild();
					break;
				default:
					
				}
				
				// Cierra el diálogo
				dismiss();
			}
		}
		
	}
}
