package com.galsanix.pillapp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

/**
 * 
 * Esta clase se encarga de manejar los broadcasts de las alarmas (activaciones, cancelar, etc).
 *
 */
public class MyAlarmReceiver extends BroadcastReceiver {

	/**
	 * Offset added to a medication id to give its purchase reminder a separate notification id.
	 * Medication 42 gets 1000042, so both notifications can be shown together. A purchase
	 * repetition negates it again, to -1000042.
	 */
	public static int ID_MIN_COMPRAS = 1000000;

	/**
	 * Constructor para llamar desde otras clases.
	 * 
	 * @param context
	 * @param intent
	 */
	public MyAlarmReceiver(Context context, Intent intent){
		// Schedules the alarm the intent describes, for first activations and for repetitions
		// alike. A missing "calendar" extra gives 0, a time in the past, so the alarm goes off at
		// once.
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Targets this receiver, so the alarm comes back to onReceive whatever class the intent
		// named.
		intent.setClass(context, MyAlarmReceiver.class);

		int id = intent.getIntExtra("id", 0);
		long calendarMilis = intent.getLongExtra("calendar", 0);
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(calendarMilis);
		// The request code together with the action identifies the pending broadcast. With
		// FLAG_UPDATE_CURRENT, a second call with the same pair replaces the extras of the
		// scheduled alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, calendarMilis, pendingIntent);

		//muestro mensajes en la activacion unicamente
		showToast(context, intent, time);
	}
	
	/**
	 * The system needs this no-argument constructor to create the receiver when an alarm is
	 * delivered.
	 */
	public MyAlarmReceiver(){
		
	}

	/**
	 * Borra una alarma.
	 * 
	 * @param context
	 * @param id
	 * @param action
	 */
	public static void deleteAlarm(Context context, long id, String action) {
		// The cancel only reaches a scheduled alarm if component, action and request code equal
		// the ones it was scheduled with; extras are not compared.
		Intent intent = new Intent(context, MyAlarmReceiver.class);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		pendingIntent.cancel();
		Toast.makeText(context, R.string.alarma_cancelada, Toast.LENGTH_SHORT).show();
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		int id = intent.getIntExtra("id", 0);
		String action = intent.getAction();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = getNotification(context, intent);
		// Positive ids are first activations. Negative ids are repetitions made by
		// activarRepetición; they are shown but never reschedule anything, so a repetition never
		// starts another.
		mNotificationManager.notify(id, notification);
		//si no es una repeticion
		if(id > 0){
			//reactivo la alarma
			reactivarAlarma(context, intent);
			//si es un medicamento...
			if(action.equals("Notificacion medicamento")){
				// Null when checkForMedicamentAlarm has nothing to report; then no purchase
				// notification is shown.
				Intent intentCompras = getIntentCompras(context, id);
				if(intentCompras != null){
					//muestro alarma para prevenir compra del medicamento
					notification = getNotification(context, intentCompras);
					if(notification != null){
						mNotificationManager.notify(ID_MIN_COMPRAS+id, notification);
						String repeticion = getRepeticion(context, "Notificacion comprar");
						// The purchase repetition follows its own "repeticionComprar" setting,
						// independent of the medication setting read below.
						if(!repeticion.equals("0")){
							//activa una repeticion de la alarma 
							activarRepetición(context, intentCompras, Integer.parseInt(repeticion)*1000);
						}
					}
				}
			}
			// The preference holds seconds as text. "0" turns repetitions off, and "30" gives
			// 30000 ms. A non-numeric value makes parseInt throw.
			String repeticion = getRepeticion(context, action);
			if(!repeticion.equals("0")){
				//activa una repeticion de la alarma dentro de los segundos indicados en el preference
				activarRepetición(context, intent, Integer.parseInt(repeticion)*1000);
			}
		}
	}

