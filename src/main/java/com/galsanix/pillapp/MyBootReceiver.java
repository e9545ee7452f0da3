package com.galsanix.pillapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Al reiniciar el teléfono AlarmManager olvida las alarmas: se vuelven a programar las activadas.
 */
public class MyBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Activaciones.activarTodasAlarmas(context);
	}
}
