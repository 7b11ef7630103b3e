/*
 * Shows the packaging entries of one element of the selected planned client's lsttrazas array,
 * read from the JSON stored under PLANNED_CLIENTS in shared preferences. onCreate sets the layout
 * and calls inicializarComponentes, which picks the client by CLIENTE_SELECCIONADO and the element
 * by RESIDUO_SELECCIONADO_VISTA, then passes its lstembalaje array to displayEmbalajes. That
 * method turns each entry into one semicolon-joined string, totals volume and weight into fields
 * and labels, and hands the strings to Adaptador, whose getView splits them back into the row's
 * text views. tipo_ruta, taken from the intent, switches both steps between a volume column and a
 * barcode column.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class R__Visualizar_Embalajes extends Activity {

	    private  SharedPreferences sharedpreferences;
	 	private JSONArray listaEmbalajes;
	 	private JSONArray clientesPlaneados;
	 	private JSONObject clienteSeleccionado;
	 	private EditText odometer;
	 	private EditText hourmeter;
	 	/**
	 	 * Totals filled by displayEmbalajes from the entries' weight and volume, plus their ratio.
	 	 */
	 	double  peso_total2;
		double volumen_total2;
		double promedio;
	 	private String tipo_ruta;
	 	ListView ListViewEmbalajes;
	 	private TextView txt_peso;
	 	private TextView txt_volumen;
	 	private TextView txt_promedio;

	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.r__visualizar_embalajes);
	        inicializarComponentes();
	    }

	    public void inicializarComponentes(){
	    	sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	    	ListViewEmbalajes= (ListView)findViewById(R.id.ListEmbalajes);
	    	txt_peso = (TextView)findViewById(R.id.txtPeso);
	    	txt_volumen = (TextView)findViewById(R.id.textVolumen);
	    	txt_promedio = (TextView)findViewById(R.id.text_promedio);
	    	// The route type that both callers (F_Menu_Entrega, R_Visualizar_Aforo) pass.
	    	tipo_ruta= getIntent().getStringExtra("tipo_ruta");
	    	// Totals start at zero each time, so if parsing below throws they stay zero and the
	    	// labels are never set.
	    	peso_total2=0;
	    	volumen_total2=0;
	    	promedio=0;

	    	// With no PLANNED_CLIENTS the default "[]" makes getJSONObject(0) throw. Any failure
	    	// here is only logged, and the list stays empty.
	    	try {
				clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
				// Both stored ints are array positions and default to 0, the first client and
				// first element.
				clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO",0));
				listaEmbalajes=clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO_VISTA",0)).getJSONArray("lstembalaje");

				displayEmbalajes(listaEmbalajes);
			} catch (Exception e) {
				Log.e("exc",e.toString());
			}

	    }



	/**
	 * Example: {nombre:"Caneca", cantidad:"2", peso_volumen:"0.5", peso:"12"} becomes
	 * "Caneca;2;0.5;12" and adds 0.5 to volume and 12 to weight. Any exception, such as a
	 * non-numeric peso, is swallowed: no labels are set and no adapter is attached.
	 */
	private void displayEmbalajes(JSONArray embalajes) {
		ArrayList<String> listEmbalajesNames = new ArrayList<String>();
		try{
			Double total_volumen = 0d;
			Double total_peso = 0d;
			String cadena_aux="";
			DecimalFormat formato1 = new DecimalFormat("#.00");

			// Cada fila: nombre;cantidad;volumen;peso[;codigo de barras]
			for(int j=0;j<embalajes.length();j++){

				cadena_aux = embalajes.getJSONObject(j).getString("nombre")+";";
					
				// A missing, null or empty field is written as "0", so getView always finds four
				// fields to split.
				if(!embalajes.getJSONObject(j).isNull("cantidad")&& !embalajes.getJSONObject(j).getString("cantidad").equals(""))
                    cadena_aux +=embalajes.getJSONObject(j).getString("cantidad")+";";
				else
	                cadena_aux +="0;";

				if(!embalajes.getJSONObject(j).isNull("peso_volumen")&& !embalajes.getJSONObject(j).getString("peso_volumen").equals("")){
                    cadena_aux +=embalajes.getJSONObject(j).getString("peso_volumen")+";";
					total_volumen+= Double.parseDouble(embalajes.getJSONObject(j).getString("peso_volumen"));
				}
				else
	                cadena_aux +="0;";
				
				if(!embalajes.getJSONObject(j).isNull("peso")&& !embalajes.getJSONObject(j).getString("peso").equals("")){
	                cadena_aux += embalajes.getJSONObject(j).getString("peso");
					total_peso+=Double.parseDouble(embalajes.getJSONObject(j).getString("peso"));
				}
				else
	                cadena_aux +="0";

				// Route type "10" adds a fifth field: the first assigned barcode, or a single
				// space. getView splits keeping trailing empty strings, so an empty barcode still
				// gives index 4.
				if (tipo_ruta.equals("10")){
					if (!embalajes.getJSONObject(j).isNull("barras_embalaje") && embalajes.getJSONObject(j).getJSONArray("barras_embalaje").length() > 0) {
						cadena_aux +=";"+embalajes.getJSONObject(j).getJSONArray("barras_embalaje").getJSONObject(0).getString("barra_asignada");
					}else
						cadena_aux += "; ";

				}
					
				listEmbalajesNames.add(cadena_aux);
				}

			volumen_total2= total_volumen;
			peso_total2= total_peso;
			// Average is weight over volume, e.g. 12 / 0.5 = 24.0. With zero total volume it falls
			// back to the total weight instead of dividing by zero.
			if (total_volumen!=0)
				promedio=(total_peso/total_volumen);
			
			else 
				promedio=total_peso;

			txt_promedio.setText(Round(promedio,3)+" Kg/m³");
			txt_peso.setText(""+ Round(peso_total2, 2));
			txt_volumen.setText(""+ Round(volumen_total2, 2));

			if (tipo_ruta.equals("10")){
				txt_volumen.setText("");
				txt_promedio.setText("");
			}


			Adaptador(listEmbalajesNames);

		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * The ArrayAdapter fills txtRecipiente with the whole string, and getView then overwrites it
	 * and the other fields with the split parts.
	 */
	private void Adaptador(ArrayList<String> listEmbalajesNames) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.lista_datos_embalajes,R.id.txtRecipiente,listEmbalajesNames) {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    List<String> datos= listEmbalajesNames;
		    
		    View view = super.getView(position, convertView, parent);

		    TextView recipiente = (TextView) view.findViewById(R.id.txtRecipiente);
		    TextView cantidad = (TextView) view.findViewById(R.id.txtCantidad);
		    TextView peso = (TextView) view.findViewById(R.id.txtPeso);
		    TextView tvVolumen = (TextView) view.findViewById(R.id.tvVolumen);
		    TextView volumen = (TextView) view.findViewById(R.id.txtVolumen);
		    TextView tvcodigoBarras = (TextView) view.findViewById(R.id.tvCodigoBarras);
		    TextView codigoBarras=(TextView)view.findViewById((R.id.txtCodBarras));

		    datos= listEmbalajesNames;
		    String textoSeparado=datos.get(position);
		    textoSeparado=textoSeparado.split(";")[0];

		    recipiente.setText(datos.get(position).split(";")[0]);
		    cantidad.setText(datos.get(position).split(";")[1]);
		    volumen.setText(datos.get(position).split(";")[2]);
		    peso.setText(datos.get(position).split(";")[3]);

			// tipo_ruta is fixed for the activity, so every row, recycled or not, gets the same
			// visibility, and the reverse change is never needed.
			if (tipo_ruta.equals("10")){
				codigoBarras.setText(datos.get(position).split(";", -1)[4]);
				tvVolumen.setVisibility(View.GONE);
				volumen.setVisibility(View.GONE);
				tvcodigoBarras.setVisibility(View.VISIBLE);
				codigoBarras.setVisibility(View.VISIBLE);

			}

			return view;
		}
		};

		ListViewEmbalajes.setAdapter(adapter);

	}
	
	/**
	 * Right-pads with spaces up to constante characters, e.g. ("ab", 5) gives "ab   ". A string
	 * already that long or longer comes back unchanged.
	 */
	public String contarCadena(String cadena, int constante){
		int num_caracteres = cadena.length();
		int aux = constante-num_caracteres;
		String aux_string = "";
		for(int i=0; i<aux; i++){
			aux_string+=" ";
		}
		return cadena+aux_string;
	}

	/**
	 * Scales by 10^places, rounds half up with Math.round, then scales back: Round(2.3456, 2)
	 * gives 234.56, then 235, then 2.35.
	 */
	public static double Round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();
	    long factor = (long) Math.pow(10, places);
	    long tmp = Math.round(value * factor);
	    return (double)tmp / factor;
	}



	/**
	 * The View parameter gives it the signature that a layout onClick handler needs. It closes the
	 * screen.
	 */
	public void finalizar(View v){
		finish();
	}

	 	
}