	/**
	 * Obtiene la notificacion y programa el intent para ser enviado.
	 * 
	 * @param context
	 * @param intent
	 * @return
	 */
	private static Notification getNotification(Context context, Intent intent){

		int id = intent.getIntExtra("id", 0);
		long calendarMilis = intent.getLongExtra("calendarFinal", 0);
		int icon = intent.getIntExtra("icon", -1);
		String contentTitle = intent.getStringExtra("contentTitle");
		String action = intent.getAction();
		Calendar timeFinal = Calendar.getInstance();
		timeFinal.setTimeInMillis(calendarMilis);
		CharSequence tickerText = "";
		CharSequence contentText = "";
		Intent intentResumen = new Intent(context, ResumenAlarmaActivity.class);
		String repeticion = getRepeticion(context, action);

		// A repetition carries the negated id. The notification stored under the positive id is
		// removed, so only the repetition stays visible.
		if(id < 0){//si es menor que 0 es una repeticion
			contentTitle = "(Rep.) " + contentTitle;
			intentResumen.putExtra("esRepeticion", 1);
			intentResumen.putExtra("hayRepeticion", 0);
			//si ya está cancelada que se vuelva a cancelar, por las dudas..
			cancelarNotificacion(context, id);
		}else{ 
			if(!repeticion.equals("0")){
				intentResumen.putExtra("esRepeticion", 0);
				intentResumen.putExtra("hayRepeticion", 1);
			}
		}

		// figure out what we need to start the intent
		if (action.equals("Notificacion cita")){
			tickerText = context.getString(R.string.aviso_cita);
			contentText = context.getString(R.string.cita) + ": "+timeFinal.getTime().toLocaleString();
		}else if (action.equals("Notificacion medicamento")){
			tickerText = context.getString(R.string.tomar_medicamento);
			contentText = context.getString(R.string.alarma) + ": "+timeFinal.getTime().toLocaleString();
		}else if (action.equals("Notificacion comprar")){
			tickerText = context.getString(R.string.comprar_medicamento);
			contentText = intent.getStringExtra("contentText");
		}

		// For any action other than the three handled above, ticker and text stay empty.
		Notification notification = new Notification(icon, tickerText,System.currentTimeMillis());
		//seteo las preferencias para esta notificacion
		notification = setNotificationPreference(context, notification);

		//agrego el intent para el resumen de la alarma
		intentResumen.putExtras(intent.getExtras());
		intentResumen.setAction(action);
		// Set after putExtras so the computed text replaces any "contentText" copied from the
		// alarm's extras.
		intentResumen.putExtra("contentText", contentText);
		// The PendingIntent to launch our activity if the user selects this notification
		intentResumen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, id, intentResumen, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, //the context to use
				contentTitle,  // the title of the notification
				contentText,  // the message to display.
				contentIntent // the intent to launch when the user clicks
				);

