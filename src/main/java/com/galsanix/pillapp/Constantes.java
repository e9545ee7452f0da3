package com.galsanix.pillapp;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Almacena constantes y funciones globales utilizadas en la aplicación
 *
 */
public class Constantes {

	// Key de claves de los extras de los intent 
	public static final String KEY_DATOS_EDICION = "datos";
	public static final String KEY_FILTRO = "filtro";
	/**
	 * DetalleAyudaActivity reads this extra with the literal "id", so changing the value here
	 * means changing it there too.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_TABLA = "tabla";
	public static final String KEY_TEXTO = "nombre";
	public static final String KEY_TAB = "key_tab";
	public static final String KEY_CAMPOS_EDICION =  "campos";
	public static final String KEY_HEADER = "cabecera";
	public static final String KEY_ID_CITAS = "idCitas";
	public static final String KEY_ID_PACIENTE = "idPaciente";
	public static final String KEY_MOSTRAR_MENSAJE = "mostrarMensaje";
	public static final String KEY_CAMPO =  "campo";
	
	// Keys para los flags de repeticiones de citas y/o alarmas
	 public static final String FLAG_ES_REPETICION = "esRepeticion";
	 public static final String FLAG_HAY_REPETICION = "hayRepeticion";
	
	// Keys de requestCode
	 public static final String REQUEST_CODE = "requestCode";
	 
	 // Códigos de los dialog
	public static final int DIALOG_NEW = 0; 
	public static final int DIALOG_EDIT = 1;
	public static final int DIALOG_DELETE = 2;
	public static final int DIALOG_TIME_PICKER_CUSTOM = 3;
	public static final int DIALOG_TIME_PICKER = 4;
	public static final int DIALOG_DELETE_CHILD = 5;
	public static final int DIALOG_AVISO_BORRAR = 6;
	public static final int DIALOG_DATE_PICKER = 7;
	public static final int DIALOG_BASICO = 8;
	/**
	 * DIALOG_PICK_RETARDO below also has the value 9, so code comparing against either constant
	 * cannot tell the two apart.
	 */
	public static final int DIALOG_PICK_NUMBER = 9;
	
	// Códigos de las pestañas
	public static final int KEY_TAB_PACIENTES = 0;
	public static final int KEY_TAB_MEDICAMENTOS= 1;
	public static final int KEY_TAB_DOSIS= 2;
	public static final int KEY_TAB_TRATAMIENTOS= 3;
	
	// actionBar
	public final static String KEY_ACTION = "action";
	
	// Requests
	public static final int REQ_BUSCAR_PACIENTE = 0;
	/**
	 * Search and form request codes share one range: searches use 0, 1, 2 and 6, forms use 3 to 5
	 * and 7 to 11. A new code has to avoid all of them for results to stay distinguishable.
	 */
	public static final int REQ_BUSCAR_MEDICAMENTOS = 1;
	public static final int REQ_BUSCAR_DOSIS = 2;
	public static final int REQ_BUSCAR_TRATAMIENTOS = 6;
	
	// Códigos de requestCode de formularios
	public static final int REQ_EDITAR_MEDICAMENTOS = 3;
	public static final int REQ_EDITAR_DOSIS = 4;
	public static final int REQ_NUEVO_MEDICAMENTO = 7;
	public static final int REQ_NUEVA_DOSIS = 8;
	public static final int REQ_NUEVO_TRATAMIENTO = 9;
	public static final int REQ_EDITAR_CITAS = 5;
	public static final int REQ_CAMBIAR_MEDICAMENTO = 10;
	public static final int REQ_CAMBIAR_DOSIS = 11;
	
	// Key de campos de los diálogos
	public static final String KEY_CALENDAR_FINAL = "calendarFinal";
	public static final String KEY_CALENDAR = "calendar";
	
