/*
 * Records a weighing ticket (ticket number, entry and exit weights, material, and entry and exit
 * date-times), either typed by the user or filled from a remote scale lookup, and attaches it to
 * routes kept as JSON in the "MyPreferences" shared preferences. inicializarComponentes loads the
 * start and end date-times from preferences and sets up live net-weight calculation. callBascula
 * starts the ConsultarInformacion task, whose onPostExecute fills and locks the form and sets
 * INTEGRO_BASCULA. setTiket validates the form before saving, while setTiket_bascula saves without
 * checks; both rewrite PLANNED_ROUTES, build a "ciclo_relleno" payload in the shared method,
 * methodInt and send_data_json fields, and pass it to sendInformation.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;
import recursos.WebService;

public class G_TicketRelleno extends Activity{

	private EditText edtFecha_inicio,edtFecha_fin,edtHora_inicio,edtHora_fin;
	private TextView date, txtHoraInicio,txtHoraFin;
	/**
	 * Start and end date strings, loaded from preferences as full date-times and replaced by plain
	 * yyyy-MM-dd text when changeHour picks a new date. changeHour reads their first ten
	 * characters as year, month and day.
	 */
	String fecha_inicio,fecha_fin;
	private EditText numberTicket,weightTicket_in,weightTicket_out;
	private TimePicker horaEntrada,horaSalida;
	/**
	 * HH:mm texts taken from the stored date-times or from the scale response. Validation and
	 * saving read the hours from txtHoraInicio and txtHoraFin, not from these fields.
	 */
	private String textodehorainicio,textodehorafin;
	private TextView pesoNeto;
	private Spinner kindOfMaterial;
	private Button btnBascula,btnSendBascula;
	private ImageButton btnsaveTiket, tpInicio, tpFin;
	private ProgressDialog progress;
	private WebService conection;
	private AlertDialog.Builder adb,adb2;
	/**
	 * Set false by ConsultarInformacion when no network is found, and read in onPostExecute to
	 * choose between the offline toast and the no-data toast. Only inicializarComponentes sets it
	 * back to true.
	 */
	private Boolean hay_internet;
	private SharedPreferences sharedpreferences;
	private String methodInt ; //codigo del metodo
	private String method; // metodo
	/**
	 * Outbound payload. Together with method and methodInt it must be set before sendInformation,
	 * which reads all three; setTiket, setTiket_bascula and logOut each set them first.
	 */
	private JSONArray send_data_json;
	String bascula;
	/**
	 * Ticket array from the scale response. The background task writes it and onPostExecute reads
	 * it, and it is reset to empty at the start of each lookup.
	 */
	private JSONArray aux_eventos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g__ticket_relleno);
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


		inicializarComponentes();
	}

	public void inicializarComponentes() {
		// Resets the scale flag every time the screen is built. A saved ticket therefore reports
		// "Si" only after a scale lookup in this instance has completed.
		Editor editor = sharedpreferences.edit();
		editor.putBoolean("INTEGRO_BASCULA", false);
		editor.commit();
		progress = new ProgressDialog(this);
		adb = new AlertDialog.Builder(this);
		adb2 = new AlertDialog.Builder(this);
		conection = new WebService();
		numberTicket = (EditText) findViewById(R.id.tiketNumber);
		weightTicket_in = (EditText) findViewById(R.id.weightTiket_in);
		weightTicket_out = (EditText) findViewById(R.id.weightTiket_out);
		kindOfMaterial = (Spinner) findViewById(R.id.kindOfMaterial);
		pesoNeto = (TextView) findViewById(R.id.txtPesoNeto);
		btnsaveTiket = (ImageButton) findViewById(R.id.saveTiket);
		tpInicio=(ImageButton)findViewById(R.id.tpInicio);
		tpFin=(ImageButton)findViewById(R.id.tpFin);

		edtFecha_inicio=(EditText)findViewById(R.id.editText_f_inicio);
		edtFecha_fin=(EditText)findViewById(R.id.editText_f_fin);
		txtHoraInicio=(TextView)findViewById(R.id.txtHoraInicio);
		txtHoraFin=(TextView)findViewById(R.id.txtHoraFin);
		edtHora_inicio=(EditText)findViewById(R.id.editText_h_inicio);
		edtHora_fin=(EditText)findViewById(R.id.editText_h_fin);
		btnSendBascula=(Button)findViewById(R.id.btnSendBascula);

		bascula=sharedpreferences.getString("bascula_empresa","");

		// Both stored values must be at least 16 characters, shaped like "yyyy-MM-dd HH:mm".
		// Characters 0-9 become the date field and characters 11-15 become the HH:mm label; a
		// shorter value makes substring throw and the screen fails to start.
		fecha_inicio = sharedpreferences.getString(
				"FECHA_INICIO_RELLENO", "");
		fecha_fin = sharedpreferences
				.getString("FECHA_FIN_RELLENO", "");
		edtFecha_inicio.setText(fecha_inicio.substring(0,10));
		txtHoraInicio.setText(fecha_inicio.substring(11,16));
		edtFecha_fin.setText(fecha_fin.substring(0,10));
		txtHoraFin.setText(fecha_fin.substring(11,16));

		textodehorainicio=fecha_inicio.substring(11,16);
		textodehorafin=fecha_fin.substring(11,16);

		hay_internet = true;

		// Both weight fields get the same logic, so the net label follows whichever one changes.
		// For example, entry 12000 and exit 4000 show "8000 KG", and an empty field shows "0 KG".
		// The label is entry minus exit, so it goes negative when exit is larger.
		weightTicket_out.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!weightTicket_in.getText().toString().equals("") && !weightTicket_out.getText().toString().equals("")) {
					pesoNeto.setText(
							String.valueOf(Integer.parseInt(weightTicket_in.getText().toString()) - Integer.parseInt(weightTicket_out.getText().toString())) + " KG");
				} else {
					pesoNeto.setText("0 KG");
				}
			}

		});
		// Same recomputation as the exit-field watcher, triggered by edits to the entry weight.
		weightTicket_in.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				if (!weightTicket_in.getText().toString().equals("") &&
						!weightTicket_out.getText().toString().equals("")) {

					pesoNeto.setText(String.valueOf(Integer.parseInt(weightTicket_in.getText().toString()) - Integer.parseInt(weightTicket_out.getText().toString())) + " KG");
				} else {

					pesoNeto.setText("0 KG");

				}

			}

		});

		String system = sharedpreferences.getString("SYSTEM", "");


	}

	/********************** METODO PARA GUARDAR TICKET **************************/

	public void setTiket(View v) {
		// Runs nested checks and shows one alert for the first check that fails, in this order:
		// ticket and both weights filled, both dates filled, entry above exit, entry below 40000,
		// start and end date-times parseable, start not after end.
		if (!numberTicket.getText().toString().equals("") && !weightTicket_in.getText().toString().equals("") && !weightTicket_out.getText().toString().equals("")) {

			if(!edtFecha_inicio.getText().toString().equals("") && !edtFecha_fin.getText().toString().equals("") ){
				if(Integer.parseInt(weightTicket_in.getText().toString())>Integer.parseInt(weightTicket_out.getText().toString())){
					// For example, an entry weight of 39999 passes, while 40000 shows the
					// alert_bad_weight_in message.
					if((Integer.parseInt(weightTicket_in.getText().toString()) < 40000)){
						// The checked text joins the date field, the HH:mm label and a ":00"
						// suffix, which is the same text later stored in the ticket.
						if(isDate_hour(edtFecha_inicio.getText().toString()+" "+txtHoraInicio.getText()+":00")){

							if(isDate_hour(edtFecha_fin.getText().toString()+" "+txtHoraFin.getText()+":00")){
								if(compararFechas()){

									try {
										String integro_bascula;
										// INTEGRO_BASCULA becomes true only in onPostExecute of a
										// scale lookup, so a purely manual entry records "No".
										if(sharedpreferences.getBoolean("INTEGRO_BASCULA",false ))
											integro_bascula = "Si";
										else
											integro_bascula = "No";

										//Obtengo las rutas planeadas
										JSONArray plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES",""));

										//Creo el array que almacenará las rutas pendientes
										JSONArray outstandingRoutes = new JSONArray();

										//Creo un array para insertar el ticket
										JSONArray tikets;

										//Creo un objeto con la información del ticket
										JSONObject auxTiket = new JSONObject();
										auxTiket.put("integro_bascula", integro_bascula);
										auxTiket.put("tiket", numberTicket.getText());
										auxTiket.put("peso_ticket_entrada", weightTicket_in.getText());
										auxTiket.put("peso_ticket_salida", weightTicket_out.getText());
										auxTiket.put("tipo_material", kindOfMaterial.getSelectedItem());
										auxTiket.put("fecha_hora_entrada", edtFecha_inicio.getText().toString() + " " + txtHoraInicio.getText() + ":00");
										auxTiket.put("fecha_hora_salida", edtFecha_fin.getText().toString() + " " + txtHoraFin.getText() + ":00");

										//Creo un objeto auxiliar para poder guardar los cambios en las rutas
										JSONObject auxRoute;

										//Realizo las actualizaciones en las rutas
										for (int i = 0; i < plannedRoutes.length(); i++) {
											// get returns the route object held inside
											// plannedRoutes, so the appended ticket and the
											// cleared flag both appear when plannedRoutes is saved
											// below. outstandingRoutes holds those same objects.
											auxRoute = (JSONObject) plannedRoutes.get(i);
											if (auxRoute.getString("estado").equals("iniciada")) {
												tikets = auxRoute.getJSONArray("tickets");
												tikets.put(auxTiket);
												outstandingRoutes.put(auxRoute);
											} else if (auxRoute.getString("estado").equals("terminada") && auxRoute.getBoolean("ticket_pendiente")) {
												tikets = auxRoute.getJSONArray("tickets");
												tikets.put(auxTiket);
												auxRoute.put("ticket_pendiente", false);
												outstandingRoutes.put(auxRoute);
											}
										}

										//Almaceno todo en el sharetPreference
										Editor editor = sharedpreferences.edit();
										editor.putString("PLANNED_ROUTES", plannedRoutes.toString());
										editor.putString("OUTSTANDING_ROUTES", outstandingRoutes.toString());
										editor.putBoolean("IN_FILLER", false);
										editor.putInt("COMPACTIONS", 0);
										editor.putString("CURRENT_TICKET", auxTiket.toString());

										editor.commit();


										JSONObject auxobject2 = new JSONObject();
										JSONObject auxobject;
										JSONArray auxjson;
										JSONArray currentTiket = new JSONArray();
										// The payload is a two-element array: the ciclo_relleno
										// event object, then the first entry of TRUCK_INFO.
										send_data_json = new JSONArray();

										try {
											method = "ciclo_relleno";
											methodInt = "9";
											auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));

											auxobject2.put("fecha_hora_evento", Utilities.getDate());
											auxobject2.put("metodo", "ciclo_relleno");
											auxobject2.put("id", methodInt);
											auxobject2.put("rutas_afectadas", new JSONArray(sharedpreferences.getString("OUTSTANDING_ROUTES", "[]")));
											// ruta_actual is the planned route at index
											// POS_CURRENT_ROUTE, or index 0 when that key is
											// unset. It is read after the ticket has already been
											// appended.
											auxobject2.put("ruta_actual", plannedRoutes.get(sharedpreferences.getInt("POS_CURRENT_ROUTE", 0)));

											auxobject = new JSONObject(sharedpreferences.getString("CURRENT_TICKET", "{}"));
											currentTiket.put(auxobject);

											// The ticket read back from preferences is wrapped in
											// a one-element array.
											auxobject2.put("tiket_actual", new JSONArray(currentTiket.toString()));
											send_data_json.put(auxobject2);
											send_data_json.put(auxjson.get(0));


											Log.e("relleno_json", send_data_json.toString());
											// OUTSTANDING_ROUTES is emptied once its routes have
											// been copied into the payload.
											Editor editor2 = sharedpreferences.edit();
											editor2.putString("OUTSTANDING_ROUTES","");
											editor2.commit();

										} catch (Exception e) {
											// This toast does not stop the flow; sendInformation
											// below still runs with whatever send_data_json holds
											// at this point.
											Toast.makeText(this, "Error guardando el ticket.", Toast.LENGTH_SHORT).show();
										}


										// The success dialog is shown as soon as this call
										// returns, whatever the send outcome.
										sendInformation();
										adb2.setTitle("TIKET ALMACENADO CON EXITO");
										adb2.setPositiveButton( getResources().getString(R.string.accept_button), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {

												Editor editor = sharedpreferences.edit();
												// On accept, CURRENT_STATE becomes 5 and the
												// activity returns result code 2 with an empty
												// intent.
												editor.putInt("CURRENT_STATE",5);
												editor.commit();

												Intent intent = new Intent();
												setResult(2, intent);
												finish();

											}
										});

										// Not cancelable, so the accept button is the only way to
										// dismiss the dialog and the state update always runs.
										adb2.setCancelable(false);
										adb2.show();

									} catch (JSONException e) {
										e.printStackTrace();
										// Reached when PLANNED_ROUTES is not valid JSON (including
										// the empty default) or a route lacks estado, tickets or
										// ticket_pendiente. All of these fail before the commit,
										// so preferences stay unchanged.
										Toast.makeText(this, "Error guardando el ticket", Toast.LENGTH_SHORT).show();
									}

								}else{
									Utilities.showAlert(this, getResources().getString(R.string.alert_bad_dates));}
							}

							else{
								Utilities.showAlert(this, getResources().getString(R.string.alert_bad_end_date)); }
						}
						else{
							Utilities.showAlert(this, getResources().getString(R.string.alert_bad_start_date));}
					}else{
						Utilities.showAlert(this,  getResources().getString(R.string.alert_bad_weight_in));
					}
				}else{
					Utilities.showAlert(this, getResources().getString(R.string.alert_bad_weight));
				}
			}else{
				Utilities.showAlert(this, getResources().getString(R.string.alert_empty_date));
			}
		} else {
			Utilities.showAlert(this, getResources().getString(R.string.alertTicketEmpty));
		}

	}

	/************************************ Guardar ticket de pesaje ( acorde  con integración de bascula) ******************************/

	public void setTiket_bascula(View v) {

		// Same save-and-send sequence as setTiket but without any form checks, meant for fields
		// already filled and locked by the scale lookup. JSON errors are only printed, with no
		// toast.
		try {
			String integro_bascula;
			if(sharedpreferences.getBoolean("INTEGRO_BASCULA",false ))
				integro_bascula = "Si";
			else
				integro_bascula = "No";

			//Creo un array con la información de las rutas planeadas
			JSONArray plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES",""));
			JSONArray outstandingRoutes = new JSONArray();
			JSONArray tikets;

			//Creo un objeto con la información del ticket
			JSONObject auxTiket = new JSONObject();
			auxTiket.put("integro_bascula", integro_bascula);
			auxTiket.put("tiket", numberTicket.getText());
			auxTiket.put("peso_ticket_entrada", weightTicket_in.getText());
			auxTiket.put("peso_ticket_salida", weightTicket_out.getText());
			auxTiket.put("tipo_material", kindOfMaterial.getSelectedItem());
			auxTiket.put("fecha_hora_entrada", edtFecha_inicio.getText().toString()+" "+txtHoraInicio.getText()+":00");
			auxTiket.put("fecha_hora_salida", edtFecha_fin.getText().toString()+" "+txtHoraFin.getText()+":00");

			//Creo un objeto auxiliar para poder guardar los cambios en las rutas
			JSONObject auxRoute;

			//Realizo las actualizaciones en las rutas
			for(int i=0;i<plannedRoutes.length();i++){
				auxRoute = (JSONObject) plannedRoutes.get(i);
				if (auxRoute.getString("estado").equals("iniciada")) {
					auxRoute.getJSONArray("tickets").put(auxTiket);
					outstandingRoutes.put(auxRoute);
				}
				else if(auxRoute.getString("estado").equals("terminada") && auxRoute.getBoolean("ticket_pendiente")){
					auxRoute.getJSONArray("tickets").put(auxTiket);
					auxRoute.put("ticket_pendiente",false);
					outstandingRoutes.put(auxRoute);
				}
			}



			//Almaceno todo en el sharetPreference
			Editor editor = sharedpreferences.edit();
			editor.putString("PLANNED_ROUTES", plannedRoutes.toString());
			editor.putString("OUTSTANDING_ROUTES", outstandingRoutes.toString());
			editor.putBoolean("IN_FILLER", false);
			editor.putInt("COMPACTIONS",0);
			editor.putString("CURRENT_TICKET",auxTiket.toString());

			editor.commit();


			/*******************ENVIO DE INFORMACIÓN*************************/

			JSONObject auxobject2 = new JSONObject();
			JSONObject auxobject;
			JSONArray auxjson;
			JSONArray currentTiket= new JSONArray();
			send_data_json= new JSONArray();

			try {
				method = "ciclo_relleno";
				methodInt="9";
				auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));

				auxobject2.put("fecha_hora_evento", Utilities.getDate());
				auxobject2.put("metodo", "ciclo_relleno");
				auxobject2.put("id", methodInt);
				auxobject2.put("rutas_afectadas", new JSONArray(sharedpreferences.getString("OUTSTANDING_ROUTES","[]")));
				auxobject2.put("ruta_actual", plannedRoutes.get(sharedpreferences.getInt("POS_CURRENT_ROUTE",0)));

				auxobject = new JSONObject(sharedpreferences.getString("CURRENT_TICKET", "{}"));
				currentTiket.put(auxobject);

				auxobject2.put("tiket_actual", new JSONArray(currentTiket.toString()));
				send_data_json.put(auxobject2);
				send_data_json.put(auxjson.get(0));



				Log.e("relleno_json", send_data_json.toString());
				Editor editor2 = sharedpreferences.edit();
				editor2.putString("OUTSTANDING_ROUTES","");
				editor2.commit();

			} catch (Exception e) {
			}


			// Runs even if building the payload above failed, because that catch block is empty.
			sendInformation();
			adb2.setTitle("TIKET ALMACENADO CON EXITO");
			adb2.setPositiveButton( getResources().getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {

					Editor editor = sharedpreferences.edit();
					editor.putInt("CURRENT_STATE",5);
					editor.commit();

					Intent intent = new Intent();
					setResult(2, intent);
					finish();

				}
			});

			adb2.setCancelable(false);
			adb2.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/************************************  Consulta de información de la báscula *******************************/

	public void callBascula(View v){
		// Asks for confirmation before querying the scale service; the negative button sends
		// nothing.
		adb.setTitle(getResources().getString(R.string.alertMensaje) );
		adb.setMessage(getResources().getString(R.string.integrate_whit_bascula) );


		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {

				// The request body is a one-element array holding the plate from the first
				// TRUCK_INFO entry and the current date. If reading TRUCK_INFO fails, the empty
				// array is still sent.
				JSONArray datos_vehiculo= new JSONArray();
				JSONObject datos;
				String placa;
				String token=sharedpreferences.getString("TOKEN", null);

				try {
					placa  =new JSONArray(sharedpreferences.getString("TRUCK_INFO",""))
							.getJSONObject(0).getString("placa");
					datos =new JSONObject();

					datos.put("placa",placa);
					datos.put("fecha",Utilities.getDate());
					datos_vehiculo.put(datos);

					Log.e("datos_vehiculo",datos_vehiculo.toString());
				} catch (Exception e) {
					Log.e("excep",e.toString());

				}

				// Method number 64 and name json_retornar_datosticket go to the remote query, and
				// the results are handled in ConsultarInformacion.onPostExecute.
				ConsultInformation("64", "json_retornar_datosticket", datos_vehiculo.toString());

			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		adb.show();

	}

	/****************************ACTUALIZACION DE FECHA********************************/
	public void changeHour(View vFecha){

		Calendar calendar= Calendar.getInstance();
		int mDay, mMonth, mYear;

		// The picker opens on the date currently held: characters 0-3 are the year, 5-6 the month
		// and 8-9 the day. The month is lowered by one because DatePickerDialog counts months from
		// 0.
		if(vFecha.getId()==R.id.btnFechaInicio){
			mYear = Integer.parseInt(fecha_inicio.substring(0,4));
			mMonth = (Integer.parseInt(fecha_inicio.substring(5,7))-1);
			mDay = Integer.parseInt(fecha_inicio.substring(8,10));
		}else{
			mYear = Integer.parseInt(fecha_fin.substring(0,4));
			mMonth = (Integer.parseInt(fecha_fin.substring(5,7))-1);
			mDay = Integer.parseInt(fecha_fin.substring(8,10));
		}

		DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {

				String fecha_text="";
				try{
					SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd");
					// monthOfYear is zero-based, hence the +1. Parsing and then reformatting pads
					// single digits, so day 3 of month 5 becomes "-05-03".
					Date fecha= formatoFecha.parse(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
					fecha_text = formatoFecha.format(fecha);
					// Also updates fecha_inicio or fecha_fin, so the next time the picker opens it
					// starts from the chosen date. Choosing an end date also disables the end date
					// field.
					if(vFecha.getId()== R.id.btnFechaInicio	){
						edtFecha_inicio.setText(fecha_text);
						fecha_inicio=fecha_text;
					}else{
						edtFecha_fin.setText(fecha_text);
						edtFecha_fin.setEnabled(false);
						fecha_fin=fecha_text;
					}
					Log.e("fecha", fecha_text);
				}catch(Exception e){}

			}
		}, mYear, mMonth, mDay);
		dpd.setTitle("Modificar fecha");
		// El propio diálogo atiende el botón positivo para notificar la fecha elegida
		dpd.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", dpd);
		dpd.show();  
	}

	/***************************TIME PICKER*******************************/

	public void TimePicker(View vTime){

		// Obtener la hora del sistema 
		final Calendar c = Calendar.getInstance(); 

		// The time picker opens at the current device time, not at the time already shown, and
		// uses 12-hour display.
		int mHora = c.get(Calendar.HOUR_OF_DAY);
		int mMinutos = c.get(Calendar.MINUTE);
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Zero-padded, so the saved ticket holds "09:05:00".
				String hora = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
				// The tpInicio button sets the start label; any other view sets the end label.
				if(vTime.getId() == R.id.tpInicio){
					txtHoraInicio.setText(hora);}
				else{
					txtHoraFin.setText(hora);
				}
			}
		}, mHora, mMinutos, false);
		timePickerDialog.show(); 
	}

	/*************************COMPARAR FECHAS**************************/

	public boolean compararFechas()
	{
		boolean exito = false;

		Date fecha_inicio = null;
		Date fecha_fin = null;
		try {
			// The pattern stops at minutes, so the appended ":00" is never parsed and the
			// comparison works to the minute. The local variables shadow the class's date fields.
			SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			fecha_inicio= formatoFecha.parse(edtFecha_inicio.getText().toString()+" "+txtHoraInicio.getText()+":00");
			fecha_fin= formatoFecha.parse(edtFecha_fin.getText().toString()+" "+txtHoraFin.getText()+":00");

			Log.e("fecha_inicio",fecha_inicio.getTime()+"");
			Log.e("fecha_fin",fecha_fin.getTime()+"");

			// Equal start and end times are accepted. A parse failure leaves exito false, so the check
			// fails.
			if(fecha_inicio.getTime()<=fecha_fin.getTime()){
				exito=true;
			}
		} catch (Exception e) {
			Log.e("exc",e.toString());
		}



		return exito;

	}


	/********************** VALIDACION FECHA Y HORA **************************/

	public Boolean isDate_hour(String fechax){
		// Returns true when the text begins with something the yyyy-MM-dd HH:mm pattern accepts.
		// SimpleDateFormat is lenient by default and parse ignores trailing text, so a month of 13
		// rolls over into the next year instead of failing. Only an unparseable start returns
		// false.
		try{
			SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date fecha= formatoFecha.parse(fechax);
			String fecha_text = formatoFecha.format(fecha);
			Log.e("fecha", fecha_text);
			return true;
		}catch(Exception e){
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity hides the soft keyboard for the focused view.
		// Returning true marks the event as handled.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(),0); 
		}
		return true;
	}

	// ----------------------INICIO DE CONEXION-------------------------------//
	public void sendInformation() {


		// Reads the three fields set by the caller. send_data_json must already be assigned, since
		// calling toString on a null field would throw.
		Utilities.sendInformation(methodInt,method,send_data_json.toString(),this);

	}

	/**
	 * Runs the scale lookup off the UI thread and fills the form when it finishes. It writes the
	 * activity's aux_eventos and hay_internet in the background, reads them in onPostExecute, and
	 * shows the activity's shared progress dialog while running.
	 */
	public class ConsultarInformacion extends AsyncTask<String, Void, Void> {

		private WebService connection;
		/**
		 * Opens the same "MyPreferences" file as the activity.
		 */
		private SharedPreferences sharedpreferences;
		private Activity activity;

		public ConsultarInformacion(Activity activity) {
			connection = new WebService();
			this.activity = activity;
			sharedpreferences = activity.getSharedPreferences("MyPreferences",
					Context.MODE_PRIVATE);
		}

		@Override
		protected void onPreExecute() {
			progress.setTitle("Descargando");
			progress.setMessage("Obteniendo Información del Ticket");
			// Cancelable, so the user can dismiss the dialog, but the task itself keeps running.
			progress.setCancelable(true);
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Reset first, so a failed or offline lookup leaves an empty array, which
			// onPostExecute treats as no data.
			aux_eventos = new JSONArray();

			String token = sharedpreferences.getString("TOKEN", null);

			if (thereIsInternet()) {

				// params is {url, method number, method name, json} as passed by
				// ConsultInformation. The service receives method number, token, current date,
				// method name and json, in that order.
				connection.setUrl(params[0]);
				// Asignar parametros
				String[] parameters = { params[1], token,
						Utilities.getDate(), params[2], params[3] };
				// Realizar consulta al servicio web
				JSONArray answer = connection.conectar(parameters);
				JSONObject aux2;

				try {
					// Obtener el mensaje y extraer el ticket
					aux2 = new JSONObject(answer.getJSONObject(0).getString(
							"mensaje"));

					Log.e("aux2",aux2.get("ticket").toString());
					if(!(aux2.get("ticket").toString()=="null")){
						Log.e("entre al if","ij");
						aux_eventos = new JSONArray(aux2.get("ticket").toString());
					}

				} catch (JSONException e) {
					Log.e("exc",e.toString());
				}
			} else {
				Log.e("no  hay internet", "pailas ");
				hay_internet = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Log.e("entre post", "pailas ");



			/*****METODO INTEGRACIÓN CON BÁSCULA --> CARGA DE DATOS A LOS CAMPOS***/

			if (!aux_eventos.isNull(0)) {

				try {
					Log.e("bascula",aux_eventos.getJSONObject(0).toString());

					weightTicket_in.setText("" + aux_eventos.getJSONObject(0).getString("peso_entrada"));
					weightTicket_out.setText("" + aux_eventos.getJSONObject(0).getString("peso_salida"));
					numberTicket.setText("" + aux_eventos.getJSONObject(0).getString("id_ticket"));
					edtFecha_inicio.setText(aux_eventos.getJSONObject(0).getString("fecha_entrada"));
					edtFecha_fin.setText(aux_eventos.getJSONObject(0).getString("fecha_fin"));

					// hora_entrada and hora_fin arrive as full date-times; characters 11-15 give
					// the HH:mm shown in the labels.
					textodehorainicio=aux_eventos.getJSONObject(0).getString("hora_entrada").substring(11,16);
					textodehorafin=aux_eventos.getJSONObject(0).getString("hora_fin").substring(11,16);
					txtHoraInicio.setText(textodehorainicio);
					txtHoraFin.setText(textodehorafin);

					// The material spinner is replaced by a one-item adapter, so tipo_material in
					// the saved ticket is the scale's value.
					String[] datos_material = {aux_eventos.getJSONObject(0).getString("tipo_material")};
					ArrayAdapter<String> adaptador_material = new ArrayAdapter<String>(activity,
							android.R.layout.simple_spinner_item,
							datos_material);


					Log.e("material",adaptador_material.toString());
					kindOfMaterial.setAdapter(adaptador_material);
					// Every input and the manual save button are locked, and the save button is
					// hidden, leaving btnSendBascula as the enabled action.
					weightTicket_in.setEnabled(false);
					weightTicket_out.setEnabled(false);
					numberTicket.setEnabled(false);
					kindOfMaterial.setEnabled(false);
					tpInicio.setEnabled(false);
					tpFin.setEnabled(false);
					txtHoraInicio.setEnabled(false);
					txtHoraFin.setEnabled(false);
					edtFecha_inicio.setEnabled(false);
					edtHora_inicio.setEnabled(false);
					edtFecha_fin.setEnabled(false);
					edtHora_fin.setEnabled(false);
					btnsaveTiket.setEnabled(false);
					btnsaveTiket.setVisibility(View.INVISIBLE);
					btnSendBascula.setEnabled(true);

					Editor editor = sharedpreferences.edit();
					// Set only after the fields are filled, so the save methods then record
					// integro_bascula as "Si".
					editor.putBoolean("INTEGRO_BASCULA", true);
					editor.commit();



				}

				catch (Exception e) {
					// A missing key or a short hour string stops the filling part-way, and the
					// locks and the flag below it are not applied.
					Log.e("ex",e.toString());
				}

			} else {
				Log.e("no_datos", "jiji");
				if (hay_internet) {
					Toast.makeText(activity,
							"No hay Datos de Integracion con Bascula", Toast.LENGTH_LONG).show();
				} else {

					Toast.makeText(
							activity,
							"En este momento no tiene internet, por tal motivo no podrá visualizar los datos del ticket",
							Toast.LENGTH_LONG).show();

				}

				// Even without data, the form is cleared and locked and INTEGRO_BASCULA is set
				// true, so a later save records "Si" with empty fields.
				String[] dato_vacio = { "" };
				ArrayAdapter<String> adaptador_vacio = new ArrayAdapter<String>(
						activity, android.R.layout.simple_spinner_item,
						dato_vacio);
				kindOfMaterial.setAdapter(adaptador_vacio);
				weightTicket_in.setEnabled(false);
				weightTicket_out.setEnabled(false);
				numberTicket.setEnabled(false);
				kindOfMaterial.setEnabled(false);
				edtFecha_inicio.setText("");
				edtHora_inicio.setText("");
				edtFecha_fin.setText("");
				edtHora_fin.setText("");

				edtFecha_inicio.setEnabled(false);
				edtHora_inicio.setEnabled(false);
				edtFecha_fin.setEnabled(false);
				edtHora_fin.setEnabled(false);
				btnsaveTiket.setEnabled(false);
				btnsaveTiket.setVisibility(View.INVISIBLE);
				btnSendBascula.setEnabled(true);
				Editor editor = sharedpreferences.edit();
				editor.putBoolean("INTEGRO_BASCULA", true);
				editor.commit();

			}

			// Reached after either branch, closing the dialog opened in onPreExecute.
			progress.dismiss();

		}

		private boolean thereIsInternet() {

			ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Counts as connected only when an active network exists and reports both available
			// and connected; getActiveNetworkInfo returns null when there is none.
			return cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isAvailable()
					&& cm.getActiveNetworkInfo().isConnected();
		}

	}// Fin de clase ConsultarInformacion

	// ----------------------FIN DE CONEXION-------------------------------//



	public void ConsultInformation(String numero_metodo, String nombre_metodo, String json) {
		// Execute arguments are the URL from the urlEventosGeoaseo resource, the method number,
		// the method name and the JSON body, matching the indices read in doInBackground.
		new ConsultarInformacion(this).execute(this.getResources().getString(R.string.urlEventosGeoaseo), numero_metodo, nombre_metodo, json);
	}

	public void logOut(View v) {
		// A local builder, separate from the adb field that callBascula reuses.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.logout_confirm));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) {
				JSONObject auxobject2 = new JSONObject();
				JSONArray auxjson;

				try {
					// The payload follows the ticket payload: a cerrar_sesion event with method
					// number 14 and the user id (with a fixed fallback when unset), then the first
					// TRUCK_INFO entry. The event time comes from getDate2 rather than getDate.
					auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
					send_data_json =  new JSONArray();
					methodInt="14";
					method="cerrar_sesion";

					auxobject2.put("fecha_hora_evento",Utilities.getDate2());
					auxobject2.put("metodo","cerrar_sesion");
					auxobject2.put("usuario", sharedpreferences.getString("USER_ID",  "14880479"));
					auxobject2.put("id", methodInt);

					send_data_json.put(auxobject2);
					send_data_json.put(auxjson.get(0));

					Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();


					// Only sends the event; the activity is not finished here.
					sendInformation();
				} catch (JSONException e) {
					// If TRUCK_INFO is not valid JSON, nothing is sent and no toast appears.
					e.printStackTrace();
				}
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		adb.show();
	}
}
