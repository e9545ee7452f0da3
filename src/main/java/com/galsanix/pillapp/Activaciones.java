/*
 * Schedules and cancels medication and appointment reminders whose data lives in the app's content
 * provider tables. An activation reads the alarm row, then its dose or appointment row. It builds
 * a notification title from patient and medication or appointment names and computes the trigger
 * time. It then marks the alarm row activated and passes an intent carrying these values to a new
 * MyAlarmReceiver. Deactivation clears the flag and asks MyAlarmReceiver to delete the alarm.
 * Other static helpers look up names, subtract a taken dose from stock and warn on low stock, log
 * fired notifications to the history table, reactivate every activated alarm, and check whether a
 * package is installed.
 */
package com.galsanix.pillapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Has only static members and keeps no state between calls; each method gets its data through the
 * Context it is given.
 */
public class Activaciones {

	/**
	 * Public package-name constants in the form isAppInstalled takes as its second argument.
	 */
	public static final String GooglePlayStorePackageNameOld = "com.google.market";
	public static final String GooglePlayStorePackageNameNew = "com.google.vending";

	/**
	 * Each table URI is the provider authority plus a table name; the methods below address a
	 * single row by appending "/" and its id.
	 */
	private static final Uri CONTENT_URI_ALARMAS = Uri.parse("content://" + MyContentProvider.authority +"/"+ "Alarmas");
	private static final Uri CONTENT_URI_PACIENTES = Uri.parse("content://" + MyContentProvider.authority +"/"+ "Pacientes");
	private static final Uri CONTENT_URI_MEDICAMENTOS = Uri.parse("content://" + MyContentProvider.authority +"/"+ "Medicamentos");
	private static final Uri CONTENT_URI_DOSIS = Uri.parse("content://" + MyContentProvider.authority +"/"+ "Dosis");
	private static final Uri CONTENT_URI_CITAS = Uri.parse("content://" + MyContentProvider.authority +"/"+ "Citas");
	private static final Uri CONTENT_URI_HISTORIAL = Uri.parse("content://" + MyContentProvider.authority +"/"+ "Historial");

	//	Activar/Desactivar algún tipo de alarma
	public static void activarAlarma(Context context, long idAlarma, long milis_calendar, long milis_calendar_final, String action, String contentTitle, Boolean mostrarMensaje) {
		Intent myIntent = new Intent(action);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milis_calendar);

		// The id is stored as an int extra, which addEventToHistory later reads back with
		// getIntExtra.
		myIntent.putExtra("id", (int) idAlarma);
		myIntent.putExtra("contentTitle", contentTitle);
		// Start and end times travel as epoch milliseconds; medication alarms pass the same value
		// for both, appointment alarms pass the reminder time and the appointment time.
		myIntent.putExtra("calendar", milis_calendar);
		myIntent.putExtra("calendarFinal", milis_calendar_final); 
		myIntent.putExtra("mostrarMensaje", mostrarMensaje); //Indica si se mostrará un mensaje al activarla
		myIntent.putExtra("action", action); //Action from the intent
		// Only the exact action string "Notificacion cita" gets the doctor icon; every other
		// action, including "Notificacion medicamento", gets the generic alarm icon.
		if (action.equals("Notificacion cita")) {
			myIntent.putExtra("icon", R.drawable.ic_stat_doctor);
		} else {
			myIntent.putExtra("icon", R.drawable.ic_stat_alarma);
		}

