package com.galsanix.pillapp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Exposes the app's SQLite tables and three join views under "<authority>/<Table>" and
 * "<authority>/<Table>/<id>".
 */
public class MyContentProvider extends ContentProvider {

	//tipos de uri
	private static final int URI_TYPE_PACIENTES = 1;
	/**
	 * Numbering rule: table types are 1–8 and single-row types are table type + 10 (11–18).
	 * delete, update and query tell them apart only by the ranges below 11 and below 20. A tenth
	 * table type would get row type 20 and clash with URI_TYPE_ALARMAS_CITAS.
	 */
	private static final int URI_TYPE_LIS_TRATAMIENTOS = URI_TYPE_PACIENTES+1;
	private static final int URI_TYPE_TRATAMIENTOS = URI_TYPE_LIS_TRATAMIENTOS+1;
	private static final int URI_TYPE_MEDICAMENTOS = URI_TYPE_TRATAMIENTOS+1;
	private static final int URI_TYPE_DOSIS = URI_TYPE_MEDICAMENTOS+1;
	private static final int URI_TYPE_ALARMAS = URI_TYPE_DOSIS+1;
	private static final int URI_TYPE_CITAS = URI_TYPE_ALARMAS+1;
	private static final int URI_TYPE_HISTORIAL = URI_TYPE_CITAS+1;
	private static final int URI_TYPE_PACIENTES_ID = 10+URI_TYPE_PACIENTES;
	private static final int URI_TYPE_LIS_TRATAMIENTOS_ID = 10+URI_TYPE_LIS_TRATAMIENTOS;
	private static final int URI_TYPE_TRATAMIENTOS_ID = 10+URI_TYPE_TRATAMIENTOS;
	private static final int URI_TYPE_MEDICAMENTOS_ID = 10+URI_TYPE_MEDICAMENTOS;
	private static final int URI_TYPE_DOSIS_ID = 10+URI_TYPE_DOSIS;
	private static final int URI_TYPE_ALARMAS_ID = 10+URI_TYPE_ALARMAS;
	private static final int URI_TYPE_CITAS_ID = 10+URI_TYPE_CITAS;
	private static final int URI_TYPE_HISTORIAL_ID = 10+URI_TYPE_HISTORIAL;
	/**
	 * The +2 skips 19, putting join types at 20–22, the first values the range checks treat as
	 * neither table nor row.
	 */
	private static final int URI_TYPE_ALARMAS_CITAS = URI_TYPE_HISTORIAL_ID+2;
	private static final int URI_TYPE_TRATAMIENTOS_MEDICAMENTOS = URI_TYPE_ALARMAS_CITAS+1;
	private static final int URI_TYPE_ALARMAS_MEDICAMENTOS = URI_TYPE_TRATAMIENTOS_MEDICAMENTOS+1;

	//version de la BD
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "PillAppBD";//nombre de la BD
	//tablas
	public static final String TABLA_PACIENTES = "Pacientes";
	public static final String TABLA_LIS_TRATAMIENTOS = "ListadoTratamientos";
	public static final String TABLA_TRATAMIENTOS = "Tratamientos";
	public static final String TABLA_MEDICAMENTOS = "Medicamentos";
	public static final String TABLA_ALARMAS = "Alarmas";
	public static final String TABLA_CITAS = "Citas";
	public static final String TABLA_HISTORIAL = "Historial";
	public static final String TABLA_DOSIS = "Dosis";

	//join de tablas
	public static final String QUERY_ALARMAS_CITAS = "Alarmas " +
	"LEFT OUTER JOIN Citas ON (" +
	"Alarmas.idCitas = Citas._id)";
	
	/**
	 * These are URI paths, not tables. getTableByUriType swaps them for the join text above, and
	 * the outer joins keep alarm or treatment rows that have no matching row.
	 */
	public static final String TABLAS_ALARMAS_CITAS = "AlarmasCitas";
	
	public static final String QUERY_TRATAMIENTOS_MEDICAMENTOS = "Tratamientos " +
	"LEFT OUTER JOIN Medicamentos ON (" +
	"Tratamientos.idMedicamento = Medicamentos._id)" +
	"LEFT OUTER JOIN Dosis ON (" +
	"Tratamientos.idDosis = Dosis._id)";
	
	public static final String TABLAS_TRATAMIENTOS_MEDICAMENTOS = "TratamientosMedicamentos";
	
	public static final String QUERY_ALARMAS_MEDICAMENTOS = " Alarmas " +
	"LEFT OUTER JOIN Medicamentos ON (" +
	"Alarmas.idMedicamento = Medicamentos._id) " +
	"LEFT OUTER JOIN Dosis ON (" +
	"Alarmas.idDosis = Dosis._id)";
	
