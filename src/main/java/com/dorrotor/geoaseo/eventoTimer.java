/*
 * An endless IntentService loop that, whenever the COMPACTIONS counter in shared preferences is
 * above zero, reports it and then sleeps TIMER minutes. The payload array holds, in order, a
 * timestamped object with the count, the planned route at POS_CURRENT_ROUTE marked
 * ticket_pendiente, an empty object and the first TRUCK_INFO entry. It is posted as method 66
 * through WebService and stored through BackUpDataSource when offline or not accepted. TIMER is
 * read once before the loop, so later changes to it do not affect the running loop.
 */
package com.dorrotor.geoaseo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.BackUpDataSource;
import recursos.Utilities;
import recursos.WebService;

/**
 * Repeats the compaction report every TIMER minutes, for as long as the handler thread
 * runs.
 */
public class eventoTimer extends IntentService {

    private SharedPreferences sharedpreferences;
    private BackUpDataSource dataBase;
    private WebService connection;
    private JSONArray send_data_json;
    private String methodInt;
    private String method;
    private int timer;

    public eventoTimer() {
        super("eventoTimer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        // TIMER is stored as a string of minutes, with a default of "10". A non-numeric value
        // throws here, before the loop starts.
        timer=Integer.parseInt(sharedpreferences.getString("TIMER", "10"));
        connection = new WebService();
        while (true) {

            sendInformation();
            tiempo_espera();

        }

    }

    public void sendInformation() {
    	sharedpreferences=getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    	// A zero or missing counter skips the report; the loop still sleeps.
    	if ( sharedpreferences.getInt("COMPACTIONS", 0)>0) {

			String url = getResources().getString(R.string.urlEventosGeoaseo);

			this.methodInt = "66"; // id del metodo
			this.method = "jsoncompactaciones"; // metodo

			send_data_json = new JSONArray();
			try {
				sharedpreferences = getSharedPreferences("MyPreferences",
						Context.MODE_PRIVATE);
				JSONArray auxjson = new JSONArray(
						sharedpreferences.getString("TRUCK_INFO", null));
				JSONArray auxRutes = new JSONArray(
						sharedpreferences.getString("PLANNED_ROUTES", null));
				// The default of -1 makes getJSONObject throw below. It is caught, and nothing
				// is sent or stored.
				int position = sharedpreferences.getInt(
						"POS_CURRENT_ROUTE", -1);

				send_data_json = new JSONArray();
				JSONObject auxobject = new JSONObject();
				auxobject.put("fecha_hora_evento", Utilities.getDate());
				auxobject.put("metodo", "eventoTimer");
				auxobject.put("id", methodInt);
				auxobject.put("compactaciones", sharedpreferences.getInt("COMPACTIONS", 0));
				Log.e ("compacta",""+sharedpreferences.getInt("COMPACTIONS", 0));
				// The flag is set only on this freshly parsed copy. PLANNED_ROUTES in preferences
				// is not rewritten.
				auxRutes.getJSONObject(position).put("ticket_pendiente",true);
				
				send_data_json.put(auxobject);

				send_data_json.put(auxRutes.getJSONObject(position));
				send_data_json.put(new JSONObject());

				send_data_json.put(auxjson.get(0));

				method = "jsoncompactaciones";
				methodInt = "66";

			} catch (Exception e) {
				try {
					Log.e("exc_timer", e.toString());
				} catch (Exception e2) {
					Log.e("exc2_timer", e2.toString());
				}
				return;
			}

			dataBase = new BackUpDataSource(getApplicationContext());
			dataBase.open();

			String token = sharedpreferences.getString("TOKEN", null);

			if (thereIsInternet()) {
				// The stored events are read but only their count is available here; the send
				// proceeds either way.
				JSONArray listEvents = dataBase.getAllRoutes();
				if (listEvents.length() > 0) {
				}
				connection.setUrl(url);
				String parameters[] = new String[] { methodInt, token,
						Utilities.getDate(), method, send_data_json.toString() };
				// realizamos la conexion y obtenemos su retorno
				JSONArray info = connection.conectar(parameters);
				try {
					if (!info.getJSONObject(0).getString("mensaje")
							.equals("1"))
						saveInDataBase(token, Utilities.getDate(), method,
								send_data_json.toString());
				} catch (JSONException e) {
					saveInDataBase(token, Utilities.getDate(), method,
							send_data_json.toString());
				}
			} else {
				this.saveInDataBase(token, Utilities.getDate(), method,
						send_data_json.toString());
			}
			// Closed after both the online and offline paths.
			dataBase.close();
		}
    }

    /**
     * Online means an active network that is both available and connected.
     */
    private boolean thereIsInternet() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager
                .getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo()
                .isConnected();
    }

    /**
     * Stores only the method id, method name and payload; the token and date arguments are not
     * used.
     */
    private void saveInDataBase(String token, String date, String method, String parametros) {
        dataBase.saveEvent(methodInt, method, parametros);
    }
    
    private void tiempo_espera(){
    	// Example: TIMER "10" gives 10 * 60 * 1000 = 600000 ms of int arithmetic.
    	try {
            // timer esta en minutos
            Thread.sleep(timer * 60 * 1000);
        } catch (InterruptedException e) {
        }
    	
    }
    
}
