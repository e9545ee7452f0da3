/*
 * Edits one appointment reminder: doctor details, a one-off date or a set of repeating weekdays, a
 * time, and an advance-notice choice, then hands the values back to the calling activity as the
 * result instead of writing them itself. When the launching intent's "id" is not -1, a
 * CursorLoader reads the existing row and onLoadFinished fills the views and the fields
 * diaSeleccionado, horaSeleccionada and idCitas. The picker dialogs write those two string fields,
 * checkCondition validates them, and getStringDatos turns the screen into a string array whose
 * order matches campos. The repeat checkbox switches between weekday toggles and the date button
 * through updateViewState.
 */
package com.galsanix.pillapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;

public class EdicionCitasActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Weekday toggles from Sunday (index 0) to Saturday (index 6); this index order is shared by
     * arraySemanal and by each character of the stored diasSemana string.
     */
    private static final int[] listadoBotones = {R.id.domingo, R.id.lunes, R.id.martes, R.id.miercoles, R.id.jueves, R.id.viernes, R.id.sabado}; 
    /**
     * Column names sent back as the "campos" extra; they pair by position with the values from
     * getStringDatos, so both orders must change together.
     */
    private static final String[] campos = { "nombre", "especialidad", "direccion", "telefono",
                                             "repetirDiasSemana", "diasSemana", "dia", "hora",
                                             "antelacion"};
    private static final Uri CONTENT_URI = Uri.parse( "content://" + MyContentProvider.authority + "/AlarmasCitas" );
    
    private EditText         nombreDoctor, especialidad, direccion, telefono;
    private CheckBox         repetir;
    private Button           botonFecha, botonHora;
    private ToggleButton[]   arraySemanal;
    /**
     * An empty string means no date has been chosen yet; once set, it holds "D/M/YYYY" with a
     * one-based month.
     */
    private String           diaSeleccionado = "";
    /**
     * An empty string means no time has been chosen yet; otherwise it holds hours and minutes
     * joined by ":".
     */
    private String           horaSeleccionada = "";
    /**
     * Row id passed in by the caller; -1 means a new appointment, and it is returned unchanged in
     * the result.
     */
    private long             idParent;
    /**
     * Stays -1 for a new appointment and is taken from the loaded row's idCitas column when
     * editing.
     */
    private long             idCitas;
    private Spinner          antelacion;
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.edicion_citas );
        
        // The caller must always supply the "id" extra, because getExtras() is read without a null
        // check.
        idParent = getIntent().getExtras().getLong( "id" );
        
        
        nombreDoctor = (EditText) findViewById( R.id.editText_nombre_citas );
        especialidad = (EditText) findViewById( R.id.editText_especialidad_citas );
        direccion    = (EditText) findViewById( R.id.editText_direccion_citas );
        telefono     = (EditText) findViewById( R.id.editText_telefono_citas );
        
        repetir    = (CheckBox) findViewById( R.id.checkBox_repetir_citas );
        antelacion = (Spinner)  findViewById( R.id.antelacion );
        
        // One handler object serves all four buttons and tells them apart by view id in onClick.
        repetir.setOnCheckedChangeListener( new ManejadorCheckedChange() );
        
        botonFecha = (Button) findViewById( R.id.button_fecha_citas );
        botonHora  = (Button) findViewById( R.id.button_hora_citas );
        
        botonFecha.setOnClickListener( new ManejadorBotones() );
        botonHora.setOnClickListener( new ManejadorBotones() );
        
        Button botonAceptar  = (Button) findViewById( R.id.boton_guardar_cita );
        Button botonCancelar = (Button) findViewById( R.id.boton_cancelar_cita );
        
        botonAceptar.setOnClickListener( new ManejadorBotones() );
        botonCancelar.setOnClickListener( new ManejadorBotones() );
        
        arraySemanal = new ToggleButton[7];
        for ( int i = 0; i < arraySemanal.length; i++ )
        {
            arraySemanal[i] = (ToggleButton) findViewById( listadoBotones[i] );
        }
        
        // piro-parche para cambiar el orden de los dias, ahora empieza en lunes
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        String primerDia = prefs.getString( "semana", "0" );
        
        if ( primerDia.equals( "1" ) ) // si el primer día es lunes
        {
            // el lunes pasa a ser el primero de la fila
            RelativeLayout.LayoutParams layoutParams = ( RelativeLayout.LayoutParams ) arraySemanal[1].getLayoutParams();
            // Anchor 0 clears Monday's RIGHT_OF rule so it starts the row; only the layout moves,
            // while the data order stays Sunday-first.
            layoutParams.addRule( RelativeLayout.RIGHT_OF, 0 );
            arraySemanal[1].setLayoutParams( layoutParams );
            
            // mueve el domingo justo detrás del sábado
            layoutParams = ( RelativeLayout.LayoutParams ) arraySemanal[0].getLayoutParams();
            // Sunday is now anchored to the right of Saturday, closing the row as the last day of
            // the week.
            layoutParams.addRule( RelativeLayout.RIGHT_OF, R.id.sabado );
            arraySemanal[0].setLayoutParams( layoutParams );
        }
        
        idCitas = -1L;
        if ( idParent != -1L )
        {
            // si edita una cita ya existente cargamos sus datos desde el provider
            // inicializa el CursorLoader			
            getSupportLoaderManager().initLoader( 0, null, this );  
        }  
        else
        {
            // A new appointment starts without repetition, so the weekday toggles are hidden and
            // the date button stays enabled.
            updateViewState( View.GONE );
            // The spinner position itself is what gets stored as antelacion, so the default is a
            // position, not a duration.
            antelacion.setSelection(2);
        }
    }
    
    private String[] getStringDatos()
    {
        String nombre, espec, direc, tel, rep, dia, hora;
        
        nombre = nombreDoctor.getText().toString();
        espec  = especialidad.getText().toString();
        direc  = direccion.getText().toString();
        tel    = telefono.getText().toString();
        if ( repetir.isChecked() )
        {
            rep = "1";
        }
        else
        {
            rep = "0";
        }
        // An unset date or time is sent as null rather than an empty string; this also changes the
        // field, which matters only because the activity finishes right after this call.
        if ( diaSeleccionado.length() == 0 )
        {
            diaSeleccionado = null;
        }
        dia = diaSeleccionado;
        if ( horaSeleccionada.length() == 0 )
        {
            horaSeleccionada = null;
        }
        hora = horaSeleccionada;
        
        String antel = Integer.toString( antelacion.getSelectedItemPosition() );
        
        // un carácter por día de la semana: 1 activado, 0 desactivado
        String diasSem = "";
        for ( int i = 0; i < listadoBotones.length; i++ )
        {
            if ( arraySemanal[i].isChecked() )
            {
                // Appending an int appends its digit, so with only Monday and Wednesday checked
                // the loop builds "0101000".
                diasSem += 1;
            }
            else
            {
                diasSem += 0;
            }
        }
        
        // The order must mirror campos, because the receiver pairs each value with the column name
        // at the same index.
        return new String[]{ nombre, espec, direc, tel, rep, diasSem, dia, hora, antel };
    }
    
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        
        switch ( id )
        {
            case Constantes.DIALOG_TIME_PICKER:
                // The starting values given here are replaced in onPrepareDialog each time the
                // dialog is shown.
                dialog = new TimePickerDialog( this, manejadorTimePicker, 0, 0, DateFormat.is24HourFormat( this ) );
                break;
            case Constantes.DIALOG_DATE_PICKER:
                dialog = new DatePickerDialog( this, manejadorDatePicker, 2012, 2, 27 );
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        switch ( id )
        {
            case Constantes.DIALOG_TIME_PICKER:
                final TimePickerDialog timeDialog = (TimePickerDialog) dialog;
                
                // With no stored time the picker opens at 0:00; otherwise it is split back into
                // hours and minutes.
                if ( Constantes.notEmpty( horaSeleccionada ) )
                {
                    timeDialog.updateTime( Constantes.getHoraInt( horaSeleccionada ), Constantes.getMinutosInt( horaSeleccionada ) );
                }
                else
                {
                    timeDialog.updateTime( 0, 0 );
                }
                break;
            case Constantes.DIALOG_DATE_PICKER:
                final DatePickerDialog dateDialog = (DatePickerDialog) dialog;
                
                // diaSeleccionado is "D/M/YYYY", split into day, month and year.
                if ( Constantes.notEmpty( diaSeleccionado ) )
                {
                    dateDialog.updateDate( Constantes.getSplitDate( diaSeleccionado, Constantes.YEAR ), Constantes.getSplitDate( diaSeleccionado, Constantes.MONTH ), Constantes.getSplitDate( diaSeleccionado, Constantes.DAY ) );
                }
                else
                {
                    // With no chosen date the picker opens on today.
                    Calendar c = Calendar.getInstance();
                    dateDialog.updateDate( c.get( Calendar.YEAR ), c.get( Calendar.MONTH ), c.get( Calendar.DAY_OF_MONTH ) );
                }
                break;
        }
    }
    // manejador de TimePicker
    private TimePickerDialog.OnTimeSetListener manejadorTimePicker = new TimePickerDialog.OnTimeSetListener()
    {
        @Override
        public void onTimeSet( TimePicker view, int hourOfDay, int minute )
        {
            // Hours and minutes are joined with ":" so the value can be split again by
            // onPrepareDialog and shown through get24Format or get12Format.
            horaSeleccionada = Constantes.formatHours( hourOfDay, true );
            horaSeleccionada += ":" + Constantes.formatMinutes( minute );
            
            // Only the button label follows the device's 24-hour setting; the stored value keeps
            // the same form either way.
            if ( DateFormat.is24HourFormat( EdicionCitasActivity.this ) == true )
            {
                botonHora.setText( Constantes.get24Format( horaSeleccionada ) );
            }
            else
            {
                botonHora.setText( Constantes.get12Format( horaSeleccionada ) );
            }
        }
    };
    
    private DatePickerDialog.OnDateSetListener manejadorDatePicker = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
        {
            // The deprecated Date constructor counts years from 1900 and months from 0, so
            // subtracting 1900 gives the real year for the locale date formatter.
            Date date = new Date( year - 1900, monthOfYear, dayOfMonth );
            java.text.DateFormat formato = DateFormat.getDateFormat( EdicionCitasActivity.this );
            
            botonFecha.setText( formato.format( date ) );
            // The stored form makes the month one-based, so a picker monthOfYear of 0 is saved as
            // month 1.
            diaSeleccionado = dayOfMonth + "/" + ( monthOfYear + 1 ) + "/" + year;
        }
    };
    
    private class ManejadorBotones implements View.OnClickListener
    {
        @Override
        public void onClick( View v )
        {
            if ( v.getId() == R.id.boton_guardar_cita )
            {
                // A doctor name is required before any other check; a blank name only shows a
                // toast and keeps the activity open.
                if ( Constantes.notEmpty( nombreDoctor.getText().toString() ) == true )
                {
                    if ( checkCondition() == true )
                    {
                        // The result carries the row id, the column names, the values in the same
                        // order, and idCitas, leaving the save to the caller.
                        Intent intent = new Intent();
                        intent.putExtra( "id", idParent );
                        intent.putExtra( "campos", campos );
                        intent.putExtra( "datos", getStringDatos() );
                        intent.putExtra( "idCitas", idCitas );
                        
                        setResult( RESULT_OK, intent );
                        finish();
                    }
                }
                else
                {
                    Toast.makeText( EdicionCitasActivity.this, R.string.introduce_un_nombre_para_el_doctor, Toast.LENGTH_SHORT ).show();
                }
            }
            else if ( v.getId() == R.id.boton_cancelar_cita )
            {
                // Cancelling discards all edits, since nothing is written to the provider here.
                setResult( RESULT_CANCELED );
                finish();
            }
            else if ( v.getId() == R.id.button_fecha_citas )
            {
                showDialog( Constantes.DIALOG_DATE_PICKER );
            }
            else if ( v.getId() == R.id.button_hora_citas )
            {
                showDialog( Constantes.DIALOG_TIME_PICKER );
            }
        }
        
    }
    // chequeamos el estado del checkbox para modificar la visibilidad de los botones de dias semanales
    private class ManejadorCheckedChange implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
        {
            // The id check keeps this listener tied to the repeat checkbox even though it only
            // ever receives that one view.
            if ( buttonView.getId() == R.id.checkBox_repetir_citas )
            {
                if ( isChecked == true )
                {
                    updateViewState( View.VISIBLE );
                }
                else
                {
                    updateViewState( View.GONE );
                }
            }
        }
    }
    
    /**
     * Returns true only when the current mode has everything it needs, and shows a toast naming
     * the first missing item, checked in order; at most one toast appears per call.
     */
    private boolean checkCondition()
    {
        boolean result = false;
        
        
        // A one-off appointment needs both a date and a time; the weekday toggles are ignored.
        if ( repetir.isChecked() == false ) // se pone una alarma en un instante particular
        {
            if ( diaSeleccionado.length() == 0 )
            {
                Toast.makeText( this, R.string.selecciona_una_fecha_para_la_cita, Toast.LENGTH_LONG ).show();
            }
            else if ( horaSeleccionada.length() == 0 )
            {
                Toast.makeText( this, R.string.selecciona_una_hora_para_la_cita, Toast.LENGTH_LONG ).show();
            }
            else
            {
                result = true;
            }
        }
        else if ( repetir.isChecked() == true ) // se repite la alarma en uno u otro dia de la semana
        {
            // A repeating appointment needs at least one weekday and a time, while the date is not
            // checked at all.
            boolean dayOfWeek = false;
            for ( int i = 0; i < arraySemanal.length; i++ )
            {
               if ( arraySemanal[i].isChecked() )
               {
                   dayOfWeek = true;
               }   
            }
            if ( dayOfWeek == false )
            {
                Toast.makeText( this, R.string.selecciona_un_dia_de_la_semana, Toast.LENGTH_LONG ).show();
            }
            else if ( horaSeleccionada.length() == 0 )
            {
                Toast.makeText( this, R.string.selecciona_una_hora_para_la_cita, Toast.LENGTH_LONG ).show();
            }
            else
            {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Shows or hides all seven weekday toggles and, in step with that, disables or enables the
     * date button, so exactly one way of choosing the day is available.
     */
    private void updateViewState( int visibility )
    {
        for ( int i = 0; i < arraySemanal.length; i++ ) 
        {
            arraySemanal[i].setVisibility( visibility );      
        }
        if ( visibility == View.GONE )
        {
            botonFecha.setEnabled( true );
        }
        else
        {
            botonFecha.setEnabled( false );
        }

    }
    
    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        // Same columns as campos plus idCitas, which is kept in a field and returned with the
        // result instead of being shown.
        String[] projection = { "nombre", "especialidad", "direccion", "telefono",
                                "repetirDiasSemana", "diasSemana", "dia", "hora",
                                "antelacion", "idCitas"  };
        
        // Numbered placeholders ?1 and ?2 bind in order to TYPE_CITAS and idParent. "Alarmas._id"
        // qualifies the column for the provider's query on this URI.
        CursorLoader cursorLoader = new CursorLoader( this, CONTENT_URI, projection, "idEntrada = ?1 AND Alarmas._id = ?2",
                                                      new String[]{ Integer.toString( AlarmasBaseTreeAdapter.TYPE_CITAS ), Long.toString( idParent ) }, null );
        return cursorLoader;
    }
    
    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
    {
        // Views are filled only from the first row; if the query returns nothing, the screen keeps
        // its layout defaults.
        if ( cursor.moveToFirst() == true )
        {
            nombreDoctor.setText( cursor.getString( cursor.getColumnIndex( "nombre" ) ) );
            especialidad.setText( cursor.getString( cursor.getColumnIndex( "especialidad" ) ) );
            direccion.setText( cursor.getString( cursor.getColumnIndex( "direccion" ) ) );
            telefono.setText( cursor.getString( cursor.getColumnIndex( "telefono" ) ) );
            
            // cargar el estado del checkbox para modificar la visibilidad de los botones de dias semanales	
            if ( cursor.getInt( cursor.getColumnIndex( "repetirDiasSemana" ) ) != 0 )
            {
                // setChecked fires the listener only when the state actually changes, so the
                // explicit updateViewState call also covers a box that already had this state.
                repetir.setChecked( true );
                updateViewState( View.VISIBLE );
            }
            else
            {
                repetir.setChecked( false );
                updateViewState( View.GONE );
            }
            
            // The stored antelacion is the spinner position written by getStringDatos, so it maps
            // straight back to a selection.
            antelacion.setSelection( cursor.getInt( cursor.getColumnIndex( "antelacion" ) ) );

            // cargar el estado de los botones
            String dias = cursor.getString( cursor.getColumnIndex( "diasSemana" ) );
            
            int activado;
            for ( int i = 0; i < listadoBotones.length; i++ )
            {
                // si en su caracter devuelve un 1 debe aparecer activado y vice versa
                activado = Character.getNumericValue( dias.charAt( i ) );
                arraySemanal[i].setChecked( ( activado != 0 ) );
            }
            // setup del botonFecha, formateo y mostrar sólo en el caso que las variables tengan algún valor
            String dia = cursor.getString( cursor.getColumnIndex( "dia" ) ); // datos en formato D/M/YYYY
            if ( Constantes.notEmpty( dia ) == true )
            {
                botonFecha.setText( Constantes.getFormatDate( this, dia ) );
                diaSeleccionado = dia;
            }
            else
            {
                // An empty date resets the field to "" rather than null, because checkCondition
                // and the dialogs call length() and notEmpty on it.
                botonFecha.setText( R.string.fecha_parentesis );
                diaSeleccionado = "";
            }
            // setup del botónHora, formateo y mostrar sólo en el caso que las variables tengan algún valor
            String hora = cursor.getString( cursor.getColumnIndex( "hora" ) ); // datos en formato HH:MM
            if ( Constantes.notEmpty( hora ) == true )
            {
                botonHora.setText( Constantes.getFormatTime( this, hora ) );
                horaSeleccionada = hora;
            }
            else
            {
                // An empty time likewise falls back to a placeholder label and an empty string, so
                // validation will ask for a time.
                botonHora.setText( R.string.hora_parentesis );
                horaSeleccionada = "";
            }
            
            idCitas = cursor.getLong( cursor.getColumnIndex( "idCitas" ) );
        }
    }
    
    /**
     * Nothing to release, because the cursor is only read inside onLoadFinished and no reference
     * to it is kept.
     */
    @Override
    public void onLoaderReset( Loader<Cursor> arg0 )
    {
    }
}
