package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class D_AdicionarTipoResiduo extends Activity implements AdapterView.OnItemSelectedListener {
	private boolean hayLineas;
	private TextView txtLineas;
	// Inicializamos los diferentes Elementos
	private SharedPreferences sharedpreferences;
	private Spinner spnTipo_residuo, spnLineas;
	private Button btnGuardar;
	// Aqui Inicializamos los Datos a enviar en los 2 Spiner y otros Datos mas
	private String datos_spiner, valores_spiner, valores_spiner3, valores_magnitud;
	private String datos_spiner2, valores_spiner2;
	private String[] array_valores ,array_valores2,array_valores3,array_magnitud;
	// Aqui Inicializamos los JSON que van a llegar
	private JSONObject clienteSeleccionado;
	private JSONArray clientesPlaneados,tipoderesiduos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.d__adicionar_tipo_residuo);

		inicializarComponentes();

	}

	public void inicializarComponentes() {
		sharedpreferences = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);

		// Inicializando
		txtLineas = (TextView) findViewById(R.id.txtLineas);
		btnGuardar = (Button) findViewById(R.id.button1);
		try {
			// An empty "[]" default makes getJSONObject fail with JSONException. It is caught
			// below, so the screen stays without any spinner set up.
			clientesPlaneados = new JSONArray(sharedpreferences.getString(
					"PLANNED_CLIENTS", "[]"));
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt(
					"CLIENTE_SELECCIONADO", 0));

			if(!clienteSeleccionado.isNull("tipos_residuos")){
			// The "tipos_residuos" value arrives as a JSON string, so a literal "null" or "" text
			// is also treated as "no declarations".
			if(!clienteSeleccionado.getString("tipos_residuos").equals("null")&& !clienteSeleccionado.getString("tipos_residuos").equals("")){
			tipoderesiduos = new JSONArray(
					clienteSeleccionado.getString("tipos_residuos"));

			obtenerValoresSpn1(tipoderesiduos);

			spnTipo_residuo = (Spinner) findViewById(R.id.spnTiporesiduo);
			// ENVIO AL METODO DATOS_SPINER PARA PROCESAMIENTO
			Utilities.llenarSpinnerConDominio2(D_AdicionarTipoResiduo.this,
					spnTipo_residuo, datos_spiner);
			spnTipo_residuo.setOnItemSelectedListener(this);

			spnLineas = (Spinner) findViewById(R.id.spnLinea);
			// PARTE INFERIOR INICIAL DEL SPINNER
			spnLineas.setVisibility(View.GONE);
			txtLineas.setVisibility(View.GONE);
			hayLineas = false;
			}else{txtLineas.setText("Clientes Sin declaraciones");btnGuardar.setVisibility(View.GONE);}
			}else{txtLineas.setText("Clientes Sin declaraciones");btnGuardar.setVisibility(View.GONE);}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void obtenerValoresSpn1(JSONArray datos1) {
		// EN ESTA PARTE SE UTILIZA LA MISMA LOGICA PARA EL SPINNER 2
		String llaves = "";
		String valores = "";
		String medida = "";
		String magnitud = "";
		String llave_aux, valor_aux,medida_aux,magnitud_aux;
		JSONArray mostrados = new JSONArray();
		// The four strings must stay index-aligned with the spinner. An entry missing any key
		// throws before anything is appended, so it is left out of all four and of tipoderesiduos.
		for (int i = 0; i < datos1.length(); i++) {
			try {
				llave_aux = datos1.getJSONObject(i).getString("llave");
				valor_aux = datos1.getJSONObject(i).getString("valor");
				medida_aux = datos1.getJSONObject(i).getString("tipo_peso");
				magnitud_aux = datos1.getJSONObject(i).getString("magnitud");
				// For example, two entries with llave "A", "B" and valor "X", "Y" give llaves
				// "A@B" and valores "X@Y". The spinner shows "X", "Y", and array_valores holds the
				// codes "A", "B".
				if (i == datos1.length() - 1) {
					llaves = llaves + llave_aux;
					valores = valores + valor_aux;
					medida = medida + medida_aux;
					magnitud = magnitud + magnitud_aux;
				} else {
					llaves = llaves + llave_aux + "@";
					valores = valores + valor_aux + "@";
					medida = medida + medida_aux + "@";
					magnitud = magnitud +magnitud_aux+ "@";
				}
				mostrados.put(datos1.getJSONObject(i));
			} catch (JSONException e) {
			}
		}
		// onItemSelected reads the lines of the entry at the spinner's position.
		tipoderesiduos = mostrados;
		valores_spiner = llaves;
		// AQUI SE ENVIA EL DATO PARA QUE SEA PROCESADO EN EL SPINNER UNO
		datos_spiner = valores;

		// The limit -1 keeps trailing empty strings, so an empty last value keeps its position. A
		// value that contains "@" would shift every later position out of line with the spinner.
		array_valores = valores_spiner.split("@", -1);
		
		valores_spiner3=medida;
		
		array_valores3 = valores_spiner3.split("@", -1);
		
		valores_magnitud = magnitud;
		array_magnitud = valores_magnitud.split("@", -1);

	}

	public void obtenerValoresSpn2(JSONArray datos2) {
		// EN ESTA PARTE SE UTILIZA LA MISMA LOGICA PARA EL SPINNER 2
		String llaves = "";
		String valores = "";
		String llave_aux;
		String valor_aux;
		for (int i = 0; i < datos2.length(); i++) {
			try {
				llave_aux = datos2.getJSONObject(i).getString("llave");
				valor_aux = datos2.getJSONObject(i).getString("valor");
				if (i == datos2.length() - 1) {
					llaves = llaves + llave_aux;
					valores = valores + valor_aux;
				} else {
					llaves = llaves + llave_aux + "@";
					valores = valores + valor_aux + "@";
				}
			} catch (JSONException e) {
			}
		}
		valores_spiner2 = llaves;
		// AQUI SE ENVIA EL DATO PARA QUE SEA PROCESADO EN EL SPINNER DOS
		// PERO DESPUES DE SER SELECCIONADO
		datos_spiner2 = valores;
		
		array_valores2 = valores_spiner2.split("@");

	}

	/**
	 * The spinner position indexes the three arrays built in obtenerValoresSpn1, so they must come
	 * from the same datos_spiner.
	 */
	public void Add_type_packaging(View v) {
		getIntent().putExtra("NUEVO_TIPO_RESIDUO",
				spnTipo_residuo.getSelectedItem().toString());
		String valor = array_valores[spnTipo_residuo
				.getSelectedItemPosition()];
		String medida=array_valores3[spnTipo_residuo
				                     				.getSelectedItemPosition()];
		getIntent().putExtra("CODIGO_NUEVO_TIPO_RESIDUO", valor);
		getIntent().putExtra("MAGNITUD", array_magnitud[spnTipo_residuo
                                     				.getSelectedItemPosition()]);
		
		getIntent().putExtra("TIPOMEDIDA_NUEVO_TIPO_RESIDUO", medida);
		Log.e("haylineas",""+hayLineas);
		if (hayLineas) {
			getIntent().putExtra("NUEVO_TIPO_LINEA",
					spnLineas.getSelectedItem().toString());
			String valor2 = array_valores2[spnLineas.getSelectedItemPosition()];
			getIntent().putExtra("CODIGO_NUEVO_TIPO_LINEA",valor2);
		} else {
			// "-1" marks that the chosen residue type has no lines.
			getIntent().putExtra("CODIGO_NUEVO_TIPO_LINEA", "-1");
		}
		
		// Result code 1 returns the launching intent with these extras added.
		setResult(1, getIntent());
		finish();

	}

	// METODOS HEREDADOS DEL LISTENER DEL SPINNER (BOTON SPINNER)
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// CADA vez q se realize una seleccion en el Spinner 1
		if (parent == spnTipo_residuo) {
			try {
				// If "lineas" is missing or not an array, this throws and the catch below hides the
				// lines, so no line of the previous selection is kept.
				tipoderesiduos.getJSONObject(position).getString("lineas");
				Log.e("lineas",tipoderesiduos.getJSONObject(position).getString("lineas"));
				// A JSON null comes back from getString as the text "null".
				if (!tipoderesiduos.getJSONObject(position).getString("lineas")
						.equals("null")) {
					spnLineas.setVisibility(View.VISIBLE);
					txtLineas.setVisibility(View.VISIBLE);
					hayLineas = true;
					JSONArray tipodelineas = new JSONArray(
							tipoderesiduos.getJSONObject(position).getString(
									"lineas"));

					obtenerValoresSpn2(tipodelineas);

					Utilities.llenarSpinnerConDominio2(
							D_AdicionarTipoResiduo.this, spnLineas,
							datos_spiner2);
				} else {
					spnLineas.setVisibility(View.GONE);
					txtLineas.setVisibility(View.GONE);
					hayLineas = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				spnLineas.setVisibility(View.GONE);
				txtLineas.setVisibility(View.GONE);
				hayLineas = false;
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
