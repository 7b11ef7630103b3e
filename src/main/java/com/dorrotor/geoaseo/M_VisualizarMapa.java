/*
 * Shows the vehicle map in a WebView and lets the user narrow it to one of the vehicle's routes.
 * On start, the page at the "URL_MAP" preference (or the urlMapa resource) loads when a network is
 * up; otherwise a static message is shown. filtrarMapa(View) sends the vehicle plate to the web
 * service through ConsultarInformacion, which stores the returned routes in rutasVehiculo and then
 * calls filtro to list them in a dialog. Picking a route sets codigoRuta, and EnviarRuta asks for
 * confirmation. filtrarMapa() then runs a JavaScript filter call in the page. logOut reuses the
 * shared request fields to send a session-close event.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;
import recursos.WebService;

public class M_VisualizarMapa extends Activity {
	
	private WebView mapa;
	/**
	 * methodInt, method and send_data_json hold the last request built. sendInformation and the
	 * ConsultarInformacion call read them.
	 */
	private String methodInt;
	private String method;
	private JSONArray send_data_json; 
	private SharedPreferences sharedpreferences;
	private String filtro_flecheo;
	private Activity act = this;
	private ProgressDialog progress;
	/**
	 * Written by ConsultarInformacion's background step and read by filtro on the UI thread once
	 * that task has finished.
	 */
	public JSONArray rutasVehiculo;
	public String codigoRuta;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m__visualizar_mapa);
		this.inicializarComponentes();
	}
	
	public void inicializarComponentes(){
		this.mapa = (WebView) findViewById(R.id.map);
		
		sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		Log.e("URL_MAP",sharedpreferences.getString("URL_MAP", getResources().getString(R.string.urlMapa)));
		mapa.getSettings().setJavaScriptEnabled(true);
		mapa.getSettings().setGeolocationEnabled(true);
		String MAP_URL = sharedpreferences.getString("URL_MAP", getResources().getString(R.string.urlMapa));
		Log.e("Visua-> ", MAP_URL);		
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		// Hides the loading bar when any page finishes, including the offline message.
		mapa.setWebViewClient(new WebViewClient() {
	          public void onPageFinished(WebView view, String url)
	          {
	        	  progress.setVisibility(View.INVISIBLE);
	          }      
	        });
		if(hayInternet()){
			mapa.getSettings().setJavaScriptEnabled(true);
			mapa.loadUrl(MAP_URL);
			
			}
		else{
			String mapaNoDisponible = "<html>"
					+ "<head>"      		
					+ "</head>"
					+ "<body>"
					+ "<b>Necesitas una conexión a internet para ver la ubicación del vehiculo</b>"
					+ "</body>"
					+ "</html>";	
			// The offline message is inline HTML, loaded with the app's asset folder as its base
			// URL.
			mapa.loadDataWithBaseURL("file:///android_asset/", mapaNoDisponible, "text/html","utf-8",null);
		}
		
		// This is the ProgressDialog field used by ConsultarInformacion, not the local ProgressBar
		// named progress captured above.
		this.progress = new ProgressDialog(this);
		rutasVehiculo = new JSONArray();
	
	
	}
	
	/**
	 * Reloads the configured map URL without checking connectivity first.
	 */
	public void recargarMapa(View v){
		
		String MAP_URL = sharedpreferences.getString("URL_MAP", getResources().getString(R.string.urlMapa));
		mapa.loadUrl(MAP_URL);
		
	}
	
	private boolean hayInternet(){
		boolean res= false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself both available and connected.
        if ( (cm.getActiveNetworkInfo()!=null) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected())) {
            res= true;
        }
		return res;
	}

	/**
	 * Layout-bound overload that starts the route lookup; the private no-argument filtrarMapa
	 * applies the chosen filter to the page instead. The request body is a one-element array
	 * {"vehiculo": plate}, with "" if "PLACA" is unset.
	 */
	public void filtrarMapa(View v){
		SharedPreferences sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		try{
			if(thereIsInternet())
			{
				send_data_json = new JSONArray();	
				JSONObject aux_oper = new JSONObject();			
				
				aux_oper.put("vehiculo",sharedpreferences.getString("PLACA", "") );	
				
				send_data_json.put(aux_oper);
				
				methodInt = "78";
				method = "json_retornar_filtro_flecheo_x_vehiculo";	
			
				// execute arguments are the service URL, method id "78", method name and JSON
				// body, which doInBackground reads as params[0..3].
				new ConsultarInformacion(this).execute(getResources().getString(R.string.urlEventosGeoaseo),methodInt,method,send_data_json.toString());
				
       		}
			else	   						
			{			
				Toast.makeText(this,"No tiene conexión a internet",Toast.LENGTH_SHORT).show();						
			}
			
		}		
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void filtro(){
		
		// An empty rutasVehiculo shows a toast instead of the dialog. This happens before any
		// lookup, after a failed parse, or when the service returns no routes.
		if(rutasVehiculo.length()>0)
		{
			
			final Dialog adb = new Dialog(act); //Debe tener el activity
			adb.setTitle("Seleccionar ruta");
			adb.setCancelable(true);

		    View viewCaso = getLayoutInflater().inflate(R.layout.lista_rutas_vehiculo, null);
		    adb.setContentView(viewCaso);
		    
			ListView listRutasVehiculo = (ListView)viewCaso.findViewById(R.id.lstRutasVehiculo);
			listRutasVehiculo.setAdapter(ListaRutas(rutasVehiculo));
			listRutasVehiculo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				  @Override
				  public void onItemClick(AdapterView<?> parent, View view,
				    int position, long id) {
					
					  try {						
						// The tapped position is used as an index into rutasVehiculo, in the order
						// ListaRutas read it.
						codigoRuta = rutasVehiculo.getJSONObject(position).getString("codigo");
						
					    listRutasVehiculo.setItemChecked(position,true);
					    EnviarRuta(adb);
					   
						} catch (JSONException e) {
										e.printStackTrace();
									}
							   
				  }
				}); 
			adb.show();		
			
		  }
		else
		{
			Toast.makeText(this,"No hay rutas para el vehiculo",Toast.LENGTH_SHORT).show();
		}
	}
	
	public void EnviarRuta(final Dialog dialogoRutas){
		
		try{
			
			final AlertDialog.Builder adb = new AlertDialog.Builder(M_VisualizarMapa.this);
		adb.setTitle("¿Desea filtrar por la ruta "+this.codigoRuta);		
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener()
		{								
			@Override								
			public void onClick(DialogInterface dialog, int which) 
			{							
				try{
					dialogoRutas.dismiss();
					// For codigoRuta "R1" this yields rut_codigo= 'R1', which filtrarMapa()
					// appends to the vehicle condition.
					filtro_flecheo ="rut_codigo= '"+codigoRuta+"'";
					filtrarMapa();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}							
		});							
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() 
		{							
			@Override							
			public void onClick(DialogInterface dialog, int which) 
			{							
				dialog.dismiss();
			}							
		});
		
		// codigoRuta keeps its value from earlier picks; the dialog opens only when it is non-null
		// and non-empty.
		if(codigoRuta!=null && !codigoRuta.equals(""))
			adb.show();	
		else
		{
			Toast.makeText(this,"Debe Seleccionar una ruta",Toast.LENGTH_SHORT).show();
		}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}		
		
	}
	
	public ArrayAdapter<String> ListaRutas(JSONArray rutas)
	{		
		final ArrayAdapter<String> adapter;
		final List<String> lstNames =new ArrayList<String>();	
		
		for(int i = 0;i<rutas.length();i++)
		{
			try {
				// Entries without a "ruta" label are skipped silently.
				lstNames.add(rutas.getJSONObject(i).getString("ruta"));
			} catch (JSONException e) {
			}
		}
		
		 adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, lstNames)
			{
				  @Override
				  public View getView(int position, View convertView, ViewGroup parent) {
				    View view = super.getView(position, convertView, parent);
				    TextView tv = (TextView) view.findViewById(android.R.id.text1);			  
				    tv.setText(lstNames.get(position));
				    // Text size comes from a dimension resource already converted to pixels, hence
				    // COMPLEX_UNIT_PX.
				    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));
					tv.setTextColor(getResources().getColor(R.color.black));

				    return view;
				  }
				};	
		return adapter;
	}

	private void filtrarMapa() {
		SharedPreferences sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		JSONArray envio = new JSONArray();
		JSONObject obj = new JSONObject();
		try {
			obj.put("niveltension","");			
			// With plate "ABC123" and route "R1", the filter is veh_codigo='ABC123'|@rut_codigo=
			// 'R1'-@-1|@2.
			obj.put("filtro","veh_codigo='"+sharedpreferences.getString("PLACA", "")+"'|@"+filtro_flecheo+"-@-1|@2");
			envio.put(obj);
			Log.e("M_VisMap-FILTRO","" + obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Loading a javascript: URL runs the call inside the current page, with the JSONArray's
		// text inlined as an array literal. The page must therefore already define PREOtcam.
		String centerURL = "javascript:PREOtcam.filtrarVariasCapas("+envio+");";
		Log.e("javascript::", centerURL);
        
        this.mapa.loadUrl( centerURL );
	}
	
	
	/**
	 * Fetches the vehicle's routes off the UI thread, showing the outer activity's progress dialog
	 * around the call.
	 */
	public class ConsultarInformacion extends AsyncTask<String, Void, Void> {
		
		private WebService connection;
		private Activity activity;
		private int estadoVehiculo;
		private SharedPreferences sharedpreferences;
		private Boolean hayInternet = true;
		public ConsultarInformacion(Activity activity) {
			this.connection = new WebService();
			this.activity = activity;			
			sharedpreferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);		
		}

		protected void onPreExecute() {
			progress.setTitle("Descargando");
			progress.setMessage("Obteniendo las rutas del vehiculo");
			progress.setCancelable(true);
			progress.show();
			super.onPreExecute();
		}
		
		
		protected Void doInBackground(String... params) {
			String token = sharedpreferences.getString("TOKEN", null);
			if (thereIsInternet()) {
				connection.setUrl(params[0]);
				// WebService.conectar receives, in order: method id, stored token (null if
				// absent), current date, method name and JSON body.
				String[] parameters = { params[1],token, Utilities.getDate(),params[2],params[3] };
				JSONArray answer = connection.conectar(parameters);

				try { // la respuesta trae en "mensaje" el filtro con las rutas del vehiculo
					// "mensaje" holds a JSON array string whose first element's "filtro" is itself
					// a JSON array string of routes, so it is parsed twice. Any exception is only
					// logged, leaving rutasVehiculo as it was.
					if (!answer.getJSONObject(0).getString("mensaje").equals("")) {
						
						JSONArray newArray = new JSONArray(answer.getJSONObject(0).getString("mensaje"));
						rutasVehiculo = new JSONArray(newArray.getJSONObject(0).getString("filtro"));
						
					} else {
						// Toasts must be posted to the UI thread because doInBackground runs on a
						// worker thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Actualmente no tiene internet, No puede Filtrar los Flecheos", Toast.LENGTH_LONG).show();
							}
						});
					}				

				} catch (Exception exc) {
					Log.e("exc_cons_veh", exc.toString());
				}
			} else { 
				// Read in onPostExecute to choose between the offline toast and showing the
				// routes.
				hayInternet = false;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			progress.dismiss();
			
			if(!hayInternet){
				Toast.makeText(getApplicationContext(),"Actualmente no tiene internet, por favor verifique su conexión e inténtelo nuevamente", Toast.LENGTH_LONG).show();
			}
			else{
				// Runs even after an empty "mensaje"; filtro then shows its own no-routes toast if
				// rutasVehiculo is empty.
				filtro();
			}
		}
	}
	
	public void sendInformation(){

			// Sends whatever methodInt, method and send_data_json were last set, so callers must
			// fill them first.
			Utilities.sendInformation(methodInt, method,send_data_json.toString(),this);
		
			
		}
	
	
	public void logOut(View v){
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.logout_confirm));			

		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {								
			@Override								
			public void onClick(DialogInterface dialog, int which) {
				JSONObject auxobject  = new JSONObject();
				JSONArray auxjson = null;
				try {									
					// The logout payload is two elements: the event object (method "14", user id
					// defaulting to "00000000"), followed by the first element of the stored
					// TRUCK_INFO array.
					auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
					send_data_json = new JSONArray();
					methodInt = "14";
					method = "cerrar_sesion";
					auxobject.put("fecha_hora_evento",Utilities.getDate2());
					auxobject.put("metodo", "cerrar_sesion");
					auxobject.put("usuario", sharedpreferences.getString("USER_ID", "00000000"));
					auxobject.put("id", methodInt);
					send_data_json.put(auxobject);
					send_data_json.put(auxjson.get(0));
					Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
					sendInformation();
				} catch (JSONException e) {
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
	
	/**
	 * Same check as hayInternet. It is also called from doInBackground, not only from the UI
	 * thread.
	 */
	private boolean thereIsInternet(){
		boolean res= false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if ( (cm.getActiveNetworkInfo()!=null) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected())) {
            res= true;
        }
		return res;
	}
	
}