	public static final String TABLAS_ALARMAS_MEDICAMENTOS = "AlarmasMedicamentos";
	
	//el authority va a coincidir con lo defindo en AndroidManifest.xml del proyecto
	public static String authority;
	//el uriMatcher va a filtrar las URI que entren y va a definir el comportamiento.
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private ManagerBD database;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// An unmatched URI gives NO_MATCH (-1), which getTableByUriType rejects with
		// IllegalArgumentException.
		int uriType = sURIMatcher.match(uri);//obtengo el tipo de uri
		SQLiteDatabase sqlDB = database.getWritableDatabase();//toma permiso de base
		int rowsDeleted = 0;
		String table = getTableByUriType(uriType);//obtengo nombre de la tabla o query
		// For join types (20 and up) nothing is deleted and 0 is returned, but observers are still
		// notified.
		if (uriType < URI_TYPE_PACIENTES_ID) {//borro toda la tabla
			rowsDeleted = sqlDB.delete(table, selection, selectionArgs);
		} else if (uriType < URI_TYPE_ALARMAS_CITAS) {//borro solo el item seleccionado, le agrego el id que viene en uri a la seleccion
			// The "#" patterns only match digits, so this segment is numeric.
			String id = uri.getLastPathSegment();
			if (Constantes.notEmpty(selection)) {
				rowsDeleted = sqlDB.delete(table, BaseColumns._ID + " = " + id + " and " + selection, selectionArgs);
			} else {
				rowsDeleted = sqlDB.delete(table, BaseColumns._ID + " = " + id, null);
			}
		}
		//le aviso a las aplicaciones que estan observando esta uri que hubo un cambio
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		String table = getTableByUriType(uriType);
		// SQLiteDatabase.insert returns -1 on failure, and the returned Uri then ends in -1.
		long id = sqlDB.insert(table, null, values);
		//le aviso a la aplicacion que se hizo un cambio en la uri
		getContext().getContentResolver().notifyChange(uri, null);
		//devuelvo la uri
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public boolean onCreate() {
		database = new ManagerBD(getContext(), DATABASE_NAME, DATABASE_VERSION);
		// Must be set before setUriMatcher, which registers every pattern under it.
		authority = getContext().getString(R.string.authority);
		setUriMatcher();//sentencias que configuran el uriMatcher
		return false;
	}

	/**
	 * Sentencias que configuran el uriMatcher.
	 */
	private void setUriMatcher(){
		sURIMatcher.addURI(authority, TABLA_PACIENTES, URI_TYPE_PACIENTES);// para acceder a todas las filas de esta tabla
		sURIMatcher.addURI(authority, TABLA_LIS_TRATAMIENTOS, URI_TYPE_LIS_TRATAMIENTOS);// para acceder a todas las filas de esta tabla
		sURIMatcher.addURI(authority, TABLA_TRATAMIENTOS, URI_TYPE_TRATAMIENTOS);// para acceder a todas las filas de esta tabla
		sURIMatcher.addURI(authority, TABLA_MEDICAMENTOS, URI_TYPE_MEDICAMENTOS);// para acceder a todas las filas de esta tabla
		sURIMatcher.addURI(authority, TABLA_DOSIS, URI_TYPE_DOSIS);// para acceder a todas las filas de esta tabla
		sURIMatcher.addURI(authority, TABLA_ALARMAS, URI_TYPE_ALARMAS);// para acceder a todas las filas de esta tabla
		sURIMatcher.addURI(authority, TABLA_CITAS, URI_TYPE_CITAS);// para acceder a todas las filas de esta tabla
		sURIMatcher.addURI(authority, TABLA_HISTORIAL, URI_TYPE_HISTORIAL);// para acceder a todas las filas de esta tabla

		sURIMatcher.addURI(authority, TABLA_PACIENTES+"/#", URI_TYPE_PACIENTES_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLA_LIS_TRATAMIENTOS+"/#", URI_TYPE_LIS_TRATAMIENTOS_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLA_TRATAMIENTOS+"/#", URI_TYPE_TRATAMIENTOS_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLA_MEDICAMENTOS+"/#", URI_TYPE_MEDICAMENTOS_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLA_DOSIS+"/#", URI_TYPE_DOSIS_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLA_ALARMAS+"/#", URI_TYPE_ALARMAS_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLA_CITAS+"/#", URI_TYPE_CITAS_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLA_HISTORIAL+"/#", URI_TYPE_HISTORIAL_ID);//para acceder a filas especificas con "#"
		sURIMatcher.addURI(authority, TABLAS_ALARMAS_CITAS, URI_TYPE_ALARMAS_CITAS);//para acceder al join de tablas
		sURIMatcher.addURI(authority, TABLAS_TRATAMIENTOS_MEDICAMENTOS, URI_TYPE_TRATAMIENTOS_MEDICAMENTOS);//para acceder al join de tablas
		sURIMatcher.addURI(authority, TABLAS_ALARMAS_MEDICAMENTOS, URI_TYPE_ALARMAS_MEDICAMENTOS);//para acceder al join de tablas
	}

