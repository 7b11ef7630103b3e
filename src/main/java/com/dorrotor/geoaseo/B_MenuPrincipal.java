/*
 * Runs the main menu of a vehicle's work day, deciding what each button opens from flags in the
 * private "MyPreferences" store, where TRUCK_INFO holds a JSON array whose first object describes
 * the vehicle. onCreate opens the local backup database, checks whether GPS is transmitting,
 * starts services and then calls initialize_visual_controls, which binds the buttons and may
 * disable some or all of them. Starting the day passes an inspection flag and then a server check
 * of vehicle state in the inner ConsultarInformacion task, whose result leads into
 * iniciarDiaEvento. Logout, close-day and backup build a payload in the shared send_data_json
 * field, set method and methodInt, and pass them to Utilities.sendInformation.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.BackUpDataSource;
import recursos.ConsultarInformacionVehiculo;
import recursos.Utilities;
import recursos.WebService;

public class B_MenuPrincipal extends Activity {

	/**
	 * bloquearMenu disables all five buttons; initialize_visual_controls can also disable
	 * btn_create_route and btn_operational_inspection on their own.
	 */
	private ImageButton btn_team_of_work, btn_start_day, btn_create_route,
			btn_close_day, btn_operational_inspection;

	/**
	 * userName is looked up only in landscape orientation, so it stays null in portrait.
	 */
	private TextView userName, date;

	/**
	 * Shared builder created in initialize_visual_controls and reused by closeDay; the other
	 * dialogs use local builders that shadow this field.
	 */
	private AlertDialog.Builder adb;

	/**
	 * Remote operation name and numeric id for the next request; every sending path assigns both
	 * just before it sends, because the fields are shared.
	 */
	private String method, methodInt;
	private SharedPreferences sharedpreferences;

	/**
	 * Alternate images swapped onto buttons when they are disabled.
	 */
	private Drawable d_team_of_work_two, d_start_day_two, d_create_route_two,
			d_close_day_two, d_operational_inspection_two;

	/**
	 * Request payload, rebuilt from a new empty array by each path that sends.
	 */
	private JSONArray send_data_json;

	/**
	 * Holds POS_CURRENT_ROUTE as read by closeDay, where -1 means no route has been stored.
	 */
	private int posCurrentRout;

	private BackUpDataSource dataBase;
	/**
	 * Single dialog that ConsultarInformacion shows in onPreExecute and dismisses in
	 * onPostExecute.
	 */
	private ProgressDialog progress;

	/**
	 * Set by operationalInspection when vehicle data must be entered first; onResume consumes it
	 * to open the inspection once that data is validated.
	 */
	private boolean datos_vehiculo_inspeccion_operacional = false;
	AlertDialog alert = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b__menu_principal);

		// ConsultarInformacion opens the same preferences file by this name, so the two must
		// match.
		sharedpreferences = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		
		// Opened here and closed in onDestroy; sendBackup reads stored routes from it.
		dataBase = new BackUpDataSource(this);
		dataBase.open();
		
		progress = new ProgressDialog(this);
		
		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		//Se debe verificar si esta transmitiendo su posicion
		if (!sharedpreferences.getBoolean("GPS_ACTIVE", false)) {
			//Mostrar mensaje
			Utilities.showAlert(this, "El GPS de su vehículo no está transmitiendo, " +
					"por favor informe al Área de Mantenimiento.");

			
			// Only reached when GPS_ACTIVE is false: after the transmission warning, the user is
			// also offered the location settings if the device's GPS provider is off.
			if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
				AlertDialog.Builder builder = new AlertDialog.Builder( this );
		        builder.setMessage( "El sistema GPS está desactivado ¿Desea activarlo?" )
		               .setCancelable( false )
		               .setPositiveButton( "Si", new DialogInterface.OnClickListener() {
		                   public void onClick( final DialogInterface dialog, final int id ) {
		                	   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                   }
		               } )
		               .setNegativeButton( "No",  new DialogInterface.OnClickListener() {
		                   public void onClick( final DialogInterface dialog, final int id ) {
		                        dialog.cancel();
		                   }
		               } );
		        alert = builder.create();
		        alert.show();

		    }
			
			// SaveGPS is started only when GPS_ACTIVE is false, while eventoTimer below is started
			// on every creation.
			Intent msgIntent = new Intent(this, SaveGPS.class);
			startService(msgIntent);
		}
		
		Intent msgIntent = new Intent(this, eventoTimer.class);
		startService(msgIntent);
		
		// Runs last, so the preferences and progress dialog it relies on already exist.
		initialize_visual_controls();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background; every key is still passed to super
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			moveTaskToBack(true);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		dataBase.close();
		super.onDestroy();
	}

	/**
	 * If NOTIFICAR_LLEGADABASE is true, the user is first asked about registering base arrival:
	 * yes opens E_MenuCiclo without logging out, no goes on to the logout confirmation in
	 * CerrarSesion.
	 */
	public void logOut(View v) {
		boolean notificaLLegadaBase = sharedpreferences.getBoolean(
				"NOTIFICAR_LLEGADABASE", false);

		if (notificaLLegadaBase) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("¿Desea registrar llegada base?");
			adb.setPositiveButton(
					getResources().getString(R.string.confirm_button_1),
					new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Intent intent = new Intent(getBaseContext(),
									E_MenuCiclo.class).addFlags(
									Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
			adb.setNegativeButton(
					getResources().getString(R.string.confirm_button_2),
					new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							CerrarSesion();
						}
					});
			adb.show();
		} else {
			CerrarSesion();
		}
	}

	private void CerrarSesion() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.logout_confirm));
		adb.setPositiveButton(
				getResources().getString(R.string.confirm_button_1),
				new OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						// On confirmation the payload becomes a two-element array, the event
						// object with id "14" followed by the first TRUCK_INFO object; usuario
						// falls back to "12345678" when USER_ID is absent.
						JSONObject auxobject = new JSONObject();
						JSONArray auxjson;
						try {
							auxjson = new JSONArray(
									sharedpreferences.getString(
											"TRUCK_INFO", null));

							send_data_json = new JSONArray();
							methodInt = "14";
							method = "cerrar_sesion";

							auxobject.put("fecha_hora_evento",
									Utilities.getDate2());
							auxobject.put("metodo", "cerrar_sesion");
							auxobject.put("usuario", sharedpreferences.getString("USER_ID",
									"12345678"));
							auxobject.put("id", methodInt);
							send_data_json.put(auxobject);
							send_data_json.put(auxjson.get(0));//aqui envio los datos del vehiculo

							Toast.makeText(getApplicationContext(),
									"Cerrando sesión, espera unos segundos",
									Toast.LENGTH_LONG).show();
							// Relies on methodInt, method and send_data_json having just been set
							// above.
							sendInformation();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		adb.setNegativeButton(
				getResources().getString(R.string.confirm_button_2),
				new OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}

				});
		adb.show();
	}

	public void setOperators(View v) {
		Intent intent = new Intent(this, C_GrupoTrabajo.class).addFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 10 is checked in onActivityResult, which reopens this screen when it
			// returns result 1.
			startActivityForResult(intent, 10);
	}

	/**
	 * For the three listed companies the inspection flag is forced true, so they pass the
	 * inspection gate. Once VALIDACIONVEHICULOOPERACIONAL is set, later presses go straight to
	 * iniciarDiaEvento without asking the server.
	 */
	public void startDay(View v) {//iniciar dia
		if(sharedpreferences.getString("EMPRESA_RECOLECCION", "Otro").equals("Tecniamsa") || sharedpreferences.getString("EMPRESA_RECOLECCION", "Otro").equals("Futuraseo") || sharedpreferences.getString("EMPRESA_RECOLECCION", "Otro").equals("Aguasdelnorte")){
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putBoolean("INSPECCIONOPERACIONALREALIZADO", true);
			editor.commit();
		}
		
		if(sharedpreferences.getBoolean("INSPECCIONOPERACIONALREALIZADO", false)){
			if(sharedpreferences.getBoolean("VALIDACIONVEHICULOOPERACIONAL", false)){
				iniciarDiaEvento();
			}else{
				JSONArray arrayEvento = new JSONArray();
				JSONObject objevento= new JSONObject();
				
				send_data_json = new JSONArray();
				// Payload is [{placa, numero_interno}]; if TRUCK_INFO is "[]" or lacks either key,
				// the exception is only printed and the request below is still sent, with an empty
				// array.
				try {
					JSONArray infoVehiculo = new JSONArray(
							sharedpreferences.getString("TRUCK_INFO", "[]"));
					String placa = infoVehiculo.getJSONObject(0).getString("placa");
					String numeroInterno = infoVehiculo.getJSONObject(0).getString("numero_interno");
				
					objevento.put("placa", placa);
					objevento.put("numero_interno", numeroInterno);
					send_data_json.put(objevento);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				methodInt = "67";
				method = "json_retornar_estado_vehiculo";
				// Parameter order url, id, method, payload matches params[0] to params[3] in
				// doInBackground.
				new ConsultarInformacion(this).execute(
						getResources().getString(R.string.urlEventosGeoaseo),
						methodInt, method, send_data_json.toString());
			}
		}else{
			Toast.makeText(getApplication().getBaseContext(), "No ha registrado la inspección del" +
							" vehículo. Por favor regístrela para Iniciar el día", Toast.LENGTH_LONG).show();
		}
	}

	public void createRoute(View v) {
		startActivity(new Intent(getBaseContext(), I_CrearRuta.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Chooses the next screen from TRUCK_INFO's first object, after making sure it has a driver
	 * departure time; each read treats a thrown exception as the key being missing.
	 */
	public void iniciarDiaEvento(){
		
		String hora_inicio;
		
		// hora_inicio is read only to test presence; getString throws when the key is absent,
		// which clears the flag.
		boolean existe_hora_inicio = true;
		try{
		JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", "[]"));
		hora_inicio = auxjson.getJSONObject(0).getString(
				"hora_salida_conductor");}catch(Exception exc) { existe_hora_inicio = false;	}
		
		// Stores FECHA_INICIO_CONDUCTOR, or the current date if that is absent, as the departure
		// time, then writes the whole array back to TRUCK_INFO.
		if (!existe_hora_inicio) {
			try{
			JSONArray truckInformation = new JSONArray(
					sharedpreferences.getString("TRUCK_INFO", ""));
			truckInformation.getJSONObject(0).put("hora_salida_conductor",
					sharedpreferences.getString("FECHA_INICIO_CONDUCTOR",
							Utilities.getDate()));
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("TRUCK_INFO", truckInformation.toString());
			editor.commit();}catch(Exception exc) {}
		}
		
		// -1 stays whenever getInt throws for a missing or non-numeric key. For example,
		// nuevo_horometro 1200 with salida_base_horometro 1250 opens E_MenuCiclo; 1200 without
		// salida_base_horometro sets CYCLE_STAGE to "menu" and opens D_RegistrarDatosVehiculo; no
		// nuevo_horometro opens that form without touching CYCLE_STAGE.
		int newOrometer = -1;
		int salida_base = -1;
		
		try{
		JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", ""));
		newOrometer = auxjson.getJSONObject(0).getInt(
				"nuevo_horometro");}catch(Exception exc) {}
		
		if (newOrometer != -1) {
			//Preguntar si tiene salida_base_horometro
			try{
			JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", ""));
			salida_base = auxjson.getJSONObject(0).getInt(
					"salida_base_horometro");}catch(Exception e) {}

			//Si tine -> abrir menú de ciclo
			if (salida_base != -1) {
				startActivity(new Intent(getBaseContext(),
						E_MenuCiclo.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else {
				//Si no tine -> abrir formulario de salida
				// base horometro, llegada base horometro
				SharedPreferences.Editor editor = sharedpreferences.edit();
				// Unlike operationalInspection, which writes "inspeccion_operacional" before
				// opening the same form.
				editor.putString("CYCLE_STAGE", "menu");
				editor.commit();
				
				startActivity(new Intent(getBaseContext(),
						D_RegistrarDatosVehiculo.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		} else {
			// Abrir actividad de horometro
			startActivity(new Intent(getBaseContext(),
					D_RegistrarDatosVehiculo.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
	
	/**
	 * Closing the day requires a stored route position. Because adb is shared, title and buttons
	 * are set again on every call before showing.
	 */
	public void closeDay(View v) {
		//Verifica la posición del almacenador con un valor por defecto de -1.
		//El cual indica que la variable no ha sido inicializada.
		posCurrentRout = sharedpreferences.getInt(
				"POS_CURRENT_ROUTE", -1);
		if (posCurrentRout == -1) {
			//Muestra el mensaje indicando que no puede finalizar día.
			Utilities.showAlert(this, "DEBE HABER LIMPIADO UNA RUTA PARA FINALIZAR DIA");
		} else {
			adb.setTitle(getResources().getString(R.string.AreYouSureCloseDay));
			adb.setPositiveButton(
					getResources().getString(R.string.confirm_button_1),
					new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							String selectedOperators = sharedpreferences.getString("SELECTED_OPERATORS", "[]");
							String nombre,hora_i, hora_f, horaFin;
							horaFin =  Utilities.getDate();
							// SELECTED_OPERATORS defaults to "[]", so this test always passes.
							if (selectedOperators != null) {
								try {
									JSONArray savedOperators = new JSONArray(selectedOperators);

									JSONArray conduc =  new JSONArray(
											sharedpreferences.getString("TRUCK_INFO", "[]"));
									nombre = sharedpreferences.getString("USER_NAME", "");
									hora_i = conduc.getJSONObject(0).getString(
											"hora_salida_conductor");
									hora_f = horaFin;
									
									// The driver is appended as one more operator entry, starting
									// at TRUCK_INFO's hora_salida_conductor and ending now.
									JSONObject conductor = new JSONObject();
									conductor.put("nombre", nombre);
									conductor.put("hora_inicio", hora_i);
									conductor.put("hora_fin", hora_f);
									
									
									savedOperators.put(conductor);
									
									//ingresando hora fin a los operarios que no la tienen
									for(int i = 0; i<savedOperators.length(); i++){
										if ( savedOperators.getJSONObject(i).getString("hora_fin").equals("") ){
											savedOperators.getJSONObject(i).put("hora_fin", horaFin);
										}
									}
									SharedPreferences.Editor editor = sharedpreferences.edit();
									// The completed list goes under OPERARIOS_NUEVO;
									// SELECTED_OPERATORS itself is left unchanged.
									editor.putString("OPERARIOS_NUEVO", savedOperators.toString());
									editor.commit();

									bloquearMenu();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							// Runs whether or not the block above failed.
							verificarTiempoOperarios();
						}
					});
			adb.setNegativeButton(
					getResources().getString(R.string.confirm_button_2),
					new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}

					});
			adb.show();
		}
	}

	/**
	 * registro_combustible equal to "0" opens the plain fuel form; any other value asks first and
	 * opens the chip variant. A missing TRUCK_INFO or key ends in the catch and nothing opens.
	 */
	public void registerGas(View v) {
		//Abre el registro de combustible
		try {
			if (new JSONArray(sharedpreferences.getString("TRUCK_INFO", "[]"))
					.getJSONObject(0).getString("registro_combustible")
					.equals("0")) {
				startActivity(new Intent(getBaseContext(),
						K_RegistrarCombustible.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("¿Desea iniciar combustible?");
				adb.setPositiveButton(
						getResources().getString(R.string.confirm_button_1),
						new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(getBaseContext(),
										K_RegistrarCombustible_Chip.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
							}
						});
				adb.setNegativeButton(
						getResources().getString(R.string.confirm_button_2),
						new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						});
				adb.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void registrarNovedad(View v) {
		//Abre el registro de novedades
		startActivity(new Intent(getBaseContext(), N_Registrar_Novedad.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void verificarTiempoOperarios() {
		startActivity(new Intent(getBaseContext(), P_verificarTiempoOperarios.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP));

	}

	public void registerToll(View v) {
		//Abre el registro de peaje.
		startActivity(new Intent(getBaseContext(), L_RegistrarPeaje.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * With the inspection already flagged done the inspection opens at once; otherwise the vehicle
	 * data form comes first and onResume opens the inspection afterwards.
	 */
	public void operationalInspection(View v) {
		//Abre la inspección operacional.
		
		//Primero verifica que los datos del vehículo estén completos.
		if(sharedpreferences.getBoolean("INSPECCIONOPERACIONALREALIZADO", false)){
			enviar_inspeccion_operacional();
		}else{
			datos_vehiculo_inspeccion_operacional = true;
			
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putString("CYCLE_STAGE", "inspeccion_operacional");
			editor.commit();
			
			startActivity(new Intent(getBaseContext(), D_RegistrarDatosVehiculo.class)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		
		
	}
	
	public void enviar_inspeccion_operacional(){
		Intent intent = new Intent(this, Q_inspeccion_operacional.class);
		startActivity(intent);
	}
	
	/**
	 * DATOS_VEHICULO_VALIDO is reset as soon as it is seen, so it triggers at most once, and it
	 * opens the inspection only if this instance set the pending field.
	 */
	@Override
	protected void onResume() {
		//Este método es llamado cuando se vuelve de una actividad.

		//Si los datos del vehículo están cargados, se abre la inspección operacional
		
		if(sharedpreferences.getBoolean("DATOS_VEHICULO_VALIDO", false)){//se validaron correctamente los datos antes de entrar a la inspección operacional
			SharedPreferences.Editor editor = sharedpreferences.edit();
			editor.putBoolean("DATOS_VEHICULO_VALIDO", false);
			editor.commit();
			
			if(datos_vehiculo_inspeccion_operacional){
				datos_vehiculo_inspeccion_operacional = false;
				enviar_inspeccion_operacional();
			}
		}
		super.onResume();
	}

	/**
	 * Both branches below send the "enviar_backup_pendiente" request; local routes only decide
	 * which message is shown.
	 */
	public void sendBackup(View v) {
		//Envía la información del backup solo si hay internet.
		if(thereIsInternet()){
			// The message is chosen only by whether local routes exist; with them it is shown once
			// the server has taken the "enviar_backup_pendiente" request below, which is sent in
			// both cases.
			JSONArray stored = dataBase.getAllRoutes();
			// Stays null when there are no stored routes, and is passed that way as the success
			// message.
			String enviado = null;

			if (stored.length() > 0) {
				enviado = "El backup pendiente fue enviado correctamente";
			} else {
				Toast.makeText(getApplicationContext(),
						"No tiene backup pendiente por enviar",
						Toast.LENGTH_LONG).show();
			}


			JSONObject auxobject = new JSONObject();
			JSONArray auxjson;
			try {
				send_data_json = new JSONArray();

				// Payload is [{fecha_hora_evento, metodo}, first TRUCK_INFO object], sent with id
				// "65".
				auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
				
				auxobject.put("fecha_hora_evento", Utilities.getDate());
				auxobject.put("metodo", "enviar_backup_pendiente");
				send_data_json.put(auxobject);
				send_data_json.put(auxjson.get(0));
				
				methodInt = "65";
				method = "jsonbackuppendiente";
				Utilities.sendInformation(methodInt, method, send_data_json.toString(), this, enviado);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Toast.makeText(getApplicationContext(),
					"Actualmente no tiene internet, por favor verifique su conexión e inténtelo nuevamente",
					Toast.LENGTH_LONG).show();
		}
	}
	
	public void verUbicacion(View v) {
		Intent intent = new Intent(this, M_VisualizarMapa.class);
		
		startActivity(intent);
	}
	
	public void visualizarBackup(View v) {
		Intent intent = new Intent(this, visualizar_backup.class);
		
		startActivity(intent);
	}
	
	/**
	 * Uses the overload without a success message, with the fields set by the caller.
	 */
	public void sendInformation() {
		Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
	}

	public void initialize_visual_controls() {
		adb = new AlertDialog.Builder(this);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			userName = (TextView) findViewById(R.id.userName);
			String usermane = sharedpreferences.getString(
					"USER_NAME", "Jhon Doe");

			String vehiculo = sharedpreferences.getString("PLACA", "") + " - "
					+ sharedpreferences.getString("NUMERO_INTERNO", "");
			// Names over 20 characters are cut to their first 20; a 25-character name shows those
			// 20 followed by " - PLACA - NUMERO_INTERNO".
			if (usermane.length() > 20) {
				userName.setText(usermane.substring(0, 20) + " - "
						+ vehiculo);
			} else {
				userName.setText(usermane + " - " + vehiculo);
			}
		}

		/**
		 * <p>
		 * Creacion de botones y cargar drawables
		 */
		btn_team_of_work = (ImageButton) findViewById(R.id.btn_team_of_work);
		d_team_of_work_two = getResources().getDrawable(
				R.mipmap.btn_team_of_work_two);

		btn_start_day = (ImageButton) findViewById(R.id.btn_start_day);
		d_start_day_two = getResources().getDrawable(
				R.mipmap.btn_start_day_two);

		btn_create_route = (ImageButton) findViewById(R.id.btn_create_route);
		d_create_route_two = getResources().getDrawable(
				R.mipmap.btn_create_route_two);

		btn_operational_inspection = (ImageButton) findViewById(R.id.btn_operational_inspection);
		d_operational_inspection_two = getResources().getDrawable(
				R.mipmap.btn_operational_inspection_two);

		// Respel companies cannot create routes, so that button is disabled from the start.
		if (sharedpreferences.getString("TIPO_EMPRESA", "").equals("Respel")) {
			btn_create_route.setImageDrawable(d_create_route_two);
			btn_create_route.setEnabled(false);
		}

		// Same three companies that startDay marks as inspected, so their inspection button is
		// disabled.
		if(sharedpreferences.getString("EMPRESA_RECOLECCION", "Otro").equals("Tecniamsa") || sharedpreferences.getString("EMPRESA_RECOLECCION", "Otro").equals("Futuraseo") || sharedpreferences.getString("EMPRESA_RECOLECCION", "Otro").equals("Aguasdelnorte")){
			btn_operational_inspection.setImageDrawable(d_operational_inspection_two);
			btn_operational_inspection.setEnabled(false);
		}
		
		btn_close_day = (ImageButton) findViewById(R.id.btn_close_day);
		d_close_day_two = getResources().getDrawable(
				R.mipmap.btn_close_day_two);

		// Keeps every button disabled on creation whenever CLOSE_DAY is true; this needs all five
		// buttons and drawables bound above.
		if (sharedpreferences.getBoolean("CLOSE_DAY", false)) {
			bloquearMenu();
		}

		// Si el GPS no está transmitiendo, se consulta la información del vehículo
		if (!sharedpreferences.getBoolean("GPS_ACTIVE", false)) {
			try {
				send_data_json = new JSONArray();
				send_data_json.put(new JSONArray(sharedpreferences.getString(
						"TRUCK_INFO", null)).get(0));

				method = "json_tecni_informacion_vehiculo";
				methodInt = "90";
				
				ConsultarInformacionVehiculo infoVehiculo = new ConsultarInformacionVehiculo(this);

				infoVehiculo.execute(getResources().getString(R.string.urlEventosGeoaseo),
								methodInt, method, send_data_json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Must run after initialize_visual_controls has bound the buttons and loaded the drawables, or
	 * these fields are still null.
	 */
	public void bloquearMenu(){
		btn_team_of_work.setImageDrawable(d_team_of_work_two);
		btn_team_of_work.setEnabled(false);

		btn_start_day.setImageDrawable(d_start_day_two);
		btn_start_day.setEnabled(false);

		btn_create_route.setImageDrawable(d_create_route_two);
		btn_create_route.setEnabled(false);

		btn_close_day.setImageDrawable(d_close_day_two);
		btn_close_day.setEnabled(false);

		btn_operational_inspection.setImageDrawable(d_operational_inspection_two);
		btn_operational_inspection.setEnabled(false);
	}

	//Determina si existe una conexión a internet.
	private boolean thereIsInternet() {
		// All three conditions must hold; getActiveNetworkInfo is queried anew for each.
		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Consulta el estado del vehículo antes de iniciar el día.
	 */
	public class ConsultarInformacion extends AsyncTask<String, Void, Void> {
		/**
		 * Inner class, so it uses the enclosing progress dialog, thereIsInternet and
		 * iniciarDiaEvento.
		 */
		private WebService connection = new WebService();
		/**
		 * Parsed vehicle state, with -1 meaning no usable answer.
		 */
		private int estadoVehiculo;
		private Activity activity;
		private Boolean hayInternet = true;
		private SharedPreferences sharedpreferences;
		
		public ConsultarInformacion(Activity activity) {
			this.activity = activity;
			sharedpreferences = activity.getSharedPreferences(
					"MyPreferences", Context.MODE_PRIVATE);
		}

		@Override
		protected void onPreExecute() {
			progress.setTitle("Descargando");
			progress.setMessage("Obteniendo informacion del vehiculo");
			progress.setCancelable(true);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			// A missing TOKEN is passed on as null.
			String token = sharedpreferences.getString("TOKEN", null);
			if(thereIsInternet()){
				connection.setUrl(params[0]);
				// Order sent to the web service: id, token, timestamp, method name, payload.
				String[] parameters = { params[1], token, Utilities.getDate(),
						params[2], params[3] };
				JSONArray answer = connection.conectar(parameters);
				
				try {
					// mensaje is itself a JSON array in text form; the estado of its first element
					// is parsed as an int, so "[{\"estado\":\"3\"}]" gives 3. An empty mensaje or
					// any exception gives -1.
					if(!answer.getJSONObject(0).getString("mensaje").equals("")){
						estadoVehiculo = Integer.parseInt(new JSONArray(answer.getJSONObject(0).getString("mensaje"))
								.getJSONObject(0).getString("estado"));
					}else{
						estadoVehiculo=-1;
					}
				} catch (Exception e) {
					Log.e("exc_cons_veh", e.toString());
					estadoVehiculo=-1;
				}
			}else{
				hayInternet = false;
				estadoVehiculo=-1;
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			progress.dismiss();
			// With -1 nothing follows beyond the no-internet notice; 3 reports maintenance, 4
			// reports a critical inspection alert, and any other state starts the day and sets
			// VALIDACIONVEHICULOOPERACIONAL.
			if(!hayInternet) 
				Toast.makeText(
						getApplicationContext(),
						"Actualmente no tiene internet, por favor verifique su conexión e inténtelo nuevamente",
						Toast.LENGTH_LONG).show();
			if(estadoVehiculo!=-1)
				if(estadoVehiculo == 3)
					Toast.makeText(getApplication().getBaseContext(), "El vehículo" +
							" está en mantenimiento, deberá ser habilitado para continuar"
							, Toast.LENGTH_LONG).show();
				else if(estadoVehiculo==4){
					Toast.makeText(getApplication().getBaseContext(), "El vehículo no " +
							"podrá iniciar día hasta que sea autorizado por el mecánico, " +
							"debido a que genero alerta en un aspecto crítico en la inspección preoperacional"
						, Toast.LENGTH_LONG).show();
				}
				else{
					iniciarDiaEvento();
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putBoolean("VALIDACIONVEHICULOOPERACIONAL", true);
					editor.commit();
				}
		}
	}

	/**
	 * Only result code 1 from request 10 reopens the work team screen, again for a result; every
	 * other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Valida la creación del grupo de trabajo
		if(requestCode == 10 && resultCode == 1){//caso de crear grupo de trabajo
			Intent intent = new Intent(this, C_GrupoTrabajo.class);
			startActivityForResult(intent, 10);
		}
	}
}
