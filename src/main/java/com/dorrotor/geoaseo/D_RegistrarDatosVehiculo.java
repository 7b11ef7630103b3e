/*
 * Collects the hour meter and odometer readings, stores them in the shared truck record and
 * returns control to whoever opened the form. onCreate binds the preferences and both fields.
 * guardar then validates the text, parses it, commits TRUCK_INFO together with the validity flag,
 * and either goes on to the cycle menu or simply finishes.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;

import recursos.Utilities;

/**
 * Form for the vehicle's readings (hour meter and odometer). The caller writes CYCLE_STAGE before
 * opening it: "menu" (start of the day), "inspeccion_operacional", or a stage of the cycle
 * screens ("entrada_relleno_sanitario", "inicio_transbordo", "combustible"...). Saving writes the
 * readings into TRUCK_INFO[0], sets DATOS_VEHICULO_VALIDO for the caller's onResume and closes;
 * in stage "menu" it goes on to the cycle menu.
 */
public class D_RegistrarDatosVehiculo extends Activity {

    private SharedPreferences sharedpreferences;
    private EditText txtHorometro, txtOdometro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d__registrar_datos_vehiculo);
        // Keeps the keyboard hidden until the driver taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        inicializarComponentes();
    }

    public void inicializarComponentes() {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        txtHorometro = (EditText) findViewById(R.id.txtHorometro);
        txtOdometro = (EditText) findViewById(R.id.txtOdometro);
    }

    public void guardar(View v) {
        String horometro = txtHorometro.getText().toString();
        String odometro = txtOdometro.getText().toString();

        // Only empty text is rejected here; the values are parsed as ints below.
        if (horometro.equals("") || odometro.equals("")) {
            Utilities.showAlert(this, getResources().getString(R.string.alertEditTextEmpty));
            return;
        }

        // With no stage stored, the form behaves as the start of the day.
        String etapa = sharedpreferences.getString("CYCLE_STAGE", "menu");
        try {
            // Stored as numbers: B_MenuPrincipal.iniciarDiaEvento reads them with getInt.
            JSONArray truckInformation = new JSONArray(sharedpreferences.getString("TRUCK_INFO", "[]"));
            // An empty TRUCK_INFO makes getJSONObject(0) throw, and the catch returns without
            // storing anything or closing the screen.
            truckInformation.getJSONObject(0).put("nuevo_horometro", Integer.parseInt(horometro));
            truckInformation.getJSONObject(0).put("odometro", Integer.parseInt(odometro));
            // The reading taken when leaving the base, at the start of the day.
            if (etapa.equals("menu")) {
                // For example, entering 1250 in stage "menu" sets both nuevo_horometro and
                // salida_base_horometro to 1250; in any other stage only nuevo_horometro and
                // odometro change.
                truckInformation.getJSONObject(0).put("salida_base_horometro", Integer.parseInt(horometro));
            }

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("TRUCK_INFO", truckInformation.toString());
            // The flag is set only on a successful save, so the caller can tell a cancelled form
            // from a saved one.
            editor.putBoolean("DATOS_VEHICULO_VALIDO", true);
            editor.commit();
        } catch (JSONException e) {
            Log.e("datos_vehiculo", e.toString());
            return;
        }

        if (etapa.equals("menu")) {
            // CLEAR_TOP with SINGLE_TOP reuses an E_MenuCiclo already in the stack and removes the
            // screens above it, instead of stacking a second menu.
            startActivity(new Intent(getBaseContext(), E_MenuCiclo.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }
}
