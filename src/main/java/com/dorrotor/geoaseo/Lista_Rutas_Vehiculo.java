/*
 * Shows a list of routes passed as a JSON array in the "rutas" extra and returns the one the user
 * picks. Tapping a row stores that route in rutaSeleccionada and opens Enviar's confirmation. A
 * positive answer returns the route's "codigo" in the "ruta" extra with result code 1 and closes
 * the screen.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lista_Rutas_Vehiculo extends Activity implements AdapterView.OnItemClickListener {
	
	private SharedPreferences sharedpreferences;
	private JSONObject rutaSeleccionada;
	/**
	 * Route objects in list order; onItemClick uses the tapped row's position as the index into
	 * this array.
	 */
	private JSONArray rutas;

	private ListView listRutasVehiculo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lista_rutas_vehiculo);
		sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		inicializarComponentes();
		}
		
	public void inicializarComponentes(){
		listRutasVehiculo =(ListView) findViewById(R.id.lstRutasVehiculo);
		listRutasVehiculo.setOnItemClickListener(this);
		try {
			// The extra must hold a JSON array; ListaRutas reads rutas right after.
			rutas =new JSONArray(getIntent().getStringExtra("rutas"));
		} catch (JSONException e) {e.printStackTrace();}
		
		ListaRutas();
	}
	
	public void ListaRutas(){
		
		List<String> lstNames = new ArrayList<String>();
		for (int i = 0; i < rutas.length(); i++) {
			try {
				// Each row shows the route's "ruta" field; an entry without it is left out of the
				// list.
				lstNames.add(rutas.getJSONObject(i).getString("ruta"));
			} catch (JSONException e) { }
		}
		 final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, lstNames);
		listRutasVehiculo.setAdapter(adapter);
}	
	
	public void Enviar(){
		try {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// The title uses "nombre" while the result returns "codigo"; a route missing "nombre"
		// throws here and is caught below, so no dialog appears.
		adb.setTitle("¿Desea filtrar por la ruta" + rutaSeleccionada.getString("nombre")+"?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent();
					intent.putExtra("ruta", rutaSeleccionada.getString("codigo"));
					// Result code 1 with the route code tells the caller which route to filter by.
					setResult(1, intent);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Guards against an empty or unset selection; the dialog is shown only for a chosen route.
		if (rutaSeleccionada == null || rutaSeleccionada.length() == 0) {
			Toast.makeText(this, "Debe Seleccionar una ruta",Toast.LENGTH_SHORT).show();
		} else
			adb.show();

	} catch (Exception e) {
		e.printStackTrace();
	}

}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// A tap selects the route and asks, through Enviar's confirmation, to return it.
			rutaSeleccionada = rutas.getJSONObject(position); 
			Enviar();
		} catch (JSONException e) { e.printStackTrace(); }
		}
}
