/*
 * Appends a manually typed barcode to the selected packaging's barras_embalaje list with a 100
 * percent share. It then writes PLANNED_CLIENTS back and returns result 2.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class F_Add_Codigo_Barras_Manual2 extends Activity {

    private TextView valor_cantidad;
    private JSONObject embalajeSeleccionado;
    private JSONArray listaCantidad, clientesPlaneados, listaTrazas, listaEmbalajes;
    private JSONObject cantidadNueva, clienteSeleccionado, trazaSeleccionada;
    private SharedPreferences sharedpreferences;
    private EditText edtcantidadNueva;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.f__adicionar_codigo_barras_manual2);
        sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        inicializarComponentes();
    }

    public void inicializarComponentes() {
        valor_cantidad = (TextView) findViewById(R.id.txtValorCantidad);
    }

    /**
     * Empty input only shows a Toast. Otherwise the barcode is added and the screen closes.
     */
    public void Add_cantidad_valor(View v){
        if(!valor_cantidad.getText().toString().equals("")){
            // Reloads the client tree so the new entry goes into the root that is written back.
            actualizarEmbalaje();
            try {
                // Creates the barcode list the first time a barcode is added to this packaging.
                if(embalajeSeleccionado.isNull("barras_embalaje"))
                    embalajeSeleccionado.put("barras_embalaje",new JSONArray("[]"));
                listaCantidad=embalajeSeleccionado.getJSONArray("barras_embalaje");
                cantidadNueva=new JSONObject();
                cantidadNueva.put("barra_asignada", valor_cantidad.getText());
                cantidadNueva.put("porcentaje", 100);
                // Entries are appended without a duplicate check, so the same barcode entered
                // twice gives two entries.
                listaCantidad.put(cantidadNueva);
                SharedPreferences.Editor editor=sharedpreferences.edit();
                // The packaging is nested in clientesPlaneados, so saving the root persists the
                // new barcode.
                editor.putString("PLANNED_CLIENTS",clientesPlaneados.toString());
                editor.commit();
                // Result 2 tells this barcode screen apart from the quantity screen's result 1.
                setResult(2, getIntent());
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            Toast.makeText(this, "Adicione El Codigo de Barras", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Walks client, then residue, then packaging using the stored indexes, each defaulting to 0.
     * On a JSON error the fields keep their previous values.
     */
    public void actualizarEmbalaje(){
        try {
            clientesPlaneados=new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
            clienteSeleccionado=clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO",0));
            listaTrazas=clienteSeleccionado.getJSONArray("lsttrazas");
            trazaSeleccionada=listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
            listaEmbalajes=trazaSeleccionada.getJSONArray("lstembalaje");
            embalajeSeleccionado=listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
