/*
 * Lets the user pick a staff member from the JSON array passed in the "funcionarios" extra.
 * MostrarFuncionarios lists whatever lstMostarFuncionarios holds. onQueryTextChange rebuilds that
 * array from the full funcionarios list on each change to the search box. Tapping a row returns
 * that member as JSON in the "funcionario" extra with result code 2, and EnviarOperarios does the
 * same for the current selection.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lista_funcionarios_simple extends Activity implements AdapterView.OnItemClickListener,SearchView.OnQueryTextListener {
	
	private SharedPreferences sharedpreferences;
	private EditText txtSearch;
	private ListView lstFuncionarios;
	/**
	 * Rows currently shown; onItemClick indexes into this array, so positions stay right after
	 * filtering.
	 */
	private JSONArray lstMostarFuncionarios;
	private JSONArray funcionarios;
	private JSONObject funcionarioSeleccionado;
	private SearchView busqueda;
	private Time today;
	private TextView date;
	private AlertDialog alert;
	private TextView busquedaEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_operarios_simple);
		sharedpreferences = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
			
		InicializarComponentes();
	}
	
	public void InicializarComponentes(){
		
		lstFuncionarios = (ListView) findViewById(R.id.listViewOperadores);
		lstFuncionarios.setOnItemClickListener(this);
		busqueda = (SearchView) findViewById(R.id.searchView);
		busqueda.setOnQueryTextListener(this);
		
		// Finds the SearchView's built-in text field by its platform id so its text can be colored
		// white.
		busquedaEditText = (TextView) findViewById(busqueda
				.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null));
		busquedaEditText.setTextColor(getResources().getColor(R.color.white));
		
		today = new Time(Time.getCurrentTimezone());
		today.setToNow();
		
		funcionarioSeleccionado = new JSONObject();
		
		try {
			funcionarios = new JSONArray(this.getIntent().getExtras()
					.getString("funcionarios"));
			// At first both fields refer to the same array; filtering replaces
			// lstMostarFuncionarios with a new one and leaves funcionarios whole.
			lstMostarFuncionarios = funcionarios;
		} catch (JSONException e) { e.printStackTrace();}
		
		MostrarFuncionarios();
	}

	public void MostrarFuncionarios() {
		try {
			List<String> lstNames = new ArrayList<String>();
			for (int i = 0; i < lstMostarFuncionarios.length(); i++) {
				// Each row string is "name; Cedula: id", which getView splits at ";": "N; Cedula:
				// 7" shows "N" on the first line and " Cedula: 7" on the second. A member missing
				// either field throws and stops the list at that point.
				lstNames.add(lstMostarFuncionarios.getJSONObject(i)
						.getString("nombre")
						+ "; Cedula: "
						+ lstMostarFuncionarios.getJSONObject(i).getString(
								"cedula"));
			}
			final ArrayAdapter adapter = new ArrayAdapter(this,
					android.R.layout.simple_list_item_2, android.R.id.text1,
					lstNames) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView text1 = (TextView) view
							.findViewById(android.R.id.text1);
					TextView text2 = (TextView) view
							.findViewById(android.R.id.text2);
					text1.setTextSize(15);
					text1.setText(lstNames.get(position)
							.split(";")[0]);
					text2.setText(lstNames.get(position)
							.split(";")[1]);
					return view;
				}
			};
			lstFuncionarios.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void EnviarOperarios(View view){
		// Reuses the launching intent as the result; before any tap, the member sent is an empty
		// object "{}".
		getIntent().putExtra("funcionario", funcionarioSeleccionado.toString());
		setResult(2, getIntent());
		this.finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			funcionarioSeleccionado = lstMostarFuncionarios.getJSONObject(position);
			getIntent().putExtra("funcionario", funcionarioSeleccionado.toString());
		    setResult(2, getIntent());
			finish();
		} catch (JSONException e) { e.printStackTrace(); }
		
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling; filtering already
		// happens on each change.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// A member matches when the query is a case-insensitive substring of its "nombre"; an
		// empty query matches every member, restoring the full list.
		lstMostarFuncionarios = new JSONArray();
		try {
			for (int i = 0; i < funcionarios.length(); i++) {
				try {
					if (funcionarios.getJSONObject(i).getString("nombre")
							.toUpperCase()
							.contains(newText.toUpperCase())) {

						lstMostarFuncionarios.put(funcionarios.getJSONObject(i));
					}
				} catch (JSONException e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		MostrarFuncionarios();
		return false;
	}
}
