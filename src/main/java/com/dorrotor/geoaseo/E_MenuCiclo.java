/*
 * Runs the day's work cycle from one list of planned routes. onResume reloads PLANNED_ROUTES into
 * plannedRoutes and rebuilds the single-choice list, so row positions match route indexes. Row
 * actions check the selected row with rutaSeleccionada; cycle actions check the stored current
 * route with rutaActual. A state change reloads PLANNED_ROUTES, edits one route, commits, updates
 * the current-route keys, then enviarEvento sets method, methodInt and send_data_json and sends
 * them, and the list is rebuilt. onActivityResult handles the landfill and vehicle-change screens;
 * a successful vehicle change ends the session through cerrarSesion.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

/**
 * Cycle menu of the day: lists PLANNED_ROUTES with their estado ("inactiva", "iniciada",
 * "terminada"), starts and cleans (finishes) routes, counts compactions, registers the arrival at
 * the base and opens the cycle screens (landfill, clients, inoperability, transfer, vehicle
 * change). The route started last is the current one: POS_CURRENT_ROUTE, RUTA_SELECCIONADA and
 * TIPO_RUTA, which the cycle screens read.
 */
public class E_MenuCiclo extends Activity {

    /**
     * Set in inicializarComponentes; onResume, which always follows onCreate, depends on it
     * already being there.
     */
    private SharedPreferences sharedpreferences;

    private ListView lstRutas;
    private TextView txtRutaActual;

    /**
     * The route list as last parsed; row positions index into it, and enviarInicioRuta and
     * enviarFinRuta replace it with a fresh parse before editing.
     */
    private JSONArray plannedRoutes;

