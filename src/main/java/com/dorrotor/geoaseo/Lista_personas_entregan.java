/*
 * Shows a searchable list of people, received as a JSON string in the "personas" extra, and
 * returns the tapped one to the caller. onCreate builds the views and parses the extra into
 * personas, which also starts out as the shown list lstMostarPersonas. MostrarPersonas rebuilds
 * the adapter from whatever lstMostarPersonas currently holds. Typing in the search view replaces
 * lstMostarPersonas with the name matches and redraws the list. A tap sends the chosen object back
 * as the "persona" extra with result code 2 and closes the screen.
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

public class Lista_personas_entregan extends Activity implements ListView.OnItemClickListener,SearchView.OnQueryTextListener {

	private SearchView busqueda;
	private TextView busquedaEditText;
	private JSONArray personas;  
	private JSONObject PersonaSeleccionado;
	/**
	 * The subset currently displayed; list positions index this array, not personas.
	 */
	private JSONArray lstMostarPersonas;
	private ListView lstPersonas;
	private SharedPreferences sharedpreferences;
	private Time today;
	private EditText txtSearch;
	private TextView date;
	private AlertDialog alert;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_personas);	
		sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
		InicializarComponentes();
	}

	public void InicializarComponentes()		
	{
		this.lstPersonas = (ListView) findViewById(R.id.lstPersonas);
		
		lstPersonas.setOnItemClickListener(this);
		busqueda = (SearchView) findViewById(R.id.searchView);
		
		busqueda.setOnQueryTextListener(this);
		// Looks up the SearchView's inner text field by its platform id name so its text colour
		// can be set to white.
		busquedaEditText = (TextView) findViewById(busqueda.getContext().getResources().getIdentifier("android:id/search_src_text", null, null)); 
		busquedaEditText.setTextColor(getResources().getColor(R.color.white)); 
	
		
		today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        
        PersonaSeleccionado = new JSONObject();
		
		try {
			this.personas = new JSONArray(getIntent().getExtras().getString("personas"));
			lstMostarPersonas = this.personas;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
			MostrarPersonas();
		
	}

	public void MostrarPersonas()
	{
		try {
			final List<String> lstNames =new ArrayList<String>();
			
			for(int i = 0;i<lstMostarPersonas.length();i++)
			{
				// Each row is stored as "name; Cedula: id"; getView splits on ";" so "Ana; Cedula:
				// 123" shows "Ana" in text1 and " Cedula: 123" in text2.
				lstNames.add(lstMostarPersonas.getJSONObject(i).getString("nombre")+"; Cedula: "+lstMostarPersonas.getJSONObject(i).getString("cedula"));
			}
		
			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_2,android.R.id.text1, lstNames){
        		
				  @Override
				  public View getView(int position, View convertView, ViewGroup parent) {
					  
				    View view = super.getView(position, convertView, parent);
				     
				    TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				    TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				    
				    text1.setTextSize(15);
				    
				    text1.setText(lstNames.get(position).split(";")[0]);
				    text2.setText(lstNames.get(position).split(";")[1]);
				    return view;
				  }
				}; 
				
				lstPersonas.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		try 
		{
			PersonaSeleccionado = lstMostarPersonas.getJSONObject(position);
			 // Reuses the launching intent as the result intent, adding the chosen person as a
			 // JSON string.
			 getIntent().putExtra("persona", PersonaSeleccionado.toString());
		     setResult(2, getIntent());	
		     finish();
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filtering always restarts from the full personas array, so deleting characters widens
		// the result again. The match is a case-insensitive substring test on "nombre" only, and
		// an empty query keeps every entry. Entries without "nombre" are dropped by the inner
		// catch.
		lstMostarPersonas = new JSONArray();
		try
		{
			for(int i = 0;i<this.personas.length();i++)
			{
				try
				{
					if(personas.getJSONObject(i).getString("nombre").toUpperCase().contains(newText.toUpperCase()))
						lstMostarPersonas.put(personas.getJSONObject(i));
				}
				catch(JSONException ex)
				{
					
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		MostrarPersonas();
		return false;
	}

	
}
