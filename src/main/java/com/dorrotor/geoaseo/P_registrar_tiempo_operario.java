/*
 * Screen for editing the start and end times of one operator, named in the intent extras, and
 * writing them into the OPERARIOS_NUEVO JSON array in shared preferences. The hora_inicio and
 * hora_fin extras are split into separate date and time fields. Save_hour normalizes each field
 * with isDate and isHour, then uses compararFechas to check that start is before end. It then
 * updates the matching operator entries and closes with result 1. compararFechas must run before
 * the update, because it fills the fecha_text fields that are written.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

import recursos.Utilities;

public class P_registrar_tiempo_operario extends Activity{

	private EditText hora_inicio,hora_fin,fecha_inicio,fecha_fin;
	private TextView nombre;
	private SharedPreferences sharedpreferences;
	JSONArray json_operarios;
	/**
	 * Set by compararFechas as "yyyy-MM-dd HH:mm" text and read by Save_hour when it updates the
	 * operator entries.
	 */
	String fecha_text_inicio,fecha_text_fin;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.p_tiempos_operarios);
		// This points hora_inicio at the date field, but inicializarComponentes reassigns it to
		// the time field.
		hora_inicio=(EditText)findViewById(R.id.editText_fecha_inicio);
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		inicializarComponentes();
	}
	
	public void inicializarComponentes(){
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		nombre=(TextView)findViewById(R.id.nombre_operario);
		hora_inicio=(EditText)findViewById(R.id.editText_hora_inicio);
		hora_fin=(EditText)findViewById(R.id.editText_hora_fin);
		fecha_inicio=(EditText)findViewById(R.id.editText_fecha_inicio);
		fecha_fin=(EditText)findViewById(R.id.editText_fecha_fin);
		Bundle bundle=getIntent().getExtras();
		nombre.setText(bundle.getString("nombre"));
		// Characters 11 to 15 are taken as the time and 0 to 9 as the date, which fits a
		// "yyyy-MM-dd HH:mm..." layout. An extra shorter than 16 characters throws.
		hora_inicio.setText(bundle.getString("hora_inicio").substring(11, 16));
		hora_fin.setText(bundle.getString("hora_fin").substring(11, 16));
		fecha_inicio.setText(bundle.getString("hora_inicio").substring(0, 10));
		fecha_fin.setText(bundle.getString("hora_fin").substring(0, 10));
	}
	
	public void Save_hour(View v){
		// An empty result means the parse failed. On success, the field is replaced by the
		// reformatted text, so a time typed as "7:5" becomes "07:05".
		if (!isDate(fecha_inicio.getText().toString()).equals("") && !isHour(hora_inicio.getText().toString()).equals("")){
			fecha_inicio.setText(isDate(fecha_inicio.getText().toString()));
			hora_inicio.setText(isHour(hora_inicio.getText().toString()));

			if (!isDate(fecha_fin.getText().toString()).equals("") && !isHour(hora_fin.getText().toString()).equals("")){
				fecha_fin.setText(isDate(fecha_fin.getText().toString()));
				hora_fin.setText(isHour(hora_fin.getText().toString()));
					if (compararFechas()){
						String operarios=sharedpreferences.getString("OPERARIOS_NUEVO",null);
						Log.e("operarios_viejo",operarios.toString());
						try {
							json_operarios=new JSONArray(operarios);
							Log.e("size_in",json_operarios.length()+"");
							for (int i = 0; i < json_operarios.length(); i++) {
							   // Every entry whose "nombre" matches is updated, so duplicate names
							   // all receive the new times.
							   if(nombre.getText().equals(json_operarios.getJSONObject(i).get("nombre"))){
								   json_operarios.getJSONObject(i).put("hora_inicio",fecha_text_inicio);
								   json_operarios.getJSONObject(i).put("hora_fin",fecha_text_fin);
							   }
							}
							SharedPreferences.Editor editor = sharedpreferences.edit();
							editor.putString("OPERARIOS_NUEVO", json_operarios.toString());
							editor.commit();
							Log.e("operarios_nuevo",sharedpreferences.getString("OPERARIOS_NUEVO",null));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// This runs even after a JSON error, so the caller still gets result 1.
						Intent intent = new Intent();
					    setResult(1,intent);
					    finish();
					}else{
						Utilities.showAlert(this,"La Fecha inicio debe de ser menor a la Fecha Fin");
					}
			}else{
				Utilities.showAlert(this,"Formato de Fecha Fin Incorrecto");
			}			
		}else{
			Utilities.showAlert(this,"Formato de Fecha Inicio Incorrecto");
		}
	}
	
	/**
	 * Parsing is lenient and ignores trailing text, so an out-of-range month such as 13 rolls into
	 * the next year instead of being rejected.
	 */
	public String isDate(String fechax){
		  String fechaFormat="";
		  try{
		   SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd");
		   Date fecha=formatoFecha.parse(fechax);
		   fechaFormat=formatoFecha.format(fecha);
		   Log.e("fecha",fechaFormat);
		  }catch(Exception e){
		   fechaFormat="";
		  }
		  return fechaFormat;
	 }
	
	public String isHour(String fechax){
		  String fechaFormat="";
		  try{
		   SimpleDateFormat formatoFecha = new SimpleDateFormat("HH:mm");
		   Date fecha=formatoFecha.parse(fechax);
		   fechaFormat=formatoFecha.format(fecha);
		   Log.e("fecha",fechaFormat);
		  }catch(Exception e){
		   fechaFormat="";
		  }
		  return fechaFormat;
	 }
	
	/**
	 * The comparison is strict: equal start and end times, or text that cannot be parsed, return
	 * false.
	 */
	public boolean compararFechas(){
		boolean exito=false;
		try{
			SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date fecha_inicio=formatoFecha.parse(this.fecha_inicio.getText().toString()+" "+hora_inicio.getText().toString());
			fecha_text_inicio=formatoFecha.format(fecha_inicio);
			Date fecha_fin=formatoFecha.parse(this.fecha_fin.getText().toString()+" "+hora_fin.getText().toString());
			fecha_text_fin=formatoFecha.format(fecha_fin);
			Log.e("fecha_inicio",fecha_inicio.getTime()+"");
			Log.e("fecha_fin",fecha_fin.getTime()+"");
			if (fecha_inicio.getTime()<fecha_fin.getTime()){
				exito=true;
			}
		}catch(Exception e){
			Log.e("exc",e.toString());
		}
		return exito;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
        // Get the soft keyboard manager
        InputMethodManager imm = (InputMethodManager) 
        getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hide the keyboard when touching the view
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        // Returning true consumes touches that no view handled.
        return true;
    }
}
