/*
 * Shows the bar codes recorded for the selected packaging and adds new ones by scanning. The
 * planned-client JSON in preferences under PLANNED_CLIENTS is walked by the stored client, residue
 * and packaging indices. actionAdapter reloads that tree, publishes the packaging's bar list in
 * the static view_barras_json and binds it to the list. A scan appends a bar with percentage 100,
 * updates the quantity and volume, saves the whole tree and redraws. Results from child screens
 * are handled by result code, and logging out sends a close-session event built from the stored
 * truck info.
 */
package com.dorrotor.geoaseo;

import adaptadores.ItemAdapterJsonCodigos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class F_Codigo_Barras extends Activity {
	private TextView tipoEmbalaje,txtTotalCantidadLeida,txtTotalCantidadEstimada,date;
	/**
	 * Static and replaced on every actionAdapter call, so it always refers to the bar list that
	 * the adapter was last built from.
	 */
	public static JSONArray view_barras_json;
	/**
	 * The selected client, residue and packaging objects live inside clientesPlaneados, so changes
	 * put on embalajeSeleccionado are stored when clientesPlaneados is written back.
	 */
	private JSONArray clientesPlaneados,listaTrazas,listaEmbalajes,send_data_json,listaBarrasPorEmbalaje,listaCantidad;
	private JSONObject clienteSeleccionado,trazaSeleccionada,embalajeSeleccionado;
	/**
	 * Set in the logout dialog just before sendInformation reads them; they hold nothing until
	 * then.
	 */
	private String method,methodInt;
	private ItemAdapterJsonCodigos adapterJson;
	private SharedPreferences sharedpreferences;
	private ListView listView;
	/**
	 * Kept so the dialog's anonymous listeners can pass this activity to
	 * Utilities.sendInformation.
	 */
	private Activity myself;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f_codigo_barras);
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		myself = this;
		inicializarComponentes(); 
	}
	public void inicializarComponentes(){
		listView = (ListView)findViewById(R.id.list_barras);
		tipoEmbalaje = (TextView) findViewById(R.id.tipoEmbalaje);
		txtTotalCantidadLeida = (TextView) findViewById(R.id.txtTotalCantidadLeida);
		txtTotalCantidadEstimada = (TextView) findViewById(R.id.txtTotalCantidadEstimada);
		try {
			clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
			listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
			trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
			listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
			embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
			tipoEmbalaje.setText(embalajeSeleccionado.getString("nombre"));
			// When the key is absent or null, listaBarrasPorEmbalaje stays unset and the read
			// total below shows 0.
			if(!embalajeSeleccionado.isNull("barras_embalaje")){
				listaBarrasPorEmbalaje= embalajeSeleccionado.getJSONArray("barras_embalaje");
			}

			double cantidad_estimada_aux = 0;
			// Both a missing key and an empty string leave the estimate at 0, so the label shows
			// "0.0".
			if(!embalajeSeleccionado.isNull("cantidad_estimada") && !embalajeSeleccionado.getString("cantidad_estimada").equals("")){
				cantidad_estimada_aux = embalajeSeleccionado.getDouble("cantidad_estimada");
			}
			txtTotalCantidadEstimada.setText(""+ cantidad_estimada_aux);

			double cantidad_aux = 0;
			if(!embalajeSeleccionado.isNull("cantiad") && embalajeSeleccionado.getString("cantidad")!= null && !embalajeSeleccionado.getString("cantidad").equals("") &&!embalajeSeleccionado.getString("cantidad").equals(" ")) {
				cantidad_aux = embalajeSeleccionado.getDouble("cantidad");
			}
			// Shows the number of entries in the list, not the stored "cantidad" field.
			txtTotalCantidadLeida.setText(""+(listaBarrasPorEmbalaje == null ? 0 : listaBarrasPorEmbalaje.length()));


			// Reloads from preferences and sets the list and the read total again.
			actionAdapter();
		} catch (JSONException e) {
			Log.e("CodBarr", "InizComp ->" + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Result code 1 tells the caller nothing was saved from this screen itself.
	 */
	public void back(View v){
		this.setResult(1,getIntent());
		finish();
	}
	
	/**
	 * When the packaging has no "barras_embalaje" array, getJSONArray throws and the list is bound
	 * to an empty array instead.
	 */
	public void actionAdapter(){
		try {
			actualizarEmbalaje();
			view_barras_json = embalajeSeleccionado.getJSONArray("barras_embalaje");
			// The read total always equals the list length after a redraw, which the scan branch
			// relies on when it adds one to it.
			txtTotalCantidadLeida.setText(String.valueOf(embalajeSeleccionado.getJSONArray("barras_embalaje").length()));
		} catch (JSONException e) {
			view_barras_json = new JSONArray();
			e.printStackTrace();
		}
		adapterJson = new ItemAdapterJsonCodigos(this, view_barras_json);
		listView.setAdapter(adapterJson);
	}
	/**
	 * Replaces all cached selection fields with objects from one freshly parsed tree, so later
	 * puts on embalajeSeleccionado go into the clientesPlaneados that gets saved.
	 */
	public void actualizarEmbalaje(){
		try {
			clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
			listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
			trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
			listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
			embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void registrarBarras(View v){
		IntentIntegrator scanIntegrator = new IntentIntegrator(this);
		scanIntegrator.initiateScan();
	}
	/**
	 * Both manual entry screens are opened for a result and come back through onActivityResult.
	 */
	public void addCodigoBarrasManual(View v) {
		Intent intent = new Intent(this, F_Add_Codigo_Barras_Manual.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent,6); 
	}
	public void addCodigoBarrasManual2(View v) {
		Intent intent = new Intent(this, F_Add_Codigo_Barras_Manual2.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent,7); 
	}
	/**
	 * The scan branch parses this label with Double.parseDouble, so the text set here must be
	 * numeric.
	 */
	public void restarBarras(String barras){
		txtTotalCantidadLeida.setText(barras);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK is handled as a completed scan.
		if (resultCode == RESULT_OK) {       
			//Obtiene los resultados del scaneo.
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			String contents = scanningResult.getContents().toString();
			String format = scanningResult.getFormatName().toString();
			Log.d("SCAN->", contents + "|" + format);
			// Example: a label showing "2" gives cont 3.0, which becomes the new "cantidad".
			double cont = Double.parseDouble(txtTotalCantidadLeida.getText().toString()) + 1;
			JSONObject nuevaBarra = new JSONObject();
			try {
				nuevaBarra.put("barra_asignada", contents);
				nuevaBarra.put("porcentaje", 100);
				// Read again from the packaging that actionAdapter reloaded, so that the codes typed
				// or deleted since the screen opened are kept. A packaging without bars gets an
				// empty list first.
				if(embalajeSeleccionado.isNull("barras_embalaje"))
					embalajeSeleccionado.put("barras_embalaje", new JSONArray());
				// This array belongs to embalajeSeleccionado inside clientesPlaneados, so the put
				// below stores the new bar in the tree that is saved.
				listaBarrasPorEmbalaje = embalajeSeleccionado.getJSONArray("barras_embalaje");
				listaBarrasPorEmbalaje.put(nuevaBarra);
				embalajeSeleccionado.put("barras_embalaje", listaBarrasPorEmbalaje);
				embalajeSeleccionado.put("cantidad", cont);

				double volumen_m3 = 0;
				// Volume is quantity times the unit value: with cont 3.0 and "valor_m3" "0.5",
				// peso_volumen becomes "1.5"; when the key is missing or empty it stays "0.0".
				if(!embalajeSeleccionado.isNull("valor_m3") && !embalajeSeleccionado.get("valor_m3").equals("") ){
					volumen_m3 = cont * Double.parseDouble(embalajeSeleccionado.get("valor_m3").toString());
				}

				embalajeSeleccionado.put("peso_volumen", Double.toString(volumen_m3));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even if a put above failed, saving whatever part of the change was made.
			Editor editor = sharedpreferences.edit();
			editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
			editor.commit();
			// Reloads from what was just saved and redraws the list and read total.
			actionAdapter();


		} else if(resultCode == 1){
			try {
				listaCantidad = embalajeSeleccionado.getJSONArray("barras_embalaje");
				txtTotalCantidadLeida.setText(""+listaCantidad.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			actionAdapter();
		}else if(resultCode == 2){
			try {
				clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
				clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
				listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
				trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
				listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
				embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
				listaCantidad = embalajeSeleccionado.getJSONArray("barras_embalaje");
				txtTotalCantidadLeida.setText(""+listaCantidad.length());
				// A null, empty or "0" quantity becomes 1, and the volume is set to one unit
				// value, e.g. "valor_m3" "0.5" gives "0.5".
				if(embalajeSeleccionado.isNull("cantidad") || embalajeSeleccionado.getString("cantidad").equals("") || embalajeSeleccionado.getString("cantidad").equals("0")){
					embalajeSeleccionado.put("cantidad", 1);

					double volumen_m3 = 0;
					if(!embalajeSeleccionado.isNull("valor_m3") && !embalajeSeleccionado.get("valor_m3").equals("") ){
						volumen_m3 = 1 * Double.parseDouble(embalajeSeleccionado.get("valor_m3").toString());
					}

					embalajeSeleccionado.put("peso_volumen", Double.toString(volumen_m3));
				}
				// The tree is saved again only when the reload above succeeded.
				Editor editor = sharedpreferences.edit();
				editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			actionAdapter();
		}else if(resultCode == 0){
			finish();
		}else if(resultCode == 0){        //Cancelado
			Log.d("SCAN->", "Cancelado");
		}

	}
	public void logOut(View v){

		AlertDialog.Builder adb = new AlertDialog.Builder(this); 
		adb.setTitle(getResources().getString(R.string.logout_confirm)); 
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				// The payload holds two items: the close-session event, then the first element of
				// the truck info array stored under TRUCK_INFO.
				JSONObject auxobject = new JSONObject();
				JSONArray auxjson;
				try {
					auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
					send_data_json = new JSONArray();
					methodInt = "14";
					method = "cerrar_sesion";
					auxobject.put("fecha_hora_evento",Utilities.getDate2());
					auxobject.put("metodo", "cerrar_sesion");
					auxobject.put("usuario", sharedpreferences.getString("USER_ID", "00000000"));
					auxobject.put("id",methodInt);
					send_data_json.put(auxobject);
					send_data_json.put(auxjson.get(0));
					Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
					// Sends with the method fields set just above; calling it before they are set
					// would send nothing useful.
					sendInformation();
				} catch (JSONException e) {
					e.printStackTrace();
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
	public void sendInformation(){
		Utilities.sendInformation(this.methodInt, this.method, this.send_data_json.toString(),myself);
	}
}
