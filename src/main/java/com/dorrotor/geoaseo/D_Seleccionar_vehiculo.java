/*
 * Lets a driver pick a vehicle from the truck list cached in shared preferences under TRUCK_LIST
 * and narrow it by internal number. The "Metodo" extra chooses what a pick does: 1 asks for
 * confirmation and then posts a vehicle-change event to the web service through ChangeTruck, and 2
 * stores the pick as the second transfer vehicle and returns result 4. Data flows from
 * inicializarComponentes, which loads the full list, through onQueryTextChange, which rebuilds the
 * shown subset, to onItemClick, which reads plate and internal number from that subset and calls
 * cambiarVehiculo. The confirm handler must fill method, methodInt and send_data_json before
 * sendInformation reads them.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;
import recursos.WebService;

public class D_Seleccionar_vehiculo extends Activity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
	private SharedPreferences sharedpreferences;
	private String placa;
	/**
	 * The subset currently shown in the list. Row positions index into this array, so it must
	 * always be the array the adapter was built from.
	 */
	private JSONArray listaVehiculosMostrar;
	/**
	 * The full truck list. It is never filtered, so each search starts again from every vehicle.
	 */
	private JSONArray jsonListTruck;
	private ListView listTruck;
	private JSONObject TRUCK_INFO;
	private Button btn_accion;
	private AlertDialog.Builder adb;
	/**
	 * 1 means change vehicle and 2 means transfer. Any other value passes every check in
	 * cambiarVehiculo and then does nothing.
	 */
	private int Metodo;
	private ProgressDialog progress;
	private String method;
	private String methodInt;
	private JSONArray send_data_json;
	private String numeroInterno;
	private TextView txtBuscarVehiculo;
	private SearchView vBuscarVehiculo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.d__seleccionar_vehiculo);
		inicializarComponentes();
	}

	public void inicializarComponentes() {
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		placa = "";
		numeroInterno = "";
		listTruck = (ListView) findViewById(R.id.ListTruck);
		listTruck.setOnItemClickListener(this);
		adb = new AlertDialog.Builder(this);
		progress = new ProgressDialog(this);
		vBuscarVehiculo = (SearchView) findViewById(R.id.searchView);
		vBuscarVehiculo.setOnQueryTextListener(this);
		// Looks up the SearchView's inner text field by the platform id
		// "android:id/search_src_text" so its hint, size and colour can be set.
		txtBuscarVehiculo = (TextView) findViewById(vBuscarVehiculo.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
		txtBuscarVehiculo.setHint("Buscar");
		txtBuscarVehiculo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar));
		txtBuscarVehiculo.setTextColor(getResources().getColor(R.color.white));
		Bundle extras = getIntent().getExtras();
		// A missing "Metodo" key gives 0, which matches neither branch.
		Metodo = extras.getInt("Metodo");
		try {
			// Metodo
			// 1.-Cambiar Vehiculo 2.-Transbordo
			jsonListTruck = new JSONArray(sharedpreferences.getString("TRUCK_LIST", "[]"));
			// Both fields start out as the same array. Filtering later assigns a new array here,
			// so jsonListTruck keeps every entry.
			listaVehiculosMostrar = jsonListTruck;
			diaplayListAllTrucks();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds one label per shown entry, in the form "Número: <interno>\nPlaca: <placa>". An entry
	 * missing either key throws and gets no label.
	 */
	private void diaplayListAllTrucks() {
		List<String> lstNames = new ArrayList<String>();
		for (int i = 0; i < listaVehiculosMostrar.length(); i++) {
			try {
				lstNames.add("Número: " + listaVehiculosMostrar.getJSONObject(i).getString("numero_interno2") + "\nPlaca: "
						+ listaVehiculosMostrar.getJSONObject(i).getString("placa2"));
			} catch (JSONException e) {
			}
		}

		// The only reason to override getView is to apply the list text size. Each row's text is
		// set again from lstNames.
		ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstNames) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);

				tv.setText(lstNames.get(position));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));

				return view;
			}
		};
		listTruck.setAdapter(adapter);

	}

	/**
	 * Checks run in this order: connectivity, then that a vehicle was picked, then that its plate
	 * differs from the current truck's, then the Metodo branch. The first check that fails shows
	 * its Toast and stops.
	 */
	public void cambiarVehiculo() {
		if (thereIsInternet()) {
			try {
				JSONArray sharedTruck = new JSONArray(sharedpreferences.getString("TRUCK_INFO", "[]"));
				// The current vehicle is the first element of TRUCK_INFO. With the default "[]"
				// this throws and is caught below, so nothing is shown.
				TRUCK_INFO = sharedTruck.getJSONObject(0);
				if (!placa.equals("") && !numeroInterno.equals("")) {
					// Only plates are compared. If the current plate is "ABC123" and "ABC123" is
					// picked, the same-vehicle Toast appears.
					if (!TRUCK_INFO.getString("placa").equals(placa)) {
						if (Metodo == 1) {
							adb.setTitle(getResources().getString(R.string.alertMensaje));
							try {
								adb.setMessage("¿Está seguro que desea cambiar del vehiculo de placa " + TRUCK_INFO.getString("placa")
										+ " al vechiculo de placa " + placa);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										try {
											JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
											JSONArray auxRutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", null));
											// With the default -1, getJSONObject(position) throws,
											// the event is not sent and the dialog closes.
											int position = sharedpreferences.getInt("POS_CURRENT_ROUTE", -1);

											// The payload is built in this order: the event
											// descriptor, then the current planned route, then the
											// current truck info.
											send_data_json = new JSONArray();
											method = "cambiar_vehiculo";
											// "18" is sent as the event's "id" field and also as
											// the first web service parameter.
											methodInt = "18";
											JSONObject auxobject = new JSONObject();

											auxobject.put("fecha_hora_evento", Utilities.getDate());
											auxobject.put("metodo", "cambiar_vehiculo");
											auxobject.put("id", methodInt);
											auxobject.put("conductor", sharedpreferences.getString("USER_ID", "SIN_USUARIO"));
											auxobject.put("vehiculo_destino_placa", placa);
											auxobject.put("vehiculo_destino_interno", numeroInterno);
											send_data_json.put(auxobject);
											send_data_json.put(auxRutes.getJSONObject(position));
											send_data_json.put(auxjson.get(0));
											sendInformation();
										} catch (JSONException e) {
											e.printStackTrace();
										}

									} catch (Exception e) {

									}
								}
							});

							adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							// The shared builder is given a fresh title, message and buttons
							// before each show, so each dialog reflects the latest pick.
							adb.show();
						} else if (Metodo == 2) {
							// Metodo tranbordo
							SharedPreferences.Editor editor = sharedpreferences.edit();
							// The transfer keys are committed synchronously before finish, so they
							// are stored by the time this screen returns result 4.
							editor.putString("PLACA_SEGUNDO_VEHICULO_TRANSBORDO", placa);
							editor.putString("INTERNO_SEGUNDO_VEHICULO_TRANSBORDO", numeroInterno);
							editor.commit();
							Intent intent = new Intent();
							setResult(4, intent);
							finish();
						}
					} else {
						Toast.makeText(this, "No puedes cambiar al mismo vehiculo en el que estas!", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, "Selecciona un vehiculo para poder cambiar", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "Conectese a internet para poder cambiar de vehiculo", Toast.LENGTH_LONG).show();
		}
	}

	public void sendInformation() {
		try {
			ChangeTruck changeTruck = new ChangeTruck(this);
			// Parameter order matters: URL, method id, method name, then the JSON payload.
			// doInBackground reads them by index.
			changeTruck.execute(getResources().getString(R.string.urlEventosGeoaseo), methodInt, method, send_data_json.toString());
		} catch (Exception e) {

		}

	}

	/**
	 * Runs in this sequence: onPreExecute shows the progress dialog, doInBackground posts the
	 * event and records the outcome, then onPostExecute closes this screen.
	 */
	public class ChangeTruck extends AsyncTask<String, Void, Void> {

		private WebService connection = new WebService();
		private SharedPreferences sharedpreferences;
		private Context context;

		public ChangeTruck(Context context) {
			this.sharedpreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			progress.setTitle("Espere un momento");
			progress.setMessage("Cambiando de vehiculo");
			progress.setCancelable(true);
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			String[] parameters;
			String token = sharedpreferences.getString("TOKEN", null);
			// Inside the task this calls the task's own wifi-or-mobile check, not the activity's
			// active-network check.
			if (thereIsInternet()) { // there is Internet
				connection.setUrl(params[0]);
				// The web service gets the method id, the stored TOKEN, the current date, the
				// method name and the payload, in that order.
				parameters = new String[] { params[1], token, Utilities.getDate(), params[2], params[3] };
				JSONArray answer = connection.conectar(parameters);
				try {
					SharedPreferences.Editor editor = sharedpreferences.edit();
					// A reply whose first object has "mensaje" equal to "1" counts as success. It
					// sets CHANGE_TRUCK_FLAG and moves CURRENT_STATE to 6. Any other reply stores
					// the flag as false.
					if (answer.getJSONObject(0).getString("mensaje").equals("1")) {
						editor.putBoolean("CHANGE_TRUCK_FLAG", true);
						editor.putInt("CURRENT_STATE", 6);
						editor.commit();
					} else {
						editor.putBoolean("CHANGE_TRUCK_FLAG", false);
					}
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// doInBackground runs off the main thread, so the Toast is posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), "No tienes conexión a internet, verificala para continuar.", Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			Intent intent = new Intent();
			// Result 1 is returned on success, failure and no-network alike. The outcome is
			// recorded only in CHANGE_TRUCK_FLAG.
			setResult(1, intent);
			finish();
		}

		/**
		 * Checks Wi-Fi first and mobile second. Any other transport counts as offline.
		 */
		protected Boolean thereIsInternet() {
			if (conectadoWifi()) {
				return true;
			} else if (conectadoRedMovil()) {
				return true;
			}
			return false;
		}

		protected Boolean conectadoWifi() {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (info != null) {
					if (info.isConnected()) {
						return true;
					}
				}
			}
			return false;
		}

		protected Boolean conectadoRedMovil() {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (info != null) {
					if (info.isConnected()) {
						return true;
					}
				}
			}
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			// A touch that reaches the activity hides the soft keyboard, and returning true
			// consumes the event.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Reads from the shown subset so the position matches the tapped row, even while a
			// search is active.
			placa = listaVehiculosMostrar.getJSONObject(position).getString("placa2");
			numeroInterno = listaVehiculosMostrar.getJSONObject(position).getString("numero_interno2");
			cambiarVehiculo();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean thereIsInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity here requires an active network that is both available and connected.
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Matches the internal number only, as a case-insensitive substring. For example "a1"
		// matches "A12". Empty text matches every entry. Plates are not searched.
		listaVehiculosMostrar = new JSONArray();
		try {
			for (int i = 0; i < jsonListTruck.length(); i++) {
				try {
					if (jsonListTruck.getJSONObject(i).getString("numero_interno2").toUpperCase()
							.contains(newText.toUpperCase())) {
						listaVehiculosMostrar.put(jsonListTruck.getJSONObject(i));
					}
				} catch (JSONException e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		diaplayListAllTrucks();
		return false;
	}

}