		// The row is flagged before the receiver is created, and this flag is what estaActivada
		// and activarTodasAlarmas read.
		ContentValues values = new ContentValues();
		values.put("activada", "1");
		context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS +"/"+ idAlarma), values, null, null);

		// The new instance is not stored here; all data for this alarm reaches it through
		// myIntent.
		new MyAlarmReceiver(context, myIntent); //Se crea un nuevo AlarmReceiver para esta alarma
	}

	public static void desactivarAlarma(Context context, long idAlarma, String action){
		//Desactivar Alarma
		ContentValues values = new ContentValues();
		values.put("activada", "0");
		context.getContentResolver().update(Uri.parse(CONTENT_URI_ALARMAS +"/"+ idAlarma), values, null, null);

		MyAlarmReceiver.deleteAlarm(context, idAlarma, action);
	}

	/**
	 * Looks up the dose, patient and units per intake from the alarm row and delegates to the
	 * overload below; returns false without changing anything when no alarm row has this id.
	 */
	public static Boolean activarAlarmaMedicamento(Context context, long idAlarma, Boolean mostrarMensaje){
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS +"/"+ idAlarma), new String[] {"idDosis", "idPaciente", "cantidad"}, null, null, null);
		Boolean result = false; 
		
		// The cursor is closed before delegating because the overload runs its own queries.
		if(c.moveToFirst()){
			long idDosis = c.getLong(c.getColumnIndex("idDosis"));
			long idPaciente = c.getLong(c.getColumnIndex("idPaciente"));
			int cantidad = c.getInt(c.getColumnIndex("cantidad"));
			c.close();
			result = activarAlarmaMedicamento(context, idAlarma, idDosis, idPaciente, mostrarMensaje, cantidad);
		} else {
			c.close();
		}

		return result;
	}

	//Programa la alarma de este medicamento según los horarios de su dosis
	public static Boolean activarAlarmaMedicamento(Context context, long idAlarma, long idDosis, long idPaciente, Boolean mostrarMensaje, int cantidad){
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_DOSIS +"/"+ idDosis), new String[] {"descansos", "horarios", "diasDescanso", "diasActivos", "fechaInicio"}, null, null, null);
		if (c.moveToFirst()) {
			String horarios = c.getString(c.getColumnIndex("horarios"));
			if(!Constantes.notEmpty(horarios)){
				Toast.makeText(context, R.string.selecciona_un_horario_para, Toast.LENGTH_LONG).show();
				c.close();
				return false;	
			}

			String descansos = c.getString(c.getColumnIndex("descansos"));
			String ud_de;
			// Exactly one unit selects the singular label; zero or several select the plural.
			if (cantidad == 1){
				ud_de = context.getString(R.string.ud_de);
			} else {
				ud_de = context.getString(R.string.uds_de);
			}
			// The title is the patient name, a colon, the quantity, the unit label and the
			// medication name, which is found through the alarm row rather than the dose row.
			String contentTitle = getPaciente(context, idPaciente) + ": " + cantidad + " " + ud_de + " " + getMedicamento(context, idAlarma);
			Calendar calendar;
			// Any value other than "1" is treated as having no rest days.
			if(descansos.equals("1")){ //Tiene días de descanso entre ciclos de tomas
				String fechaInicio = c.getString(c.getColumnIndex("fechaInicio"));	
				calendar = Constantes.getCalendarFromDateString(fechaInicio);
				if(calendar==null){
					//Fecha de inicio no válida: no se puede activar
					c.close();
					return false; 
				} else {
					// A negative count selects the last branch, where the start date is still
					// ahead.
					long diasTranscurridos = Constantes.getDiasTranscurridos(calendar);
					int n_diasActivos = c.getInt(c.getColumnIndex("diasActivos"));
					int n_diasDescanso = c.getInt(c.getColumnIndex("diasDescanso"));
					int diasCiclo = n_diasActivos + n_diasDescanso; //Días de un ciclo completo (activos + descanso)
					int numeroCiclos;

					if (diasTranscurridos >= 0) { //La fecha de inicio ya ha llegado
						// The start date must make diasCiclo positive, because a zero-length
						// cycle throws ArithmeticException here. For example, with 5 active and 2
						// rest days and 9 days elapsed, the position is 9 % 7 = 2 and one full
						// cycle has passed.
						long diferencial = diasTranscurridos%(diasCiclo); //Posición del día actual dentro del ciclo
						numeroCiclos = ((int) diasTranscurridos)/(diasCiclo); //Ciclos completos transcurridos

						int descansoAntes;

						// Positions 0 to n_diasActivos-1 are active days. With 5 active and 2 rest
						// days, position 2 is active, position 4 is the last active day, and
						// positions 5 and 6 are rest days.
						if(diferencial <= (n_diasActivos-1)){ //Hoy es un día activo del ciclo
							descansoAntes = 0;
							// Only on the last active day are the following rest days passed to
							// getDiaDeActivacion as descansoAntes; other active days pass 0.
							if(diferencial == n_diasActivos-1){
								//Último día activo: se tienen en cuenta los días de descanso que le siguen
								descansoAntes = n_diasDescanso;
							}
							// calendar becomes fechaInicio plus the elapsed days before the next
							// schedule slot is searched.
							calendar.add(Calendar.DAY_OF_MONTH, (int) diasTranscurridos);
							calendar = Constantes.getDiaDeActivacion(horarios, Calendar.getInstance(), calendar, descansoAntes); 
							activarAlarma(context, idAlarma, calendar.getTimeInMillis(), calendar.getTimeInMillis(), "Notificacion medicamento", contentTitle, mostrarMensaje);
						} else { //Hoy es día de descanso: se activa en el primer día del siguiente ciclo
							// Jumps to the start of the next cycle: with a 7-day cycle and 12 days
							// elapsed, position 5 is a rest day, numeroCiclos is 1, and the date
							// moves 7*1+7 = 14 days past fechaInicio.
							calendar.add(Calendar.DAY_OF_MONTH, (diasCiclo*numeroCiclos)+diasCiclo);
							calendar = Constantes.getDiaDeActivacion(horarios, Calendar.getInstance(), calendar, 0);
							activarAlarma(context, idAlarma, calendar.getTimeInMillis(), calendar.getTimeInMillis(), "Notificacion medicamento", contentTitle, mostrarMensaje);
						}
					} else { //Empieza en un día futuro
						// Before the start date, the search starts from fechaInicio itself with no
						// rest offset.
						calendar = Constantes.getDiaDeActivacion(horarios, Calendar.getInstance(), calendar, 0);
						activarAlarma(context, idAlarma, calendar.getTimeInMillis(), calendar.getTimeInMillis(), "Notificacion medicamento", contentTitle, mostrarMensaje);
					}
				}
			} else { //Sin descansos: se activa en el siguiente horario a partir de hoy
				// Without rest days, the current time is used for both reference calendars.
				calendar = Constantes.getDiaDeActivacion(horarios, Calendar.getInstance(), Calendar.getInstance(), 0);
				activarAlarma(context, idAlarma, calendar.getTimeInMillis(), calendar.getTimeInMillis(), "Notificacion medicamento", contentTitle, mostrarMensaje);
			}
			c.close();
			return true;
		};
		// Reached only when no dose row has this id; it shows the same schedule toast as an empty
		// horarios.
		Toast.makeText(context, R.string.selecciona_un_horario_para, Toast.LENGTH_LONG).show();
		c.close();
		return false;
	}

	/**
	 * Reads the appointment and patient ids from the alarm row and delegates; returns false when
	 * the row is missing.
	 */
	public static Boolean activarAlarmaCita(Context context, long idAlarma, Boolean esPrimeraActivacion, Boolean mostrarMensaje){
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS +"/"+ idAlarma), new String[] {"idCitas", "idPaciente"}, null, null, null);
		Boolean result;

		if(c.moveToFirst()){
			long idCita = c.getLong(c.getColumnIndex("idCitas"));
			long idPaciente = c.getLong(c.getColumnIndex("idPaciente"));
			c.close();
			result = activarAlarmaCita(context, idAlarma, idCita, idPaciente, esPrimeraActivacion, mostrarMensaje);
		} else {
			c.close();
			result = false;
		}
		return result;
	}

	/**
	 * Returns true only when a reminder was handed to activarAlarma. Repeating appointments look
	 * for the next weekday occurrence. One-off appointments are scheduled only on the first
	 * activation, and a past one leaves succeed false.
	 */
	public static Boolean activarAlarmaCita(Context context, long idAlarma, long idCita, long idPaciente, Boolean esPrimeraActivacion, Boolean mostrarMensaje){
		Boolean succeed = false;    	
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_CITAS +"/"+ idCita), new String[] {"dia", "hora", "antelacion", "repetirDiasSemana", "diasSemana", "nombre", "especialidad"}, null, null, null);
		if (c.moveToFirst()) {
			Calendar calendar = Calendar.getInstance(); 
			//Título
			String especialidad = c.getString(c.getColumnIndex("especialidad"));
			// The specialty gets the " / " separator only when notEmpty accepts it; otherwise it
			// is appended unchanged.
			if(Constantes.notEmpty(especialidad)){
				especialidad = " / "+ especialidad;
			}
			String contentTitle = getPaciente(context, idPaciente) + ": " + c.getString(c.getColumnIndex("nombre")) + especialidad;

			int antelacion = c.getInt(c.getColumnIndex("antelacion"));
			// The stored value is an index into the antelacionCitasHoras array and is replaced by
			// the hours at that index; an index outside the array throws
			// ArrayIndexOutOfBoundsException.
			antelacion = context.getResources().getIntArray(R.array.antelacionCitasHoras)[antelacion]; //From int index to hours

			if(c.getString(c.getColumnIndex("repetirDiasSemana")).equals("1")){
				//Programar alarma para los días de la semana indicados
				String diasSemana = c.getString(c.getColumnIndex("diasSemana"));
				String hora = c.getString(c.getColumnIndex("hora"));  

				// With 24 hours of lead time, the search starts 25 hours from now.
				if(!esPrimeraActivacion){ //Activando para la siguiente repetición: se parte de después de la cita avisada
					calendar.add(Calendar.HOUR, antelacion+1);
				}
				// A null result from getCalendarFromHorarios schedules nothing and leaves succeed
				// false.
				calendar = Constantes.getCalendarFromHorarios(diasSemana, hora, calendar, esPrimeraActivacion);
				if(calendar!=null){
					long milis = calendar.getTimeInMillis();
					// calendarFinal keeps the appointment time itself, copied before calendar is
					// moved back by the lead hours.
					Calendar calendarFinal = Calendar.getInstance();
					calendarFinal.setTimeInMillis(milis);

					// The reminder fires antelacion hours before the appointment: a 10:00
					// appointment with 2 hours lead fires at 08:00.
					calendar.add(Calendar.HOUR, 0 - antelacion);
					activarAlarma(context, idAlarma, calendar.getTimeInMillis(), calendarFinal.getTimeInMillis(), "Notificacion cita", contentTitle, mostrarMensaje);
					succeed = true;
				}
			} else {
				//Una cita sin repetición solo se programa en su primera activación
				if(esPrimeraActivacion){
					String dia = c.getString(c.getColumnIndex("dia"));     		
					String hora = c.getString(c.getColumnIndex("hora"));  

					// The date string sets the day, then the hour string sets the time on that
					// same calendar.
					calendar = Constantes.getCalendarFromDateString(dia);
					calendar = Constantes.getCalendarFromHourString(hora, calendar);

					long milis = calendar.getTimeInMillis();
					Calendar calendarFinal = Calendar.getInstance();
					calendarFinal.setTimeInMillis(milis);

					// The comparison uses the appointment time before the lead hours are
					// subtracted, so the reminder time itself is not compared with now.
					if(Constantes.comparaFecha(calendar, Calendar.getInstance()) > 0){
						calendar.add(Calendar.HOUR, 0 - antelacion);
						activarAlarma(context, idAlarma, calendar.getTimeInMillis(), calendarFinal.getTimeInMillis(), "Notificacion cita", contentTitle, mostrarMensaje);
						succeed = true;
					} else if(mostrarMensaje){
						Toast.makeText(context, R.string.alarma_caducada, Toast.LENGTH_LONG).show();
					}
				}
			};
		}
		c.close();

		return succeed;
	}

	//Comprobar si una entrada tiene su alarma activada
	public static Boolean estaActivada(Context context, long idAlarma){
		String activada;    	
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS +"/"+ idAlarma), new String[] {"activada"}, null, null, null);
		if (c.moveToFirst()) {
			activada = c.getString(c.getColumnIndex("activada"));
			c.close();
			if(activada==null){ activada="0"; }
			if(activada.equals("1")) {
				return true;
			} else {
				return false;
			}
		};
		c.close();
		return false;
	}

	/**
	 * Does two lookups, from the alarm row to idMedicamento and then from the medication row to
	 * nombre; returns an empty string when either row is missing.
	 */
	public static String getMedicamento(Context context, long idAlarma){
		String medicamento="";
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS +"/"+ idAlarma), new String[] {"idMedicamento"}, null, null, null);
		if (c.moveToFirst()) {
			long idMedicamento = c.getLong(c.getColumnIndex("idMedicamento"));
			c.close();

			c = context.getContentResolver().query(Uri.parse(CONTENT_URI_MEDICAMENTOS +"/"+ idMedicamento), new String[] {"nombre"}, null, null, null);
			if (c.moveToFirst()) {
				medicamento = c.getString(c.getColumnIndex("nombre"));
			}
		}
		// c is whichever cursor was opened last; when the second query ran, the first cursor had
		// already been closed.
		c.close();
		return medicamento;
	}

	/**
	 * Returns the patient's nombre, or an empty string when no row has this id.
	 */
	public static String getPaciente(Context context, long idPaciente){
		String paciente="";
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_PACIENTES +"/"+ idPaciente), new String[] {"nombre"}, null, null, null);
		if (c.moveToFirst()) {
			paciente = c.getString(c.getColumnIndex("nombre"));
		}
		c.close();
		return paciente;
	}

	//Descuenta una toma del medicamento y devuelve un aviso si quedan pocas unidades
	public static String checkForMedicamentAlarm(Context context, int idAlarma){    	
		String activada;
		Cursor c = context.getContentResolver().query(Uri.parse(CONTENT_URI_ALARMAS +"/"+ idAlarma), new String[] {"idMedicamento", "cantidad"}, null, null, null);
		if(c.moveToFirst()){
			long idMedicamento = c.getLong(c.getColumnIndex("idMedicamento"));
			int cantidadPorToma = c.getInt(c.getColumnIndex("cantidad"));
			c.close();

			c = context.getContentResolver().query(Uri.parse(CONTENT_URI_MEDICAMENTOS+"/"+idMedicamento), new String[] {"alarma", "cantidad", "cantidadAlarma", "nombre"}, null, null, null);
			if(c.moveToFirst()){
				int cantidad = c.getInt(c.getColumnIndex("cantidad"));;
				activada = c.getString(c.getColumnIndex("alarma"));
				int cantidadAlarma = c.getInt(c.getColumnIndex("cantidadAlarma"));

				//Actualizar el valor de la cantidad total disponible de este medicamento
				if(cantidad > cantidadPorToma){
					cantidad = cantidad - cantidadPorToma;
				} else {
					cantidad = 0;
				}

				ContentValues values = new ContentValues();
				values.put("cantidad", cantidad);
				context.getContentResolver().update(Uri.parse(CONTENT_URI_MEDICAMENTOS+"/"+idMedicamento), values, null, null);

				if (activada.equals("1") && cantidad <= cantidadAlarma){
					// cantidad both chooses the plural form and fills the first format argument;
					// the medication name fills the second.
					String responseText = context.getResources().getQuantityString(R.plurals.medicamentos_que_quedan, cantidad, cantidad, c.getString(c.getColumnIndex("nombre")));
					c.close();
					return responseText;
				}
			}
		}
		c.close();
		return null;
	}

	/**
	 * Saves one history row from a fired notification's intent; the action column comes from the
	 * intent action, and idAlarma defaults to 0 when the id extra is absent.
	 */
	public static void addEventToHistory(Context context, Intent intent){
		ContentValues values = new ContentValues();
		values.put("contentTitle", intent.getStringExtra("contentTitle"));
		values.put("contentText", intent.getStringExtra("contentText"));
		values.put("action", intent.getAction());
		values.put("idAlarma", intent.getIntExtra("id", 0));

		context.getContentResolver().insert(CONTENT_URI_HISTORIAL, values);
	}

	/**
	 * Re-runs activation for every alarm row flagged "1", with idEntrada choosing appointment or
	 * medication; other types are skipped. Appointments are treated as first activations, and no
	 * messages are shown for either type.
	 */
	public static void activarTodasAlarmas(Context c){
		Cursor cursor = c.getContentResolver().query(CONTENT_URI_ALARMAS,
				new String[] {"_id, idEntrada"},
				"activada = ?",
				new String[] {"1"},
				null);
		if(cursor.moveToFirst()) {  
			int n = cursor.getCount();
			// The loop runs by count from the row moveToFirst selected, advancing with moveToNext
			// at the end of each pass.
			for (int i = 0; i < n; i++){ 
				long idAlarma = cursor.getLong(cursor.getColumnIndex("_id"));
				int tipo = cursor.getInt(cursor.getColumnIndex("idEntrada"));
				switch (tipo){
					case AlarmasBaseTreeAdapter.TYPE_CITAS: //Cita
						Activaciones.activarAlarmaCita(c, idAlarma, true, false);
						break;
					case AlarmasBaseTreeAdapter.TYPE_MEDICAMENTOS: //Medicamento
						Activaciones.activarAlarmaMedicamento(c, idAlarma, false);
						break;
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
	}
	
	/**
	 * Returns true when the PackageManager finds the package named by uri, and false when it
	 * throws NameNotFoundException.
	 */
	public static boolean isAppInstalled(Context context, String uri) {
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed ;
	}
	
}
