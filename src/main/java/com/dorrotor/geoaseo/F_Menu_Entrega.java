/*
 * Runs the delivery screen for the client whose index is stored under CLIENTE_SELECCIONADO in
 * PLANNED_CLIENTS. It prefills the deliverer's name, ID, role and notes, and lists each residue
 * with weight, volume and quantity summed from its packaging. A person picked in
 * Lista_personas_entregan (request 10) overwrites the three deliverer fields, and tapping a
 * residue stores its index and opens the packaging viewer. Signing checks packaging, launches
 * F_Firma_Digital (request 6) and on result 6 returns the signature and form values as result 6.
 * Back returns only notes and situation as result 5, and logout sends a session-close event.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class F_Menu_Entrega extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Copied from the form in firmaDigital so that onActivityResult can put them on the returned
	 * intent once the signature screen replies.
	 */
	private String nombre; 
	private String cedula;
	private String cargo;
	private String observaciones;
	/**
	 * Holds "1" or "5". It starts as "1" and is set to "5" on return when radioButton1 is
	 * unchecked.
	 */
	private String situacion;
	/**
	 * Set by the logout confirm handler just before it calls sendInformation, which reads them.
	 */
	private String method;
	private String methodInt;

	private SharedPreferences sharedpreferences;
	private Activity myself;
	/**
	 * send_data_json is built by the logout handler and read by sendInformation. jsonEmbalaje is
	 * reused as scratch space for each residue in displayResiduos.
	 */
	private JSONArray clientesPlaneados, personasEntregan,jsonEmbalaje,send_data_json;
	private JSONObject personaSeleccionada,clienteSeleccionado;
	private TextView txtMigaEntrega;
	private ListView lstResiduos;
	private TextView txtnombre_entrega;
	private TextView txtcedula_entrega;
	private TextView txtcargo_entrega;
	private TextView txt_situacion;
	private EditText txtobservaciones;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private String tipo_ruta;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f__menu_entrega);
		myself=this;
		inicializarComponentes();

	}

	public void inicializarComponentes()
	{
		sharedpreferences = this.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		txtnombre_entrega=(TextView) findViewById(R.id.txtNombreEntrega);
		txtcedula_entrega=(TextView) findViewById(R.id.txtCedulaEntrega);
		txtcargo_entrega=(TextView) findViewById(R.id.txtCargoEntrega);
		lstResiduos=(ListView) findViewById(R.id.lista_de_aforos);
		txtobservaciones=(EditText)findViewById(R.id.etext_observaciones);
		radioButton1=(RadioButton) findViewById(R.id.radioButton);
		radioButton2=(RadioButton) findViewById(R.id.radioButton2);
		txt_situacion=(TextView) findViewById(R.id.txt_situacion);
		txtMigaEntrega=(TextView)findViewById(R.id.txtMigaEntrega);
		situacion="1";
		/*getting the current route type*/

		tipo_ruta=sharedpreferences.getString("TIPO_RUTA", "");

		/*according to the type of route,hiding the visual components to define the state of the route*/

		if(!tipo_ruta.equals("10")) {
			radioButton1.setVisibility(View.GONE);
			radioButton2.setVisibility(View.GONE);
			txt_situacion.setVisibility(View.GONE);
		}

		lstResiduos.setOnItemClickListener(this);

		try {

			/*Getting all the data about the current client*/

			clientesPlaneados=new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			// If PLANNED_CLIENTS is empty or the stored index is out of range, this throws a
			// JSONException. The catch at the end then skips everything below, so the header, the
			// deliverer list, the residue list and the touch listener are never set up.
			clienteSeleccionado=clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));

			/*Setting the default values of the view with the info of the current client*/
		
			if(!(clienteSeleccionado.isNull("persona_entrega") || clienteSeleccionado.get("persona_entrega").equals("")))
				txtnombre_entrega.setText(clienteSeleccionado.getString("persona_entrega"));

			// Each field is copied only when the key exists, is not JSON null and is not an empty
			// string. Otherwise the view keeps its layout text. The same holds for notes, which
			// get a hint instead, and for situacion, which checks radioButton2 only when it equals
			// "5".
			if(!(clienteSeleccionado.isNull("cedula_persona_entrega") || clienteSeleccionado.get("cedula_persona_entrega").equals("")))
				txtcedula_entrega.setText(clienteSeleccionado.getString("cedula_persona_entrega"));

			if(!(clienteSeleccionado.isNull("cargo") || clienteSeleccionado.get("cargo").equals("")))
				txtcargo_entrega.setText(clienteSeleccionado.getString("cargo"));

			if(!(clienteSeleccionado.isNull("observaciones") || clienteSeleccionado.get("observaciones").equals("")))
				txtobservaciones.setText(clienteSeleccionado.getString("observaciones"));
			else
				txtobservaciones.setHint("Observaciones");

			/*pointing the default option*/

			if(!(clienteSeleccionado.isNull("situacion") || clienteSeleccionado.get("situacion").equals("")))
				if(clienteSeleccionado.get("situacion").equals("5"))
					radioButton2.setChecked(true);
			
			/*setting the header info*/

			txtMigaEntrega.setText(clienteSeleccionado.getString("nombre_cliente")+"-"+clienteSeleccionado.getString("codigo_cliente")+"/"+clienteSeleccionado.getString("solicitud"));

			/*getting all the data about the people who deliver for the current client*/

			personasEntregan=new JSONArray(clienteSeleccionado.getString("personasEntregan"));
			// personasEntregan is stored in the client as a JSON string and parsed just above. If
			// that string is malformed, the exception stops setup before this call, and the
			// residue list stays empty.
			displayResiduos(clienteSeleccionado.getJSONArray("lsttrazas"));
			/*keeps the parent from intercepting touches while scrolling the list*/
			lstResiduos.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:
							v.getParent().requestDisallowInterceptTouchEvent(true);
							break;
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
					// The listener returns true, so the list only scrolls and reports item clicks
					// because the event is forwarded to its own onTouchEvent here.
					v.onTouchEvent(event);
					return true;
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the selected client again from preferences instead of using the copy loaded at
	 * startup, so the packaging check sees whatever PLANNED_CLIENTS holds now. The signature
	 * screen opens only when validarEmbalajeEnResiduoNuevo passes.
	 */
	public void firmaDigital(View view)
	{
		try{

			/*getting all the important data*/

			nombre=txtnombre_entrega.getText().toString();
			cedula=txtcedula_entrega.getText().toString();
			cargo=txtcargo_entrega.getText().toString();
			observaciones=txtobservaciones.getText().toString();
			clientesPlaneados=new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			clienteSeleccionado=clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));

			/*validating the embalajes*/

		if(!validarEmbalajeEnResiduoNuevo(clienteSeleccionado.getJSONArray("lsttrazas")))
		{
			Toast.makeText(myself, "Hay residuos que no tienen un embalaje registrado, por favor registrelo para finalizar la atenci\u00f3n del cliente", Toast.LENGTH_LONG).show();
		}
		else {

			/*all is valid now show the activity for sign this service*/

			Intent i = new Intent(this, F_Firma_Digital.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 6 sends the signature screen's reply to the first branch of
			// onActivityResult.
			i.putExtra("solicitud", clienteSeleccionado.getString("codigo_solicitud"));
			startActivityForResult(i, 6);
		}

	}catch (JSONException e){
		e.printStackTrace();
	}
}

	/*Opens the list of people who deliver so one can be picked*/
	public void PersonasEntregan(View v)
	{
		Intent intent = new Intent(getApplicationContext(),
				Lista_personas_entregan.class);
		// The list is sent as a JSON string. The chosen person comes back under "persona" with
		// result 2.
		intent.putExtra("personas", personasEntregan.toString());
		startActivityForResult(intent, 10);

	}

	/**
	 * Any exception makes the result false, so a residue whose packaging can't be read also blocks
	 * signing. Example: for [{nombre:A},{nombre:B, elemento_nuevo:1, lstembalaje:[]}], index 0
	 * passes because it has no elemento_nuevo key, and index 1 returns false.
	 */
	public boolean validarEmbalajeEnResiduoNuevo(JSONArray residuos)
	{
		boolean respuesta=true;
		try
		{
			// Only residues that have the "elemento_nuevo" key need packaging. The loop stops at
			// the first one with an empty list, and an empty array counts as valid. A new residue
			// whose list is missing or not an array counts as having none.
			for(int i=0; i<residuos.length() && respuesta;i++)
			{
				if(residuos.getJSONObject(i).has("elemento_nuevo") && residuos.getJSONObject(i).getJSONArray("lstembalaje").length()==0)
					respuesta=false;
			}

		}catch (Exception e) {
			Log.e("LisRes->" , "valEmbRes ->" +e.toString());
			respuesta=false;
		}
		return respuesta;	
	}

	/**
	 * Builds one text row per residue in lsttrazas and shows the rows in lstResiduos with the list
	 * text size and black text.
	 */
	private void displayResiduos(JSONArray residuos) 
	{
		final ArrayList<String> listResiduosNames = new ArrayList<>();
		double peso=0;
		double volumen=0;
		double cantidad=0;

		for(int i=0;i<residuos.length();i++)
		{
			// The totals are reset for each residue, so each row shows only that residue's
			// packaging.
			peso=volumen=cantidad=0;

			try 
			{

				if(!residuos.getJSONObject(i).isNull("lstembalaje"))
				{
					// lstembalaje is read as a string and parsed again, so this works whether it
					// is stored as an array or as JSON text.
					jsonEmbalaje = new JSONArray(residuos.getJSONObject(i).getString("lstembalaje"));

					for(int j=0; j< jsonEmbalaje.length();j++)
					{

						// Spaces are replaced with "0" before parsing. "2.5" and "1 " add up to
						// 2.5 + 10 = 12.5. A value that still doesn't parse throws
						// NumberFormatException, which the catch below does not handle.
						if(!(jsonEmbalaje.getJSONObject(j).isNull("peso") || jsonEmbalaje.getJSONObject(j).getString("peso").equals("")))
							peso+=Double.parseDouble(jsonEmbalaje.getJSONObject(j).getString("peso").replace(" ", "0"));

						if(!(jsonEmbalaje.getJSONObject(j).isNull("peso_volumen") || jsonEmbalaje.getJSONObject(j).getString("peso_volumen").equals("")))
							volumen+=Double.parseDouble(jsonEmbalaje.getJSONObject(j).getString("peso_volumen").replace(" ", "0"));

						if(!(jsonEmbalaje.getJSONObject(j).isNull("cantidad") || jsonEmbalaje.getJSONObject(j).getString("cantidad").equals("")))
							cantidad+=Double.parseDouble(jsonEmbalaje.getJSONObject(j).getString("cantidad").replace(" ", "0"));
					}
				}
				// Every residue gets a row, so list positions stay their lsttrazas indices, which
				// onItemClick stores. One whose fields don't parse shows only its name.
				listResiduosNames.add(" " + residuos.getJSONObject(i).getString("nombre")+"\n Peso: "+peso +" - Volumen: "+volumen+" - Cantidad: "+cantidad);
			} 
			catch (JSONException e1) 
			{
				listResiduosNames.add(" " + residuos.optJSONObject(i).optString("nombre"));
			}
		}

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listResiduosNames){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, so the text, size and colour are applied again on every call
				// rather than only when a view is first created.
				View view =super.getView(position, convertView, parent);

				TextView tv =(TextView) view.findViewById(android.R.id.text1);

				tv.setText(listResiduosNames.get(position));
				// getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));
				tv.setTextColor(getResources().getColor(R.color.black));

				return view;
			}
		};

		lstResiduos.setAdapter(adapter);


	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) 
	{

		SharedPreferences.Editor editor = sharedpreferences.edit();
		// commit writes the value before it returns, so R__Visualizar_Embalajes can read this
		// index as soon as it starts.
		editor.putInt("RESIDUO_SELECCIONADO_VISTA",pos);
		editor.commit();    

		Intent intent = new Intent(this,R__Visualizar_Embalajes.class);    
		intent.putExtra("tipo_ruta", tipo_ruta);
		startActivity(intent);


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Request 6 acts only on result 6. Any other result leaves this screen open with the form
		// unchanged.
		if(requestCode==6)
		{  
			if(resultCode==6)
			{
				String nombreImagen = data.getStringExtra("nombreImagen");
				String urlubicacionImagen = data.getStringExtra("urlubicacionimagen");
				// The result reuses this activity's incoming intent, so any extras it was started
				// with also go back to the caller, along with these new ones.
				getIntent().putExtra("nombreImagen", nombreImagen);
				getIntent().putExtra("urlubicacionimagen", urlubicacionImagen);
				getIntent().putExtra("nombre", nombre);
				getIntent().putExtra("cargo", cargo);
				getIntent().putExtra("cedula", cedula);
				getIntent().putExtra("observaciones", observaciones);

				/*Defining the state of the current route*/

				if(!radioButton1.isChecked())
					situacion="5";
				// radioButton1 is read even on routes where it is hidden, so its checked state in
				// the layout still decides whether "1" or "5" is sent.
				getIntent().putExtra("situacion",situacion);
				setResult(6, getIntent());
				finish();
			}
		}else if (requestCode == 10 && resultCode==2)
		{

			/*getting and asigning the data about the person who delivers for the current client*/

			try 
			{
				// Exceptions are swallowed. If "nombre" is present but "cedula" is missing, the
				// name updates and the ID and role keep their old text.
				personaSeleccionada=new JSONObject(data.getStringExtra("persona"));
				txtnombre_entrega.setText(personaSeleccionada.getString("nombre"));
				txtcedula_entrega.setText(personaSeleccionada.getString("cedula"));
				txtcargo_entrega.setText(personaSeleccionada.getString("cargo"));

			} catch (Exception e) 
			{
			}


		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Only the first back-key event acts, not auto-repeats. Result 5 carries notes and
		// situation but none of the deliverer fields, which only the signature path returns.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			Intent i = new Intent();
			observaciones=txtobservaciones.getText().toString();
			i.putExtra("observaciones", observaciones);

			/*Defining the state of the current route*/

			if(!radioButton1.isChecked())
				situacion="5";
			i.putExtra("situacion",situacion);
			setResult(5, i);
			finish();
			moveTaskToBack(false);

		}
		return super.onKeyDown(keyCode, event);
	}

	/*Log out of the session*/

	public void logOut(View v)
	{
		// Nothing is sent unless the user confirms. The negative button only closes the dialog.
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.logout_confirm));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{

				JSONObject auxobject=new JSONObject();
				JSONArray auxjson=null; 
				try {
					// TRUCK_INFO must be a JSON array with at least one element, because its first
					// element is added to the payload. Otherwise a JSONException ends the handler
					// before anything is sent.
					auxjson=new JSONArray(sharedpreferences.getString("TRUCK_INFO",null));
					send_data_json=new JSONArray();
					methodInt="14";
					method="cerrar_sesion";

					auxobject.put("fecha_hora_evento", Utilities.getDate2());
					auxobject.put("metodo", "cerrar_sesion");
					auxobject.put("usuario", sharedpreferences.getString("USER_ID","12345678"));
					auxobject.put("id",methodInt);

					// The payload is a two-element array: the close-session event first, then the
					// first truck entry.
					send_data_json.put(auxobject);
					send_data_json.put(auxjson.get(0));

					Toast.makeText(getApplicationContext(),"Cerrando sesi\u00f3n, espera unos segundos",Toast.LENGTH_LONG).show();

					// The activity is not finished here, so the screen stays open while the
					// request is sent.
					sendInformation();
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}

	/**
	 * Sends the logout payload through Utilities.sendInformation. It needs methodInt, method and
	 * send_data_json from the logout handler; if called before they are set, send_data_json is
	 * null.
	 */
	public void sendInformation()
	{
		/*Send the data to close the current session*/

		Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);

	}


}
