/*
 * Records a truck's fuel purchase and sends it as a "comprar_combustible" event through
 * Utilities.sendInformation. save checks the form and asks for confirmation. If GPS_ACTIVE is
 * false, it first opens the vehicle data screen, and onResume sends the event once the user comes
 * back. Otherwise enviar_evento sends it at once. Both enviar_evento and logOut fill the shared
 * fields send_data_json, methodInt and method before calling sendInformation, which reads them.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class K_RegistrarCombustible extends Activity {
    private Activity act = this;
    private SharedPreferences sharedpreferences;
    private EditText txtTicket, txtGallons, txtProvider, txtCost;
    private TextView date;
    /**
     * save stores the form values here, and enviar_evento reads them later, possibly after the
     * detour to the vehicle data screen.
     */
    private String ticket, gallons, provider, cost, gasKind, methodInt, method;
    private RadioGroup radioGroup;
    /**
     * send_data_json, methodInt and method together form the request that sendInformation sends,
     * so each sender must assign all three first.
     */
    private JSONArray send_data_json;
    /**
     * Only the confirm path without GPS sets this flag. onResume uses it to tell a return from the
     * vehicle data screen apart from a plain resume.
     */
    private boolean datos_vehiculo=false;
    private Spinner microrutas;
    private JSONArray json_microrutas;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.k__registrar_combustible);
        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        inicializarComponentes();
    }

    public void inicializarComponentes() {
        txtTicket = (EditText) findViewById(R.id.txtTicket);
        txtGallons = (EditText) findViewById(R.id.txtGallons);
        txtProvider = (EditText) findViewById(R.id.txtProvider);
        txtCost= (EditText) findViewById(R.id.txtCost);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroupGasKind);
        microrutas=(Spinner) findViewById(R.id.spinner_microrutas);
        // Each stored route must have a "nombre"; enviar_evento also reads its "codigo", which an
        // alternate route added by I_CrearRuta may lack. The "[]" default leaves the spinner empty.
        String rutas_planeadas = sharedpreferences.getString("PLANNED_ROUTES", "[]");
        try {
            json_microrutas=new JSONArray(rutas_planeadas);
            // datos is filled in the same order as json_microrutas, so a spinner position picks
            // the matching route object in enviar_evento.
            String[] datos = new String[json_microrutas.length()];
            for(int i=0;i<json_microrutas.length();i++){
                datos[i]=json_microrutas.getJSONObject(i).get("nombre").toString();
            }
            ArrayAdapter<String> adaptador =new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,datos);
            microrutas.setAdapter(adaptador);
        }catch (Exception e){

        }

    }


    public void save(View v) {

        ticket = txtTicket.getText().toString();
        gallons = txtGallons.getText().toString();
        provider = txtProvider.getText().toString();
        cost=txtCost.getText().toString();

        // The fuel type sent is the visible label of whichever radio button is checked in the
        // group, not a separate code.
        gasKind = ((Button) findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString();
        // Provider is the only field that may be left empty.
        if (!ticket.equals("") && !gallons.equals("") && !cost.equals("")) {
            float galones;
            try {
                galones = Float.valueOf(gallons);
            } catch (NumberFormatException e) {
                // Text that is not a number, such as ".", gets the alert of the limit below.
                galones = Float.NaN;
            }
            // For example, "150" gives 150.0, which passes and leads to the confirm dialog, while
            // "200.5" gets the limit alert.
            if(galones <= 200) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.confirmSaveInformation));
                adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without active GPS the vehicle data must be registered first
                        if (sharedpreferences.getBoolean("GPS_ACTIVE", false) == false) {
                            datos_vehiculo = true;
                            // "combustible" is stored as CYCLE_STAGE so the vehicle data screen
                            // knows which cycle step started it.
                            Registrar_Datos_vehiculo("combustible");
                        } else {
                            enviar_evento();
                        }
                    }
                });
                adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.show();
            }else
                Utilities.showAlert(this,"El numero de galones debe ser menor o igual a 200 !");
        } else {
            Utilities.showAlert(this, getResources().getString(R.string.alertEditTextEmpty));
        }
    }

    /**
     * Sends whatever request the last caller built. Calling it before enviar_evento or logOut has
     * filled send_data_json would have nothing to serialize.
     */
    public void sendInformation() {
        Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
    }

    private void clearFields(){
        txtTicket.setText("");
        txtGallons.setText("");
        txtProvider.setText("");
        txtCost.setText("");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touching the screen outside a field hides the keyboard if a view has focus. Returning
        // true consumes the touch.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return true;
    }

    public void logOut(View v){

        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.logout_confirm));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONArray auxjson;
                JSONObject auxobject;
                auxobject=new JSONObject();
                try {
                    // TRUCK_INFO is a stored JSON array, and its first element goes into the
                    // payload as the second item, after the event header.
                    auxjson= new JSONArray(sharedpreferences.getString("TRUCK_INFO",null));

                    send_data_json = new JSONArray();
                    methodInt = "14";
                    method = "cerrar_sesion";


                    // Logout stamps the time with getDate2, while the fuel event uses getDate.
                    auxobject.put("fecha_hora_evento", Utilities.getDate2());
                    auxobject.put("metodo", method);
                    // If no USER_ID has been stored, the fixed default id is sent instead.
                    auxobject.put("usuario", sharedpreferences.getString("USER_ID", "10000001"));
                    auxobject.put("id", methodInt);

                    send_data_json.put(auxobject);
                    send_data_json.put(auxjson.get(0));

                    Toast.makeText(getApplicationContext(),"Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
                    sendInformation();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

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



    public void enviar_evento(){
        JSONObject information,auxobject;
        information=new JSONObject();
        auxobject=new JSONObject();
        send_data_json = new JSONArray();
        JSONArray auxjson;
        try {

            // Mark the truck as having bought fuel
            SharedPreferences.Editor editor;
            editor=sharedpreferences.edit();
            // TRUCK_INFO is rewritten with combustible set to the string "true". Because commit
            // writes synchronously, the read a few lines below already sees the flag, so the truck
            // info sent with this event carries it.
            JSONArray auxjson2 = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
            auxjson2.getJSONObject(0).put("combustible", "true");
            editor.putString("TRUCK_INFO", auxjson2.toString());
            editor.commit();

        // The position is -1 when the spinner has no items, for example when PLANNED_ROUTES held
        // "[]". In that case the route fields are left out of information.
        int posicion_microruta=microrutas.getSelectedItemPosition();
            methodInt = "4";
            method = "comprar_combustible";


            // The request array holds, in order: the event header (date, method name, id "4"), the
            // truck info object, and the purchase details.
            auxobject.put("fecha_hora_evento", Utilities.getDate());
            auxobject.put("metodo", method);
            auxobject.put("id", methodInt);
            auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));


            information.put("ticket", ticket);
            information.put("galones", gallons);
            information.put("proveedor", provider);
            information.put("tipo_combustible", gasKind);
            information.put("valor",cost);

            if(posicion_microruta!=-1) {
                information.put("nombre_microruta", json_microrutas.getJSONObject(posicion_microruta).get("nombre"));
                // optString puts an empty string when the route has no "codigo", instead of
                // throwing as get would.
                information.put("codigo_microruta",  json_microrutas.getJSONObject(posicion_microruta).optString("codigo"));
            }

            send_data_json.put(auxobject);
            send_data_json.put(auxjson.get(0));
            send_data_json.put(information);


            // The success toast and clearing the fields come before the request is sent below.
            Toast.makeText(act,"Registro de combustible enviado con exito",Toast.LENGTH_LONG).show();
            clearFields();

        } catch (JSONException e) {
            Log.e("posicion",""+microrutas.getSelectedItemPosition());
            Log.e("excep",e.toString());
        }


        // Runs after the try block whether or not it completed, then closes the screen. So a
        // return through onResume sends at most one event from this activity instance.
        sendInformation();
        finish();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on the first start. datos_vehiculo is still false then, so nothing is
        // sent until save has taken the no-GPS path.
        Log.e("on_resume_ruta","yes");
        // Returning from the vehicle data screen sends the pending event
        if(datos_vehiculo){
            Log.e("on_resume_datos","yes");
             enviar_evento();
        }
    }

    /**
     * CYCLE_STAGE is committed before the vehicle data activity starts, so that activity can read
     * it as soon as it opens.
     */
    public void Registrar_Datos_vehiculo(String ciclo) {
        Intent intent;
        SharedPreferences.Editor editor;
        editor=sharedpreferences.edit();
        editor.putString("CYCLE_STAGE",ciclo);
        editor.commit();

        intent = new Intent(this, D_RegistrarDatosVehiculo.class);
        startActivity(intent);
    }
}