	// Claves de las preferencias de la aplicación
	public static final String KEY_PREFERENCE_TONO = "tono";
	/**
	 * Stored values are looked up by these strings, so renaming a key leaves anything saved under
	 * the old name unread.
	 */
	public static final String KEY_PREFERENCE_VIBRACION = "vibracion";
	public static final String KEY_PREFERENCE_REP_COMPRAR = "repeticionComprar";
	public static final String KEY_PREFERENCE_ANT_CITAS = "antelacionCitas";
	public static final String KEY_PREFERENCE_SEMANA = "semana";
	public static final String KEY_PREFERENCE_REP_CITAS = "repeticionCitas";
	public static final String KEY_PREFERENCE_REP_ALARMAS = "repeticionAlarmas";
	
	// Actions de los intent
	public static final String ACTION_COMPRAR = "Notificacion comprar";
	public static final String ACTION_CITA = "Notificacion cita";
	public static final String ACTION_MEDICAMENTO = "Notificacion medicamento";
	
	// Alarmas
	public static final String TAG = "PillApp";
	public static final String KEY_ICON = "icon";
	public static final String KEY_CONTENT_TEXT = "contentText";
	public static final String KEY_CONTENT_TITLE = "contentTitle";
	
	// Constantes para el datePicker
	public final static int YEAR = 2;
	/**
	 * DAY, MONTH and YEAR equal the positions of the fields in a "dd/MM/yyyy" string split on "/",
	 * and getSplitDate relies on that.
	 */
	public final static int MONTH = 1;
	public final static int DAY = 0;
	public final static int HOUR = 3;
	public final static int MINUTE = 4;
	
	public final static Boolean ASCENDING_ORDER = true;
	public final static Boolean DESCENDING_ORDER = false;
	
	// Variables para el switch de la versión de la aplicación
	public static final String VERSION_FREE = "FREE";
	public static final String VERSION_PRO = "PRO";
	
	//Flags para los diálogos
	public static final int DIALOG_PICK_RETARDO = 9;
	

	/**
	 * Devuelve la fecha y hora de la cita en un CharSequence
	 * indicando AM o PM acorde al horario
	 * 
	 * @param hora24
	 * @return
	 */
	public static CharSequence get12Format(String hora24) {
		// Expects "HH:mm" with a two-digit hour, since the hour is read from the first two
		// characters and the minutes from index 3 on. "13:05" gives "1:05 PM", "00:30" gives
		// "12:30 AM", and "9:05" fails to parse.
		String horaMinuto, apendice;
		
		// Obtiene la hora y el minuto como int de 0-23 horas
		int hora = Integer.parseInt(hora24.substring(0, 2));
		int minutos = Integer.parseInt(hora24.substring(3));
		
		// Si la hora es 12 o más, cambiamos el apéndice a PM y restamos 12 a la hora
		if (hora >= 12) {
			hora -= 12;
			apendice = " PM";
		} else {
			apendice = " AM";
		}
		
		/* Si la hora es igual a 0, sumamos 12 para que se muestre con el
		 apéndice AM */
		if (hora == 0) {
			// Midnight and noon both arrive here as 0 and are shown as 12, told apart only by the
			// suffix. The hour is not padded, so the result is "1:05 PM", never "01:05 PM".
			hora = 12;
		}
		
		// Formatea la hora y los minutos (estos con 2 cifras) y añade el
		// apéndice adecuado
		horaMinuto = formatHours(hora, false) + ":" + formatMinutes(minutos);
		
		return horaMinuto + apendice;
	}
	
	/**
	 * Devuelve la fecha y hora de la cita en un CharSequence
	 * 
	 * @param hora24
	 * @return
	 */
	public static CharSequence get24Format(String hora24) {
		// Unlike get12Format, the hour is read up to the colon, so "9:05" is accepted. The output
		// hour is never padded, so "09:05" becomes "9:05".
		String horaMinuto;
		
		// Obtenemos la hora y el minuto en un int de 0-23 horas
		int hora = getHoraInt(hora24);
		int minutos = getMinutosInt(hora24);
		
		// Formatea la hora y los minutos, estos con 2 cifras
		horaMinuto = formatHours(hora, false) + ":" + formatMinutes(minutos);
		
		return horaMinuto;
	}
	
