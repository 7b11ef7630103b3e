/*
 * Records why the driver could not collect from a client and reports it. onCreate keeps the
 * activity in myself and runs inicializarComponentes. That method shows the client passed in the
 * "clienteSeleccionado" extra and fills the spinner from the causales. guardarCancelacion asks for
 * confirmation, and only then does cancelarVisita reload PLANNED_CLIENTS, edit the entry at
 * CLIENTE_SELECCIONADO, commit, send and close. The header shows the intent's client, while the
 * edited one is found by the stored index, so the two must refer to the same client.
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
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

/**
 * Cancels the visit to the client selected in F_Seleccionar_Cliente. The reason comes from the
 * login's causales de no recolección (CAUSALES_RECOLECCION, the objects as the server sends them;
 * their text is in "caseta", the field that A_LogIn reads from them) and an observation is typed
 * in. Saving marks the client at CLIENTE_SELECCIONADO as "cancelada", stores PLANNED_CLIENTS, sends
 * the change as an edited request (event 73) and returns result 1, which rebuilds the caller's list.
 */
public class F_Cancelar_Visita extends Activity {

    private SharedPreferences sharedpreferences;
    /**
     * The activity itself, kept so the send can pass it as the context from inside dialog
     * callbacks.
     */
    private Activity myself;
    private JSONArray causales, clientesPlaneados, send_data_json;
    private JSONObject clienteSeleccionado;
    private String method, methodInt;

    private TextView txtMigaCancelar;
    private Spinner spinnerCausales;
    private EditText txtObservacionCancelacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_cancelar_visita);
        myself = this;
        inicializarComponentes();
    }

    public void inicializarComponentes() {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        txtMigaCancelar = (TextView) findViewById(R.id.txtMigaCancelar);
        spinnerCausales = (Spinner) findViewById(R.id.spinnerCausales);
        txtObservacionCancelacion = (EditText) findViewById(R.id.txtObservacionCancelacion);

        try {
            // The broad catch covers anything that fails here, such as a missing extra or key; it
            // only leaves the header blank.
            JSONObject cliente = new JSONObject(getIntent().getStringExtra("clienteSeleccionado"));
            txtMigaCancelar.setText(cliente.getString("nombre_cliente") + " - " + cliente.getString("solicitud"));
        } catch (Exception e) {
            Log.e("CanVis", "cliente -> " + e.toString());
        }

        // One spinner row per causal, in the stored order.
        ArrayList<String> nombresCausales = new ArrayList<String>();
        try {
            // A parse failure or a causal without "caseta" stops the loop; the spinner keeps the
            // names read so far.
            causales = new JSONArray(sharedpreferences.getString("CAUSALES_RECOLECCION", "[]"));
            for (int i = 0; i < causales.length(); i++) {
                nombresCausales.add(causales.getJSONObject(i).getString("caseta"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, nombresCausales);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCausales.setAdapter(adapter);
    }

    public void guardarCancelacion(View view) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("¿Desea cancelar la visita?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelarVisita();
            }
        });
        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    /**
     * Marks the stored client and sends it the way F_Seleccionar_Cliente sends an edited request:
     * header {fecha_hora_evento, metodo, id, placa}, the client, then the first TRUCK_INFO entry.
     */
    private void cancelarVisita() {
        // The selected item is null only when the spinner is empty, and the causal is then sent as
        // "".
        String causal = spinnerCausales.getSelectedItem() == null ? "" : spinnerCausales.getSelectedItem().toString();
        send_data_json = new JSONArray();
        JSONObject auxobject = new JSONObject();
        try {
            // TRUCK_INFO is parsed first, so if it fails no client is changed or stored.
            JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
            clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
            // Index 0 is used when none is stored; an index out of range throws, leaving nothing
            // stored and the screen open.
            clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
            clienteSeleccionado.put("estado", "cancelada");
            clienteSeleccionado.put("causal_cancelacion", causal);
            clienteSeleccionado.put("observaciones_cancelacion", txtObservacionCancelacion.getText().toString());

            SharedPreferences.Editor editor = sharedpreferences.edit();
            // Committed before sending, so the cancellation is stored even if the send does not
            // arrive.
            editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
            editor.commit();

            method = "json_tecni_modificar_solicitud2";
            methodInt = "73";
            auxobject.put("fecha_hora_evento", Utilities.getDate2());
            auxobject.put("metodo", method);
            auxobject.put("id", methodInt);
            auxobject.put("placa", sharedpreferences.getString("PLACA", ""));
            send_data_json.put(auxobject);
            // The whole client object goes out, including the three fields just added.
            send_data_json.put(clienteSeleccionado);
            send_data_json.put(auxjson.get(0));
            sendInformation();

            // Reached only when everything above succeeded; on a JSONException the screen stays
            // open without a result.
            setResult(1, new Intent());
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendInformation() {
        Utilities.sendInformation(methodInt, method, send_data_json.toString(), myself);
    }
}
