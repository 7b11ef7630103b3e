/*
 * Every action rereads PLANNED_CLIENTS through actualizarEmbalaje, so the fields mirror the stored
 * JSON rather than earlier in-memory state. adicionarPeso parses the typed value, appends {peso,
 * fecha} to the packaging's array inside that parsed tree, recomputes sum and count, writes the
 * whole client list back, and then calls actionAdapterPesos to redisplay. The packaging is chosen
 * by the CLIENTE_SELECCIONADO, RESIDUO_SELECCIONADO and EMBALAJE_SELECCIONADO indices stored by
 * other screens.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

/**
 * Lists the weighings (pesos_embalaje, items {peso, fecha}) of the selected packaging and adds the
 * weight typed in. The packaging keeps in "peso" the sum of its weighings and in "cantidad" their
 * count, which F_Lista_Embalajes shows and checks before closing the residue. Every change is saved
 * back into PLANNED_CLIENTS.
 */
public class F_Registrar_Peso extends Activity {

    private SharedPreferences sharedpreferences;
    /**
     * Replaced on each actualizarEmbalaje; embalajeSeleccionado is a node inside
     * clientesPlaneados, so changes to it appear when clientesPlaneados is serialized.
     */
    private JSONArray clientesPlaneados, listaTrazas, listaEmbalajes, listaPesos;
    private JSONObject clienteSeleccionado, trazaSeleccionada, embalajeSeleccionado;
    private TextView txtNombreEmbalaje, txtPesoTotal;
    private ListView lstPesos;
    private EditText edtPeso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_registrar_peso);
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        inicializarComponentes();
    }

    public void inicializarComponentes() {
        txtNombreEmbalaje = (TextView) findViewById(R.id.txtNombreEmbalaje);
        txtPesoTotal = (TextView) findViewById(R.id.txtPesoTotal);
        lstPesos = (ListView) findViewById(R.id.lstPesos);
        edtPeso = (EditText) findViewById(R.id.edtPeso);
        actionAdapterPesos();
    }

    /**
     * Reloads the packaging from PLANNED_CLIENTS and shows its weighings and their total.
     */
    public void actionAdapterPesos() {
        final ArrayList<String> listPesos = new ArrayList<String>();
        // The total comes from the listed weighings, not from the stored "peso"; 2.5 and 3.25 give
        // 5.75.
        double total = 0;
        try {
            actualizarEmbalaje();
            txtNombreEmbalaje.setText(embalajeSeleccionado.getString("nombre"));
            // A missing or JSON-null pesos_embalaje is shown as an empty list.
            listaPesos = embalajeSeleccionado.isNull("pesos_embalaje") ? new JSONArray() : embalajeSeleccionado.getJSONArray("pesos_embalaje");
            for (int i = 0; i < listaPesos.length(); i++) {
                JSONObject peso = listaPesos.getJSONObject(i);
                total += peso.getDouble("peso");
                // Rows are numbered from 1; the date is blank when fecha is absent.
                listPesos.add((i + 1) + ". Peso: " + peso.getString("peso") + " - Fecha: " + peso.optString("fecha"));
            }
        } catch (JSONException e) {
            // On failure the loop stops, and the rows and total gathered so far are still shown.
            Log.e("RegPes", "actionAdapterPesos -> " + e.toString());
        }
        txtPesoTotal.setText("Peso Total: " + F_Lista_Embalajes.round(total, 2) + " - Cantidad: " + listPesos.size());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listPesos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText(listPesos.get(position));
                tv.setTextSize(getResources().getDimension(R.dimen.texto_estandar_listas));
                tv.setTextColor(getResources().getColor(R.color.black));
                return view;
            }
        };
        lstPesos.setAdapter(adapter);
    }

    /**
     * Follows the stored indices client → residue → packaging, each defaulting to 0.
     */
    public void actualizarEmbalaje() throws JSONException {
        clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
        clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
        listaTrazas = clienteSeleccionado.getJSONArray("lsttrazas");
        trazaSeleccionada = listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
        listaEmbalajes = trazaSeleccionada.getJSONArray("lstembalaje");
        embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
    }

    public void adicionarPeso(View view) {
        // Only empty text is rejected here; the value is parsed below.
        if (edtPeso.getText().toString().equals("")) {
            Toast.makeText(this, "Adicione algun valor de peso", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            double valor = Double.parseDouble(edtPeso.getText().toString());
            // Reloaded after parsing so that the new weighing joins whatever is stored now.
            actualizarEmbalaje();
            if (embalajeSeleccionado.isNull("pesos_embalaje")) {
                embalajeSeleccionado.put("pesos_embalaje", new JSONArray());
            }
            // The same array that lives inside clientesPlaneados, so the new weighing is saved below.
            listaPesos = embalajeSeleccionado.getJSONArray("pesos_embalaje");
            JSONObject pesoNuevo = new JSONObject();
            pesoNuevo.put("peso", valor);
            pesoNuevo.put("fecha", Utilities.getDate());
            listaPesos.put(pesoNuevo);

            // Recomputed over all weighings: stored 10 and 5.5 plus a new 4.25 give peso 19.75 and
            // cantidad 3.
            double total = 0;
            for (int i = 0; i < listaPesos.length(); i++) {
                total += listaPesos.getJSONObject(i).getDouble("peso");
            }
            embalajeSeleccionado.put("peso", F_Lista_Embalajes.round(total, 2));
            embalajeSeleccionado.put("cantidad", listaPesos.length());

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
            // commit writes synchronously, so the value is stored before the list is rebuilt and
            // before the screen can close.
            editor.commit();

            edtPeso.setText("");
            Toast.makeText(this, "Peso registrado", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Log.e("RegPes", "adicionarPeso -> " + e.toString());
        }
        // Runs after a JSONException too, redisplaying whatever is stored.
        actionAdapterPesos();
    }

    public void back(View v) {
        // Returns result 1 with the intent that opened the screen.
        setResult(1, getIntent());
        finish();
    }
}