		//solo agrego a globales si no es repeticion
		if(id > 0){
			//guarda el intent para mostrar el historial de alarmas
			Activaciones.addEventToHistory(context, intentResumen);
		}
		return notification;
	}

	/**
	 * BORRA NOTIFICACION 
	 */
	private static void cancelarNotificacion(Context context, int id){
		//le cambio el signo
		id = 0-id;
		// Receives the repetition's negative id and flips it, so -42 cancels notification 42.
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(id);
	}

	/**
	 * obtene intent para la alarma de compras
	 * 
	 * @param context
	 * @param id
	 * @return
	 */
	private static Intent getIntentCompras(Context context, int id){
		Intent intent = new Intent();
		String contentText = Activaciones.checkForMedicamentAlarm(context, id);
		if(contentText != null){
			// Same offset as in onReceive, so the purchase notification and its pending intents do
			// not share ids with the medication's.
			intent.putExtra("id", ID_MIN_COMPRAS+id);
			intent.putExtra("icon", R.drawable.ic_stat_cruz);
			String contentTitle = context.getString(R.string.comprar) +": "+Activaciones.getMedicamento(context, id);
			intent.putExtra("contentTitle", contentTitle);
			intent.putExtra("contentText", contentText);

			// Both times are now: the purchase reminder is immediate, not tied to a dose time.
			long now = System.currentTimeMillis();
			intent.putExtra("calendar", now);
			intent.putExtra("calendarFinal", now);
			intent.setAction("Notificacion comprar");
		}else{
			intent = null;
		}
		return intent;
	}

	/**
	 * Activa la repetición de la alarma original después del retardo indicado.
	 * 
	 * @param context
	 * @param intent
	 * @param retardoMs
	 */
	public static void activarRepetición(Context context, Intent intent, long retardoMs){

		// Negating marks the copy as a repetition and gives it a request code different from the
		// original's. For example, 42 becomes -42, so scheduling it leaves the original's pending
		// alarm in place.
		int id = 0-intent.getIntExtra("id", 0);
		String action = intent.getAction();
		long milisegundos = System.currentTimeMillis()+retardoMs;
		Intent intentRepeticion = new Intent();
		intentRepeticion.putExtras(intent.getExtras());
		intentRepeticion.putExtra("calendar", milisegundos);
		intentRepeticion.putExtra("id", id);
		// Suppresses the activation toast for repetitions.
		intentRepeticion.putExtra("mostrarMensaje", false);
		intentRepeticion.setAction(action);
		new MyAlarmReceiver(context, intentRepeticion);
	}

	/**
	 * 
	 * @param context
	 * @param intent
	 */
	private static void reactivarAlarma(Context context, Intent intent){
		int id = intent.getIntExtra("id", 0);
		String action = intent.getAction();
		// Only appointments and medications are rescheduled; purchase reminders are not.
		if(action.equals("Notificacion cita")){
			Activaciones.activarAlarmaCita(context, id, false, false);
		}else if(action.equals("Notificacion medicamento")){
			Activaciones.activarAlarmaMedicamento(context, id, false);
		}
	}

	/**
	 * Setea las preferencias del usuario para cada notificcacion.
	 * 
	 * @param context
	 * @param notification
	 * @return
	 */
	private static Notification setNotificationPreference(Context context, Notification notification) {
		// Set the default notification option
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		//leo las preferencias del usuario
		SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(context);
		//seteo el sonido y la vibracion segun lo indicado
		Boolean vibracion = preferencias.getBoolean("vibracion", false);
		if(vibracion){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// With an empty "tono" no sound is assigned. Because DEFAULT_SOUND is not in defaults, the
		// notification then plays none.
		String tono = preferencias.getString("tono", "");
		if (Constantes.notEmpty(tono)) {
			notification.sound = Uri.parse(tono);
		}
		// la notificacion se cancela al tocarla

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// flags was assigned rather than OR-ed, so auto-cancel is the only flag set.
		return notification;
	}

	/**
	 * 
	 * @param context
	 * @param action
	 * @return
	 */
	private static String getRepeticion(Context context, String action){
		// Any other action gets "0", meaning no repetition.
		String repeticion = "0";
		//leo las preferencias del usuario
		SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(context);
		if(action.equals("Notificacion cita")){
			repeticion = preferencias.getString("repeticionCitas", "0");
		}else if(action.equals("Notificacion medicamento")){
			repeticion = preferencias.getString("repeticionAlarmas", "0");
		}else if(action.equals("Notificacion comprar")){
			repeticion = preferencias.getString("repeticionComprar", "0");
		}
		return repeticion;
	}

	private void showToast(Context context, Intent intent, Calendar time){
		// Defaults to true, so only intents that set "mostrarMensaje" to false, as repetitions do,
		// stay silent.
		Boolean mostrarMensaje = intent.getBooleanExtra("mostrarMensaje", true);
		if(mostrarMensaje){
			if(intent.getAction().equals("Notificacion cita")){
				Toast.makeText(context, context.getString(R.string.alarma_activada_para)+" "+context.getString(R.string.cita)+":\n"+
						intent.getStringExtra("contentTitle")+"\n"+
						context.getString(R.string.fecha)+": "+time.getTime().toLocaleString(), Toast.LENGTH_LONG).show();
			}else if(intent.getAction().equals("Notificacion medicamento")){
				Toast.makeText(context, context.getString(R.string.alarma_activada_para)+" "+context.getString(R.string.medicamento)+":\n"+
						intent.getStringExtra("contentTitle")+"\n"+
						context.getString(R.string.fecha)+": "+time.getTime().toLocaleString(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
