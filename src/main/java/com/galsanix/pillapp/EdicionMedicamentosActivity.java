package com.galsanix.pillapp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Edits one row of the Medicamentos table and hands the result back to the caller instead of
 * writing it. Callers must pass a long extra "id": -1 starts a new record, and any other value
 * loads that row.
 */
public class EdicionMedicamentosActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

    private EditText nombreMedicamento;
    private EditText indicaciones;
    private EditText cantidad;
    private CheckBox alarma;
    private EditText cantidadAlarma;
    private Long idParent;

    // Definicion de la tabla
    private static final String TABLA = "Medicamentos";

    // Campos utilizados para devolver el resultado de la edicion de datos
    private static final String[] campos = { "nombre", "indicaciones",
            "cantidad", "alarma", "cantidadAlarma" };

    // Definicion del content URI para acceder a los datos de la tabla
    private static final Uri CONTENT_URI = Uri.parse("content://"
            + MyContentProvider.authority + "/" + TABLA);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recuperar el id del parent en caso de edición de registro
        setContentView(R.layout.edicion_medicamentos);
        idParent = getIntent().getExtras().getLong("id");

        // Se recuperan las view del layout
        nombreMedicamento = (EditText) findViewById(R.id.nombre_medicamento);
        cantidad = (EditText) findViewById(R.id.cantidad_medicamento);
        alarma = (CheckBox) findViewById(R.id.checkBox_alarma_medicamento);
        cantidadAlarma = (EditText) findViewById(R.id.cantidad_alarma_medicamento);
        indicaciones = (EditText) findViewById(R.id.indicaciones);

		/*-------------------------------------------------------
		 * Definimos los botones de acción en la actividad (guardar/cancelar)
		 */
        Button botonAceptar = (Button) findViewById(R.id.boton_guardar_medicamento);
        Button botonCancelar = (Button) findViewById(R.id.boton_cancelar_medicamento);

        ManejadorClicks manejadorClicks = new ManejadorClicks();

        botonAceptar.setOnClickListener(manejadorClicks);
        botonCancelar.setOnClickListener(manejadorClicks);

        /*-----------------------------------------------------*/

        // Si pasamos el id del registro significa que estamos editando un
        // registro existente, por tanto hay que cargar los datos existentes de
        // dicho registro
        if (idParent != -1) {
            // Cargamos el id de la tabla con la carga del loader, después se
            // cargarán los datos
            getSupportLoaderManager().initLoader(0, null, this);
        }

    }

    /**
     * Values come in the same order as campos. The alarm flag becomes "1" or "0", and both
     * quantities are returned as typed, which may be empty.
     */
    private String[] getStringDatos() {
        String nombre = nombreMedicamento.getText().toString();
        String indica = indicaciones.getText().toString();
        String strCantidad = cantidad.getText().toString();
        String alarmaValor = "";

        if (alarma.isChecked())
            alarmaValor = "1";
        else
            alarmaValor = "0";

        String strCantidadAlarma = cantidadAlarma.getText().toString();

        return new String[] { nombre, indica, strCantidad, alarmaValor,
                strCantidadAlarma };
    }

    private class ManejadorClicks implements View.OnClickListener {

        public void onClick(View v) {

            // Si es el botón guardar devuelve los datos al fragmento mediante
            // una intention
            if (v.getId() == R.id.boton_guardar_medicamento) {

                // Only the name is required; the quantities are not checked here.
                if (!nombreMedicamento.getText().toString().equals("")) {
                    Intent intent = new Intent();
                    // idParent is returned unchanged, so it is -1 for a new record. datos[i] is
                    // the value for campos[i].
                    intent.putExtra("id", idParent);
                    intent.putExtra("campos", campos);
                    intent.putExtra("datos", getStringDatos());

                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(EdicionMedicamentosActivity.this,
                            R.string.introduce_un_nombre_de_medicamento,
                            Toast.LENGTH_SHORT).show();
                }

                // Si pulsa el boton cancelar no se devuelve ningún dato
            } else if (v.getId() == R.id.boton_cancelar_medicamento) {
                setResult(RESULT_CANCELED);
                finish();
            }

        }
    }

    // Creacion del loader para cargar el registro cuando se edita uno existente
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Definición de la projection
        String[] projection = { "_id", "nombre", "cantidad", "alarma",
                "cantidadAlarma", "indicaciones" };

        // Solicitud de la consulta
        CursorLoader cursorLoader = new CursorLoader(this, CONTENT_URI,
                projection, "_id = ?1",
                new String[] { Long.toString(idParent) }, null);

        // "?1" is a numbered SQLite placeholder bound to the single argument, idParent.
        return cursorLoader;

    }

    // La respuesta a la consulta del loader contiene un cursor con el
    // medicamento y sus datos asociados
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Only the first row is read. If none comes back, the form stays blank.
        if (cursor.moveToFirst()) {
            // Carga del nombre del medicamento
            nombreMedicamento.setText(cursor.getString(cursor
                    .getColumnIndex("nombre")));

            // Carga de indicaciones
            indicaciones.setText(cursor.getString(cursor
                    .getColumnIndex("indicaciones")));

            // Cargar la cantidad
            cantidad.setText(Integer.toString(cursor.getInt(cursor
                    .getColumnIndex("cantidad"))));

            // Any non-zero value ticks the alarm checkbox.
            int activado = cursor.getInt(cursor.getColumnIndex("alarma"));
            if (activado != 0) {
                alarma.setChecked(true);
            } else {
                alarma.setChecked(false);
            }

            cantidadAlarma.setText(Integer.toString(cursor.getInt(cursor
                    .getColumnIndex("cantidadAlarma"))));

        }

    }

    /**
     * Nothing needs releasing, because the loaded values were already copied into the views.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