	/**
	 * Método para proporcionar formato MM a los minutos
	 * 
	 * @param numero
	 * @return
	 */
	public static String formatMinutes(int numero) {
		
		// Si el número es menor de 10,
		// le añadimos un 0 a la izquierda
		if (numero < 10) {
			// This is string concatenation, not addition: 5 gives "05". Every value below 10 gets
			// the prefix, so -5 gives "0-5".
			return 0 + Integer.toString(numero);
		} else {
			return Integer.toString(numero);
		}	
	}
	
	
	/**
	 * Formatea las horas para quitar las horas por encima de las 24
	 * 
	 * @param suma
	 * @param dobleCifra 
	 * @return
	 */
	public static String formatHours(int suma, Boolean dobleCifra) {
		// Wraps only once: 25 gives 1, but 48 or more stays above 23. A null dobleCifra throws on
		// unboxing, but only when suma is below 10.
		if (suma > 23) {
			suma -= 24;
		}
		
		if (suma < 10 && dobleCifra) {
			return 0 + Integer.toString(suma);
		} else {
			return Integer.toString(suma);
		}	
	}
	

	/**
	 * Devuelve una colección de horas dependiendo de la hora y minutos de la
	 * primera toma y la pulsación sobre el spinner
	 * 
	 * @param position
	 * @param hora
	 * @param minutos
	 * @return
	 */
	public static ArrayList<String> getColeccionHoras(int position, int hora,
													  int minutos) {
		
		// position is the spinner index: 0 gives only the first hour, 1 steps every 12 h, 2 every
		// 8 h, 3 every 6 h, and 4 every 4 h. Position 2 at 8:30 gives "08:30", "16:30", "00:30".
		// The running hour always stays below 48, so the single wrap in formatHours is enough.
		ArrayList<String> horas = new ArrayList<String>();
		int intervalo;
		String minutoF;
		
		// Formatea los minutos
		
		minutoF = formatMinutes(minutos);
		
		// La posición 4 se trata como la 5
		if (position == 4) {
			// Without this, 24 / 5 = 4 would give only five entries at 4-hour steps. With it the
			// list has six entries covering the whole day.
			position ++;
		}
		
		// Añade la primera hora
		horas.add(formatHours(hora, true) + ":" + minutoF);
		
		// Añade el resto de horas dependiendo del valor del spinner
		
		for (int i = position; i > 0; i--) {
			intervalo = 24 / (position + 1);
			horas.add(formatHours(hora + intervalo, true) + ":" + minutoF);
			hora += intervalo;
		}
		
		return horas;
	}
	
	
	/**
	 * Devuelve la hora de un string hh:mm
	 * 
	 * @param horaCompleta
	 * @return
	 */
	public static int getHoraInt(String horaCompleta) {
		// Without a colon pos is -1 and substring throws StringIndexOutOfBoundsException. The hour
		// may have one or two digits.
		int pos = horaCompleta.indexOf(":");	
		return Integer.parseInt(horaCompleta.substring(0, pos));
	}
	
	/**
	 * Devuelve los minutos de un string hh:mm
	 * 
	 * @param horaCompleta
	 * @return
	 */
	public static int getMinutosInt(String horaCompleta) {
		// Exactly two characters after the colon are read, so "8:5" throws, and anything after the
		// minutes, as in "08:30 PM", is ignored.
		int pos = horaCompleta.indexOf(":");	
		return Integer.parseInt(horaCompleta.substring(pos + 1, pos + 3));
	}
	
	
	/**
	 * Devuelve el formato de una fecha,
	 * null si no hay ninguna fecha seleccionada
	 * 
	 * @param fecha
	 * @return
	 */
	public static Date getDateFromString(String fecha){
		
		// Expects "dd/MM/yyyy". Date counts months from 0 and years from 1900, so day 5, month 3,
		// year Y becomes Date(Y - 1900, 2, 5) at local midnight. The constructor is lenient, so
		// day 31 of month 02 rolls into March.
		Date date;
		String[] splitDate;
		int day, month, year;
		
		// Si no está vacío
		if (notEmpty(fecha)) {
			
			// Divide el string por sus componentes
			splitDate = fecha.split("/");
			day = Integer.parseInt(splitDate[0]);
			month = Integer.parseInt(splitDate[1]) - 1;
			year = Integer.parseInt(splitDate[2]) - 1900;
			
			// Crea la fecha
			date = new Date(year, month, day);
			
		} else
			date = null;  		// Si está vacío la fecha vale null
		
		return date;
	}
	
