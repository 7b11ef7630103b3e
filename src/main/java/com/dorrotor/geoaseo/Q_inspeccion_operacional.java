/*
 * Builds the checklist from OPERATIONAL_INSPECTION, marking critical items in their labels, in a
 * multiple-choice list. guardarInspeccion asks for confirmation. enviarInspeccion then maps each
 * item to its row's checked state, sends the result as event 5 with the first TRUCK_INFO element,
 * sets INSPECCIONOPERACIONALREALIZADO and closes. Row i always corresponds to item i, since labels
 * and payload both walk itemsInspeccion in order.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

/**
 * Operational inspection of the vehicle before the day starts. Lists the items of
 * OPERATIONAL_INSPECTION (each {id, nombre, critico "SI"/"NO"}); a checked row is an item that
 * passes. Saving sends the inspection and marks it as done; the server blocks the vehicle (state
 * 4) when a critical item fails, which B_MenuPrincipal.startDay then asks for.
 */
public class Q_inspeccion_operacional extends Activity {

    private SharedPreferences sharedpreferences;
    private ListView lstInspeccion;
    /**
     * Rows follow this array's order; enviarInspeccion relies on that to pair checks with items.
     */
    private JSONArray itemsInspeccion;

    private String methodInt;
    private String method;
    private JSONArray send_data_json;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.q__inspeccion_operacional);

        inicializarComponentes();
    }

    public void inicializarComponentes() {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        lstInspeccion = (ListView) findViewById(R.id.lstInspeccion);
        lstInspeccion.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ArrayList<String> nombres = new ArrayList<String>();
        try {
            itemsInspeccion = new JSONArray(sharedpreferences.getString("OPERATIONAL_INSPECTION", "[]"));
            for (int i = 0; i < itemsInspeccion.length(); i++) {
                JSONObject item = itemsInspeccion.getJSONObject(i);
                if (esCritico(item)) {
                    // Only the label changes; the payload still sends the plain nombre.
                    nombres.add(item.getString("nombre") + " (CRÍTICO)");
                } else {
                    nombres.add(item.getString("nombre"));
                }
            }
        } catch (JSONException e) {
            Log.e("inspeccion", e.toString());
            itemsInspeccion = new JSONArray();
            // A bad item empties the whole list rather than leaving part of it shown.
            nombres.clear();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, nombres);
        lstInspeccion.setAdapter(adapter);
    }

    private boolean esCritico(JSONObject item) {
        // A missing critico counts as "NO"; only the exact text "SI" is critical.
        return item.optString("critico", "NO").equals("SI");
    }

    public void guardarInspeccion(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.confirmSaveInformation));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enviarInspeccion();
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
     * Payload: [{fecha_hora_evento, metodo, id, items: [{id, nombre, critico, cumple}]}, TRUCK_INFO[0]].
     */
    public void enviarInspeccion() {
        // Positions of the checked rows; the null check below treats a missing result as nothing
        // checked.
        SparseBooleanArray marcados = lstInspeccion.getCheckedItemPositions();
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < itemsInspeccion.length(); i++) {
                JSONObject item = itemsInspeccion.getJSONObject(i);
                JSONObject resultado = new JSONObject();
                // getString also turns a numeric id into text.
                resultado.put("id", item.getString("id"));
                resultado.put("nombre", item.getString("nombre"));
                // Any critico value other than "SI" is sent as "NO".
                resultado.put("critico", esCritico(item) ? "SI" : "NO");
                // With three items and rows 0 and 2 checked, cumple is SI, NO, SI.
                resultado.put("cumple", marcados != null && marcados.get(i) ? "SI" : "NO");
                items.put(resultado);
            }

            JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
            send_data_json = new JSONArray();
            methodInt = "5";
            method = "inspeccion_operacional";

            JSONObject auxobject = new JSONObject();
            auxobject.put("fecha_hora_evento", Utilities.getDate2());
            auxobject.put("metodo", method);
            auxobject.put("id", methodInt);
            auxobject.put("items", items);
            send_data_json.put(auxobject);
            send_data_json.put(auxjson.get(0));

            Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
        } catch (JSONException e) {
            Log.e("inspeccion", e.toString());
            // Returning here skips the flag and finish, so the inspection is not marked done and
            // the screen stays open.
            return;
        }

        SharedPreferences.Editor editor = sharedpreferences.edit();
        // Set right after Utilities.sendInformation returns, without waiting for any server reply
        // here.
        editor.putBoolean("INSPECCIONOPERACIONALREALIZADO", true);
        editor.commit();

        Toast.makeText(getApplicationContext(), "Inspección operacional registrada", Toast.LENGTH_LONG).show();
        finish();
    }
}
