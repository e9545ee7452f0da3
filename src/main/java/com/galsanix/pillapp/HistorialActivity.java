package com.galsanix.pillapp;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.ListView;

/**
 * Historial de las alarmas que han sonado (tabla Historial), la más reciente primero.
 */
public class HistorialActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final Uri CONTENT_URI = Uri.parse("content://" + MyContentProvider.authority + "/" + TablasBD.TABLA_HISTORIAL);

	private SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listado_no_title);

		// Cada fila muestra el título y el texto de la notificación
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] {"contentTitle", "contentText"},
				new int[] {android.R.id.text1, android.R.id.text2}, 0);
		ListView listView = (ListView) findViewById(R.id.listado);
		listView.setAdapter(adapter);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = {"_id", "contentTitle", "contentText"};
		return new CursorLoader(this, CONTENT_URI, projection, null, null, "_id DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