	/**
	 * Devuelve el formato de la hora según la localización del sistema
	 * 
	 * @param context
	 * @param hora
	 * @return
	 */
	public static String getFormatTime (Context context, String hora ) {
		// The result follows the device's 12/24-hour setting. Since either branch may run, the
		// input must meet get12Format's two-digit hour. Both helpers return a String, so the casts
		// hold.
		String horaFormateada;
		
		// Si el sistema está a formato 24 horas útiliza formato HH:MM
		if (android.text.format.DateFormat.is24HourFormat(context)) {
			horaFormateada = (String) get24Format(hora);
		} else { 	// Sino lo formatea a 12 horas
			horaFormateada = (String) get12Format(hora);
		}	
		
		return horaFormateada;
	}
	
	/**
	 * Devuelve el formato de la fecha según la hora regional del sistema
	 * 
	 * @param context
	 * @param fecha
	 * @return
	 */
	public static String getFormatDate (Context context, String fecha) {
		// Unlike getDateFromString there is no empty check: null throws NullPointerException and
		// "" fails in parseInt. The output uses the device's locale date format.
		String[] splitDate;
		int day, month, year;
		Date date;
		
		// Coge la fecha y lo pasa a un date
		splitDate = fecha.split("/");
		day = Integer.parseInt(splitDate[0]);
		month = Integer.parseInt(splitDate[1]) - 1;
		year = Integer.parseInt(splitDate[2]);
		date = new Date(year - 1900, month, day);
		
		// Formatea la fecha
		java.text.DateFormat formato;
		formato = DateFormat.getDateFormat(context);	
		
		return formato.format(date);
	}
	
	/**
	 * Devuelve un int con el componente de la fecha del tipo pasado por parámetro
	 * 
	 * @param fecha
	 * @param tipo
	 * @return
	 */
	public static int getSplitDate(String fecha, int tipo) {
		// The month comes back 0-based, matching Calendar.MONTH, while day and year are returned
		// as written. Any other tipo, HOUR and MINUTE included, returns 0.
		String[] splitDate;
		int split = 0;
		
		// Divide la fecha en sus componentes
		splitDate = fecha.split("/");
		
		// Devuelve el tipo de componente
		switch (tipo) {
		case DAY:
			split = Integer.parseInt(splitDate[0]);
			break;
		case MONTH:
			split = Integer.parseInt(splitDate[1]) - 1;
			break;
		case YEAR:
			split = Integer.parseInt(splitDate[2]);
			break;
		}
		
		return split;		
	}

	/**
	 * Comprueba si no está vacía la cadena, comprobando que no es nula ni tiene una longitud de 0
	 * @param cadena
	 * @return 
	 */
	public static boolean notEmpty(String cadena) {
		return cadena != null && cadena.length() > 0;
	}


	/** Comprueba la fecha de la cita con la fecha de referencia (ahora)
	 * 
	 * @param calendarCita
	 * @param calendarRef
	 * @return
	 */
	public static int comparaFecha (Calendar calendarCita, Calendar calendarRef) {
		// Compares instants to the millisecond: the result is positive when calendarCita is later
		// and 0 only when both are equal.
		return calendarCita.compareTo(calendarRef);
	}
	
