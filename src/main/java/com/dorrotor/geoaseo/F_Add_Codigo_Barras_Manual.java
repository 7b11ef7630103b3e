/*
 * Records a manually entered quantity for the packaging picked by the client, residue and
 * packaging indexes in shared preferences. inicializarComponentes shows the stored quantity as a
 * hint. Add_cantidad_valor reloads the client tree, sets the quantity and derived volume, writes
 * PLANNED_CLIENTS back and returns result 1.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F_Add_Codigo_Barras_Manual extends Activity {

	private TextView valor_cantidad;
	private JSONObject embalajeSeleccionado;
	private JSONArray listaCantidad, clientesPlaneados, listaTrazas,
			listaEmbalajes;
	private JSONObject cantidadNueva, clienteSeleccionado, trazaSeleccionada,
			selectResiduo;
	private BigDecimal modifiedBill;
	private SharedPreferences sharedpreferences;
	private EditText edtcantidadNueva;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.f__adicionar_codigo_barras_manual);
		sharedpreferences = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		inicializarComponentes();
	}

	public void inicializarComponentes() {
		valor_cantidad = (TextView) findViewById(R.id.txtValorCantidad);
		try {
			clientesPlaneados = new JSONArray(sharedpreferences.getString(
					"PLANNED_CLIENTS", "[]"));
			// The selected client, residue and packaging indexes each default to 0.
			clienteSeleccionado = clientesPlaneados.getJSONObject(
					sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
			listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
			trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences
					.getInt("RESIDUO_SELECCIONADO", 0));
			listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
			embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences
					.getInt("EMBALAJE_SELECCIONADO", 0));
			// Follows the same path as trazaSeleccionada, so it points at the same residue object.
			selectResiduo = clienteSeleccionado
					.getJSONArray("lsttrazas")
					.getJSONObject(
							sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
			// The hint shows the stored quantity, or "0" when it is null or empty.
			if (embalajeSeleccionado.isNull("cantidad")
					|| embalajeSeleccionado.getString("cantidad").equals("")) {
				valor_cantidad.setHint("0");
			} else {
				valor_cantidad.setHint(embalajeSeleccionado.getString(
						"cantidad"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A number that does not parse, such as "1,5", is caught by the outer handler. Nothing is
	 * saved and the screen stays open.
	 */
	public void Add_cantidad_valor(View v) {try {
		if (!valor_cantidad.getText().toString().equals("")) {
			// Reloads the tree so the edits land in the same root object that is serialised below.
			actualizarEmbalaje();
			try {
				if (embalajeSeleccionado.isNull("barras_embalaje")) {
					embalajeSeleccionado
							.put("barras_embalaje", new JSONArray("[]"));
				}
				listaCantidad = embalajeSeleccionado
						.getJSONArray("barras_embalaje");
				double volumen_m3 = 0.0;
				double valor = Double.parseDouble(valor_cantidad.getText().toString());
				if (!embalajeSeleccionado.isNull("valor_m3")
						&& !embalajeSeleccionado.get("valor_m3").equals("")) {
					// Volume is quantity times valor_m3, rounded to 2 places. For example 3 ×
					// 0.125 = 0.375 becomes 0.38. With no valor_m3 it stays 0.0 and is stored as
					// "0.0".
					volumen_m3 = round(
							valor
									* Double
									.parseDouble(embalajeSeleccionado
											.get("valor_m3").toString()),2);
				}
				embalajeSeleccionado.put("cantidad",valor);
				embalajeSeleccionado.put("peso_volumen", Double.toString(volumen_m3));
				SharedPreferences.Editor editor=sharedpreferences.edit();
				// embalajeSeleccionado is nested inside clientesPlaneados, so serialising the root
				// saves the change.
				editor.putString("PLANNED_CLIENTS",clientesPlaneados.toString());
				editor.commit();
				setResult(1, getIntent());
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						valor_cantidad.getWindowToken(), 0);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(this, "Adicione Alguna Cantidad",
					Toast.LENGTH_LONG).show();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	}

	public void actualizarEmbalaje() {
		try {
			clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
			listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
			trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences .getInt("RESIDUO_SELECCIONADO", 0));
			listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
			embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales by 10^places, rounds half up with Math.round, then scales back. For example 0.375 at
	 * 2 places gives 37.5, then 38, then 0.38. A negative places value is rejected.
	 */
	public static double round(double value, int places) {
		if (places < 0) throw new IllegalArgumentException();

		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}
}
