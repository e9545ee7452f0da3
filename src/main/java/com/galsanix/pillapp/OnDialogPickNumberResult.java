package com.galsanix.pillapp;

/**
 * onCancel lets the sender tell a dismissed dialog apart from a picked number.
 */
interface OnDialogPickNumberResult {

	//el remitente usa este evento para comprobar cuál es el resultado del diálogo cuando
	//termina
			
	public void onPickedNumber(int nDias);
	public void onCancel();
		
}
