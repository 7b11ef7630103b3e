/*
 * Lets the day's operator start and end times be reviewed, edited and sent to close the working
 * day. onCreate parses the OPERARIOS_NUEVO preference into json_operarios and one list row per
 * operator. Tapping a row opens P_registrar_tiempo_operario with request code 10, and a result of
 * 1 makes onActivityResult rebuild the array and rows from the same preference. After the ejecutar
 * confirmation, send_information merges row times back into json_operarios, moves the last entry's
 * times onto the TRUCK_INFO record, sets CLOSE_DAY and sends the payload through sendInformation,
 * which reads methodInt, method and send_data_json, so they must be set first.
 */
package com.dorrotor.geoaseo;

import adaptadores.ItemAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class P_verificarTiempoOperarios extends Activity {

    private SharedPreferences sharedpreferences;
    private ListView listView;
    /**
     * Operator array shared by onCreate, onActivityResult and send_information; list row i is
     * built from entry i, so both keep the same order and length until send_information changes
     * the array.
     */
    JSONArray json_operarios;
    private JSONArray send_data_json;
    /**
     * Kept so the anonymous click listener can use the activity as the Intent context.
     */
    Activity act = this;
    /**
     * Request code and method name read by sendInformation; each sending path assigns both before
     * calling it.
     */
    private String methodInt, method;
    /**
     * Read once in onCreate and sent unchanged as the control_horarios field of the close-day
     * payload.
     */
    private String control_horarios;


	Boolean bandera;
    private AlertDialog.Builder adb;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.p_verificar_tiempo_operarios);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        sharedpreferences = getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);

        listView = (ListView)findViewById(R.id.listView);

        String operarios = sharedpreferences.getString("OPERARIOS_NUEVO", null);
        Log.e("VerTieOpe ->", operarios);


        List<operario> items  = new ArrayList<operario>();

        try {
            // Every entry must have nombre, hora_inicio and hora_fin, and both times need at least
            // 16 characters, because only the first 16 are shown; a shorter value throws
            // StringIndexOutOfBoundsException, which the JSONException handler below does not
            // catch.
            json_operarios = new JSONArray(operarios);
            Log.e("size_in", json_operarios.length() +"");
            for(int i = 0; i < json_operarios.length(); i++) {
                Log.e("VerTieOpe Nombre->", json_operarios.getJSONObject(i).get("nombre").toString());
                Log.e("VerTieOpe Inicio->", json_operarios.getJSONObject(i).get("hora_inicio").toString());
                Log.e("VerTieOpe Fin->", json_operarios.getJSONObject(i).get("hora_fin").toString());

                items.add(new operario(
                        json_operarios.getJSONObject(i).get("nombre").toString(),
                        json_operarios.getJSONObject(i).get("hora_inicio").toString().substring(0, 16),
                        json_operarios.getJSONObject(i).get("hora_fin").toString().substring(0, 16)
                ));
            }

        } catch (JSONException e) {
            // On a parse error, items keeps the rows built before the failing entry, and the list
            // still shows them.
            e.printStackTrace();
        }

        listView.setAdapter(new ItemAdapter(this, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int posicion, long id) {
                Log.e("entro", "yes");

                // Values are read from the tapped row's views rather than the adapter, so text
                // shown in the row is what gets passed on.
                TextView textView = (TextView)v.findViewById(R.id.tvTitle);
                EditText hora_i = (EditText)v.findViewById(R.id.txtHoraInicio);
                EditText hora_f = (EditText)v.findViewById(R.id.txtHoraFin);

                Intent intent = new Intent(act, P_registrar_tiempo_operario.class);
                intent.putExtra("nombre", textView.getText().toString());
                intent.putExtra("hora_inicio", hora_i.getText().toString());
                intent.putExtra("hora_fin", hora_f.getText().toString());

                // Request code 10 is the one onActivityResult checks before reloading the operator
                // list.
                startActivityForResult(intent, 10);
            }
        });

        // An empty string is stored when the key is missing.
        control_horarios = sharedpreferences.getString("CONTROL_HORARIOS", "");


    }


    /**
     * Button handler that asks for confirmation; only the positive button runs send_information,
     * and the negative one just closes the dialog.
     */
    public void ejecutar(View v){
        AlertDialog.Builder  adb =new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.confirmChangeOperator));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new AlertDialog.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
            send_information();

        }});

        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new AlertDialog.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }});

        adb.show();

    }

    /**
     * Builds and sends the close-day payload in a fixed order: merge times, stamp the truck
     * record, take the last operator entry out, build the payload, set CLOSE_DAY, send, then warn
     * about fuel or finish.
     */
    public void send_information(){
        try {

            for(int i = 0; i < json_operarios.length(); i++) {
                // Assumes adapter item i matches entry i, which holds because both come from the
                // same array; the name check skips any entry where they differ.
                operario oper = (operario) listView.getAdapter().getItem(i);
                if(json_operarios.getJSONObject(i).get("nombre").equals(oper.getNombre())){
                    Log.e("cuenta", i+ "");
                    json_operarios.getJSONObject(i).put("nombre", oper.getNombre());
                    // Rows hold 16-character times, so appending ":00" gives a 19-character value
                    // with seconds.
                    json_operarios.getJSONObject(i).put("hora_inicio", oper.getHora_inicio()+":00");
                    json_operarios.getJSONObject(i).put("hora_fin", oper.getHora_fin()+":00");
                }
            }

            // Visible rows may hold edited times that override the adapter values
            for (int i = 0; i < listView.getChildCount(); i++) {
                TextView n = (TextView) listView.getChildAt(i).findViewById(R.id.tvTitle);
                TextView hora_i = (TextView) listView.getChildAt(i).findViewById(R.id.txtHoraInicio);
                TextView hora_f  = (TextView) listView.getChildAt(i).findViewById(R.id.txtHoraFin);

                // Matching is by name, so every entry with the same name as a visible row receives
                // that row's times.
                for(int j = 0; j < json_operarios.length(); j++) {
                    if(json_operarios.getJSONObject(j).get("nombre").equals(n.getText().toString())){
                        json_operarios.getJSONObject(j).put("hora_inicio",  hora_i.getText().toString()+":00");
                        json_operarios.getJSONObject(j).put("hora_fin",  hora_f.getText().toString()+":00");
                    }
                }

            }

            methodInt = "11";
            method = "cerrar_dia";


            // Only element 0 of TRUCK_INFO is changed and sent.
            JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));

            auxjson.getJSONObject(0).put("fecha_evento", Utilities.getDate2());
            auxjson.getJSONObject(0).put("id", methodInt);
            // The last operator entry supplies the truck record's start and end times, after the
            // merges above, so edits to that row reach the truck record.
            auxjson.getJSONObject(0).put("hora_inicio", json_operarios.getJSONObject(json_operarios.length() - 1).get("hora_inicio"));
            auxjson.getJSONObject(0).put("hora_fin", json_operarios.getJSONObject(json_operarios.length()-1).get("hora_fin"));

            // Utilities.delete gets the index of that last entry, and its result replaces
            // json_operarios, which is then sent as operarios_fin_jornada.
            json_operarios = Utilities.delete(json_operarios, json_operarios.length()-1);

            JSONArray plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", "[]"));

            // The payload is a two-element array: first an object with planned routes, operators
            // and control_horarios, then the truck record.
            send_data_json = new JSONArray();

            JSONObject aux = new JSONObject();
            aux.put("rutas_planeadas", plannedRoutes);
            aux.put("operarios_fin_jornada", json_operarios);
            aux.put("control_horarios", control_horarios);

            send_data_json.put(aux);
            send_data_json.put(auxjson.get(0));

            // commit writes CLOSE_DAY synchronously before the send starts.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("CLOSE_DAY", true);
            editor.commit();
            sendInformation();

            Toast.makeText(getApplicationContext(),"El dia ha sido cerrado satisfactoriamente", Toast.LENGTH_SHORT).show();

            // Without a combustible key on the truck record, the screen closes only after the
            // warning is accepted; otherwise it closes at once.
            if(!auxjson.getJSONObject(0).has("combustible")){

                AlertDialog.Builder  adb =new AlertDialog.Builder(this);
                adb.setTitle("Alerta !");
                adb.setMessage("No ha registrado combustible en esta sesion. Se recomienda que antes de cerrar sesión realice el registro de combustible, si tanqueo el vehiculo.");
                adb.setPositiveButton(getResources().getString(R.string.accept_button), new AlertDialog.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();

                }});

                adb.show();

            } else {
                finish();
            }


        }catch(Exception e){
            // Any exception in the steps above is only logged; steps after the failing one,
            // including the send and finish, do not run.
            Log.e("list_ijij", e.toString());

        }
    }

    /**
     * Depends on methodInt, method and send_data_json having been set by the caller.
     */
    public void sendInformation() {
        Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
    }

    /**
     * Confirmed logout sends a two-element array, the event object and then truck record element
     * 0, with id 14; this screen does not close itself afterwards.
     */
    public void logOut(View v){
        AlertDialog.Builder  adb =new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.logout_confirm));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new AlertDialog.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
            JSONObject auxobject = new JSONObject();

            try {
                JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
                send_data_json = new JSONArray();

                methodInt = "14";
                method = "cerrar_sesion";

                auxobject.put("fecha_hora_evento", Utilities.getDate2());
                auxobject.put("metodo", "cerrar_sesion");
                // A fixed fallback user id is used when USER_ID is not stored.
                auxobject.put("usuario", sharedpreferences.getString("USER_ID", "12345678"));
                auxobject.put("id", methodInt);

                send_data_json.put(auxobject);
                send_data_json.put(auxjson.get(0));
                Toast.makeText(getApplicationContext(),"Cerrando sesi\ufffdn, espera unos segundos", Toast.LENGTH_LONG).show();
                sendInformation();

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }});

        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new AlertDialog.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }});

        adb.show();
    }


    /**
     * Only request code 10 with result code 1 reloads; any other result leaves the list and
     * json_operarios as they were.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == 1){

            String operarios = sharedpreferences.getString("OPERARIOS_NUEVO", null);

            List<operario> items  = new ArrayList<operario>();
            try {
                json_operarios = new JSONArray(operarios);
                Log.e("size_in", json_operarios.length() +"");
                for(int i = 0; i < json_operarios.length(); i++) {

                    items.add(new operario(
                            json_operarios.getJSONObject(i).get("nombre").toString(),
                            json_operarios.getJSONObject(i).get("hora_inicio").toString().substring(0, 16),
                            json_operarios.getJSONObject(i).get("hora_fin").toString().substring(0, 16)
                    ));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            listView.setAdapter(new ItemAdapter(this, items));
        }
    }

    /**
     * The check looks only at the key code and repeat count, so every first back press is consumed
     * and shows the message, while repeats and other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // Back is blocked once the day has been closed
            Toast.makeText(getApplicationContext(),"Ya cerr\u00f3 d\u00eda por tal motivo debe Guardar para regresar al men\u00fa principal!!", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }



}
