/*
 * Screen that starts and ends a load transfer between vehicles, keeping its state in the
 * "MyPreferences" shared preferences. Starting goes through the vehicle selector (request 10,
 * result 4). If GPS_ACTIVE is false, the vehicle data screen opens first and onResume records the
 * step once DATOS_VEHICULO_VALIDO comes back true; otherwise the step is recorded at once. Ending
 * asks for confirmation, splits on GPS_ACTIVE the same way, then sends an array of event, affected
 * routes and truck info through Utilities.sendInformation and closes the screen. The persisted
 * TRANSBORDO flag decides which button is enabled whenever the screen is created.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class O_Transbordo_residuos extends Activity {
	
	private ImageButton inicio_transbordo;
	private ImageButton fin_transbordo;
	private TextView vehiculoSelect;
	private TextView date;
	/**
	 * Each button has a plain image and an "_activo" image; the disabled button of the pair shows
	 * its "_activo" image.
	 */
	private Drawable d_inicio_transbordo,d_inicio_transbordo_two,d_fin_transbordo,d_fin_transbordo_two;
	private SharedPreferences sharedpreferences;
	/**
	 * These remember which step is waiting on the vehicle data screen, so onResume knows which
	 * event to finish. They live only in this instance, not in preferences.
	 */
	private boolean datos_vehiculo_inicio_transbordo=false,datos_vehiculo_fin_transbordo=false;
	/**
	 * Payload, method id and method name are filled in by the caller just before sendInformation,
	 * which reads all three.
	 */
	private JSONArray send_data_json;
	private String methodInt;
	private String method;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.o__transbordo_residuos);
    	sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

		inicializarComponentes();
	}
	
	public void inicializarComponentes(){
		inicio_transbordo=(ImageButton)findViewById(R.id.inicio_transbordo);
		fin_transbordo=(ImageButton)findViewById(R.id.fin_transbordo);
		d_inicio_transbordo=getResources().getDrawable(R.mipmap.btn_inicio_transbordo);
		d_inicio_transbordo_two=getResources().getDrawable(R.mipmap.btn_inicio_transbordo_activo);
		d_fin_transbordo=getResources().getDrawable(R.mipmap.btn_fin_transbordo);
		d_fin_transbordo_two=getResources().getDrawable(R.mipmap.btn_fin_transbordo_activo);
		// This default is always overwritten by one of the two button methods below.
		fin_transbordo.setEnabled(false);
		vehiculoSelect = (TextView) findViewById(R.id.vehiculoSelect);
		// Because TRANSBORDO is persisted, a transfer started earlier still shows as in progress
		// when the screen is reopened.
		if (sharedpreferences.getBoolean("TRANSBORDO", false)) {
			buttonsInTransbordo();
		}else {
			buttonsFinishTransbordo();
		}
		setTruck();
	}
	
	public void setTruck(){
		// The vehicle label is set only when a current route position is stored; it shows "placa"
		// from the first TRUCK_INFO entry.
		int position=sharedpreferences.getInt("POS_CURRENT_ROUTE",-1);
		if (position!=-1){
			try {
			// Any failure reading TRUCK_INFO is caught, and the label keeps its layout text.
			JSONArray auxjson=new JSONArray(sharedpreferences.getString("TRUCK_INFO",null));
			vehiculoSelect.setText("Vehículo Actual:"+auxjson.getJSONObject(0).getString("placa"));
			} catch (Exception e) {
	            e.printStackTrace();
	        }
		}
	}
	
	public void buttonsInTransbordo(){
		inicio_transbordo.setEnabled(false);
		inicio_transbordo.setImageDrawable(d_inicio_transbordo_two);
		fin_transbordo.setEnabled(true);
		fin_transbordo.setImageDrawable(d_fin_transbordo);
		
	}
	
	public void buttonsFinishTransbordo(){
		inicio_transbordo.setEnabled(true);
		inicio_transbordo.setImageDrawable(d_inicio_transbordo);
		fin_transbordo.setEnabled(false);
		fin_transbordo.setImageDrawable(d_fin_transbordo_two);
	}
	
	public void selectTruck(View view){
		// "Metodo" 2 is passed to the selector, and request code 10 is what onActivityResult
		// matches.
		Intent intent = new Intent(this, D_Seleccionar_vehiculo.class);
		intent.putExtra("Metodo",2);
		startActivityForResult(intent, 10);
	}
	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	    if (requestCode == 10) {
	        // Result code 4 is the only outcome acted on; cancelling or any other code leaves the
	        // screen unchanged.
	        if(resultCode == 4){
	        	SharedPreferences.Editor editor = sharedpreferences.edit();
	        	// Without GPS, vehicle data is entered by hand first. CYCLE_STAGE tells the data
	        	// screen which stage it belongs to, and the flag lets onResume finish the start
	        	// afterwards.
	        	if (sharedpreferences.getBoolean("GPS_ACTIVE",false)==false)
	            {
	        		datos_vehiculo_inicio_transbordo=true;
	        		editor.putString("CYCLE_STAGE", "inicio_transbordo");
					editor.commit();
		        	Intent intent = new Intent(this, D_RegistrarDatosVehiculo.class);
		   			startActivity(intent);
	            }else{
	        		enviar_evento_inicio_transbordo();
	            }
	        	
	        }
	    }
	}
	
	public void finTransbordo(View view){
		AlertDialog.Builder adb=new AlertDialog.Builder(O_Transbordo_residuos.this);
        adb.setTitle("¿Desea Terminar el Transbordo ahora?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if (sharedpreferences.getBoolean("GPS_ACTIVE",false)==false)
	            {
	        		datos_vehiculo_fin_transbordo=true;
		        	// This is the same data-screen path as the start, with stage "fin_transbordo".
		        	Registrar_Datos_vehiculo("fin_transbordo");
	            }else{
	        		enviar_evento_fin_transbordo();
	            }
            }
        });
        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
	}
	
	public void enviar_evento_inicio_transbordo(){
		// Starting sends nothing to the server. It only stores the flag, state 7 and the start
		// time, which the end event later reports as hora_inicio_transbordo.
		buttonsInTransbordo();
    	SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("TRANSBORDO", true);
		editor.putString("FECHA_HORA_INICIO_TRANSBORDO",Utilities.getDate());
		editor.putInt("CURRENT_STATE", 7);
		editor.commit();
	}
	
	public void sendInformation(){
		Utilities.sendInformation(methodInt,method, send_data_json.toString(), this);
	}
	
	/**
	 * Logging out sends an array of two items: the "cerrar_sesion" event with method id 14, then
	 * the first TRUCK_INFO entry.
	 */
	public void logOut(final View v){
		AlertDialog.Builder adb=new AlertDialog.Builder(O_Transbordo_residuos.this);
        adb.setTitle(getResources().getString(R.string.logout_confirm));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				JSONArray auxjson;
				JSONObject auxobject=new JSONObject();
				try {
					auxjson=new JSONArray(sharedpreferences.getString("TRUCK_INFO",null));
					send_data_json=new JSONArray();
					methodInt="14";
					method="cerrar_sesion";
					auxobject.put("fecha_hora_evento", Utilities.getDate2());
					auxobject.put("metodo", "cerrar_sesion");
					// USER_ID falls back to a fixed default when it is not stored.
					auxobject.put("usuario",sharedpreferences.getString("USER_ID","12345678"));
					auxobject.put("id", methodInt);
					send_data_json.put(auxobject);
					// An empty TRUCK_INFO array throws here, so nothing is sent, the session is
					// not closed and the user is told so.
					send_data_json.put(auxjson.get(0));
					Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
					sendInformation();
				} catch (JSONException e) {
					  e.printStackTrace();
					  Toast.makeText(getApplicationContext(), "No fue posible cerrar sesión", Toast.LENGTH_LONG).show();
				}
            }
        });
        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
    	Log.e("on_resume_ruta","yes");
    	// Clearing DATOS_VEHICULO_VALIDO before acting means a later resume does not repeat the
    	// event. The start flag is checked before the end flag, so at most one event runs per
    	// resume.
    	if(sharedpreferences.getBoolean("DATOS_VEHICULO_VALIDO", false)==true){
    		SharedPreferences.Editor editor = sharedpreferences.edit();
    		editor.putBoolean("DATOS_VEHICULO_VALIDO", false);
			editor.commit();
    		if(datos_vehiculo_inicio_transbordo==true){
    			Log.e("on_resume_datos","yes");
    			datos_vehiculo_inicio_transbordo=false;
    			enviar_evento_inicio_transbordo();
    		}else if(datos_vehiculo_fin_transbordo==true){
    			Log.e("on_resume_datos","yes");
    			datos_vehiculo_fin_transbordo=false;
    			enviar_evento_fin_transbordo();
    		}
    	}
	}
	
	/**
	 * TRANSBORDO is committed as false first. If building the payload below throws, it is set back
	 * to true, nothing is sent and the user is told.
	 */
	public void enviar_evento_fin_transbordo(){
    	SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("TRANSBORDO", false);
		editor.commit();
    	send_data_json=new JSONArray();
    	JSONObject auxobject=new JSONObject();
    	JSONObject auxobjectRoute=new JSONObject();
    	try {
    	// Both arrays come from preferences; a missing or malformed value ends in the catch below.
    	JSONArray truck_info=new JSONArray(sharedpreferences.getString("TRUCK_INFO",null));
    	JSONArray plannedRoutes=new JSONArray(sharedpreferences.getString("PLANNED_ROUTES",null));
    	// With no stored position this is -1, and getJSONObject throws. The transfer then stays
    	// open and the screen with it.
    	int position=sharedpreferences.getInt("POS_CURRENT_ROUTE",-1);
        auxobjectRoute=plannedRoutes.getJSONObject(position);
		send_data_json=new JSONArray();
		method="transbordo_carga";
		methodInt="19";
		auxobject.put("fecha_hora_evento", Utilities.getDate());
		auxobject.put("metodo", "transbordo_carga");
		auxobject.put("id",methodInt);
		auxobject.put("conductor", sharedpreferences.getString("USER_ID","SIN_USUARIO"));
		auxobject.put("vehiculo_destino_placa", sharedpreferences.getString("PLACA_SEGUNDO_VEHICULO_TRANSBORDO","sin placa"));
		auxobject.put("vehiculo_destino_interno", sharedpreferences.getString("INTERNO_SEGUNDO_VEHICULO_TRANSBORDO","sin placa"));
		auxobject.put("hora_inicio_transbordo",sharedpreferences.getString("FECHA_HORA_INICIO_TRANSBORDO", "sin hora inicio " ));
		auxobject.put("hora_fin_transbordo", Utilities.getDate());
		// "hoja" is taken from the planned route at the current position.
		auxobject.put("hoja_rec", auxobjectRoute.getString("hoja"));
		JSONArray arr_out_standing_routes=new JSONArray();
		// Route types 6, 7 and 8 do not release pending tickets
		if (!sharedpreferences.getString("TIPO_RUTA","0").equals("6") && 
			!sharedpreferences.getString("TIPO_RUTA","0").equals("7") &&
			!sharedpreferences.getString("TIPO_RUTA","0").equals("8")){
			// Each planned route with ticket_pendiente true is cleared in place, and that same
			// object is added to rutas_afectadas. For routes A (pending) and B (not pending),
			// rutas_afectadas holds only A, now false, and the saved PLANNED_ROUTES also shows A
			// as false. A route lacking the key throws into the catch.
			for(int i=0 ; i < plannedRoutes.length() ; i++ )
	        {
	            JSONObject aux_obj_routes=(JSONObject) plannedRoutes.get(i);
	    		if (aux_obj_routes.getBoolean("ticket_pendiente")==true){
	    			aux_obj_routes.put("ticket_pendiente",false);
	    			arr_out_standing_routes.put(aux_obj_routes);
	    		}
	        }
		}
		JSONObject aux_out_standing_routes=new JSONObject();
		aux_out_standing_routes.put("rutas_afectadas", arr_out_standing_routes);
    	// Routes and state 8 are committed before sending. If the send step below throws, these
    	// stay saved while TRANSBORDO is set back to true.
    	editor = sharedpreferences.edit();
    	editor.putString("PLANNED_ROUTES", plannedRoutes.toString());
		editor.putInt("CURRENT_STATE", 8);
		editor.commit();
		// Payload order is event object, then {"rutas_afectadas": [...]}, then the first truck
		// entry.
		send_data_json.put(auxobject);
		send_data_json.put(aux_out_standing_routes);
		send_data_json.put(truck_info.get(0));
		sendInformation();
		Toast.makeText(getApplicationContext(), "Transbordo finalizado con éxito", Toast.LENGTH_LONG).show();
		buttonsFinishTransbordo();
		finish();
		} catch (JSONException e) {
            e.printStackTrace();
            // The editor in use here is the first or second one depending on where the throw
            // happened; either way it is committed with TRANSBORDO true.
            editor.putBoolean("TRANSBORDO", true);
            editor.commit();
            Toast.makeText(getApplicationContext(), "No fue posible finalizar el transbordo", Toast.LENGTH_LONG).show();
    	}
	}
	
	public void Registrar_Datos_vehiculo(String ciclo){
		
    	// Storing the stage before starting the data screen lets that screen read it from its
    	// first step.
    	SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("CYCLE_STAGE", ciclo);
		editor.commit();
    	Intent intent = new Intent(this, D_RegistrarDatosVehiculo.class);
		startActivity(intent);
	}
}
