/*
 * Records a fuel load for the current vehicle and sends it, and also offers log out. onCreate
 * opens the "MyPreferences" store, and inicializarComponentes reads the current route sheet, the
 * driver id and TRUCK_INFO from it and stamps the start time. Confirming the end in
 * finaizarCombustible stamps the end time and calls enviar_informacion. That method fills the
 * shared send_data_json, method and methodInt fields, and sendInformation then passes them to
 * Utilities.sendInformation. logOut fills the same fields for a cerrar_sesion event, and the back
 * key asks before leaving without a record.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class K_RegistrarCombustible_Chip extends Activity{
	
	/**
	 * Refers to this activity; it is set in the constructor and used as the Toast context in
	 * enviar_informacion.
	 */
	private Activity act;
	
	private SharedPreferences sharedpreferences;
	
	//Botones
	private ImageButton btn_inicio_combustible;
	private ImageButton btn_fin_combustible;
	
	private Drawable img_btn_inicio_combustible;
	private Drawable img_btn_fin_combustible;
	private Drawable img_btn_inicio_combustible_inactivo;
	private Drawable img_btn_fin_combustible_inactivo;
	
	//Combustible
	private String fecha_inicio_combustible;
	private String fecha_fin_combustible;
	/**
	 * These hold the payload, method name and numeric method id of the last built request;
	 * enviar_informacion or logOut overwrite all three, and sendInformation reads them.
	 */
	private JSONArray send_data_json;
	private String method;
	private String methodInt;
	/**
	 * Copy of TRUCK_INFO taken in inicializarComponentes; enviar_informacion reads placa, odometro
	 * and version from its first element rather than from the stored string.
	 */
	private JSONArray info_vehiculo;
	
	
	private String cedula_conductor;
	
	/**
	 * Index into the PLANNED_ROUTES array, taken from POS_CURRENT_ROUTE; hojaSeleccionada is the
	 * "hoja" of that entry, or empty.
	 */
	private int hojaPosition;
	private String hojaSeleccionada;
	private String placa;
	
	public K_RegistrarCombustible_Chip() {
		act = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.k__registrar_combustible_chip);
		// Keeps the soft keyboard closed when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		inicializarComponentes();
	}
	
	public void inicializarComponentes(){
		try {
			// PLANNED_ROUTES must hold a JSON array. If it is unparsable, the catch below skips
			// every remaining step, including the button setup.
			JSONArray plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES" , "[]"));
			if(sharedpreferences.contains("POS_CURRENT_ROUTE")){
				hojaPosition = sharedpreferences.getInt("POS_CURRENT_ROUTE", 0);
				// Each route entry is itself a JSON string that must be parsed again to read its
				// "hoja". A position past today's routes gives an empty sheet, as no current route.
				hojaSeleccionada = new JSONObject(plannedRoutes.optString(hojaPosition, "{}")).optString("hoja");
			}else{
				hojaSeleccionada = "";
			}
			
			// With no stored user, the driver id sent is "SIN_USUARIO".
			cedula_conductor = sharedpreferences.getString("USER_ID" , "SIN_USUARIO");
			info_vehiculo = new JSONArray(sharedpreferences.getString("TRUCK_INFO" , "[]"));

			// COMBUSTIBLE
			fecha_inicio_combustible = Utilities.getDate2();
			btn_inicio_combustible = (ImageButton) findViewById(R.id.imgButtonInicioCombustible);
			// The start button is shown with its inactive image and disabled from the outset.
			img_btn_inicio_combustible_inactivo = getResources().getDrawable(R.mipmap.btn_inicio_combustible_inactivo);
			btn_inicio_combustible.setImageDrawable(img_btn_inicio_combustible_inactivo);
			btn_inicio_combustible.setEnabled(false);
			btn_fin_combustible = (ImageButton) findViewById(R.id.imgButtonFinCombustible);
			img_btn_fin_combustible_inactivo = getResources().getDrawable(R.mipmap.btn_fin_combustible_inactivo);
			// Loaded alongside the inactive image that finaizarCombustible swaps in once the end
			// is confirmed.
			img_btn_fin_combustible = getResources().getDrawable(R.mipmap.btn_fin_combustible);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for confirmation; only a positive answer ends the record, so the end time is the moment
	 * of confirmation.
	 */
	public void finaizarCombustible(View view){
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("¿Desea finalizar registro de combustible?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
						// Disabling the end button first keeps a second press from sending the
						// record again.
						btn_fin_combustible.setImageDrawable(img_btn_fin_combustible_inactivo);
						btn_fin_combustible.setEnabled(false);
						fecha_fin_combustible = Utilities.getDate2();
						enviar_informacion();
					}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}


	/**
	 * Must run after enviar_informacion or logOut has filled send_data_json, methodInt and method;
	 * it sends whatever those fields last held.
	 */
	public void sendInformation(){
		Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
	}
	
	public void logOut(View view){
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.logout_confirm));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				JSONObject auxobject = new JSONObject();
				try {
					// TRUCK_INFO is read again from storage, so the vehicle entry sent is the
					// latest stored one rather than info_vehiculo.
					JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
					// The log out payload is [event object with date, method, user and id, first
					// TRUCK_INFO element].
					send_data_json = new JSONArray();
					methodInt = "14";
					method = "cerrar_sesion";
					
					auxobject.put("fecha_hora_evento", Utilities.getDate2());
					auxobject.put("metodo", "cerrar_sesion");
					auxobject.put("usuario", sharedpreferences.getString("USER_ID", "12345678"));
					auxobject.put("id", methodInt);
					send_data_json.put(auxobject);
					// An empty TRUCK_INFO array throws here, so nothing is sent and the user is
					// told so.
					send_data_json.put(auxjson.get(0));
					
					Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos",Toast.LENGTH_LONG).show();
					
					sendInformation();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "No fue posible cerrar sesión", Toast.LENGTH_LONG).show();
				}
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}

	/**
	 * Marks fuel as bought in the stored TRUCK_INFO once the payload is built, then sends method 4
	 * with a payload of [event object, fuel details], then closes. If the payload cannot be built
	 * (no TRUCK_INFO, or no odometer in it), nothing is sent or marked, the user is told and the
	 * screen stays.
	 */
	public void enviar_informacion(){
		
		JSONObject auxobject = new JSONObject();
		JSONObject info_combustible = new JSONObject();
		
		send_data_json = new JSONArray();
		methodInt = "4";
		method = "comprar_combustible";
		
		try {
			Editor editor = sharedpreferences.edit();
			// TRUCK_INFO is re-read and its first object is flagged with "combustible" as the
			// string "true"; the editor only writes it at the commit below, after every field has
			// been built.
			JSONArray auxjson2 = new JSONArray(sharedpreferences.getString("TRUCK_INFO", "[]"));
			auxjson2.getJSONObject(0).put("combustible", "true");
			editor.putString("TRUCK_INFO",auxjson2.toString());
			
			auxobject.put("fecha_hora_evento", Utilities.getDate());
			// The event object names this event "combustible_chip" while method carries
			// "comprar_combustible"; both go to Utilities.sendInformation.
			auxobject.put("metodo", "combustible_chip");
			auxobject.put("id", methodInt);

			info_combustible.put("fecha_inicio_combustible", fecha_inicio_combustible);
			info_combustible.put("fecha_fin_combustible", fecha_fin_combustible);
			// An empty info_vehiculo, or a missing placa, odometro or version, throws
			// JSONException, which the catch below handles.
			info_combustible.put("placa", info_vehiculo.getJSONObject(0).getString("placa"));
			info_combustible.put("odometro", info_vehiculo.getJSONObject(0).getString("odometro"));
			// Empty when no current route was stored.
			info_combustible.put("hoja", hojaSeleccionada);
			info_combustible.put("cedula_conductor", cedula_conductor);
			info_combustible.put("version", info_vehiculo.getJSONObject(0).getString("version"));

			send_data_json.put(auxobject);
			send_data_json.put(info_combustible);
			// commit writes synchronously, so the flag is stored before the request is sent.
			editor.commit();
			Toast.makeText(act, "Registro de combustible enviado con exito", Toast.LENGTH_LONG).show();
		} catch (JSONException e) {

			Log.e("excep", e.toString());
			Toast.makeText(act, "No fue posible registrar el combustible", Toast.LENGTH_LONG).show();
			return;
		}
		// Reached only when the payload was built; the screen closes right after handing it off.
		sendInformation();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * The back key shows a confirmation dialog; only a positive answer closes the screen without
	 * registering fuel. Other keys keep their usual handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("¿Desea finalizar sin registrar combustible?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
		
		// Returning true consumes the back key, so the activity stays open until the dialog's
		// positive answer calls finish.
		return true;
	}


}