    /**
     * method, methodInt and send_data_json hold the pending send and are overwritten by each
     * enviarEvento or cerrarSesion call.
     */
    private String method;
    private String methodInt;
    private JSONArray send_data_json;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e__menu_ciclo);

        inicializarComponentes();
    }

    public void inicializarComponentes() {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        lstRutas = (ListView) findViewById(R.id.lstRutas);
        // Single choice is what lets getCheckedItemPosition return the one selected route.
        lstRutas.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        txtRutaActual = (TextView) findViewById(R.id.txtRutaActual);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cycle screens change the routes (tickets, transfer), so the list is rebuilt on return.
        mostrarRutas();
    }

    /**
     * One row per planned route, in stored order, so a row position is also the route's index in
     * PLANNED_ROUTES. The current route starts checked.
     */
    private void mostrarRutas() {
        ArrayList<String> nombres = new ArrayList<String>();
        try {
            // On a parse failure the list is empty, so every row action alerts that no route is
            // selected.
            plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", "[]"));
        } catch (JSONException e) {
            Log.e("menu_ciclo", e.toString());
            plannedRoutes = new JSONArray();
        }
        for (int i = 0; i < plannedRoutes.length(); i++) {
            JSONObject ruta = plannedRoutes.optJSONObject(i);
            // Non-object entries still get a row so that later positions keep matching route
            // indexes.
            if (ruta == null) {
                ruta = new JSONObject();
            }
            // For example, {nombre:"Norte", hoja:"3", estado:"iniciada"} shows as "Norte - Hoja 3
            // ----- INICIADA".
            nombres.add(ruta.optString("nombre") + " - Hoja " + ruta.optString("hoja")
                    + " ----- " + ruta.optString("estado").toUpperCase());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, nombres);
        lstRutas.setAdapter(adapter);

        int posicion = sharedpreferences.getInt("POS_CURRENT_ROUTE", -1);
        // An index beyond the list, as when PLANNED_ROUTES was replaced by a shorter one, is
        // treated as no current route.
        if (posicion >= 0 && posicion < plannedRoutes.length()) {
            // Pre-checking the current route makes it the default target of the row actions.
            lstRutas.setItemChecked(posicion, true);
            txtRutaActual.setText("Ruta actual: " + plannedRoutes.optJSONObject(posicion).optString("nombre"));
        } else {
            txtRutaActual.setText("No hay una ruta iniciada");
        }
    }

    /** The checked row, or -1 with an alert when none is checked. */
    private int rutaSeleccionada() {
        int posicion = lstRutas.getCheckedItemPosition();
        // The length check also rejects a checked position left over from an older, longer
        // adapter.
        if (posicion == ListView.INVALID_POSITION || posicion >= plannedRoutes.length()) {
            Utilities.showAlert(this, "Debe seleccionar una ruta");
            return -1;
        }
        return posicion;
    }

    /**
     * The current route's index, or -1 with an alert when no route was started. The landfill,
     * client, transfer, compaction and vehicle-change screens all send the current route.
     */
    private int rutaActual() {
        // Uses the stored index, not the checked row, so cycle actions ignore which row the user
        // is touching.
        int posicion = sharedpreferences.getInt("POS_CURRENT_ROUTE", -1);
        if (posicion < 0 || posicion >= plannedRoutes.length()) {
            Utilities.showAlert(this, "Debe iniciar una ruta");
            return -1;
        }
        return posicion;
    }

    /**
     * Makes the route the current one. RUTA_SELECCIONADA gets the keys that F_Lista_Residuos reads
     * with getString ("zona_franca", "fecha_zona_franca"); TIPO_RUTA is the route's "tipo_ruta".
     */
    private void fijarRutaActual(int posicion, JSONObject ruta) throws JSONException {
        // Copies the route through its string form, so the defaults added below never reach
        // plannedRoutes or PLANNED_ROUTES.
        JSONObject rutaSeleccionada = new JSONObject(ruta.toString());
        if (!rutaSeleccionada.has("zona_franca")) {
            rutaSeleccionada.put("zona_franca", "NO");
        }
        if (!rutaSeleccionada.has("fecha_zona_franca")) {
            rutaSeleccionada.put("fecha_zona_franca", "");
        }
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("POS_CURRENT_ROUTE", posicion);
        editor.putString("RUTA_SELECCIONADA", rutaSeleccionada.toString());
        // "0" is stored when the route has no tipo_ruta.
        editor.putString("TIPO_RUTA", ruta.optString("tipo_ruta", "0"));
        // commit is synchronous, so screens opened right after this read the new current route.
        editor.commit();
    }

    public void iniciarRuta(View v) {
        final int posicion = rutaSeleccionada();
        if (posicion == -1) {
            return;
        }
        try {
            final JSONObject ruta = plannedRoutes.getJSONObject(posicion);
            String estado = ruta.optString("estado");
            // A finished route can never be started again from here.
            if (estado.equals("terminada")) {
                Utilities.showAlert(this, "La ruta ya fue limpiada");
                return;
            }
            // A route already started (e.g. before a new login) only becomes the current one again.
            if (estado.equals("iniciada")) {
                // Switching happens only when a different started route is selected; selecting the
                // current one only shows the toast.
                if (posicion != sharedpreferences.getInt("POS_CURRENT_ROUTE", -1)) {
                    fijarRutaActual(posicion, ruta);
                    mostrarRutas();
                }
                Toast.makeText(getApplicationContext(), "Ruta actual: " + ruta.optString("nombre"), Toast.LENGTH_LONG).show();
                return;
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle("¿Desea iniciar la ruta " + ruta.optString("nombre") + "?");
            adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    enviarInicioRuta(posicion);
                }
            });
            adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
        } catch (JSONException e) {
            Log.e("menu_ciclo", e.toString());
        }
    }

    public void enviarInicioRuta(int posicion) {
        try {
            // Edits a fresh copy of the stored list rather than the one on screen, then stores the
            // whole list back.
            plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", "[]"));
            JSONObject ruta = plannedRoutes.getJSONObject(posicion);
            // Other routes keep their estado, so several can be "iniciada" at once; the one
            // started last is the current one.
            ruta.put("estado", "iniciada");

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("PLANNED_ROUTES", plannedRoutes.toString());
            editor.commit();
            // Runs after the estado change, so RUTA_SELECCIONADA holds the route already marked
            // "iniciada".
            fijarRutaActual(posicion, ruta);

            // The event is sent after local state is stored; if building it throws, the route
            // stays started locally and no event goes out.
            enviarEvento("1", "iniciar_ruta", ruta);

            Toast.makeText(getApplicationContext(), "Ruta iniciada", Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            Log.e("menu_ciclo", e.toString());
        }
        // Rebuilds the list even after a failure, so the screen matches what was stored.
        mostrarRutas();
    }

    public void limpiarRuta(View v) {
        final int posicion = rutaSeleccionada();
        if (posicion == -1) {
            return;
        }
        JSONObject ruta = plannedRoutes.optJSONObject(posicion);
        // Inactive and finished routes are both rejected; only a started one can be cleaned.
        if (ruta == null || !ruta.optString("estado").equals("iniciada")) {
            Utilities.showAlert(this, "Solo se puede limpiar una ruta iniciada");
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("¿Desea finalizar (limpiar) la ruta " + ruta.optString("nombre") + "?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enviarFinRuta(posicion);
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
     * The cleaned route waits for the landfill ticket (ticket_pendiente), which G_TicketRelleno
     * and closeDay look for.
     */
    public void enviarFinRuta(int posicion) {
        try {
            plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", "[]"));
            JSONObject ruta = plannedRoutes.getJSONObject(posicion);
            // POS_CURRENT_ROUTE is left untouched, so a cleaned route remains the current one
            // until another is started.
            ruta.put("estado", "terminada");
            ruta.put("ticket_pendiente", true);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("PLANNED_ROUTES", plannedRoutes.toString());
            editor.commit();

            // The event carries the route already marked terminada with ticket_pendiente true.
            enviarEvento("2", "limpiar_ruta", ruta);

            Toast.makeText(getApplicationContext(), "Ruta limpiada", Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            Log.e("menu_ciclo", e.toString());
        }
        mostrarRutas();
    }

    /** eventoTimer reports COMPACTIONS with the current route; G_TicketRelleno resets it. */
    public void registrarCompactacion(View v) {
        if (rutaActual() == -1) {
            return;
        }
        // Counts from 0 when the key is missing; for example a stored 2 becomes 3 and the toast
        // shows "(3)".
        int compactaciones = sharedpreferences.getInt("COMPACTIONS", 0) + 1;
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("COMPACTIONS", compactaciones);
        editor.commit();
        Toast.makeText(getApplicationContext(), "Compactación registrada (" + compactaciones + ")", Toast.LENGTH_SHORT).show();
    }

    public void rellenoSanitario(View v) {
        if (rutaActual() == -1) {
            return;
        }
        Intent intent = new Intent(this, G_formulario_Relleno.class);
        // Request code 3 is matched against result 3 in onActivityResult.
        startActivityForResult(intent, 3);
    }

    public void seleccionarCliente(View v) {
        if (rutaActual() == -1) {
            return;
        }
        // CLEAR_TOP with SINGLE_TOP reuses a client screen already in the stack; "llamado" is sent
        // empty.
        Intent intent = new Intent(this, F_Seleccionar_Cliente.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("llamado", "");
        startActivity(intent);
    }

    public void registrarInoperatividad(View v) {
        // Needs no current route, unlike the other cycle screens.
        startActivity(new Intent(this, H_RegistrarInoperatividad.class));
    }

    public void transbordo(View v) {
        if (rutaActual() == -1) {
            return;
        }
        startActivity(new Intent(this, O_Transbordo_residuos.class));
    }

    /** D_Seleccionar_vehiculo sends the change with the current route and answers result 1. */
    public void cambiarVehiculo(View v) {
        if (rutaActual() == -1) {
            return;
        }
        Intent intent = new Intent(this, D_Seleccionar_vehiculo.class);
        intent.putExtra("Metodo", 1);
        // Request code 1 is matched against result 1 in onActivityResult.
        startActivityForResult(intent, 1);
    }

    public void llegadaBase(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("¿Desea registrar la llegada a la base?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                enviarLlegadaBase();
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
     * Clears NOTIFICAR_LLEGADABASE, which G_formulario_Relleno sets on leaving the landfill and
     * B_MenuPrincipal.logOut asks about.
     */
    public void enviarLlegadaBase() {
        try {
            // With no route the event is just [header, TRUCK_INFO[0]].
            enviarEvento("3", "llegada_base", null);

            SharedPreferences.Editor editor = sharedpreferences.edit();
            // Cleared only after enviarEvento returned, so the flag stays set when building the
            // event throws.
            editor.putBoolean("NOTIFICAR_LLEGADABASE", false);
            editor.commit();

            Toast.makeText(getApplicationContext(), "Llegada a la base registrada", Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            Log.e("menu_ciclo", e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request and result pair is ignored.
        if (requestCode == 3 && resultCode == 3) {
            // G_formulario_Relleno answers 3 once the landfill cycle is closed.
            Toast.makeText(getApplicationContext(), "Ciclo de relleno sanitario finalizado", Toast.LENGTH_LONG).show();
        } else if (requestCode == 1 && resultCode == 1) {
            // D_Seleccionar_vehiculo answers 1 after every attempt; the flag tells the outcome. It
            // is consumed here so that a later attempt that fails to reach the server is not read
            // as a success.
            boolean cambioVehiculo = sharedpreferences.getBoolean("CHANGE_TRUCK_FLAG", false);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("CHANGE_TRUCK_FLAG", false);
            editor.commit();

            if (cambioVehiculo) {
                // The driver goes on with the new vehicle after a new login.
                cerrarSesion();
            } else {
                Utilities.showAlert(this, "No fue posible cambiar de vehículo, inténtelo nuevamente");
            }
        }
    }

    /**
     * Sends cerrar_sesion as B_MenuPrincipal builds it: [event, first TRUCK_INFO entry].
     * Utilities.sendInformation then ends the session and opens the login.
     */
    private void cerrarSesion() {
        JSONObject auxobject = new JSONObject();
        JSONArray auxjson;
        try {
            // The header below uses the key "usuario" with its own default, where enviarEvento
            // uses "conductor".
            auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));

            send_data_json = new JSONArray();
            methodInt = "14";
            method = "cerrar_sesion";

            auxobject.put("fecha_hora_evento", Utilities.getDate2());
            auxobject.put("metodo", "cerrar_sesion");
            auxobject.put("usuario", sharedpreferences.getString("USER_ID", "12345678"));
            auxobject.put("id", methodInt);
            send_data_json.put(auxobject);
            // An empty TRUCK_INFO makes get(0) throw; nothing is sent and the session stays open.
            send_data_json.put(auxjson.get(0));

            Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
            sendInformation();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the event [{fecha_hora_evento, metodo, id, conductor}, route (when given),
     * TRUCK_INFO[0]].
     */
    private void enviarEvento(String id, String metodo, JSONObject ruta) throws JSONException {
        // For iniciar_ruta the array is [{fecha_hora_evento, metodo:"iniciar_ruta", id:"1",
        // conductor}, route, TRUCK_INFO[0]].
        JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
        send_data_json = new JSONArray();
        methodInt = id;
        method = metodo;

        JSONObject auxobject = new JSONObject();
        auxobject.put("fecha_hora_evento", Utilities.getDate2());
        auxobject.put("metodo", method);
        auxobject.put("id", methodInt);
        auxobject.put("conductor", sharedpreferences.getString("USER_ID", "SIN_USUARIO"));
        send_data_json.put(auxobject);
        if (ruta != null) {
            send_data_json.put(ruta);
        }
        send_data_json.put(auxjson.get(0));
        // Fields are set above before this call, which reads them.
        sendInformation();
    }

    /** Sends whatever methodInt, method and send_data_json hold; callers set all three first. */
    public void sendInformation() {
        Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
    }
}
