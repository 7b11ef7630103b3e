/*
 * Its worker thread loops forever. On each pass it checks connectivity and the local
 * BackUpDataSource and, when stored rows exist, posts method 65 with a timestamped marker object
 * and the first TRUCK_INFO entry. The stored rows are only counted, not added to the payload.
 * sendInformation fills send_data_json, methodInt and method, and then calls sendInformation2,
 * which reads those fields, sends them and stores the payload back through saveEvent if it is
 * rejected or not sent.
 */
package com.dorrotor.geoaseo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.BackUpDataSource;
import recursos.Utilities;
import recursos.WebService;

/**
 * The handler thread sends the pending backup every 5 minutes, forever.
 */
public class enviarBackup extends IntentService {
	
    private SharedPreferences sharedpreferences;
    private BackUpDataSource dataBase;
    private WebService connection;
    private JSONArray send_data_json;
    private String methodInt;
    private String method;
    private int timer;

    
    public enviarBackup() {
        super("enviarBackup");
    }
    
    

    @Override
    protected void onHandleIntent(Intent intent) {
    	
        connection = new WebService();
        
    
        while (true) {
        		this.sendInformation();
        		this.tiempo_espera();
        }

    }
    
    /**
     * Sends one pending-backup event only when there is connectivity and getAllRoutes returns
     * rows. Each outcome is reported with a long toast, a sent one once the server has taken it.
     */
    public void sendInformation() {
    	if (this.thereIsInternet()){
    		dataBase = new BackUpDataSource(this);
    		dataBase.open();
    		
    		JSONArray listEvents = dataBase.getAllRoutes();
    		// Closed right away because sendInformation2 opens its own instance.
    		dataBase.close();
    		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE); 
    		if (listEvents.length()>0){
    			
		    		JSONObject auxobject = new JSONObject();
		    		JSONArray auxjson;
		    		try {
		    			this.send_data_json = new JSONArray();
						// With TRUCK_INFO missing or unparsable, the exception is printed and this
						// pass sends and stores nothing.
						auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO",null));
						auxobject.put("fecha_hora_evento", Utilities.getDate());
						auxobject.put("metodo", "enviar_backup_pendiente");
						send_data_json.put(auxobject);
						send_data_json.put(auxjson.get(0));
						// Set before sendInformation2 because both it and saveInDataBase read
						// these fields rather than taking arguments.
						this.methodInt = "65";
						this.method = "jsonbackuppendiente";
						this.sendInformation2();
					} catch (Exception e) {
						e.printStackTrace();
					}
    			
    			
    		}
    		else{
    			Toast.makeText(getApplicationContext(), "No tiene backup pendiente por enviar", Toast.LENGTH_LONG).show();
    		}
    	}
    	else{
    		Toast.makeText(getApplicationContext(), "Actualmente no tiene internet, por favor verifique su conexi\ufffdn e int\ufffdntelo nuevamente", Toast.LENGTH_LONG).show();
    		
    	}
        
    }

    public void sendInformation2() {
    	
        dataBase = new BackUpDataSource(getApplicationContext());
        dataBase.open();
        String token = sharedpreferences.getString("TOKEN", null);
       // Connectivity is checked again here; if it was lost since sendInformation, the payload is
       // stored instead of sent.
       if (thereIsInternet()) {
            JSONArray listEvents = dataBase.getAllRoutes();
            if (listEvents.length() > 0) {
            }
            connection.setUrl(getResources().getString(R.string.urlEventosGeoaseo));
            // Same argument order as the other senders: method id, token, date, method name,
            // payload.
            String parameters[] = new String[]{methodInt,token,Utilities.getDate(),method,send_data_json.toString()};
            //realizamos la conexion y obtenemos su retorno
            JSONArray info = connection.conectar(parameters);
            try {
                // A mensaje of "1" is taken as accepted. Any other reply, or none, is passed to
                // saveInDataBase.
                if (!info.getJSONObject(0).getString("mensaje").equals("1"))
                    saveInDataBase(token, Utilities.getDate(), method,send_data_json.toString());
                else
                    Toast.makeText(getApplicationContext(), "El backup pendiente fue enviado correctamente", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                saveInDataBase(token, Utilities.getDate(), method, send_data_json.toString());
            }
        } else {
            this.saveInDataBase(token, Utilities.getDate(), method, send_data_json.toString());
        }
        dataBase.close();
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
     * Stores only the method id, method name and payload; token and date are ignored.
     */
    private void saveInDataBase(String token, String date, String method, String parametros) {
        dataBase.saveEvent(methodInt, method, parametros);
    }
    
    /**
     * 300000 ms is five minutes, waited after every pass whatever its outcome, so passes are five
     * minutes plus the send time apart.
     */
    private void tiempo_espera(){
    	try {
            Thread.sleep(300000);
        } catch (InterruptedException e) {
        }
    }
}
