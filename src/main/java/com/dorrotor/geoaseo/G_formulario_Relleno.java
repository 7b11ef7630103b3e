/*
 * Runs the landfill entry and exit steps of a collection cycle. Two image buttons show the
 * IN_FILLER preference, and each step either sends its event at once or, when GPS_ACTIVE is false,
 * first opens D_RegistrarDatosVehiculo and finishes later in onResume. Events go out through
 * Utilities.sendInformation as a two-element JSON array: the event object, then the first
 * TRUCK_INFO entry. The method id, method name and payload are kept in fields that must be set
 * before sending. The exit step branches by company type and scale flag, and its completing paths
 * return result code 3 to the caller and finish.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class G_formulario_Relleno extends Activity {

    private Activity mySelf;
    private TextView date;

    /**
     * method, methodInt and send_data_json are shared by every event builder and read by
     * sendInformation(), so each builder overwrites all three before sending.
     */
    private String method;
    private String methodInt;
    private JSONArray send_data_json;

    private AlertDialog.Builder adb;
    private SharedPreferences sharedpreferences;

    public static final String MyPREFERENCES = "MyPreferences" ;

    /**
     * Each button has two images: the plain one while it is enabled and the "_two" one while it is
     * disabled.
     */
    private Drawable d_in_filler, d_out_filler, d_in_filler_two, d_out_filler_two, btn_update_solicitud, btn_update_solicitud_two;

    private ImageButton in_filler, out_filler, btnUpdateSolicitud;

    private JSONArray clientesPlaneados;
    private JSONObject clienteSeleccionado;

    /**
     * Only one of these flags is expected to be set at a time. It marks which step is waiting for
     * vehicle data, and onResume clears it.
     */
    private boolean datos_vehiculo_inicio_relleno = false;
    private boolean datos_vehiculo_fin_relleno = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g__formulario_relleno);

        inicializarComponentes();
    }

    public void inicializarComponentes(){
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        mySelf=this;

        adb = new AlertDialog.Builder(this);
        in_filler=(ImageButton)findViewById(R.id.in_filler);
        out_filler=(ImageButton)findViewById(R.id.out_filler);
        // Only the Respel type together with Tecniamsa picks the respel images; missing
        // preferences fall back to defaults that select the else branch. Both branches start with
        // out_filler disabled.
        if (sharedpreferences.getString("TIPO_EMPRESA","Recolecion").equals("Respel") && sharedpreferences.getString("EMPRESA_RECOLECCION","Otro").equals("Tecniamsa")){
            d_in_filler=getResources().getDrawable(R.mipmap.btn_in_filler_respel);
            d_in_filler_two=getResources().getDrawable(R.mipmap.btn_in_filler_two_respel);

            d_out_filler=getResources().getDrawable(R.mipmap.btn_out_filler_repel);
            d_out_filler_two=getResources().getDrawable(R.mipmap.btn_out_filler_two_respel);

            btn_update_solicitud =getResources().getDrawable(R.mipmap.actualizar_trazas);
            btn_update_solicitud_two=getResources().getDrawable(R.mipmap.actualizar_trazas_two);
            out_filler.setEnabled(false);
        }else{
            d_in_filler=getResources().getDrawable(R.mipmap.btn_in_filler);
            d_in_filler_two=getResources().getDrawable(R.mipmap.btn_in_filler_two);

            d_out_filler=getResources().getDrawable(R.mipmap.btn_out_filler);
            d_out_filler_two=getResources().getDrawable(R.mipmap.btn_out_filler_two);

            btn_update_solicitud =getResources().getDrawable(R.mipmap.actualizar_trazas);
            btn_update_solicitud_two=getResources().getDrawable(R.mipmap.actualizar_trazas_two);

            out_filler.setEnabled(false);
        }

        // Restores the in-landfill layout when the screen is reopened after entry was already
        // recorded.
        if(sharedpreferences.getBoolean("IN_FILLER",false))
            buttonsInFiller();
        else{
            in_filler.setEnabled(true);
            in_filler.setImageDrawable(d_in_filler);
            out_filler.setEnabled(false);
            out_filler.setImageDrawable(d_out_filler_two);
        }
    }

    public void inFiller(View v){
        // Only entry asks for confirmation; outFiller acts without a dialog.
        adb.setTitle("¿Seguro de que está en el relleno sanitario?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Without GPS, vehicle data must be captured first. The flag lets onResume send
                // the start event once the data screen reports valid data.
                if (!sharedpreferences.getBoolean("GPS_ACTIVE",false)) {
                    datos_vehiculo_inicio_relleno=true;
                    Registrar_Datos_vehiculo("entrada_relleno_sanitario");
                }
                else {
                    enviar_evento_inicio_relleno();
                }
            }
        });
        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    public void outFiller(View v){
        if (!sharedpreferences.getBoolean("GPS_ACTIVE",false)) {
            datos_vehiculo_fin_relleno = true;
            Registrar_Datos_vehiculo("salida_relleno_sanitario");
        }
        else {
            enviar_evento_fin_relleno();
        }
    }

    /**
     * The data screen is started without a request code, so onActivityResult never sees it. Its
     * outcome comes back through the DATOS_VEHICULO_VALIDO preference that onResume checks.
     */
    public void Registrar_Datos_vehiculo(String ciclo){

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("CYCLE_STAGE", ciclo);
        editor.commit();

        Intent intent = new Intent(this, D_RegistrarDatosVehiculo.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 10, the ticket screen, is handled here. Result 2 passes code 3 up to
        // the caller and closes this screen, result 4 switches to the in-landfill buttons, and any
        // other code, including 6 from actualizarSolicitud, is ignored.
        if(requestCode==10){
            if(resultCode==2){
                Intent intent = new Intent();
                setResult(3, intent);
                finish();
            } else if(resultCode==4){
                buttonsInFiller();
            }
        }
    }

    public void actualizarSolicitud(final View v) {
        // With SINGLE_TOP and CLEAR_TOP, an existing instance of the client selector on the back
        // stack is brought forward instead of stacking a new one. The "llamado" extra names this
        // screen as the caller.
        Intent intent = new Intent(this, F_Seleccionar_Cliente.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("llamado", "relleno");
        startActivityForResult(intent, 6);
    }


    /**
     * Puts the buttons in the inside-landfill state: entry disabled with its "_two" image, exit
     * enabled.
     */
    public void buttonsInFiller(){
        in_filler.setEnabled(false);
        in_filler.setImageDrawable(d_in_filler_two);

        out_filler.setEnabled(true);
        out_filler.setImageDrawable(d_out_filler);

        if (sharedpreferences.getString("TIPO_EMPRESA","Recolecion").equals("Respel") && sharedpreferences.getString("EMPRESA_RECOLECCION","Otro").equals("Tecniamsa")){
        }
    }

    public void sendInformation(){
        // Sends whatever the three fields hold, so every caller must fill them first.
        Utilities.sendInformation(methodInt, method,send_data_json.toString(),this);
    }

    public void logOut(View v){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.logout_confirm));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Builds event 14, e.g. [{fecha_hora_evento, metodo "cerrar_sesion", usuario, id
                // "14"}, first TRUCK_INFO entry]. On a JSONException nothing is sent and the
                // dialog just closes.
                JSONObject auxobject = new JSONObject();
                JSONArray auxjson;
                try {
                    auxjson = new JSONArray((sharedpreferences.getString("TRUCK_INFO", null)));
                    send_data_json=new JSONArray();
                    methodInt="14";
                    method="cerrar_sesion";

                    auxobject.put("fecha_hora_evento", Utilities.getDate2());
                    auxobject.put("metodo", "cerrar_sesion");
                    auxobject.put("usuario", sharedpreferences.getString("USER_ID", "00000000"));
                    auxobject.put("id",methodInt);
                    send_data_json.put(auxobject);
                    send_data_json.put(auxjson.get(0));

                    Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
                    sendInformation();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e("on_resume_relleno", "yes");
        // The flag is cleared before dispatch so a later resume does not resend. If both pending
        // flags were set, only the start event runs.
        if(sharedpreferences.getBoolean("DATOS_VEHICULO_VALIDO",false)) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("DATOS_VEHICULO_VALIDO", false);
            editor.commit();

            if (datos_vehiculo_inicio_relleno) {
                Log.e("on_resume_datos", "yes");
                datos_vehiculo_inicio_relleno=false;
                enviar_evento_inicio_relleno();
            } else if (datos_vehiculo_fin_relleno) {
                Log.e("on_resume_datos", "yes");
                datos_vehiculo_fin_relleno=false;
                enviar_evento_fin_relleno();
            }
        }
    }

    public void enviar_evento_fin_relleno(){
        try {

            final JSONArray auxjson = new JSONArray((sharedpreferences.getString("TRUCK_INFO", null)));
            // A blank scale flag is filled from bascula_empresa, but only in this parsed copy, not
            // in the stored TRUCK_INFO. For example, blank with bascula_empresa "SI" leads to the
            // scale branch unless the Respel and Tecniamsa check matches first.
            if (auxjson.getJSONObject(0).get("veh_integra_bascula").equals("")) {
                auxjson.getJSONObject(0).put("veh_integra_bascula", (sharedpreferences.getString("bascula_empresa", "")));
            }

            if (sharedpreferences.getString("TIPO_EMPRESA","Recoleccion").equals("Respel") && sharedpreferences.getString("EMPRESA_RECOLECCION","Otro").equals("Tecniamsa")){
                enviar_evento_fin_relleno_Respel();
            }else if (auxjson.getJSONObject(0).get("veh_integra_bascula").equals("SI")) {
                enviar_evnto_fin_relleno_bascula();
            } else {

                // Without a scale, the exit waits for the ticket screen under request code 10, and
                // onActivityResult finishes it. The end time and base-arrival notice are recorded
                // when that screen opens.
                Intent intent = new Intent(this, G_TicketRelleno.class);
                startActivityForResult(intent, 10);
                SharedPreferences.Editor editor2 = sharedpreferences.edit();
                editor2.putString("FECHA_FIN_RELLENO", Utilities.getDate());
                editor2.putBoolean("NOTIFICAR_LLEGADABASE", true);
                editor2.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enviar_evnto_fin_relleno_bascula() {

        try {
            // Unlike the start event, the affected routes here are taken as stored in
            // OUTSTANDING_ROUTES rather than recomputed from PLANNED_ROUTES.
            JSONArray plannedRoutes=new JSONArray (sharedpreferences.getString("PLANNED_ROUTES",""));
            final JSONObject auxobject2 = new JSONObject();
            send_data_json=new JSONArray();
            method="jsonciclorellenobascula";
            methodInt="85";
            JSONArray auxjson = new JSONArray((sharedpreferences.getString("TRUCK_INFO", null)));

            auxobject2.put("fecha_hora_evento", Utilities.getDate());
            auxobject2.put("metodo", "ciclo_relleno");
            auxobject2.put("id",methodInt);
            auxobject2.put("rutas_afectadas", new JSONArray(sharedpreferences.getString("OUTSTANDING_ROUTES","[]")));
            // POS_CURRENT_ROUTE defaults to 0. If PLANNED_ROUTES is missing, parsing "" throws,
            // and the catch below skips sending, the state reset and finish(), and tells the user.
            auxobject2.put("ruta_actual", plannedRoutes.get(sharedpreferences.getInt("POS_CURRENT_ROUTE",0)));
            send_data_json.put(auxobject2);
            send_data_json.put(auxjson.get(0));

            Utilities.sendInformation(methodInt, method,send_data_json.toString(),mySelf);


            // The exit state is reset only after the send call returns: IN_FILLER off and
            // CURRENT_STATE set to 3. Then result 3 tells the caller that the landfill step is
            // done.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("IN_FILLER",false);
            editor.putInt("CURRENT_STATE",3);
            editor.commit();

            Intent intent = new Intent();
            setResult(3, intent);
            finish();
            Log.e("relleno_json", send_data_json.toString());

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "No fue posible registrar la salida del relleno", Toast.LENGTH_LONG).show();
        }

    }

    public void enviar_evento_fin_relleno_Respel(){

        try{

            // If parsing fails, the exception is logged, the two fields keep their earlier values
            // and the confirmation dialog is still shown.
            clientesPlaneados=new JSONArray (sharedpreferences.getString("PLANNED_CLIENTS","[]"));
            clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
        }catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Alerta!");
        adb.setMessage("¿Desea finalizar el tiempo de disposicion Final?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                JSONObject auxobject = new JSONObject();
                JSONArray auxjson;
                // Any JSONException here, such as a current route without "hoja", is only logged.
                // Nothing is sent, IN_FILLER stays true and the screen stays open.
                try {
                    auxjson = new JSONArray((sharedpreferences.getString("TRUCK_INFO", null)));
                    JSONArray plannedRoutes=new JSONArray (sharedpreferences.getString("PLANNED_ROUTES",""));
                    JSONObject auxobject2 = new JSONObject();
                    send_data_json=new JSONArray();
                    methodInt="49";
                    method="json_tecni_disposicionfinal";

                    auxobject.put("fecha_hora_evento", Utilities.getDate2());
                    auxobject.put("metodo", "json_tecni_disposicionfinal");
                    auxobject.put("id",methodInt);
                    auxobject.put("usuario", sharedpreferences.getString("USER_ID", "usuario_demo"));
                    // If no start time was saved, the current time is used, so start and end come
                    // out nearly equal.
                    auxobject.put("hora_inicio_disposicion_final", sharedpreferences.getString("TIME_START_IN_FILLER",Utilities.getDate()));
                    auxobject.put("hora_fin_disposicion_final", Utilities.getDate());
                    auxobject.put("hoja",((JSONObject)plannedRoutes.get(sharedpreferences.getInt("POS_CURRENT_ROUTE",0))).getString("hoja"));
                    send_data_json.put(auxobject);
                    send_data_json.put(auxjson.get(0));


                    Utilities.sendInformation(methodInt, method,send_data_json.toString(),mySelf);

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("IN_FILLER",false);
                    editor.putInt("CURRENT_STATE",3);
                    editor.commit();

                    Intent intent = new Intent();
                    setResult(3, intent);
                    finish();

                }catch (JSONException e){
                    e.printStackTrace();
                }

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
     * IN_FILLER and the start time are committed before the payload is built. If anything below
     * throws, nothing is sent, IN_FILLER is set back to false, the user is told and the buttons
     * stay as they were.
     */
    public void enviar_evento_inicio_relleno(){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("TIME_START_IN_FILLER", Utilities.getDate());
        editor.putBoolean("IN_FILLER",true);
        editor.commit();

        try {

            JSONArray plannedRoutes=new JSONArray (sharedpreferences.getString("PLANNED_ROUTES",""));
            JSONObject auxRoute;
            JSONArray outstandingRoutes=new JSONArray();
            // Collects the routes affected by this trip. Routes in state "iniciada" are included,
            // as are "terminada" routes whose ticket is still pending. For example, [iniciada,
            // terminada with pending true, terminada with pending false] yields the first two.
            for (int i = 0;i<plannedRoutes.length();i++){
                auxRoute=(JSONObject) plannedRoutes.get(i);
                if(auxRoute.getString("estado").equals("iniciada")){
                    outstandingRoutes.put(auxRoute);
                }else if(auxRoute.getString("estado").equals("terminada") && auxRoute.getBoolean("ticket_pendiente")){
                    auxRoute.put("ticket_pendiente",false);
                    outstandingRoutes.put(auxRoute);
                }
            }

            final JSONObject auxobject2 = new JSONObject();
            send_data_json=new JSONArray();
            JSONArray auxjson = new JSONArray((sharedpreferences.getString("TRUCK_INFO", null)));
            // The same editor is reused after its first commit, so this commit writes only the new
            // start date on top of the values already saved.
            editor.putString("FECHA_INICIO_RELLENO", Utilities.getDate());
            editor.commit();
            methodInt="62";
            method="jsonciclorellenoinicio";

            auxobject2.put("fecha_hora_evento", Utilities.getDate());
            auxobject2.put("metodo", "inicio_relleno");
            auxobject2.put("id",methodInt);
            auxobject2.put("rutas_afectadas", outstandingRoutes);
            auxobject2.put("ruta_actual", plannedRoutes.get(sharedpreferences.getInt("POS_CURRENT_ROUTE",0)));
            send_data_json.put(auxobject2);
            send_data_json.put(auxjson.get(0));
            sendInformation();

            Log.e("json_relleno", send_data_json.toString());

        }catch (Exception e){
            // If an error happens after the start date was committed, FECHA_INICIO_RELLENO stays
            // stored even though IN_FILLER is rolled back.
            editor.putBoolean("IN_FILLER",false);
            editor.commit();
            Toast.makeText(getApplicationContext(), "No fue posible registrar la entrada al relleno", Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only when no exception occurred, because the catch returns early.
        buttonsInFiller();
    }
}
