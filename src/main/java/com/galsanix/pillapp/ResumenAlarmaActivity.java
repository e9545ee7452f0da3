package com.galsanix.pillapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Summary of a fired alarm, built only from the extras and action of the launching intent.
 */
public class ResumenAlarmaActivity extends Activity {

	private int id; // id de la alarma
	private int hayRepeticion;
	private Button cancelarRepeticion;
	private String action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.resumen_alarma);

		Button titulo = (Button) findViewById(R.id.titulo_alarma);		
		TextView paciente = (TextView) findViewById(R.id.paciente);
		TextView datos = (TextView) findViewById(R.id.datos);
		TextView fecha = (TextView) findViewById(R.id.fecha);
		cancelarRepeticion = (Button) findViewById(R.id.cancelar_repeticion);

		titulo.setOnClickListener(new mOnClickListener());
		cancelarRepeticion.setOnClickListener(new mOnClickListener());

		Intent intent = getIntent();

		// Para cancelar la repetición

		id = intent.getIntExtra("id", 0);
		action = intent.getAction();

		// A missing calendarFinal gives 0 ms, the epoch.
		Calendar c = getFecha(intent.getLongExtra("calendarFinal", 0L));
		
		
		// Botones cancelar/repetir

		configuraBotones();
		
		// ---- Mostrar / no mostrar un prefijo en la alarma:
		
		String prefijoRep = getPrefijoRep();
		
		// ---- Cadenas para las distintas vistas con información de la alarma (se basa en el uso de dos puntos)
		
		String paciente_str = getPaciente(getIntent().getStringExtra("contentTitle"));
		String datos_str = getDatos(getIntent().getStringExtra("contentTitle"));
		
		// ---- Mostrar información de la alarma:
		
		paciente.setText(paciente_str);
		datos.setText(datos_str);

		fecha.setText(c.getTime().toLocaleString());


		// action must be non-null. Any value other than these three leaves the title and icons
		// unset.
		if (action.equals("Notificacion cita")) {

			titulo.setText(prefijoRep + getString(R.string.aviso_cita));
			datos.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_doctor),null,null,null);
			fecha.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_calendario),null,null,null);

		} else if (action.equals("Notificacion medicamento")) {

			titulo.setText(prefijoRep + getString(R.string.tomar_medicamento));
			datos.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_pildora),null,null,null);
			fecha.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_dosis),null,null,null);
			
		} else if (action.equals("Notificacion comprar")) {

			titulo.setText(prefijoRep + getString(R.string.comprar_medicamento));
			paciente.setText(R.string.ir_a_la_farmacia);
			paciente.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_cruz),null,null,null);
			datos.setText(intent.getStringExtra("contentText"));
			datos.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_pildora),null,null,null);
			fecha.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_dashboard_calendario),null,null,null);
		}



		// En la versión free se activa el botón de compra de la versión pro

		if (getString(R.string.version).equals("FREE")) {

			Button BotonComprar = (Button) findViewById(R.id.comprar_version_pro);
			BotonComprar.setOnClickListener(new mOnClickListener());

		}

	}


	// ------------- Obtiene el nombre del paciente con formato

	private String getPaciente(String string) {

		int i = string.indexOf(':');

		return string.substring(0, i);

	}

	private String getDatos(String string) {


		int i = string.indexOf(':');

		// Skips the colon and the one character after it. For example, "Ana: 2 pills" gives "2
		// pills", and getPaciente gives "Ana".
		return string.substring(i + 2);


	}

	

	
	
	// ------------- Obtiene la hora/fecha desde milisegundos:
	
	private Calendar getFecha(long l) {

		Calendar c = Calendar.getInstance();

		c.setTimeInMillis(l);

		return c;

	}

	
	
	
	// ----------- La repetición siempre va encabezada de texto, sino no
	
	private String getPrefijoRep() {
		
		String prefijoRep = "";
		
		// Only an explicit esRepeticion of 1 adds the prefix. A missing extra counts as 0.
		if (getIntent().getIntExtra("esRepeticion", 0) == 1) {

			prefijoRep = "Rep. ";

		} 
		
		return prefijoRep;
		
	}

	
	
	
	
	// -----------  El botón muestra cancelar repetición o repetir,
	// dependiendo de si hay repetición o no

	private void configuraBotones() {

		hayRepeticion = getIntent().getIntExtra("hayRepeticion", 0);
		if (hayRepeticion == 1) {

			cancelarRepeticion.setText(R.string.cancelar_repeticion);

		} else {

			cancelarRepeticion.setText(R.string.repetir_en);

		}

	}

	
	
	
	
	// ------------ Método para cambiar id negativo al original, necesario para anular repetición

	private int getIdOriginal(int id) {


		// For example, -7 gives 7. Zero and positive ids are returned unchanged.
		if(id < 0) {

			return 0 - id;

		} else {

			return id;

		}


	}

	
	
	
	
	private class mOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.titulo_alarma) {

				Intent intent = new Intent(ResumenAlarmaActivity.this, MainActivity.class);
				// CLEAR_TOP brings back an existing MainActivity instead of stacking another one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);




			} else if (v.getId() == R.id.cancelar_repeticion) {


				if (hayRepeticion == 1) {

					// Cancels the alarm registered under the negated id for this action.
					MyAlarmReceiver.deleteAlarm(ResumenAlarmaActivity.this, 0 - id, action);

					finish();

				} else {

					// With no repetition set, the choice of delays is offered through DIALOG_PICK_RETARDO.
					showDialog(Constantes.DIALOG_PICK_RETARDO);
				}

			} else if (v.getId() == R.id.comprar_version_pro) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(getString(R.string.pill_app_pro_link)));
				startActivity(i);

			}

		}
	}



	
	// --------- Diálogo para repetir alarma
	
	protected Dialog onCreateDialog(int idDialog) {


		Dialog dialog = null;

		switch( idDialog ) {



		case Constantes.DIALOG_PICK_RETARDO:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.repetir_en);

			// Esto configura el diálogo con los tiempos programados

			final String[] arrayRetardosTextos = getResources().getStringArray(R.array.repeticionAlarmasTextos);
			final String[] arrayRetardosValores = getResources().getStringArray(R.array.repeticionAlarmasValores);

			builder.setItems(arrayRetardosTextos, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {


					// Array values are in seconds, so 300 becomes 300000 ms. Both arrays must
					// share the same order and length.
					int retardoMs = Integer.parseInt(arrayRetardosValores[item]) * 1000; // segundos a milisegundos

					if (retardoMs != 0) { // si es 0 no repite

						Toast.makeText(getApplicationContext(), getString(R.string.la_alarma_se_repetira_en)+": "+arrayRetardosTextos[item],Toast.LENGTH_SHORT).show();
						Intent intentRepeticion = new Intent();
						intentRepeticion.setAction(getIntent().getAction());
						//intent pendiente que desencadena la alarma añade parámetros atra vez de
						//los extras
						intentRepeticion.putExtras(getIntent());
						// All extras of the shown alarm are copied first, then id is replaced by
						// its non-negative form.
						intentRepeticion.putExtra("id", getIdOriginal(id)); // id original
						//activa la alarma repetida
						MyAlarmReceiver.activarRepetición(ResumenAlarmaActivity.this,intentRepeticion,retardoMs);	

					}

					// Closes the summary whether or not a repeat was scheduled.
					finish();

				}


			});
			dialog = builder.create();



			break;

		}

		return dialog;

	}


}