	/**
	 * 
	 * uri es la uri compuesta por via del androidmanifest, projection son los campos que va a retornar, selection son las
	 * condiciones, args son los argumentos que se ponen en ?, y order el orden.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = sURIMatcher.match(uri);//obtengo el tipo de uri
		String table = getTableByUriType(uriType);
		queryBuilder.setTables(table);//le indico la/las tablas
		// Only single-row types get the id restriction; join types are queried unrestricted except
		// by selection.
		if (uriType >= URI_TYPE_PACIENTES_ID && uriType < URI_TYPE_ALARMAS_CITAS) {//si es un query por fila especifica
			queryBuilder.appendWhere(BaseColumns._ID + " = " + uri.getLastPathSegment());
		}
		SQLiteDatabase db = database.getWritableDatabase();
		//ejecuto la querie
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Lets this cursor's observers learn of changes when insert, update or delete notify this
		// URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		//obtengo el tipo de uri
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase sqlDB = database.getWritableDatabase();
		String table = getTableByUriType(uriType);
		int rowsUpdated = 0;
		if (uriType < URI_TYPE_PACIENTES_ID){//updateea una toda una tabla, segun la seleccion
			rowsUpdated = sqlDB.update(table, values, selection, selectionArgs);
		}else if (uriType < URI_TYPE_ALARMAS_CITAS){//updateea una fila en especifico
			String id = uri.getLastPathSegment();
			if (Constantes.notEmpty(selection)) {
				rowsUpdated = sqlDB.update(table, values, BaseColumns._ID + " = " + id + " and " + selection,
						selectionArgs);
			} else {
				rowsUpdated = sqlDB.update(table, values, BaseColumns._ID + " = " + id, null);
			}
		} else {
			// Join URIs end here, unlike delete, which returns 0 for them.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	/**
	 * 
	 * @param uriType
	 * @return nombre de la tabla sin el id
	 */
	private String getTableByUriType(int uriType){
		String table;
		// A table's list type and row type map to the same name. Join types map to join text,
		// which setTables accepts as a FROM clause.
		switch (uriType) {
		case URI_TYPE_PACIENTES:case URI_TYPE_PACIENTES_ID:
			table = TABLA_PACIENTES;
			break;
		case URI_TYPE_LIS_TRATAMIENTOS:case URI_TYPE_LIS_TRATAMIENTOS_ID:
			table = TABLA_LIS_TRATAMIENTOS;
			break;
		case URI_TYPE_TRATAMIENTOS:case URI_TYPE_TRATAMIENTOS_ID:
			table = TABLA_TRATAMIENTOS;
			break;
		case URI_TYPE_MEDICAMENTOS:case URI_TYPE_MEDICAMENTOS_ID:
			table = TABLA_MEDICAMENTOS;
			break;
		case URI_TYPE_DOSIS:case URI_TYPE_DOSIS_ID:
			table = TABLA_DOSIS;
			break;
		case URI_TYPE_ALARMAS:case URI_TYPE_ALARMAS_ID:
			table = TABLA_ALARMAS;
			break;
		case URI_TYPE_ALARMAS_CITAS:
			table = QUERY_ALARMAS_CITAS;
			break;
		case URI_TYPE_CITAS:case URI_TYPE_CITAS_ID:
			table = TABLA_CITAS;
			break;
		case URI_TYPE_HISTORIAL:case URI_TYPE_HISTORIAL_ID:
			table = TABLA_HISTORIAL;
			break;
		case URI_TYPE_TRATAMIENTOS_MEDICAMENTOS:
			table = QUERY_TRATAMIENTOS_MEDICAMENTOS;
			break;
		case URI_TYPE_ALARMAS_MEDICAMENTOS:
			table = QUERY_ALARMAS_MEDICAMENTOS;
			break;
		default:
			throw new IllegalArgumentException("URI error: " + uriType);
		}

		return table;
	}
}
