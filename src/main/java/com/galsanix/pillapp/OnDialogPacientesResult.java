package com.galsanix.pillapp;

/**
 * Deletes take no text, so the receiver must already hold the selected row id.
 */
interface OnDialogPacientesResult {

	//cada acción escribe el valor tecleado en el editText en la base de datos
	//cada vez que se clica el botón ok  
		
	public void onDataUpdate(String s);
	public void onDataInsert(String s);
	void onDataDelete();
	void onDataDeleteChild();
	
}
