package com.galsanix.pillapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Clase para controlar las tablas que utiliza la base de datos
 */
public class TablasBD {
	
	/*Constantes de la clase*/
	/** Tabla de pacientes	 */
    public static final String TABLA_PACIENTES = "Pacientes";
    /**Tabla de tratamientos*/
    public static final String TABLA_TRATAMIENTOS = "Tratamientos"; 
    /**Tabla de medicamentos*/
    public static final String TABLA_MEDICAMENTOS = "Medicamentos"; 
    /**Tabla de horarios de tomas*/
    public static final String TABLA_DOSIS = "Dosis"; 
    /**Tabla de alarmas*/
    public static final String TABLA_ALARMAS = "Alarmas"; 
    /**Tabla para crear tratamientos de mas de un medicamento*/
    public static final String TABLA_LIS_TRATAMIENTOS = "ListadoTratamientos"; 
    /**Tabla de historial*/
    public static final String TABLA_HISTORIAL = "Historial"; 
    /**Tabla para utilizar con el calendario de visitas al medico*/
    public static final String TABLA_CITAS = "Citas"; 
    
    /*Campos pacientes*/
    public static final String CAMPOS_PACIENTES = "_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT";
    
    /*Campos listado tratamientos*/
    public static final String CAMPOS_LIS_TRATAMIENTOS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT";
    
    /*Campos tratamientos*/
    public static final String CAMPOS_TRATAMIENTOS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		"idTratamiento INTEGER, idMedicamento INTEGER DEFAULT 0, idDosis INTEGER DEFAULT 0, " +
    		"cantidad INTEGER DEFAULT 1";
    
    /*Campos medicamentos*/
    public static final String CAMPOS_MEDICAMENTOS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		"nombre TEXT, cantidad INTEGER DEFAULT 0, indicaciones TEXT, alarma BOOLEAN DEFAULT 0, " +
    		"cantidadAlarma INTEGER";
    
    /*Campos dosis*/
    public static final String CAMPOS_DOSIS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, " +
    		"horarios TEXT, descansos BOOLEAN DEFAULT 0, diasActivos INTEGER DEFAULT 21, " +
    		"diasDescanso INTEGER DEFAULT 7, fechaInicio TEXT";
    
    /*Campos alarmas*/
    public static final String CAMPOS_ALARMAS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		"idPaciente INTEGER, idEntrada INTEGER, idMedicamento INTEGER, idDosis INTEGER, " +
    		"idCitas INTEGER, activada BOOLEAN, cantidad INTEGER DEFAULT 1";
    
    /*Campos historial*/
    public static final String CAMPOS_HISTORIAL = "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		"idAlarma INTEGER, contentTitle TEXT, contentText TEXT, action TEXT";
    
    /*Campos citas*/
    public static final String CAMPOS_CITAS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
       "nombre TEXT, especialidad TEXT, direccion TEXT, telefono TEXT, repetirDiasSemana " +
       "BOOLEAN DEFAULT 0, diasSemana TEXT DEFAULT '0000000', dia TEXT, hora TEXT, " +
       "antelacion INTEGER DEFAULT 2";
    
    /*Sentencias SQL para crear las tablas*/
    public static final String CREAR_TABLA_PACIENTES = "CREATE TABLE " + TABLA_PACIENTES +
    		"(" + CAMPOS_PACIENTES + ")";
    
    /**
     * ListadoTratamientos holds one named row per treatment. Tratamientos rows point to it through
     * idTratamiento.
     */
    public static final String CREAR_TABLA_LISTADO_TRATAMIENTOS = "CREATE TABLE " + 
    		TABLA_LIS_TRATAMIENTOS + "(" + CAMPOS_LIS_TRATAMIENTOS + ")";
    
    /**
     * Each Tratamientos row links one medication and one dose to a treatment, so a treatment can
     * have several rows. idMedicamento and idDosis default to 0 until they are set, and
     * SearchActivity rejects a treatment with either one at 0.
     */
    public static final String CREAR_TABLA_TRATAMIENTOS = "CREATE TABLE " + TABLA_TRATAMIENTOS +
    		"(" + CAMPOS_TRATAMIENTOS + ")";
    
    public static final String CREAR_TABLA_MEDICAMENTOS = "CREATE TABLE " + TABLA_MEDICAMENTOS +
    		"(" + CAMPOS_MEDICAMENTOS + ")";
    
    public static final String CREAR_TABLA_DOSIS = "CREATE TABLE " + TABLA_DOSIS + 
    		"(" + CAMPOS_DOSIS + ")";
    
    public static final String CREAR_TABLA_ALARMAS = "CREATE TABLE " + TABLA_ALARMAS +
    		"(" + CAMPOS_ALARMAS + ")";
    
    public static final String CREAR_TABLA_CITAS = "CREATE TABLE " + TABLA_CITAS +
    		"(" + CAMPOS_CITAS + ")";
    
    public static final String CREAR_TABLA_HISTORIAL = "CREATE TABLE " + TABLA_HISTORIAL +
    		"(" + CAMPOS_HISTORIAL + ")";
   
   /**Se debe ejecutar al crear la base de datos*/
   public static void onCreate(SQLiteDatabase db, Context context) {
       // Every table must exist before the preset inserts below run.
       db.execSQL(CREAR_TABLA_PACIENTES);
       db.execSQL(CREAR_TABLA_LISTADO_TRATAMIENTOS);
       db.execSQL(CREAR_TABLA_TRATAMIENTOS);
       db.execSQL(CREAR_TABLA_MEDICAMENTOS);
       db.execSQL(CREAR_TABLA_DOSIS);
       db.execSQL(CREAR_TABLA_ALARMAS);
       db.execSQL(CREAR_TABLA_CITAS);
       db.execSQL(CREAR_TABLA_HISTORIAL);
       /* Horarios predefinidos guardados como sentencias SQL en recursos */
       db.execSQL(context.getString(R.string.mornings));
       db.execSQL(context.getString(R.string.lunch));
       db.execSQL(context.getString(R.string.every_8_hours));
       db.execSQL(context.getString(R.string.afternoon));
       db.execSQL(context.getString(R.string.breakfast_and_dinner));
       db.execSQL(context.getString(R.string.morning_afternoon_and_night));
       db.execSQL(context.getString(R.string.bedtime));
   }
   /**Se debe ejecutar al actualizar la base de datos*/
   public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context c) {
	   // Any version change drops every table and all stored data, then rebuilds the initial
	   // schema with its presets. oldVersion and newVersion are not used to migrate anything.
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_PACIENTES);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_LIS_TRATAMIENTOS);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_TRATAMIENTOS);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_MEDICAMENTOS);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_DOSIS);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_ALARMAS);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_CITAS);
	   db.execSQL("DROP TABLE IF EXISTS " + TABLA_HISTORIAL);
       // This must come after the drops, or the CREATE TABLE statements would fail on tables that
       // already exist.
       onCreate(db, c);
   }
}