	/**
	 * Devuelve el calendar del siguiente día y hora de activación de la alarma,
	 * desplazando la semana según el día actual
	 * 
	 * @param stringDias
	 * @param hora
	 * @param calendar
	 * @param esPrimeraActivacion
	 * @return
	 */
	public static Calendar getCalendarFromHorarios(String stringDias, String hora, Calendar calendar, Boolean esPrimeraActivacion) {
		// stringDias holds one '0'/'1' flag per weekday starting on Sunday and must contain at
		// least one '1'. calendar is changed in place and is the start below; its instant before
		// the change is the reference. Example: "0100100" on a Wednesday shifts to "0100010", so
		// the next active day is 1 ahead with 3 rest days after it.
		String stringDiasDesplazados;
		Calendar returnCal;
		int posicionActivada;
		int contadorDescanso;
		
		// Desplazamos la semana según el día actual para poder comprobar más rápido el día en el que activar la alarma
		stringDiasDesplazados = getShiftedWeek (stringDias, calendar);
		
		// Definimos el ID del día activado
		posicionActivada =stringDiasDesplazados.indexOf("1");
		
		/* Buscamos la siguiente posicion activa en la cadena de días desplazados para saber cuantos días hasta la 
		 * siguiente repetición de la alarma */
		contadorDescanso = getDiasDescanso(posicionActivada, stringDiasDesplazados);
		
		// Creamos el calendario con la nueva fecha
		Calendar referencia = (Calendar) calendar.clone();
		calendar.add(Calendar.DATE, posicionActivada);
		
		// Devolvemos el calendario con el día y la hora de activación de la siguiente alarma
		returnCal = getDiaDeActivacion(hora, referencia, calendar, contadorDescanso);
		return returnCal;
	}
	
	/**
	 * Desplaza la semana según el día accedido
	 * 
	 * @param stringDias
	 * @param calendar
	 * @return
	 */
	private static String getShiftedWeek (String stringDias, Calendar calendar) {
		int diaSemana, posicionActivada;
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 of stringDias is Sunday and
		// the rotated string starts at today.
		diaSemana = calendar.get(Calendar.DAY_OF_WEEK);
		posicionActivada = diaSemana -1;
		
		return getShiftedWeek(stringDias, posicionActivada);
	}
	
	private static String getShiftedWeek (String stringDias, int posicionActivada) {
		String desplazado, cola;
		// Rotates left by posicionActivada: "abcdefg" by 2 gives "cdefgab". posicionActivada must
		// lie between 0 and the string length.
		desplazado = stringDias.substring(0, posicionActivada);
		cola = stringDias.substring(posicionActivada);
		return cola + desplazado;		
	}
	
	/**
	 * Devuelve el número de días hasta la siguiente alarma
	 * 
	 * @param posicionActivada
	 * @param stringDiasDesplazados
	 * @return
	 */
	public static int getDiasDescanso (int posicionActivada, String stringDiasDesplazados) {
		String cola;
		int contadorDescanso;
		
		// Rotating past the active day puts the following day first, so indexOf counts the
		// inactive days in between. With a single active day the search wraps back to it:
		// "0010000" at 2 gives "0000001", which is 6 rest days.
		cola = getShiftedWeek(stringDiasDesplazados, posicionActivada + 1);
		contadorDescanso = cola.indexOf("1");	
		
		return contadorDescanso;
	}
	

