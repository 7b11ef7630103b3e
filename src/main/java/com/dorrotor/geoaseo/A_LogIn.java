/*
 * Runs a two-stage driver login and, on success, caches the server's whole work-day configuration
 * in the "MyPreferences" store before opening the main menu. The login button checks the form and
 * starts the background task Login with three values (user, password, system). A non-empty vehicle
 * list from the server stores the credentials and opens A_LoginOne for result. When that screen
 * returns request 10 with result 2, onActivityResult runs Login again with a fourth value, the
 * plate, and saveInformation writes routes, operators, checklists and vehicle data. Both runs
 * first resend queued backup events, and onPostExecute sets SERVER_SYNC only after the server date
 * check passes, which lets onResume skip straight to the menu.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.BackUpDataSource;
import recursos.Utilities;
import recursos.WebService;

public class A_LogIn extends Activity
{
    private JSONArray          send_data_json;
    private SharedPreferences  sharedpreferences;
    private SharedPreferences  imeiPreferences;
    /**
     * One client is reused by the backup resend and by both login stages. Each call sets its URL
     * right before conectar; without that, the URL left by the previous request would be used.
     */
    private WebService conection;
    private String             method;
    private String             methodInt;
    /**
     * Login id kept across the stages. saveInformation writes it back as USER_ID, so it must hold
     * the stage-one user before the four-value run starts.
     */
    private String             user;

    private TextView           txtUser;
    private TextView           txtPassword;
    private Spinner            system;

    private ImageView imagenlogo;

    /**
     * Reference to this activity, so the inner task can pass a Context to BackUpDataSource and
     * Utilities.sendInformation.
     */
    private Activity            actividad = this;
    private ProgressDialog      progress;
    /**
     * One builder is reused for the date-mismatch dialog. Each use sets the title, message and
     * button again before show.
     */
    private AlertDialog.Builder adb;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a__log_in);

        inicializarComponentes();
    }

    public void inicializarComponentes()
    {
        // Every key this screen and the task read or write lives in this private store. onResume
        // reads it, so it must be assigned here, during onCreate.
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        progress = new ProgressDialog(this);
        conection = new WebService();

        txtUser = (TextView) findViewById(R.id.txtUser);
        txtPassword = (TextView) findViewById(R.id.txtPassword);
        system = (Spinner) findViewById(R.id.systemSpinner);

        adb = new AlertDialog.Builder(this);

        imagenlogo = (ImageView) findViewById(R.id.iv_logo);
        // The default logo is set first and stays when the cliente resource matches none of the
        // names checked below.
        imagenlogo.setImageDrawable(getResources().getDrawable(R.mipmap.logo_grupo_sala));

        if(getResources().getString(R.string.cliente).equals("futuraseo")){
            imagenlogo.setImageDrawable(getResources().getDrawable(R.mipmap.logo_futuraseo_sas));
        }
        else if(getResources().getString(R.string.cliente).equals("geoaseo")){
            imagenlogo.setImageDrawable(getResources().getDrawable(R.mipmap.logo_geoaseo));
        }
        else if(getResources().getString(R.string.cliente).equals("veolia")){
            imagenlogo.setImageDrawable(getResources().getDrawable(R.mipmap.logo_veolia));
        }
        else if(getResources().getString(R.string.cliente).equals("bioagricola")){
            imagenlogo.setImageDrawable(getResources().getDrawable(R.mipmap.logo_bioagricola));
        }
        else if(getResources().getString(R.string.cliente).equals("aguasdelnorte")){
            imagenlogo.setImageDrawable(getResources().getDrawable(R.mipmap.logo_aguasdelnorte));
        }
        else if(getResources().getString(R.string.cliente).equals("cartaguena")){
            imagenlogo.setImageDrawable(getResources().getDrawable(R.mipmap.logo_cartaguena));
        }
        // When Utilities.permisoValido reports false, the app's system settings page opens so
        // permissions can be granted; the login screen stays underneath.
        if(!Utilities.permisoValido()){
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Skips the form when a user id is stored and SERVER_SYNC is true. onPostExecute writes
        // SERVER_SYNC true only after a second stage whose server date and time matched. This
        // activity is not finished, so coming back to it runs onResume again and forwards again.
        if (sharedpreferences.getString("USER_ID", null) != null && !sharedpreferences.getString("USER_ID", null).equals("") && sharedpreferences.getBoolean("SERVER_SYNC", false) == true)
        {
            Intent intent = new Intent(getApplicationContext(), B_MenuPrincipal.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 10 is the one changeActivity uses for A_LoginOne. Only result code 2 starts the
        // second stage; any other return leaves the form as it is.
        if (requestCode == 10 && resultCode == 2)
        {
            // The user who passed the first stage, also when this screen was made again meanwhile.
            user = sharedpreferences.getString("USER_ID", "");
            // Four values select the second-stage branch of doInBackground. The plate is placed in
            // a URL, so spaces become %20, e.g. "ABC 123" becomes "ABC%20123".
            new Login().execute(sharedpreferences.getString("USER_ID", ""), sharedpreferences.getString("PASSWORD", ""), sharedpreferences.getString("SYSTEM", ""), sharedpreferences.getString("PLACA", "").replace(" ", "%20"));
        }
    }

    public void logIn(View v)
    {
        user = txtUser.getText().toString();
        String password = txtPassword.getText().toString();

        // All three inputs must be filled. "Ninguno" is the spinner's no-system entry, and it is
        // compared by its displayed text.
        if (!user.equals("") && !password.equals("") && !system.getSelectedItem().toString().equals("Ninguno"))
        {
            if (hayInternet())
            {
                // Three values select the first-stage branch of doInBackground. The system sent is
                // the systemV entry at the spinner position, not the displayed label.
                new Login().execute(user, password, getSystem(system.getSelectedItemPosition()));
            }
            else
            {
                Utilities.showAlert(this, getResources().getString(R.string.toastInternetFail));
            }
        }
        else
        {
            Utilities.showAlert(this, getResources().getString(R.string.alertEditTextEmpty));
        }
    }

    public String getSystem(int position)
    {
        // Spinner positions map one to one onto the systemV resource array, e.g. position 2
        // returns its third entry. The array must list its values in the same order as the
        // spinner's items.
        return getResources().getStringArray(R.array.systemV)[position];
    }

    public void changeActivity()
    {
        Intent intent = new Intent(this, A_LoginOne.class);
        // Request code 10 is the value onActivityResult checks before it starts the second stage.
        startActivityForResult(intent, 10);
    }


    /**
     * Background task for both login stages. The number of values passed to execute picks the
     * stage: 3 for the first, 4 for the second. answer keeps the last server reply, so
     * onPostExecute and saveInformation can read it after doInBackground.
     */
    public class Login extends AsyncTask<String, Void, Boolean>
    {
        private JSONArray answer;
        private BackUpDataSource dataBase;

        @Override
        protected void onPreExecute()
        {
            progress.setTitle(getResources().getString(R.string.titleProgress));
            progress.setMessage(getResources().getString(R.string.messageProgress));
            // Back can close the dialog, but nothing cancels the task, so the task keeps running
            // and onPostExecute still runs.
            progress.setCancelable(true);
            progress.show();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            // Cleared on the first refused or unreadable event. The loop then stops and the
            // remaining records stay stored for a later login.
            boolean continuarBackup = true;
            dataBase = new BackUpDataSource(actividad);
            dataBase.open();

            // Reenvía los eventos guardados en el respaldo hasta que el servidor rechace uno
            while (dataBase.countRegister() > 0 && continuarBackup)
            {
                Log.e("count_datb", "" + dataBase.countRegister());
                // Each pass reads the first stored record. Its "event" holds an id and an event
                // name joined by ";", e.g. "7;pos" gives id "7" and event "pos".
                JSONArray stored = dataBase.getFisrtRegister();
                Log.e("llene_backup", stored.toString());
                if(stored.length()>0)
                {
                    try
                    {
                        String id = stored.getJSONObject(0).getString("event").split(";")[0];
                        String id_register = stored.getJSONObject(0).getString("id_register");
                        String event = stored.getJSONObject(0).getString("event").split(";")[1];
                        String json = stored.getJSONObject(0).getJSONArray("info_json").toString();
                        conection.setUrl(actividad.getResources().getString(R.string.urlEventosGeoaseo));
                        // params[2] is the system code in both call shapes, so the resend works
                        // the same from either stage.
                        String[] parameters = new String[]{id, params[2], Utilities.getDate(), event, json};
                        answer =  conection.conectar(parameters);
                        Log.e("VisBac -> Respuesta: ", answer.toString());

                        try
                        {
                            // A "mensaje" of "1" means the server accepted the event, and only
                            // then is the record deleted. Any other value, or an unreadable reply,
                            // stops the loop with that record kept, so events are resent in their
                            // stored order.
                            if(answer.getJSONObject(0).getString("mensaje").equals("1"))
                            {
                                dataBase.deleteRegister(id_register);
                            }
                            else
                            {
                                continuarBackup = false;
                                Log.e("Funcion", params[2]);
                            }
                        }
                        catch (Exception excep)
                        {
                            continuarBackup = false;
                            Log.e("excepcion", excep.toString());
                        }
                    }
                    catch (Exception excep)
                    {
                        Log.e("exep_back", excep.toString());
                        continuarBackup = false;
                    }
                }
            }
            // Closed before the login request whatever the resend outcome; the login goes ahead
            // even when events remain queued.
            dataBase.close();

            if(params.length == 3)
            {
                // Stage one posts the "login" method with user and password to urlLogin1Geoaseo,
                // with the system code appended directly to the URL.
                String[] parameters = new String[]{"login", params[0], params[1]};
                conection.setUrl(getResources().getString(R.string.urlLogin1Geoaseo) + params[2]);
                answer = conection.conectar(parameters);

                try
                {
                    // Stage one passes only when informacion_vehiculo is present and is not the
                    // literal "[]". A missing key throws JSONException, which is caught below, and
                    // the method returns false.
                    if (answer.getJSONObject(0).getString("informacion_vehiculo") != null && !answer.getJSONObject(0).getString("informacion_vehiculo").equals("[]"))
                    {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("TRUCK_LIST", answer.getJSONObject(0).getJSONArray("informacion_vehiculo").toString());
                        editor.putString("SYSTEM", params[2]);
                        editor.putString("USER_ID", params[0]);
                        editor.putString("PASSWORD", params[1]);
                        // Committed before A_LoginOne opens, because onActivityResult rebuilds the
                        // second-stage call from these keys.
                        editor.commit();

                        changeActivity();
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (params.length == 4)
            {
                // Stage two posts "login_1" and adds the plate as the vehiculo query parameter.
                String[] parameters = new String[]{"login_1", params[0], params[1]};
                conection.setUrl(getResources().getString(R.string.urlLoginGeoaseo) + params[2] + "&vehiculo=" + params[3]);
                Log.e("url_4", getResources().getString(R.string.urlLoginGeoaseo) + params[2] + "&vehiculo=" + params[3]);
                answer = conection.conectar(parameters);

                try
                {
                    Log.e("ansuwer", answer.getJSONObject(0).getString("token").isEmpty() ? "sin token" : "token recibido");
                    // A non-empty token is required, and saveInformation must then parse the whole
                    // reply; true is returned only when both pass.
                    if (!answer.getJSONObject(0).getString("token").equals(""))
                    {
                        if (saveInformation())
                        {
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            // saveInformation commits LOGIN_OK as 0, so this later commit must
                            // come after it to leave the value at 1.
                            editor.putInt("LOGIN_OK", 1);
                            editor.commit();

                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // Reached when a JSON error was caught in either stage, or when params has neither 3
            // nor 4 values.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            progress.dismiss();

            // On failure, answer may be null or lack rutas_planeadas. Either case throws, and the
            // catch shows the invalid-data message with the unstable-connection note. A readable
            // reply shows toastErrorLogin whatever the LOGIN_OK value and route count are.
            if (result == false)
            {
                try
                {
                    JSONArray plannedRoutes = answer.getJSONObject(0).getJSONArray("rutas_planeadas");
                    int loginOk = sharedpreferences.getInt("LOGIN_OK", 0);

                    if (loginOk == 0 && plannedRoutes.length() == 0)
                    {
                        Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.toastErrorLogin), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.toastErrorLogin), Toast.LENGTH_LONG).show();
                    }

                }
                catch (Exception e)
                {
                    Toast.makeText(getApplication().getBaseContext(), getResources().getString(R.string.alertInvalidos) + " o conexión demasiado inestable", Toast.LENGTH_LONG).show();
                }

            } else {
                //1. verificar si la fecha  es correcta
                try
                {
                    // Utilities.compareDates decides from the server's fecha and hora whether the
                    // device clock agrees. Only then is SERVER_SYNC set, which later lets onResume
                    // skip the form.
                    if (Utilities.compareDates(answer.getJSONObject(0).getString("fecha"), answer.getJSONObject(0).getString("hora")))
                    {
                        //2 si son iguales, se marca la sincronización y se abre el menú principal
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean("SERVER_SYNC", true);
                        editor.putString("DATE", answer.getJSONObject(0).getString("fecha"));
                        editor.putString("HOUR", answer.getJSONObject(0).getString("hora"));
                        editor.commit();

                        // Cleared so that coming back to this screen does not show the previous
                        // credentials.
                        txtUser.setText("");
                        txtPassword.setText("");

                        Intent intent = new Intent(getApplicationContext(), B_MenuPrincipal.class);
                        startActivity(intent);

                        // Sent after the menu starts; it reports event 86 with the stored plate
                        // and driver id.
                        enviarDatosTablet();
                    }
                    else
                    {
                        // The dialog can't be cancelled, so the user must press accept, which
                        // opens the system date settings. SERVER_SYNC stays false as
                        // saveInformation wrote it, so onResume will not forward to the menu until
                        // a later login passes the check.
                        adb.setCancelable(false);
                        adb.setTitle(getResources().getString(R.string.alertMensaje));
                        adb.setMessage("DEBE CAMBIAR LA HORA Y LA FECHA PARA QUE SEAN IGUALES A EL SERVIDOR, FECHA : " + answer.getJSONObject(0).getString("fecha") + " HORA: " + answer.getJSONObject(0).getString("hora"));
                        adb.setPositiveButton(getResources().getString(R.string.accept_button), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                            }
                        });
                        adb.show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Parses the second-stage reply and stores it in preferences. A JSONException on any
         * required key makes it return false, and then doInBackground does not commit LOGIN_OK as
         * 1. Many values arrive as JSON text inside strings, so they are parsed again with new
         * JSONObject or new JSONArray.
         */
        private Boolean saveInformation()
        {
            try
            {
                String sistema = answer.getJSONObject(0).getString("sistema");
                String ciudad = "";
                // Maps the system code to the city label saved as CIUDAD. An unlisted code leaves
                // the label empty, and the cliente check below overrides it whatever the code.
                switch (sistema)
                {
                    case "SIS_25": //Pruebas
                        ciudad = "Pruebas";
                        break;
                    case "SIS_30": //Manizales
                        ciudad = "Manizales";
                        break;
                    case "SIS_31": //Cali
                        ciudad = "Cali";
                        break;
                    case "SIS_32": //Cucuta
                        ciudad = "Cucuta";
                        break;
                    case "SIS_33": //Pasto
                        ciudad = "Pasto";
                        break;
                    case "SIS_34": //Cartagena
                        ciudad = "Cartagena";
                        break;
                    case "SIS_36": //Tecniamsa
                        ciudad = "Tecniamsa";
                        break;
                    case "SIS_39": //Tecniamsa
                        ciudad = "Tecniamsa";
                        break;
                    case "SIS_41": //Yarumal
                        ciudad = "Yarumal";
                        break;
                    case "SIS_43":
                        ciudad = "veolia";
                        break;
                    case "SIS_44":
                        ciudad = "Bioagricola";
                        break;
                    case "SIS_45":
                        ciudad = "Cartaguena";
                        break;
                    default:
                        break;
                }

                if(getResources().getString(R.string.cliente).equals("futuraseo"))
                {
                    ciudad = "futuraseo";
                }

                String tipo_empresa =  answer.getJSONObject(0).getString("tipo_empresa");
                String empresa_recoleccion =  answer.getJSONObject(0).getString("empresa_recoleccion");
                String bascula =  answer.getJSONObject(0).getString("bascula");

                String token = answer.getJSONObject(0).getString("token");
                String url = answer.getJSONObject(0).getString("url");
                JSONArray operators = answer.getJSONObject(0).getJSONArray("operarios");

                String nombrelogin = answer.getJSONObject(0).getString("fun_nombre");

                JSONArray plannedRoutes = answer.getJSONObject(0).getJSONArray("rutas_planeadas");
                JSONArray alternateRoutes = answer.getJSONObject(0).getJSONArray("rutas_alternas");
                JSONArray truckInformation = answer.getJSONObject(0).getJSONArray("informacion_vehiculo");
                JSONArray operationalInspection = new JSONArray("[]");

                // variables_inspeccion is a JSON object in string form, and its inner key of the
                // same name holds the array. A JSON null there gives an empty array.
                if(new JSONObject(answer.getJSONObject(0).getString("variables_inspeccion")).isNull("variables_inspeccion"))
                {
                    operationalInspection = new JSONArray("[]");
                }
                else
                {
                    operationalInspection = new JSONObject(answer.getJSONObject(0).getString("variables_inspeccion")).getJSONArray("variables_inspeccion");
                }

                JSONArray categoirasNovOperativas = new JSONArray();
                // categoriasNovOperativas, registro_ope and control_horarios are optional and
                // default to empty when absent. servicio and the other checklist categories are
                // required.
                if(!answer.getJSONObject(0).isNull("categoriasNovOperativas"))
                {
                    categoirasNovOperativas = new JSONArray(answer.getJSONObject(0).getString("categoriasNovOperativas"));
                }

                // Each checklist category is a string holding an object with item and correccion
                // arrays. Both arrays must exist, or the whole save fails.
                JSONObject servicio = new JSONObject(answer.getJSONObject(0).getString("servicio"));
                JSONArray itemsServicio = servicio.getJSONArray("item");
                JSONArray correccionServicio = servicio.getJSONArray("correccion");

                JSONObject seguridad = new JSONObject(answer.getJSONObject(0).getString("seguridad"));
                JSONArray itemsSeguridad = seguridad.getJSONArray("item");
                JSONArray correccionSeguridad = seguridad.getJSONArray("correccion");

                JSONObject calidad = new JSONObject(answer.getJSONObject(0).getString("calidad"));
                JSONArray itemsCalidad = calidad.getJSONArray("item");
                JSONArray correccionCalidad = calidad.getJSONArray("correccion");

                JSONObject contingencias = new JSONObject(answer.getJSONObject(0).getString("contingencias"));
                JSONArray itemsContingencias = contingencias.getJSONArray("item");
                JSONArray correccionContingencias = contingencias.getJSONArray("correccion");

                JSONObject labores_tiempo_extra = new JSONObject(answer.getJSONObject(0).getString("labores_tiempo_extra"));
                Log.e("labores_tiempo_extra", labores_tiempo_extra.toString());
                JSONArray itemsExtra = labores_tiempo_extra.getJSONArray("item");
                JSONArray correccionExtra = labores_tiempo_extra.getJSONArray("correccion");

                JSONObject mantenimiento = new JSONObject(answer.getJSONObject(0).getString("mantenimiento"));
                JSONArray itemsMantenimiento = mantenimiento.getJSONArray("item");
                JSONArray correccionMantenimiento = mantenimiento.getJSONArray("correccion");

                JSONArray operarios_asignar = answer.getJSONObject(0).getJSONArray("operarios_asignar");

                JSONArray funciones = new JSONArray(answer.getJSONObject(0).getString("funciones"));

                JSONArray registro_ope = new JSONArray();

                if(answer.getJSONObject(0).has("registro_ope"))
                {
                    registro_ope = new JSONArray(answer.getJSONObject(0).getString("registro_ope"));
                }

                String control_horarios = "";

                if(answer.getJSONObject(0).has("control_horarios"))
                {
                    control_horarios = answer.getJSONObject(0).getString("control_horarios");
                }

                String fecha = answer.getJSONObject(0).getString("fecha");
                String hora = answer.getJSONObject(0).getString("hora");



            /*-----------------------------Respel---------------------*/
                JSONArray listaClientes = null;
                SharedPreferences.Editor editor = sharedpreferences.edit();

                // The client list goes through Utilities.inicializarClientesPlaneados before it is
                // stored as PLANNED_CLIENTS.
                listaClientes = new JSONArray(answer.getJSONObject(0).getString("lstdatos_cliente"));
                listaClientes = Utilities.inicializarClientesPlaneados(listaClientes);
                JSONArray operatorsRespel = new JSONArray(answer.getJSONObject(0).getString("lstoperarios"));
                String datos_embalaje = answer.getJSONObject(0).getString("datos_embalaje");
                String valores_embalaje = answer.getJSONObject(0).getString("valores_embalaje");
                String embalaje_valor_m3 = answer.getJSONObject(0).getString("embalaje_valor_m3");

                JSONArray causalesRecoleccion = new JSONArray(answer.getJSONObject(0).getString("causalesrecoleccion"));
                // causalesrecoleccion and causalesnocargue must each be arrays with at least one
                // element, because element 0 is read. An empty one throws and the save fails,
                // while a null inner list leaves an empty array.
                JSONObject causalesRecoleccion_aux = new JSONObject(causalesRecoleccion.get(0).toString());
                JSONArray causalesFull = new JSONArray();
                if(!causalesRecoleccion_aux.isNull("causalesnorecoleccion"))
                    causalesFull = causalesRecoleccion_aux.getJSONArray("causalesnorecoleccion");

                JSONArray causalesNoCargue = new JSONArray(answer.getJSONObject(0).getString("causalesnocargue"));
                JSONObject causalesNoCar = new JSONObject(causalesNoCargue.get(0).toString());
                JSONArray causalesNoCarFull = new JSONArray();
                if(!causalesNoCar.isNull("causalesnoapto"))
                    causalesNoCarFull = causalesNoCar.getJSONArray("causalesnoapto");

                // These keys are written only when the client list is non-empty; otherwise any
                // values from an earlier session stay in preferences.
                if (listaClientes.length() > 0) {
                    editor.putString("FECHA_SERVER", fecha);
                    editor.putString("HORA_SERVER", hora);
                    editor.putString("OPERATORS_RESPEL", operatorsRespel.toString());
                    editor.putString("SELECT_OPERATORS", "[]");
                    editor.putString("PLANNED_CLIENTS",listaClientes.toString());
                    editor.putInt("EMPEZO_JORNADA",0);
                    // getStringArrayList collects each element's "caseta" field, so entries
                    // without that field are logged and left out of the stored text.
                    editor.putString("CAUSALES_NO_CARGUE", getStringArrayList(causalesNoCarFull));
                    editor.putString("CAUSALES_RECOLECCION", causalesFull.toString());
                    Log.e("LogIn-SavInf CauRec ->",getStringArrayList(causalesFull));
                    editor.putInt("RESIDUO_SELECCIONADO", 0);
                    editor.putInt("EMBALAJE_SELECCIONADO", 0);
                    editor.putString("datos_embalaje", datos_embalaje);
                    editor.putString("valores_embalaje", valores_embalaje);
                    editor.putString("embalaje_valor_m3", embalaje_valor_m3);
                }

                try {
                        // Vehicle types "3" and "26" get the operator with cedula "990"
                        // pre-selected and reported as event 12. With no such operator,
                        // obtenerOperarioDefecto gives -1, getJSONObject then throws
                        // JSONException, and the catch below skips this step without failing the
                        // save.
                        if (truckInformation.getJSONObject(0).getString("tipo").equals("3") ||truckInformation.getJSONObject(0).getString("tipo").equals("26")) {
                              /*---------se guarda el operario por defecto (cedula 990) como seleccionado--------*/

                            JSONObject operario_defecto = new JSONObject();
                            JSONArray auxOperators = new JSONArray();
                            int pos_operario_defecto = obtenerOperarioDefecto(operators);
                            operario_defecto.put("cedula", operators.getJSONObject(pos_operario_defecto).getString("cedula"));
                            operario_defecto.put("nombre", operators.getJSONObject(pos_operario_defecto).getString("nombre"));
                            operario_defecto.put("ciudad", operators.getJSONObject(pos_operario_defecto).getString("ciudad"));
                            operario_defecto.put("hora_inicio", Utilities.getDate() + "");
                            operario_defecto.put("hora_fin", "");
                            auxOperators.put(operario_defecto);
                            // Written with a separate editor that is committed at once, ahead of
                            // the main editor's commit.
                            SharedPreferences.Editor editor2 = sharedpreferences.edit();
                            editor2.putString("SELECTED_OPERATORS", auxOperators.toString());
                            editor2.commit();
                            JSONArray json_a_enviar = new JSONArray();
                            JSONObject aux_oper = new JSONObject();
                            try {
                                aux_oper.put("operarios_seleccionados", auxOperators);
                                aux_oper.put("informacion_vehiculo", truckInformation);
                                aux_oper.put("fecha_evento", Utilities.getDate2());
                                aux_oper.put("id", "12");

                                json_a_enviar.put(aux_oper);
                                // sendInformation is posted to the UI thread instead of being
                                // called from the background thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilities.sendInformation("12", "operarios_select", json_a_enviar.toString(), actividad);
                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                JSONArray aux = answer.getJSONObject(0).getJSONArray("informacion_vehiculo");
                String flag_gps = aux.getJSONObject(0).getString("transmite");
                TelephonyManager telephonyManager  = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

                // USER_ID here is the stage-one value committed earlier. These fields are added to
                // the first vehicle record before it is saved as TRUCK_INFO.
                truckInformation.getJSONObject(0).put("cedula_conductor", sharedpreferences.getString("USER_ID", ""));
                truckInformation.getJSONObject(0).put("id_usuario", txtUser.getText().toString());
                truckInformation.getJSONObject(0).put("imei", telephonyManager.getDeviceId());
                truckInformation.getJSONObject(0).put("version", getResources().getString(R.string.version));

                JSONObject casetas_aux = new JSONObject(answer.getJSONObject(0).getString("caseta_peaje"));
                JSONArray casetas = new JSONArray();
                // Same shape as variables_inspeccion: a string holding an object whose
                // caseta_peaje key holds the list.
                if(!casetas_aux.isNull("caseta_peaje"))
                {
                    casetas = new JSONObject(answer.getJSONObject(0).getString("caseta_peaje")).getJSONArray("caseta_peaje");
                }


                JSONArray situaciones_Full =  new JSONArray();
                if(answer.getJSONObject(0).has("variables_situaciones_siga")){
                    String variablesSiga = answer.getJSONObject(0).getString("variables_situaciones_siga");
                    // The literals "[]" and "null" are skipped because they do not parse as a JSON
                    // object; situaciones_Full then stays empty.
                    if (!variablesSiga.equals("[]")&& !variablesSiga.equals("null")){
                        JSONObject situacionesSiga_aux = new JSONObject(answer.getJSONObject(0).getString("variables_situaciones_siga"));
                        if (!situacionesSiga_aux.isNull("situaciones_siga"))
                            situaciones_Full = situacionesSiga_aux.getJSONArray("situaciones_siga");
                        else
                            situaciones_Full = new JSONArray();
                    }
                }

                // Every planned route gets an empty tickets array. A pending ticket marks a route
                // terminada. Otherwise an iniciada route stays iniciada and any other estado
                // becomes inactiva, both with tipo planeada. For example, estado "nueva" with no
                // pending ticket becomes inactiva.
                for (int i = 0; i < plannedRoutes.length(); i++) {
                    if (plannedRoutes.getJSONObject(i).getBoolean("ticket_pendiente")) {
                        plannedRoutes.getJSONObject(i).put("estado", "terminada");
                        plannedRoutes.getJSONObject(i).put("tickets", new JSONArray());
                    } else {
                        if (plannedRoutes.getJSONObject(i).getString("estado").equals("iniciada")) {
                            plannedRoutes.getJSONObject(i).put("estado", "iniciada");
                            plannedRoutes.getJSONObject(i).put("tipo", "planeada");
                            plannedRoutes.getJSONObject(i).put("tickets", new JSONArray());
                        } else {
                            plannedRoutes.getJSONObject(i).put("estado", "inactiva");
                            plannedRoutes.getJSONObject(i).put("tipo", "planeada");
                            plannedRoutes.getJSONObject(i).put("tickets", new JSONArray());
                        }
                    }
                }


                editor.putString("USER_NAME", nombrelogin);
                editor.putString("CIUDAD", ciudad);
                editor.putString("TOKEN", token);
                editor.putString("URL_MAP", url);
                // Reset here and set to true only by onPostExecute after the date check, so a
                // login that fails that check never opens the menu from onResume.
                editor.putBoolean("SERVER_SYNC", false);
                editor.putString("USER_ID", user);
                editor.putString("OPERATORS", operators.toString());
                editor.putString("PLANNED_ROUTES", plannedRoutes.toString());
                editor.putString("ALTERNATE_ROUTES", alternateRoutes.toString());
                editor.putString("TRUCK_INFO", truckInformation.toString());
                editor.putString("CASETAS", getStringArrayList(casetas));
                editor.putString("SITUACIONES_SIGA", situaciones_Full.toString());
                editor.putString("OPERATIONAL_INSPECTION", operationalInspection.toString());
                editor.putString("TIMER", answer.getJSONObject(0).getString("timer"));
                editor.putBoolean("INOPERABILITY", false);
                editor.putInt("CURRENT_STATE", 0);
                // doInBackground overwrites this 0 with 1 once saveInformation returns true.
                editor.putInt("LOGIN_OK", 0);
                editor.putBoolean("CLOSE_DAY", false);
                editor.putString("FECHA_INICIO_CONDUCTOR", Utilities.getDate());

                // Category numbers are fixed: 0 mantenimiento, 1 servicio, 2 seguridad, 3 calidad,
                // 4 contingencias, 5 labores_tiempo_extra. Their item and correction lists store
                // each element's "dato" field.
                editor.putString("CATEGORY0", mantenimiento.toString());
                editor.putString("ITEMS_CATEGORY0", getStringArrayListOtro(itemsMantenimiento));
                editor.putString("CORRECTION_CATEGORY0", getStringArrayListOtro(correccionMantenimiento));

                editor.putString("CATEGORY1", servicio.toString());
                editor.putString("ITEMS_CATEGORY1", getStringArrayListOtro(itemsServicio));
                editor.putString("CORRECTION_CATEGORY1", getStringArrayListOtro(correccionServicio));

                editor.putString("CATEGORY2", seguridad.toString());
                editor.putString("ITEMS_CATEGORY2", getStringArrayListOtro(itemsSeguridad));
                editor.putString("CORRECTION_CATEGORY2", getStringArrayListOtro(correccionSeguridad));

                editor.putString("CATEGORY3", calidad.toString());
                editor.putString("ITEMS_CATEGORY3", getStringArrayListOtro(itemsCalidad));
                editor.putString("CORRECTION_CATEGORY3", getStringArrayListOtro(correccionCalidad));

                editor.putString("CATEGORY4", contingencias.toString());
                editor.putString("ITEMS_CATEGORY4", getStringArrayListOtro(itemsContingencias));
                editor.putString("CORRECTION_CATEGORY4", getStringArrayListOtro(correccionContingencias));

                editor.putString("CATEGORY5", labores_tiempo_extra.toString());
                editor.putString("ITEMS_CATEGORY5", getStringArrayListOtro(itemsExtra));
                editor.putString("CORRECTION_CATEGORY5", getStringArrayListOtro(correccionExtra));

                editor.putString("CATEGORIASNOVOPERATIVAS", categoirasNovOperativas.toString());
                editor.putString("OPERARIOS_ASIGNAR", operarios_asignar.toString());

                // Both lists start with a "---" placeholder, so index 0 is a no-selection entry
                // and operator n sits at index n+1.
                editor.putString("nombres_asignado", getStringArrayListXVariable(operarios_asignar,"nombre"));
                editor.putString("cedulas_asignado", getStringArrayListXVariable(operarios_asignar,"cedula"));
                editor.putString("TIPO_RUTA","0");
                editor.putString("EMPRESA_RECOLECCION",empresa_recoleccion);
                editor.putString("FECHA_COMBUSTIBLE","");

                editor.putString("FUNCIONES", funciones.toString());
                editor.putString("REGISTRO_OPERARIOS", registro_ope.toString());
                editor.putString("CONTROL_HORARIOS", control_horarios.toString());

                // bascula_empresa is "SI" only for the exact value "bascula". TIPO_EMPRESA is
                // "Respel" only for that exact value and "Recoleccion" for anything else.
                if(bascula != null && bascula.equals("bascula"))
                    editor.putString("bascula_empresa","SI");
                else
                    editor.putString("bascula_empresa","NO");

                if(!tipo_empresa.equals("Respel"))
                    editor.putString("TIPO_EMPRESA","Recoleccion");
                else
                    editor.putString("TIPO_EMPRESA","Respel");

                editor.putBoolean("IN_SESSION", true);

                // Only the exact value "No" in the first vehicle's transmite field turns GPS off.
                if (flag_gps.equals("No"))
                    editor.putBoolean("GPS_ACTIVE", false);

                else
                    editor.putBoolean("GPS_ACTIVE", true);
                editor.putString("CYCLE_STAGE","menu");

                // A single commit saves everything written through editor, including the Respel
                // block above.
                editor.commit();

                Log.e("LogIn-SavInf CauRec ->",sharedpreferences.getString("CAUSALES_RECOLECCION","[]"));

                return true;
            }
            catch (JSONException e)
            {
                Log.e("excepcion", "" + e.toString());
            }
            return false;
        }
        /**
         * Turns a list of objects into the ArrayList text of their "caseta" values, e.g.
         * [{"caseta":"A"},{"caseta":"B"}] gives "[A, B]". Elements without the key are skipped
         * after a printed stack trace.
         */
        public String  getStringArrayList(JSONArray json)
        {
            ArrayList<String> aux = new ArrayList<String>();
            for(int i = 0; i< json.length(); i++)
            {
                try
                {
                    aux.add(json.getJSONObject(i).getString("caseta"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return aux.toString();
        }
        /**
         * Works like getStringArrayList but reads "dato"; an empty array gives "[]".
         */
        public String  getStringArrayListOtro(JSONArray json)
        {
            ArrayList<String> aux = new ArrayList<String>();
            for(int i = 0; i< json.length(); i++)
            {
                try
                {
                    aux.add(json.getJSONObject(i).getString("dato"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return aux.toString();
        }
        /**
         * Reads the named field from each element and puts "---" first, e.g. [{"cedula":"5"}] with
         * "cedula" gives "[---, 5]". An empty array still gives "[---]".
         */
        public String getStringArrayListXVariable(JSONArray json, String variable)
        {
            ArrayList<String> aux = new ArrayList<String>();
            aux.add("---");
            for(int i = 0; i< json.length(); i++)
            {
                try
                {
                    aux.add(json.getJSONObject(i).getString(variable));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            return aux.toString();
        }

        /**
         * Scans in order for the first operator whose cedula is "990". Unreadable entries are
         * passed over, and -1 means none matched.
         */
        private int obtenerOperarioDefecto(JSONArray operarios)
        {
            int valor = -1;
            int i = 0;

            while ( i < operarios.length() && valor == -1)
            {
                try
                {
                    if (operarios.getJSONObject(i).getString("cedula").equals("990"))
                    {
                        valor = i;
                    }
                }
                catch (JSONException e)
                {
                }
                i++;

            }

            return  valor;
        }
        /**
         * Builds event 86 from the PLACA and USER_ID preferences and the current time, then hands
         * it to Utilities.sendInformation. A JSON error is only logged.
         */
        public void enviarDatosTablet()
        {
            JSONObject auxobject = new JSONObject();
            try {
                auxobject.put("fecha_hora_evento", Utilities.getDate2());
                auxobject.put("id", "86");
                auxobject.put("metodo", "enviar_datos_tablet");
                auxobject.put("placa", sharedpreferences.getString("PLACA", ""));
                auxobject.put("conductor", sharedpreferences.getString("USER_ID", ""));
                auxobject.put("fecha", Utilities.getDate2());

                JSONArray envio = new JSONArray();
                envio.put(auxobject);
                Utilities.sendInformation("86","enviar_datos_tablet",envio.toString(),actividad);

            }catch (JSONException excep){
                Log.e("excep",excep.toString());
            }
        }
    }

    private boolean hayInternet()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself both available and connected.
        // No active network gives false.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A touch the views do not consume hides the soft keyboard of the focused view. Returning
        // true marks the event as handled.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
        {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return true;
    }
}
