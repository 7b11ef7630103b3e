package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;

import recursos.Utilities;

/**
 * Lets the user pick a packaging type and returns its name, domain code and cubic-metre value to
 * the caller.
 */
public class D_AdicionarTipoEmbalaje extends Activity {

	private Spinner spnTipo_embalaje;
	private SharedPreferences sharedpreferences;
	private String datos_spiner;
	private String[] array_valores;
	private String[] array_valor_m3;
	private String valores_spiner;
	private String valor_m3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sin titulo
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.d__adicionar_tipo_embalaje);

		// toma las preferencias compartidas de la app
		sharedpreferences = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);
		// Recoger parametros de la recoleccion
		valores_spiner = sharedpreferences.getString("valores_embalaje", "");
		datos_spiner = sharedpreferences.getString("datos_embalaje", "");
		valor_m3 = sharedpreferences.getString("embalaje_valor_m3", "");

		// Generar arreglo apartir del string que trae el dominio de tipo de
		// embalaje
		array_valores = valores_spiner.split("@");
		// Generar arreglo apartir del string que trae el dominio de tipo de
		// embalaje su valor en metros cubicos
		array_valor_m3 = valor_m3.split("@");

		inicializarComponentes();
	}
	
	public void inicializarComponentes(){
		spnTipo_embalaje = (Spinner) findViewById(R.id.spnTipoEmbalaje);
		Utilities.llenarSpinnerConDominio2(this, spnTipo_embalaje, datos_spiner);
	}

	/**
	 * The spinner position indexes both arrays, so datos_embalaje entries must be in the same
	 * order as valores_embalaje and embalaje_valor_m3, and an item must be selected.
	 */
	public void Add_type_packaging(View v) {
		// ACA SE GUARDA EN EL INTENT LO SELECCIONADO EN EL SPINNER
		getIntent().putExtra("NUEVO_TIPO_EMBALAJE",
				spnTipo_embalaje.getSelectedItem().toString());

		// busco el numero entero del dominio asignado al tipo de embalaje
		// segun su numero en el arreglo
		String valor = array_valores[spnTipo_embalaje.getSelectedItemPosition()];
		// busco el valor en metros cubicos del tipo de embalaje
		String metros_cubicos = array_valor_m3[spnTipo_embalaje
				.getSelectedItemPosition()];

		// envio por Putextra el tipo de embalaje seleccionado
		getIntent().putExtra("CODIGO_NUEVO_TIPO_EMBALAJE", valor);
		// envio por Putextra el valor en m3 del tipo de embalaje seleccionado
		getIntent().putExtra("METROS_CUBICOS_EMBALAJE", metros_cubicos);
		// This returns the launching intent itself with three extras added, so the caller also
		// gets back whatever extras it sent. The result code is 1.
		setResult(1, getIntent());

		finish();
	}

}
