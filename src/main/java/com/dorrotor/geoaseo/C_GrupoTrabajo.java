/*
 * Lets the driver pick the crew for the truck from the stored operators and records that choice.
 * onCreate opens the "MyPreferences" store, and inicializarComponentes then fills a
 * multiple-choice list whose row i is always operarios[i]. save relies on that match to turn the
 * checked positions back into operator objects. Nothing is stored until the confirm dialog is
 * accepted. guardarOperarios then commits the team, sets the three send fields, calls
 * sendInformation and closes the screen, in that order.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

/**
 * Work team: shows the operators of OPERATORS for choosing several, with those already in
 * SELECTED_OPERATORS chosen. Saving stores the chosen ones in SELECTED_OPERATORS the way A_LogIn
 * stores its default operator, sends event 12 "operarios_select" and closes the screen.
 */
public class C_GrupoTrabajo extends Activity {

    /**
     * Must be set before inicializarComponentes runs, because that method reads OPERATORS and
     * SELECTED_OPERATORS from it.
     */
    private SharedPreferences sharedpreferences;
    private ListView lstOperarios;
    /**
     * OPERATORS as parsed at creation; save reads the checked rows from it by position, so it must
     * not be reparsed or reordered while the screen is open.
     */
    private JSONArray operarios;
    private JSONArray send_data_json;
    /**
     * Set only in guardarOperarios, just before sendInformation reads them.
     */
    private String methodInt, method;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c__grupo_trabajo);
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        inicializarComponentes();
    }

    public void inicializarComponentes() {
        lstOperarios = (ListView) findViewById(R.id.lstOperarios);
        lstOperarios.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Starts empty so a parse failure below leaves a usable empty list instead of null.
        operarios = new JSONArray();
        JSONArray seleccionados = new JSONArray();
        try {
            // If OPERATORS fails to parse, the list stays empty; if only SELECTED_OPERATORS fails,
            // every row is shown but none is checked.
            operarios = new JSONArray(sharedpreferences.getString("OPERATORS", "[]"));
            // SELECTED_OPERATORS is written by the login only for some kinds of truck.
            seleccionados = new JSONArray(sharedpreferences.getString("SELECTED_OPERATORS", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<String> lstNames = new ArrayList<String>();
        for (int i = 0; i < operarios.length(); i++) {
            // optString gives "" for a missing nombre, so such an operator still gets a blank row
            // and positions stay aligned.
            lstNames.add(operarios.optJSONObject(i).optString("nombre"));
        }
        lstOperarios.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, lstNames));

        // The operators already in the team are matched by cedula.
        for (int i = 0; i < operarios.length(); i++) {
            if (buscarOperario(seleccionados, operarios.optJSONObject(i).optString("cedula")) != null) {
                lstOperarios.setItemChecked(i, true);
            }
        }
    }

    /** The operator of the list with the given cedula, or null. */
    private JSONObject buscarOperario(JSONArray lista, String cedula) {
        for (int i = 0; i < lista.length(); i++) {
            JSONObject operario = lista.optJSONObject(i);
            // Null entries are skipped. optString turns a missing cedula into "", so two entries
            // without a cedula match each other; with duplicate cedulas the first one found wins.
            if (operario != null && cedula.equals(operario.optString("cedula"))) {
                return operario;
            }
        }
        return null;
    }

    public void save(View v) {
        final JSONArray auxOperators = new JSONArray();
        try {
            // The previous team is read again here to carry over each returning member's
            // hora_inicio.
            JSONArray anteriores = new JSONArray(sharedpreferences.getString("SELECTED_OPERATORS", "[]"));
            // Positions never touched are absent, and get(i) returns false for them, so they count
            // as unchecked.
            SparseBooleanArray marcados = lstOperarios.getCheckedItemPositions();

            for (int i = 0; i < operarios.length(); i++) {
                if (marcados.get(i)) {
                    // getString throws when a key is missing, which ends the loop; operators
                    // already added stay in auxOperators.
                    JSONObject operador = operarios.getJSONObject(i);
                    JSONObject anterior = buscarOperario(anteriores, operador.getString("cedula"));

                    // Same shape as the login's default operator. One who was already in the
                    // team keeps his start time.
                    JSONObject operario = new JSONObject();
                    operario.put("cedula", operador.getString("cedula"));
                    operario.put("nombre", operador.getString("nombre"));
                    operario.put("ciudad", operador.getString("ciudad"));
                    // For example, a member stored with hora_inicio "07:30" keeps "07:30", while a
                    // newly checked operator or one stored without that key gets the current
                    // Utilities.getDate().
                    operario.put("hora_inicio", anterior != null
                            ? anterior.optString("hora_inicio", Utilities.getDate()) : Utilities.getDate());
                    operario.put("hora_fin", "");
                    auxOperators.put(operario);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also catches the case where parsing failed before any operator was added.
        if (auxOperators.length() == 0) {
            Utilities.showAlert(this, "Debe seleccionar al menos un operario");
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.confirmSaveInformation));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                guardarOperarios(auxOperators);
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

    /** Stores the team, sends it with the truck information as A_LogIn does, and closes. */
    private void guardarOperarios(JSONArray auxOperators) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // commit writes synchronously, so the team is stored before the event is built and the
        // screen closes.
        editor.putString("SELECTED_OPERATORS", auxOperators.toString());
        editor.commit();

        try {
            // Unlike the other events, this one carries the whole TRUCK_INFO array, not just its
            // first entry.
            JSONArray truckInformation = new JSONArray(sharedpreferences.getString("TRUCK_INFO", "[]"));
            methodInt = "12";
            method = "operarios_select";

            JSONObject aux_oper = new JSONObject();
            aux_oper.put("operarios_seleccionados", auxOperators);
            aux_oper.put("informacion_vehiculo", truckInformation);
            aux_oper.put("fecha_evento", Utilities.getDate2());
            aux_oper.put("id", methodInt);

            send_data_json = new JSONArray();
            send_data_json.put(aux_oper);
            // Reads the methodInt, method and send_data_json values set just above.
            sendInformation();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even if building the event failed, so the team stays stored but unsent in that
        // case.
        finish();
    }

    /**
     * methodInt, method and send_data_json must already be set.
     */
    public void sendInformation() {
        Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
    }
}
