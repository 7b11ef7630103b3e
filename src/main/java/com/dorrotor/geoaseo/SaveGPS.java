/*
 * Runs as an endless loop on the IntentService worker thread. Every 20 seconds it reports the last
 * known GPS position, but only when the GPS provider is enabled, a fix exists and IN_SESSION is
 * true. sendInformation packs the coordinates held in the latitud, longitud and presicion fields
 * with the first TRUCK_INFO entry. It posts them through WebService as method 60 and falls back to
 * the local BackUpDataSource when offline or when the reply is not accepted. After each report the
 * loop also waits ten minutes, so reports are at least ten minutes and twenty seconds apart.
 */
package com.dorrotor.geoaseo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.BackUpDataSource;
import recursos.Utilities;
import recursos.WebService;

public class SaveGPS extends IntentService {

    /**
     * Set by the loop just before sendInformation reads them, so they always hold the fix being
     * reported.
     */
    String latitud;
    String longitud;
    String presicion;
    private SharedPreferences sharedpreferences;
    private BackUpDataSource dataBase;
    private WebService connection;
    private JSONArray send_data_json;
    private String methodInt;
    private String method;

    public SaveGPS() {
        super("SaveGPS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        connection = new WebService();
        // The loop never ends, so onHandleIntent never returns and later intents for this service
        // wait behind it.
        while (true) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    } 
                    else {
                     	Location loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                     	sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
                     	boolean flag = sharedpreferences.getBoolean("IN_SESSION", false);
                     	// Without a fix or an active session only the 20 s sleep runs, and nothing
                     	// is sent or stored.
                     	if ((loc != null)& flag) {
                     		latitud= String.valueOf(loc.getLatitude());
                     		longitud = String.valueOf(loc.getLongitude());
                     		presicion = String.valueOf(loc.getAccuracy());
                     		Log.e("GPS", "transmitiendo, latitud: "+ latitud + " , longitud: "+longitud+" , precision: "+presicion );
                     		sendInformation();
                     		tiempo_espera();
                     	}
                    }
            
            try {
                Thread.sleep(20000);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * The payload is the event object followed by the first TRUCK_INFO element. If TRUCK_INFO is
     * missing or unparsable, nothing is sent or stored.
     */
    public void sendInformation() {
    	
        sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        
        String url =getResources().getString(R.string.urlEventosGeoaseo);
        String parameters[];
        
        	this.methodInt = "60"; //id del metodo
			this.method = "jsoncargargps"; //metodo
        send_data_json = new JSONArray();
        
        JSONObject auxobject = new JSONObject();
		JSONArray auxjson2;

		try {

			auxjson2 = new JSONArray(sharedpreferences.getString("TRUCK_INFO",
					null));
    		auxobject.put("fecha_hora_evento", Utilities.getDate());
    		auxobject.put("metodo", method);
    		auxobject.put("id", methodInt);
    		auxobject.put("GPS_latitud", latitud);
    		auxobject.put("GPS_longitud", longitud);
    		auxobject.put("GPS_presicion", presicion);
    		send_data_json.put(auxobject);
        	send_data_json.put(auxjson2.get(0));
        	
        	Log.e("json_gps", send_data_json.toString());
        	
        	
    	} catch (Exception e) {
    		return;
    	}
        
     
        dataBase = new BackUpDataSource(getApplicationContext());
        dataBase.open();

        String token = sharedpreferences.getString("TOKEN", null);

        // Without connectivity, or when there is no reply or its mensaje is not "1", the payload is
        // passed to saveInDataBase instead.
        if (thereIsInternet()) {
            JSONArray listEvents = dataBase.getAllRoutes();
            if (listEvents.length() > 0) {
            }
            connection.setUrl(url);
            // Argument order sent to the web service: method id, token, current date, method name,
            // JSON payload.
            parameters = new String[]{methodInt,token,Utilities.getDate(),method,send_data_json.toString()};
            //realizamos la conexion y obtenemos su retorno
            JSONArray info = connection.conectar(parameters);
            try {
            	Log.e("ansuwer_1_debe",""+info.getJSONObject(0).toString());
                if (!info.getJSONObject(0).getString("mensaje").equals("1")) {
                    saveInDataBase(token, Utilities.getDate(), method,send_data_json.toString());
                    Log.e("Funcion",method);
                }
            } catch (JSONException e) {
                saveInDataBase(token, Utilities.getDate(), method, send_data_json.toString());
            }
        } else {
            this.saveInDataBase(token, Utilities.getDate(), method, send_data_json.toString());
        }
        // Reached after both the online and offline paths, so the store opened above is closed on
        // both.
        dataBase.close();
    }

    /**
     * Counts as online only when an active network exists and is both available and connected.
     */
    private boolean thereIsInternet() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager
                .getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo()
                .isConnected();
    }

    /**
     * Only the method id, method name and payload are stored; the token and date arguments are not
     * used.
     */
    private void saveInDataBase(String token, String date, String method, String parametros) {
        dataBase.saveEvent(methodInt, method, parametros);
    }


    /**
     * 600000 ms is ten minutes. It runs only after a report has been sent.
     */
    private void tiempo_espera(){
    	try {
            Thread.sleep(600000);
        } catch (InterruptedException e) {
        }
    }
    
}
