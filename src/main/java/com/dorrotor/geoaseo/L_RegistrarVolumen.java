/*
 * Adds a volume reading to the selected packaging inside the stored PLANNED_CLIENTS tree. onCreate
 * parses volume units from a string resource. obtenerValoresSpn joins their codes for the spinner
 * and keeps their factors in array_valores, in the same positions. adicionarPeso calls
 * actualizarEmbalaje to walk client, trace and packaging by stored indices, then appends a reading
 * converted with the selected factor, writes the whole tree back and returns result 21.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class L_RegistrarVolumen extends Activity{
	
	private EditText edtVolumen;
	private Spinner spinnerUnidad;
	private String valores_spiner;
	private String datos_spiner;
	/**
	 * Conversion factors, indexed like the spinner items; adicionarPeso multiplies the entered
	 * value by the one at the selected position.
	 */
	private String []array_valores;
	private JSONArray unidadesVol;
	
	private SharedPreferences sharedpreferences;
	private JSONArray clientesPlaneados;
	private JSONObject clienteSeleccionado;
	private JSONArray listaTrazas;
	private JSONObject trazaSeleccionada;
	private JSONArray listaEmbalajes;
	private JSONObject embalajeSeleccionado;
	private JSONArray listaVolumen;
	private JSONObject volumenNuevo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.l_registrar_volumen);
		
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		edtVolumen = (EditText) findViewById(R.id.edtVolumen);
		
		spinnerUnidad = (Spinner) findViewById(R.id.spinnerUnidad);
		
		try{
			unidadesVol = new JSONArray(getString(R.string.unidades_volumen));
			obtenerValoresSpn(unidadesVol);
			Utilities.llenarSpinnerConDominio2(this, spinnerUnidad, valores_spiner);
		}catch(Exception e) {
			Log.e("RegVol", "OnCreate-> obtener unidades de volumen");
		}
	}
	
	public void obtenerValoresSpn(JSONArray datos2) {
		String llave_aux = "";
		String valor_aux = "";
		String valores = "";
		String llaves = "";
		
		for (int i = 0; i < datos2.length(); i++) {
			try {
				llave_aux = datos2.getJSONObject(i).getString("codigo");
				valor_aux = datos2.getJSONObject(i).getString("valor");
				
				if (i == datos2.length() - 1) {
					llaves += llave_aux;
					valores += valor_aux;
				} else {
					llaves += llave_aux + "@";
					valores += valor_aux + "@";
				}

			} catch (JSONException e) { }
		}
		valores_spiner = llaves;
		datos_spiner = valores;
		array_valores = datos_spiner.split("@");
	} 
	
	public void adicionarPeso(View view){
		if(!edtVolumen.getText().toString().equals("")){
			//Obtener Embalaje Seleccionado
			actualizarEmbalaje();
			
			try {
				// isNull is also true when the key is absent, so a packaging without readings gets
				// an empty list first.
				if(embalajeSeleccionado.isNull("lstemb_vol")){
					embalajeSeleccionado.put("lstemb_vol", new JSONArray("[]"));
				}
				
				listaVolumen = embalajeSeleccionado.getJSONArray("lstemb_vol");
				
				volumenNuevo = new JSONObject();
				Double valor_volumen = Double.parseDouble(edtVolumen.getText().toString());
				// Example: entering 3 with the unit whose factor is 0.5 stores 1.5 under
				// volumen_litros.
				valor_volumen = valor_volumen * 
						Double.parseDouble(array_valores[spinnerUnidad.getSelectedItemPosition()]);
				
				volumenNuevo.put("volumen_litros",valor_volumen );
				volumenNuevo.put("volumen", edtVolumen.getText() );
				volumenNuevo.put("unidad_volumen", spinnerUnidad.getSelectedItem());
				
				listaVolumen.put(volumenNuevo);
				
				Editor editor = sharedpreferences.edit();
				// listaVolumen belongs to the object tree parsed from PLANNED_CLIENTS, so
				// serializing clientesPlaneados stores the new reading.
				editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
				editor.commit();
				
				Intent returnIntent = new Intent();
				// Result code 21 with an empty intent tells the caller a reading was added.
				setResult(21,returnIntent);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				// A value that is not a number, such as a lone ".", is refused like an empty one.
				Toast.makeText(this, "Adicione algun valor de volumen", Toast.LENGTH_LONG).show();
			}
		}
		else{
			Toast.makeText(this, "Adicione algun valor de volumen", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Re-reads PLANNED_CLIENTS on each call and follows CLIENTE_SELECCIONADO, RESIDUO_SELECCIONADO
	 * and EMBALAJE_SELECCIONADO, each defaulting to 0, through lsttrazas and lstembalaje. On a
	 * JSON error, the fields keep their earlier values.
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
}
