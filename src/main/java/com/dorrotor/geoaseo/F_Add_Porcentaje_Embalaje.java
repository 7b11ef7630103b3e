/*
 * Lets the user change the percentage of one bar code entry in the selected packaging. It parses
 * the planned-client JSON stored under PLANNED_CLIENTS and walks down by the client, residue and
 * packaging indices kept in the same preferences. It then picks the entry at the "posicion" extra
 * and shows its percentage. On save it reloads that tree, writes the field's text into the entry,
 * stores the whole tree back and finishes with result code 2.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class F_Add_Porcentaje_Embalaje extends Activity {

	/**
	 * clientesPlaneados is the parsed root, and the selected client, residue and packaging objects
	 * are nested inside it, so a put on any of them changes what clientesPlaneados.toString()
	 * writes back.
	 */
	private JSONArray clientesPlaneados,listaTrazas,listaEmbalajes;
	private JSONObject clienteSeleccionado,trazaSeleccionada,embalajeSeleccionado;
	private SharedPreferences sharedpreferences;
	private EditText edtcantidadNueva;
	/**
	 * Index of the entry inside barras_embalaje, taken from the launching intent and 0 when the
	 * extra is absent.
	 */
	private Integer posicion;
	private JSONArray barras_embalaje;
	/**
	 * Built by a toString round trip, so it is a separate copy and changes to it never reach
	 * clientesPlaneados.
	 */
	private JSONObject porcentajeEmbalajeNuevo;
	private TextView porcentaje_embalaje;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.f__adicionar_porcentaje_embalaje);
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		inicializarComponentes();
	}

	public void inicializarComponentes(){
		porcentaje_embalaje = (TextView) findViewById(R.id.txtPorcentajeEmbalaje);
		try {
			clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			// Each index defaults to 0 when unset; an index past the end of its array throws
			// JSONException, which is caught below and leaves the field showing its layout text.
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
			listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
			trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
			listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
			embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));

			posicion = getIntent().getIntExtra("posicion", 0);
			// getString yields the array's JSON text, which is parsed again here, so
			// barras_embalaje is a copy detached from the stored tree.
			barras_embalaje = new JSONArray(embalajeSeleccionado.getString("barras_embalaje"));
			porcentajeEmbalajeNuevo = new JSONObject(barras_embalaje.getJSONObject(posicion).toString());
			porcentaje_embalaje.setText(porcentajeEmbalajeNuevo.getString("porcentaje"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parses the field and refuses anything above 100: "100" is saved, "100.5" only raises the
	 * alert and the screen stays open.
	 */
	public void agregarPorcentaje(View v){
		double porcentaje;
		try {
			porcentaje = Double.parseDouble(porcentaje_embalaje.getText().toString());
		} catch (NumberFormatException e) {
			// An empty field, or text that is not a number, is refused before anything is saved.
			Utilities.showAlert(this, getResources().getString(R.string.alertEditTextEmpty));
			return;
		}
		if(porcentaje >100){
			Utilities.showAlert(this, "NO PUEDE SER MAYOR A 100%");
		}else{
			// Reloads the tree from preferences first, so the write lands on the latest stored
			// data, including changes saved by other screens since this one opened.
			actualizarEmbalaje();
			try {
				// Walks the freshly loaded clientesPlaneados itself rather than the copies held in
				// fields, so the put changes the tree that is saved right after.
				clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0)).
				getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0)).
				getJSONArray("lstembalaje").getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0)).
				getJSONArray("barras_embalaje").getJSONObject(posicion).put("porcentaje", porcentaje_embalaje.getText());

				Editor editor = sharedpreferences.edit();
				editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
				// commit writes synchronously, so the new tree is stored before finish hands
				// control back to the caller.
				editor.commit();
				
				Log.e("porcentaje", clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0)).toString());
				// Result code 2 tells the caller that the stored tree changed and should be read
				// again.
				setResult(2,getIntent());
				finish();
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		
		
		
	}
	
	/**
	 * Re-reads every level of the selection from preferences and replaces all the cached fields,
	 * so they again point into one freshly parsed tree; on a JSON error the fields keep whatever
	 * values they had.
	 */
	public void actualizarEmbalaje(){
		try {
			clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
			listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
			trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
			listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
			embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
			
			barras_embalaje = new JSONArray(embalajeSeleccionado.getString("barras_embalaje"));
			porcentajeEmbalajeNuevo = new JSONObject(barras_embalaje.getJSONObject(posicion).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
