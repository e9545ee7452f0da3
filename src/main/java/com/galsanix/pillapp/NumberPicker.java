package com.galsanix.pillapp;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Selector de la cantidad a tomar: el de la plataforma, con un rango que empieza en 1.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMinValue(1);
		setMaxValue(99);
	}
}
