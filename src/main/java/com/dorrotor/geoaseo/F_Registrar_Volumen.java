/*
 * The list comes from actionAdapterVolumen, which rereads the packaging from PLANNED_CLIENTS.
 * sumarVolumenes reads the same stored data again, recomputes the totals, writes them back and
 * updates the label. On opening, the totals are rebuilt when volumes exist; otherwise the label
 * only shows "0.0 LT" and nothing is saved. After L_RegistrarVolumen answers, the list is reloaded
 * first and the totals are recomputed second, so both reflect the newly saved volume.
 */
package com.dorrotor.geoaseo;

import adaptadores.ItemAdapterJsonVolumenes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the volumes (lstemb_vol, items {volumen, unidad_volumen, volumen_litros} written by
 * L_RegistrarVolumen) of the selected packaging, adds one through L_RegistrarVolumen and deletes
 * them through ItemAdapterJsonVolumenes. The packaging keeps in "peso_volumen" the litres of its
 * volumes, in "peso" the same total and in "cantidad" their count, saved in PLANNED_CLIENTS.
 */
public class F_Registrar_Volumen extends Activity {

    /** Request code of L_RegistrarVolumen, which answers 21 once it has saved a volume. */
    private static final int REQUEST_VOLUMEN = 21;
    /**
     * Result code expected back from L_RegistrarVolumen; it equals the request code.
     */
    private static final int RESULT_VOLUMEN = 21;

    private SharedPreferences sharedpreferences;
    /**
     * view_volumenes_json is the array the adapter shows; it belongs to the tree parsed in
     * actionAdapterVolumen, a separate parse from the one sumarVolumenes saves.
     */
    private JSONArray clientesPlaneados, listaTrazas, listaEmbalajes, view_volumenes_json;
    private JSONObject clienteSeleccionado, trazaSeleccionada, embalajeSeleccionado;
    private ItemAdapterJsonVolumenes adapterJson;

    private TextView txtNombreEmbalaje, txtTotalVolumen;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_registrar_volumen);
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        inicializarComponentes();
    }

    public void inicializarComponentes() {
        listView = (ListView) findViewById(R.id.list_volumenes);
        txtNombreEmbalaje = (TextView) findViewById(R.id.txtNombreEmbalaje);
        txtTotalVolumen = (TextView) findViewById(R.id.txtTotalVolumen);
        // Must run first, because it sets embalajeSeleccionado and view_volumenes_json, which are
        // read below.
        actionAdapterVolumen();
        try {
            // If loading failed, embalajeSeleccionado may still be null; the exception is logged
            // and the name stays unset.
            txtNombreEmbalaje.setText(embalajeSeleccionado.getString("nombre"));
        } catch (Exception e) {
            Log.e("RegVol", "InizComp -> " + e.toString());
        }
        // Volumes kept from an earlier visit bring the packaging's totals in line with them, so
        // that the adapter has litres in peso_volumen to subtract from.
        if (view_volumenes_json.length() > 0) {
            sumarVolumenes();
        } else {
            restarPeso("0.0 LT");
        }
    }

    /**
     * Reloads the packaging from PLANNED_CLIENTS and shows its volumes.
     */
    public void actionAdapterVolumen() {
        try {
            actualizarEmbalaje();
            // A missing or JSON-null lstemb_vol is shown as an empty list.
            view_volumenes_json = embalajeSeleccionado.isNull("lstemb_vol") ? new JSONArray() : embalajeSeleccionado.getJSONArray("lstemb_vol");
        } catch (JSONException e) {
            // After this method view_volumenes_json is never null, which the length check in
            // inicializarComponentes relies on.
            view_volumenes_json = new JSONArray();
            Log.e("RegVol", "actionAdapterVolumen -> " + e.toString());
        }
        adapterJson = new ItemAdapterJsonVolumenes(this, view_volumenes_json);
        listView.setAdapter(adapterJson);
    }

    /**
     * Shows the packaging's volume in litres, as the adapter passes it after a delete ("100.0 LT").
     */
    public void restarPeso(String peso) {
        txtTotalVolumen.setText("Volumen Total: " + peso);
    }

    /**
     * Sums the litres of the stored volumes and keeps them in the packaging: peso_volumen and peso
     * are the total, cantidad the number of volumes. Saves PLANNED_CLIENTS and shows the total.
     */
    public void sumarVolumenes() {
        try {
            actualizarEmbalaje();
            JSONArray volumenes = embalajeSeleccionado.isNull("lstemb_vol") ? new JSONArray() : embalajeSeleccionado.getJSONArray("lstemb_vol");
            // Litres of 100.0 and 20.5 give 120.5; peso_volumen is written even when there are no
            // volumes.
            double total = F_Lista_Embalajes.round(totalLitros(volumenes), 2);
            embalajeSeleccionado.put("peso_volumen", total);
            if (volumenes.length() > 0) {
                embalajeSeleccionado.put("peso", total);
                embalajeSeleccionado.put("cantidad", volumenes.length());
            } else {
                // Back to the values of a packaging without measures, which F_Lista_Embalajes rejects.
                embalajeSeleccionado.put("peso", 0);
                embalajeSeleccionado.put("cantidad", "0");
            }
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
            editor.commit();
            // Shows, for example, "Volumen Total: 120.5 LT".
            restarPeso(total + " LT");
        } catch (JSONException e) {
            Log.e("RegVol", "sumarVolumenes -> " + e.toString());
        }
    }

    private double totalLitros(JSONArray volumenes) {
        double total = 0;
        for (int i = 0; i < volumenes.length(); i++) {
            try {
                // An item without a numeric volumen_litros is logged and counts as 0 litres,
                // though it still counts in cantidad.
                total += volumenes.getJSONObject(i).getDouble("volumen_litros");
            } catch (JSONException e) {
                Log.e("RegVol", "totalLitros -> " + e.toString());
            }
        }
        return total;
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

    public void adicionarVolumen(View v) {
        Intent intent = new Intent(this, L_RegistrarVolumen.class);
        startActivityForResult(intent, REQUEST_VOLUMEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // L_RegistrarVolumen has already saved the new volume in PLANNED_CLIENTS.
        if (requestCode == REQUEST_VOLUMEN && resultCode == RESULT_VOLUMEN) {
            // Any other result, such as a cancelled L_RegistrarVolumen, leaves the list and totals
            // untouched.
            actionAdapterVolumen();
            sumarVolumenes();
        }
    }

    public void back(View v) {
        setResult(1, getIntent());
        finish();
    }
}
