package com.galsanix.pillapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Abre la base de datos de la aplicación; las tablas las crea y actualiza TablasBD.
 */
public class ManagerBD extends SQLiteOpenHelper {

	private Context context;

	public ManagerBD(Context context, String nombre, int version) {
		super(context, nombre, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		TablasBD.onCreate(db, context);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		TablasBD.onUpgrade(db, oldVersion, newVersion, context);
	}
}
