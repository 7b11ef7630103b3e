/*
 * Booth names are parsed from CASETAS and shown as a single-choice list. save takes the checked
 * row and asks for confirmation; enviar_evento then builds a two-element JSON array and hands it
 * to Utilities.sendInformation with the method id and name. The screen closes after the attempt,
 * whether the payload was built or not.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

/**
 * Toll: lists the toll booths of CASETAS; saving sends event 15 "registrar_peaje" with the chosen
 * booth and the first TRUCK_INFO element, then closes the screen.
 */
public class L_RegistrarPeaje extends Activity {

    private SharedPreferences sharedpreferences;
    private ListView lstCasetas;
    /**
     * Same order as the rows, so the checked position indexes it directly.
     */
    private List<String> casetas;
    private JSONArray send_data_json;
    /**
     * Set in enviar_evento and read by sendInformation.
     */
    private String methodInt, method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l__registrar_peaje);
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        inicializarComponentes();
    }

    public void inicializarComponentes() {
        lstCasetas = (ListView) findViewById(R.id.lstCasetas);
        lstCasetas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        casetas = obtenerCasetas(sharedpreferences.getString("CASETAS", "[]"));
        lstCasetas.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, casetas));
    }

    /**
     * The login stores the booths' names as the text of an ArrayList, "[a, b, c]"; this gives the
     * names back. "[]" gives none.
     */
    private List<String> obtenerCasetas(String texto) {
        List<String> nombres = new ArrayList<String>();
        texto = texto.trim();
        // Brackets are stripped only when both are present; "[Norte, Sur]" becomes "Norte, Sur"
        // and then the names Norte and Sur.
        if (texto.startsWith("[") && texto.endsWith("]")) {
            texto = texto.substring(1, texto.length() - 1);
        }
        if (!texto.equals("")) {
            // Splits on comma plus space, the separator of ArrayList.toString; a name that itself
            // holds ", " becomes two entries.
            for (String nombre : texto.split(", ")) {
                nombres.add(nombre);
            }
        }
        return nombres;
    }

    public void save(View v) {
        final int posicion = lstCasetas.getCheckedItemPosition();
        // Nothing checked yields INVALID_POSITION, so no event is sent.
        if (posicion == ListView.INVALID_POSITION) {
            Utilities.showAlert(this, "Debe seleccionar una caseta de peaje");
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.confirmSaveInformation));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // posicion is final so this inner listener can read it.
                enviar_evento(casetas.get(posicion));
            }
        });
        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    /** Payload: the event with the booth first, then the first TRUCK_INFO element. */
    public void enviar_evento(String caseta) {
        try {
            // TRUCK_INFO must hold a JSON array whose first element is sent with the event.
            JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
            methodInt = "15";
            method = "registrar_peaje";

            JSONObject auxobject = new JSONObject();
            auxobject.put("fecha_hora_evento", Utilities.getDate2());
            auxobject.put("metodo", method);
            auxobject.put("id", methodInt);
            auxobject.put("caseta", caseta);

            send_data_json = new JSONArray();
            send_data_json.put(auxobject);
            // On an empty TRUCK_INFO array, get(0) throws JSONException, which is caught below,
            // and nothing is sent.
            send_data_json.put(auxjson.get(0));
            sendInformation();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after success and after a JSONException alike, closing the screen.
        finish();
    }

    /**
     * methodInt, method and send_data_json must already be set.
     */
    public void sendInformation() {
        Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
    }
}
