/*
 * Lets a truck crew start and finish an inoperability, record a mechanic's arrival and log out,
 * each only after a confirmation dialog. Each confirm handler builds a JSON array, sets the shared
 * methodInt, method and send_data_json fields, and then calls sendInformation, which passes all
 * three to Utilities.sendInformation. The state must survive the screen closing, so it is kept in
 * two preference files. "MyPreferences" holds the INOPERABILITY flag, the start time and the
 * mechanic's arrival. "InoperabilityPreferences" holds the detail text and the reason. On creation
 * both files are read to restore the buttons and fields, and the finish button is enabled only
 * after start has run or a running inoperability has been restored.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.GpsService;
import recursos.Utilities;

public class H_RegistrarInoperatividad extends Activity {

	// VARIABLE FOR FUNCIONALITY
	private SharedPreferences sharedpreferences;
	/**
	 * Holds only DETAIL and CASE for the open inoperability. saveInformation writes them when it
	 * starts, and deleteInformation wipes the whole file when it finishes.
	 */
	private SharedPreferences privatePreferences;
	/**
	 * The payload that the latest confirm handler built. sendInformation reads it, so each handler
	 * replaces it before the send.
	 */
	private JSONArray send_data_json;
	/**
	 * A pair of request codes set together just before each send: "61" with
	 * jsoninoperatividadinicio for start, "6" with inoperatividad for finish, and "14" with
	 * cerrar_sesion for log out.
	 */
	private String methodInt;
	private String method;
	/**
	 * The reason text. start takes it from the spinner, and a reopened screen takes it from CASE.
	 * finish sends it as "motivo", so a screen reopened without CASE sends "".
	 */
	private String inoperabilityCase;
	GpsService gps ;

	// VISUAL COMPONENTS
	private RadioGroup radioGroup;
	private EditText txtDetail;
	private TextView date;
	private Button btnStart;
	private Button btnFinish;
	private Button btnMechanicalArrival;

	/**
	 * The selected item's text becomes the reason. Choosing "Descanso" also turns off the
	 * mechanic's-arrival button once the inoperability starts.
	 */
	private Spinner spnMotivo;

	// DRAWABLES
	private Drawable btn_mechanical_arrival;
	private Drawable btn_mechanical_arrival_two;

	private Drawable btn_start_inoperability;
	private Drawable btn_start_inoperability_two;

	private Drawable btn_finish_inoperability;
	private Drawable btn_finish_inoperability_two;

	/*
	 * Initial method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h__registrar_inoperatividad);
		// Keeps the keyboard closed when the screen opens, even though txtDetail can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		inicializarComponentes();
	}

	/*
	 * Initialise components
	 */
	public void inicializarComponentes() {
		// Both preference files must be loaded and the views found before the checks below,
		// because those checks read the preferences and change the buttons.
		gps =  new GpsService(this.getBaseContext());
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		privatePreferences = getSharedPreferences("InoperabilityPreferences",
				Context.MODE_PRIVATE);

		// Finds the views and disables finish and mechanic's arrival. The button helpers below
		// dereference these fields, so this has to run first.
		identifyElements();

		inoperabilityCase = "";

		// Verify if the user has a started inoperability
		if (sharedpreferences.getBoolean("INOPERABILITY", false)) {
			// A running inoperability was found. The screen is put into its started state: finish
			// and mechanic enabled, start, detail and spinner locked, and the saved detail and
			// reason shown again.
			btnfinishtAvailable();
			blockElements();
			String detail = privatePreferences.getString("DETAIL", null);
			txtDetail.setText(detail);
			inoperabilityCase = privatePreferences.getString("CASE", "");
		}

		// Verify if the truck has a mechanical arrival
		if (sharedpreferences.getString("MECHANICAL_ARRIVAL", "No").equals("Si")) {
			btnMechanicalUnavailable();
		}

	}

	/*
	 * Start methods
	 */
	public void start(View v) {

		// Get the type of inoperability
		inoperabilityCase = spnMotivo.getSelectedItem().toString();

		// Nothing changes until the user confirms. Cancelling only dismisses the dialog.
		AlertDialog.Builder adb = new AlertDialog.Builder(H_RegistrarInoperatividad.this);
		adb.setTitle(getResources().getString(R.string.confirmStartInoperability));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Change colours in buttons
						btnfinishtAvailable();
						blockElements();
						Editor editor = sharedpreferences.edit();
						editor.putBoolean("INOPERABILITY", true);
						editor.putString("START_INOPERABILITY", Utilities.getDate());
						editor.commit();

						JSONObject infoInoperability = new JSONObject();
						JSONArray auxjson = new JSONArray();
						// Build the report of the user that is doing the
						// inoperability
						try {

							// The operators default to an empty array when none were selected.
							JSONArray operarios = new JSONArray(
									sharedpreferences.getString("SELECTED_OPERATORS", "[]"));
							send_data_json = new JSONArray();
							
							String datos_gps = gps.obtenerCoordenadas();

							String corx = "";
							String cory = "";

							// A coordinate string such as "4.6,-74.1" splits into latitud "4.6"
							// and longitud "-74.1". An empty string sends both as "". A non-empty
							// string without a comma throws at index 1, and the catch handles it.
							if (!datos_gps.equals("")) {
								corx = datos_gps.split(",")[0];
								cory = datos_gps.split(",")[1];
							}
							
							methodInt = "61";
							method = "jsoninoperatividadinicio";

							String user = sharedpreferences.getString("USER_ID", null);
							infoInoperability.put("hora_inicio_inoperatividad",
									sharedpreferences.getString("START_INOPERABILITY", ""));
							infoInoperability.put("usuario_reportante", user);
							infoInoperability.put("latitud", corx);
							infoInoperability.put("longitud", cory);
							infoInoperability.put("motivo", inoperabilityCase);
							infoInoperability.put("observacion", txtDetail.getText().toString());
							infoInoperability.put("fecha_evento", Utilities.getDate2());
							infoInoperability.put("placa", sharedpreferences.getString("PLACA", ""));
							infoInoperability.put("id", methodInt);
							infoInoperability.put("operarios", operarios);

							// The truck info is always the last element of the payload. Element 0
							// is read from it below, so an empty array makes get(0) throw, which
							// ends in the catch.
							auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));

							send_data_json.put(infoInoperability);
							
							
							int posCurrentRout = sharedpreferences.getInt("POS_CURRENT_ROUTE", -1);

							// -1, or a position past today's routes (kept from an earlier login),
							// means no current route. The payload is then the event plus the truck
							// info; otherwise the planned route at that index sits between them.
							JSONArray plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", "[]"));
							if (posCurrentRout >= 0 && posCurrentRout < plannedRoutes.length()){
								send_data_json.put(plannedRoutes.getJSONObject(posCurrentRout));
							}  
							send_data_json.put(auxjson.get(0));
							Log.e("REGIS_INO:Inicio", ""+send_data_json.toString());
							// The send happens inside the try, so any exception it throws also
							// clears the flag and closes the screen.
							sendInformation();
						} catch (Exception e) {
							// Nothing was sent: the inoperability is not started, and the screen
							// closes so that it opens again ready to start it.
							editor.putBoolean("INOPERABILITY", false);
							editor.commit();
							Toast.makeText(getApplicationContext(), "No fue posible iniciar la inoperatividad", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						// Save detail information
						editor.putString("DETAIL", txtDetail.getText().toString());
						// The detail and the reason go to "InoperabilityPreferences". They are
						// restored when the screen reopens, and finish sends them as
						// "observacion" and "motivo".
						saveInformation();
						// Verify the kind of inoperability
						if (inoperabilityCase.equals("Descanso")) {
							btnMechanicalUnavailable();
						} else {
							btnfinishtAvailable();
						}

					}
				});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.show();

	}

	/**
	 * This overloads Activity.finish() with a View parameter so a button can call it. Inside the
	 * dialog, the plain finish() call closes the screen.
	 */
	public void finish(View v) {
		AlertDialog.Builder adb = new AlertDialog.Builder(H_RegistrarInoperatividad.this);
		adb.setTitle(getResources().getString(R.string.confirmFinishInoperability));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Editor editor = sharedpreferences.edit();
						// The flag is cleared before the report is built, so a reopened screen
						// will not restore the finished inoperability. It is set again if the
						// report cannot be built.
						editor.putBoolean("INOPERABILITY", false);
						editor.commit();

						String user = sharedpreferences.getString("USER_ID", null);
						JSONObject infoInoperability = new JSONObject();

						try {
							methodInt = "6";
							method = "inoperatividad";
							JSONArray auxjson = new JSONArray(
									sharedpreferences.getString("TRUCK_INFO", "[]"));
							JSONArray operarios = new JSONArray(
									sharedpreferences.getString("SELECTED_OPERATORS", "[]"));

							infoInoperability.put("hora_inicio_inoperatividad",
									sharedpreferences.getString("START_INOPERABILITY", ""));
							infoInoperability.put("usuario_reportante", user);

							// The reason set in start, or restored with DETAIL on a reopened screen.
							infoInoperability.put("motivo", inoperabilityCase);
							infoInoperability.put("observacion",
									privatePreferences.getString("DETAIL", ""));
							infoInoperability.put("hora_fin_inoperatividad",
									Utilities.getDate());
							// These fields come from mechanicalArrival. Without a recorded arrival
							// they are "No" and null.
							infoInoperability.put("llegada_mecanico", sharedpreferences
									.getString("MECHANICAL_ARRIVAL", "No"));
							infoInoperability.put("fecha_llegada_mecanico",
									sharedpreferences.getString("DATE_MECHANICAL_ARRIVAL", null));
							infoInoperability.put("fecha_evento", Utilities.getDate2());
							infoInoperability.put("placa",
									sharedpreferences.getString("PLACA", ""));
							infoInoperability.put("id", methodInt);
							infoInoperability.put("operarios", operarios);

							// The payload has the same layout as in start: the event, then the
							// current planned route if its index is valid, then the truck info.
							send_data_json = new JSONArray();
							send_data_json.put(infoInoperability);
							int posCurrentRout = sharedpreferences.getInt("POS_CURRENT_ROUTE", -1);
							JSONArray plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", "[]"));
							if(posCurrentRout >= 0 && posCurrentRout < plannedRoutes.length()){
								send_data_json.put(plannedRoutes.getJSONObject(posCurrentRout));
							}

							send_data_json.put(auxjson.get(0));

							// These keys are removed only after the payload is complete. A later
							// inoperability then starts with no mechanic's arrival.
							editor = sharedpreferences.edit();
							editor.remove("MECHANICAL_ARRIVAL");
							editor.remove("DATE_MECHANICAL_ARRIVAL");
							editor.commit();

						} catch (JSONException e) {
							// Nothing is sent or deleted: the inoperability stays open, and the
							// user is told.
							editor.putBoolean("INOPERABILITY", true);
							editor.commit();
							Toast.makeText(getApplicationContext(), "No fue posible finalizar la inoperatividad", Toast.LENGTH_LONG).show();
							return;
						}

						// The payload is already complete, so clearing DETAIL and CASE afterwards
						// cannot change what is sent. Closing the screen afterwards means the next
						// opening starts fresh.
						sendInformation();
						deleteInformation();
						finish();
					}
				});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.show();

	}

	/**
	 * Records "Si" and a timestamp. Later, inicializarComponentes uses them to keep this button
	 * disabled, and finish reports them.
	 */
	public void mechanicalArrival(View v) {
		AlertDialog.Builder adb = new AlertDialog.Builder(H_RegistrarInoperatividad.this);
		adb.setTitle(getResources().getString(R.string.confirmMechanicalArrival));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Editor editor = sharedpreferences.edit();
						editor.putString("MECHANICAL_ARRIVAL", "Si");
						editor.putString("DATE_MECHANICAL_ARRIVAL", Utilities.getDate());
						editor.commit();

						btnMechanicalUnavailable();
					}

				});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.show();

	}

	/**
	 * The only path used to send anything. It reads the three shared fields, so these must be set
	 * before it is called.
	 */
	public void sendInformation() {
		Utilities.sendInformation(methodInt, method, send_data_json.toString(),
				H_RegistrarInoperatividad.this);
	}

	/**
	 * Must run after inoperabilityCase is set in start, or the previous reason would be stored as
	 * CASE.
	 */
	private void saveInformation() {
		Editor editor = privatePreferences.edit();
		editor.putString("DETAIL", txtDetail.getText().toString());
		editor.putString("CASE", inoperabilityCase);
		editor.commit();
	}

	private void deleteInformation() {
		Editor editor = privatePreferences.edit();
		editor.clear();
		editor.commit();
	}

	private void identifyElements() {
		txtDetail = (EditText) findViewById(R.id.txtDetail);
		btnStart = (Button) findViewById(R.id.btnStart);

		btnFinish = (Button) findViewById(R.id.btnFinish);
		btnMechanicalArrival = (Button) findViewById(R.id.btnMechanicalArrival);

		btnFinish.setEnabled(false);
		btnMechanicalArrival.setEnabled(false);

		spnMotivo = (Spinner) findViewById(R.id.spnMotivo);

	}

	/**
	 * Locks the inputs so that the reason and detail stay as they were when the inoperability
	 * started.
	 */
	private void blockElements() {
		btnStart.setEnabled(false);
		txtDetail.setEnabled(false);
		spnMotivo.setEnabled(false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed land here. The keyboard is hidden from whichever view has
		// focus, and the event is reported as handled.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = this.getCurrentFocus();
		if (focused != null) {
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
		return true;
	}

	public void logOut(View v) {

		AlertDialog.Builder adb = new AlertDialog.Builder(H_RegistrarInoperatividad.this);
		adb.setTitle(getResources().getString(R.string.logout_confirm));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Builds a [logout event, truck info] payload and sends it. A
						// JSONException only prints a stack trace, so nothing is sent and no
						// message is shown.
						JSONArray auxjson;
						JSONObject auxobject = new JSONObject();
						try {
							auxjson = new JSONArray(
									sharedpreferences.getString("TRUCK_INFO", null));
							send_data_json = new JSONArray();
							methodInt = "14";
							method = "cerrar_sesion";

							auxobject.put("fecha_hora_evento", Utilities.getDate2());
							auxobject.put("metodo", "cerrar_sesion");
							auxobject.put("usuario",
									sharedpreferences.getString("USER_ID", "12345678"));
							auxobject.put("id", methodInt);
							send_data_json.put(auxobject);
							send_data_json.put(auxjson.get(0));
							Toast.makeText(getApplicationContext(),
									"Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG)
									.show();

							sendInformation();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		adb.show();

	}

	/* Methods to interchange colors of buttons */
	/*
	 * To start an inoperability, the mechanical arrive and finish inoperability
	 * buttons should be available
	 */
	public void btnfinishtAvailable() {
		// Enables finish and mechanic's arrival with the blue style, and disables start with the
		// inverted style. Used both after start and when a running inoperability is restored.
		btnFinish.setBackgroundColor(getResources().getColor(R.color.blue1));
		btnFinish.setTextColor(getResources().getColor(R.color.white));
		btnFinish.setEnabled(true);

		btnMechanicalArrival.setBackgroundColor(getResources().getColor(R.color.blue1));
		btnMechanicalArrival.setTextColor(getResources().getColor(R.color.white));
		btnMechanicalArrival.setEnabled(true);

		btnStart.setBackgroundColor(getResources().getColor(R.color.white));
		btnStart.setTextColor(getResources().getColor(R.color.blue1));
		btnStart.setEnabled(false);
	}

	public void btnMechanicalUnavailable() {
		// Changes only the mechanic button. It is called after btnfinishtAvailable so that its
		// disabled state is the one that lasts.
		btnMechanicalArrival.setBackgroundColor(getResources().getColor(R.color.white));
		btnMechanicalArrival.setTextColor(getResources().getColor(R.color.blue1));
		btnMechanicalArrival.setEnabled(false);
	}

	/**
	 * Returns "latitude,longitude" from the last known GPS fix. It returns "" when the GPS
	 * provider is off, when there is no fix, or when IN_SESSION is false.
	 */
	public String obtenerDatosGps() {

		/**
		 * Obtenemos los datos de GPS
		 */

		String datos_gps = "";
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean ena = false;
		ena = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (ena == true) {
			Log.e("estado GPS encendido", "si");
			Location location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Log.e("LOC",""+location);
			sharedpreferences = getSharedPreferences("MyPreferences",
					Context.MODE_PRIVATE);
			boolean INSESSION = sharedpreferences.getBoolean("IN_SESSION", false);
			// Both conditions are needed: a fix with no session, or a session with no fix, still
			// gives "".
			if ((location != null) & INSESSION) {

				String latitud = String.valueOf(location.getLatitude());
				String longitud = String.valueOf(location.getLongitude());
				datos_gps = latitud + "," + longitud;

				Log.e("GPS", "datos_gps, latitud: " + datos_gps);

			} else {
				Log.e("GPS nulo", "si");
			}
		}
		return datos_gps;
	}

}