	/**
	 * Devuelve el calendar del día en el que toca activar la alarma
	 * 
	 * 
	 * @param horarios
	 * @param refCalendar
	 * @param startCalendar
	 * @param contadorDescanso
	 * @return 
	 */
	public static Calendar getDiaDeActivacion(String horarios, Calendar refCalendar, Calendar startCalendar, int contadorDescanso) {
		
		// horarios holds "HH:mm" entries separated by "/" in ascending order. The first entry
		// later than the reference wins, and the first entry is the fallback.
		String[] horariosArray = horarios.split("/");
		Calendar calendar;
		
		// Añadimos un segundo al calendar de referencia para que no coincida por segundos
		refCalendar.add(Calendar.SECOND, 1);
		
		// Comprobamos si la alarma está activada en el momento actual
		for (String campo: horariosArray) {
			calendar = getCalendarFromHourString(campo, startCalendar);
			
			// Comprobamos si la fecha de la alarma es posterior
			if (comparaFecha(calendar, refCalendar) > 0) { 
				// This is a new calendar, so startCalendar is left untouched on this path.
				return calendar;
				
			}
		}
		
		// Si no hay ninguna hora posterior a la de referencia, se toma la primera hora del día
		startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH), getHoraInt(horariosArray[0]), getMinutosInt(horariosArray[0]), 0);
		
		// Le sumamos los días resultantes a la fecha de la cita para que caiga en el día de activación
		startCalendar.add(Calendar.DATE, contadorDescanso + 1);
		
		// On the fallback path startCalendar itself is modified and returned: with
		// contadorDescanso 3, a Thursday moves to the following Monday at the first hour.
		return startCalendar;
	}
	
	/**
	 * Devuelve un calendar con el día del calendar pasado y la hora del string
	 * 
	 * @param horaString
	 * @param calendar
	 * @return
	 */
	public static Calendar getCalendarFromHourString(String horaString, Calendar calendar) {
		Integer hora, minuto;
		// Only the date of calendar is used. The result is a new instance in the default time
		// zone, with seconds zeroed but milliseconds left from the current time.
		Calendar time = Calendar.getInstance();
		
		// Almacenamos la hora y el minuto del string
		hora = getHoraInt(horaString);
		minuto = getMinutosInt(horaString);
		
		// Devolvemos el calendario con el día y la hora indicados
		time.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), hora, minuto, 0);		
		
		return time;
	
	}
	
	/**
	 * Devuelve el número de días entre dos fechas 
	 * 
	 * @param calendarInicio
	 * @param calendarFin
	 * @return
	 */
	public static long getDiasTranscurridos (Calendar calendarInicio, Calendar calendarFin) {
		// Steps one day at a time, so cost grows with the span; the clones leave the arguments
		// unchanged. Forward results are steps minus one, backward results are not reduced. Monday
		// 10:00 to Wednesday 10:00 gives 1, to Wednesday 11:00 gives 2, and the first pair swapped
		// gives -2. Equal instants give 0.
		Calendar aux;
		long diasTranscurridos = 0;
		
		
		// Compara los calendar de manera resumida
		int resultado = calendarFin.compareTo(calendarInicio);		
		
		// Si la fecha de inicio es posterior a la de fin
		if ( resultado < 0) {
			aux = (Calendar) calendarFin.clone();
			
			while (aux.before(calendarInicio)) {
				aux.add(Calendar.DATE, 1);
				diasTranscurridos--;
			}		
		}
		// Si la fecha de fin es posterior
		else if ( resultado > 0) {		
			aux = (Calendar) calendarInicio.clone();
			
			while (aux.before(calendarFin)) {
				aux.add(Calendar.DATE, 1);
				diasTranscurridos++;
			}
			diasTranscurridos--;
		}
		
		return diasTranscurridos;
	}
	
	/**
	 * Measured against now, the result is positive only when calendarInicio lies more than a full
	 * day in the past.
	 */
	public static long getDiasTranscurridos(Calendar calendarInicio) {
		return getDiasTranscurridos(calendarInicio, Calendar.getInstance());
	}
	
	/**
	 * Null or empty input gives null. Otherwise the result is a calendar at local midnight, with
	 * the same "dd/MM/yyyy" rules as getDateFromString.
	 */
	public static Calendar getCalendarFromDateString (String dateString) {
		Date date;
		Calendar calendar;

		// Si la fecha está vacía le asignamos nulo, y si no la parseamos adecuadamente
		if (Constantes.notEmpty(dateString)) {
			date = Constantes.getDateFromString(dateString);
			calendar = Calendar.getInstance();
			calendar.setTime(date);
			
		} else {
			calendar = null;
			
		}
		
		return calendar;
	}
}
