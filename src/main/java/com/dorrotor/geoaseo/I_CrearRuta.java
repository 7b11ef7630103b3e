/*
 * Lists the alternate routes stored in ALTERNATE_ROUTES by name. Tapping one asks for
 * confirmation. crearRuta then copies it, marks it inactive with an empty ticket list and no
 * pending ticket, appends it to the stored PLANNED_ROUTES and closes. ALTERNATE_ROUTES is never
 * written, so confirming the same route twice adds two planned routes.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create route: lists the alternate routes of ALTERNATE_ROUTES. The confirmed one is added to
 * PLANNED_ROUTES the way A_LogIn stores a planned route that has not started, with tipo "alterna".
 */
public class I_CrearRuta extends Activity implements AdapterView.OnItemClickListener {

    private SharedPreferences sharedpreferences;
    private ListView lstRutasAlternas;
    /**
     * Row positions match indices here because the names are added in array order.
     */
    private JSONArray rutasAlternas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.i__crear_ruta);
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        inicializarComponentes();
    }

    public void inicializarComponentes() {
        lstRutasAlternas = (ListView) findViewById(R.id.lstRutasAlternas);
        lstRutasAlternas.setOnItemClickListener(this);

        // Stays empty if the stored text does not parse, giving an empty list.
        rutasAlternas = new JSONArray();
        try {
            rutasAlternas = new JSONArray(sharedpreferences.getString("ALTERNATE_ROUTES", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Routes are shown by "nombre", as the fuel screen shows the planned ones.
        List<String> lstNames = new ArrayList<String>();
        for (int i = 0; i < rutasAlternas.length(); i++) {
            // A route without nombre shows as an empty row.
            lstNames.add(rutasAlternas.optJSONObject(i).optString("nombre"));
        }
        lstRutasAlternas.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstNames));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final JSONObject rutaSeleccionada = rutasAlternas.optJSONObject(position);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("¿Desea crear la ruta " + rutaSeleccionada.optString("nombre") + "?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is not dismissed here; crearRuta finishes the screen on success.
                crearRuta(rutaSeleccionada);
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

    /** Adds a copy of the alternate route to PLANNED_ROUTES and closes the screen. */
    private void crearRuta(JSONObject rutaSeleccionada) {
        try {
            // Copying through toString keeps the puts below from changing the alternate route held
            // in rutasAlternas.
            JSONObject ruta = new JSONObject(rutaSeleccionada.toString());
            // These puts overwrite any estado, tipo, tickets or ticket_pendiente the alternate
            // route already carried.
            ruta.put("estado", "inactiva");
            ruta.put("tipo", "alterna");
            ruta.put("tickets", new JSONArray());
            // The screens that walk PLANNED_ROUTES read this flag with getBoolean; a route that
            // has not started has no pending ticket.
            ruta.put("ticket_pendiente", false);

            // Read at confirmation time, so routes stored since the screen opened are kept.
            JSONArray plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", "[]"));
            plannedRoutes.put(ruta);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("PLANNED_ROUTES", plannedRoutes.toString());
            editor.commit();

            finish();
        } catch (JSONException e) {
            // On failure nothing is stored and the screen stays open.
            e.printStackTrace();
        }
    }
}
