package com.galsanix.pillapp;

import java.util.ArrayList;

/**
 * The selected times arrive as a list of strings, not numeric values.
 */
interface OnTimePickerResult {

	//el remitente usa este evento para comprobar cuál es el resultado del diálogo cuando
	//termina
			
	public void onTimeSelected(ArrayList<String> datos);
	
}
