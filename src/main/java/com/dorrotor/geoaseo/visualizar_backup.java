/*
 * Shows the locally stored backup records as a list grouped by element, each with a count, and
 * uploads them to a remote web service when internet is available. On creation the activity loads
 * a function-name map from shared preferences, then EnviarBackup chooses a path. If the persisted
 * "BANDERAUSOCONEXION" flag is set, it only refreshes the list and shows an unlock button.
 * Otherwise it starts the Backup task, which sends records one at a time and deletes each one the
 * server accepts. The persisted flag and the in-memory usandoConexion field are both checked
 * before a Backup run starts, and tapping the refresh button three times clears the flag.
 * EnviarArchivo is a separate task that sends all records in one request and deletes them all on
 * success.
 */
package com.dorrotor.geoaseo;

import adaptadores.ItemBackup;
import adaptadores.Listado_backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.BackUpDataSource;
import recursos.Utilities;
import recursos.WebService;

public class visualizar_backup extends Activity implements View.OnClickListener{
    //Conexion a la base de datos
    private BackUpDataSource dataBase;
    /**
     * Shared by both upload tasks; each task sets its URL from the urlEventosGeoaseo resource
     * right before calling conectar.
     */
    private WebService conection;
    //Elementos de entorno
    private Activity mySelf;
    private SharedPreferences sharedpreferences;
    //elementos de entorno
    private ListView lsBackup;
    private TextView txtConteo,txtLiberarconexion,txtProcesando,txtAvisoElemento;
    private ImageButton btnActualizar;
    /**
     * Counts taps on btnActualizar toward the three-tap unlock and is reset to 0 on the third tap.
     */
    private Integer contAbrirConex;
    private TextView txtEnviarBackup;
    private ImageButton btnEnviarBackup;
    /**
     * Parsed from the "FUNCIONES" preference and passed to Utilities.obtenerNombreFuncion by
     * EnviarArchivo; it stays null if parsing throws.
     */
    private JSONArray funciones_envio;
    /**
     * In-memory guard against starting a second Backup from this activity: set true just before
     * Backup.execute and back to false in each task's onPostExecute.
     */
    private Boolean usandoConexion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visualizar_backup);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Must be set before initComponents, because initComponents ends by calling EnviarBackup,
        // which reads this field.
        usandoConexion = false;
        initComponents();
    }
    public void initComponents(){
        contAbrirConex = 0;
        mySelf = this;
        conection = new WebService();
        sharedpreferences = mySelf.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        this.lsBackup = (ListView) findViewById(R.id.lsBackup);
        this.txtConteo = (TextView) findViewById(R.id.txtConteo);
        this.btnActualizar = (ImageButton) findViewById(R.id.btnActualizar);
        this.txtLiberarconexion = (TextView) findViewById(R.id.txtliberarConexion);
        this.txtProcesando = (TextView) findViewById(R.id.txtProcesando);
        this.txtAvisoElemento = (TextView) findViewById(R.id.txtAvisoElementos);
        this.btnActualizar.setOnClickListener(this);
        try {
            // The "[]" default yields an empty array when the preference was never stored.
            this.funciones_envio = new JSONArray(sharedpreferences.getString("FUNCIONES","[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The upload attempt starts as soon as the screen is built, with no user action.
        EnviarBackup();
    }
    public void EnviarBackup(){
        // There are three outcomes: no internet only shows the list and count; the flag being set
        // calls actualizar; otherwise the list is shown, the counter starts at "0 - total" and
        // Backup is launched.
        if(Utilities.thereIsInternet(mySelf)){
            // The flag is written by Backup.doInBackground and persisted in shared preferences, so
            // it can still be true from a run started earlier. While it is set, this screen does
            // not send anything.
            if(sharedpreferences.getBoolean("BANDERAUSOCONEXION",false)){
                Log.e("vis_bac","PROCESO_USANDO_CONEXION -> YES");
                Log.e("vis_bac","LA BANDERA DE CONEXION ESTA EN FALSE");
                this.btnActualizar.setVisibility(View.VISIBLE);
                this.txtLiberarconexion.setVisibility(View.VISIBLE);
                this.txtProcesando.setVisibility(View.VISIBLE);
                this.txtAvisoElemento.setText("Elementos Pendientes:");
                actualizar();
            }else{
                dataBase = new BackUpDataSource(mySelf);
                dataBase.open();
                // The counter format is "sent - total"; no records have been sent yet on this
                // path, so the left side is 0.
                this.txtConteo.setText("0 - "+dataBase.countRegister());
                JSONArray allRoutesBackup = dataBase.getAllRoutesBackup();
                // Closed before the task starts; Backup opens its own BackUpDataSource in
                // doInBackground.
                dataBase.close();
                Log.e("list_backup", allRoutesBackup.toString());
                verListadobackup(allRoutesBackup);

                Log.e("vis_bac", "PROCESO_USANDO_CONEXION -> NO");
                Log.e("vis_bac", "LA BANDERA DE CONEXION ESTA EN TRUE");

                //vamos a actualizar
                Log.e("usandoConexion",usandoConexion.toString());
                // A second call while a run is active only shows a wait message instead of
                // launching another task.
                if(!usandoConexion){
                    usandoConexion = true;
                    new Backup(mySelf).execute();
                }else{
                    Toast.makeText(mySelf,"La conexion esta en uso, espere un momento",Toast.LENGTH_LONG).show();
                }
            }
        }else{
            // Even without internet the pending records are still listed and counted, so the user
            // sees what is waiting.
            Toast.makeText(mySelf,"No es posible el envio del Backup, por favor revise su conexion a internet",Toast.LENGTH_LONG).show();
            dataBase = new BackUpDataSource(mySelf);
            dataBase.open();
            JSONArray allRoutesBackup = dataBase.getAllRoutesBackup();
            Log.e("list_backup", allRoutesBackup.toString());
            verListadobackup(allRoutesBackup);
            Log.e("cont_db", "" + dataBase.countRegister());
            this.txtConteo.setText("" + dataBase.countRegister());
            dataBase.close();
            this.txtAvisoElemento.setText("Elementos Pendientes:");
        }
    }
    // Al destruir la actividad se deben desvincular las variables!
    private Boolean mostrarVista = true;
    /**
     * Clearing mostrarVista stops the running Backup from posting list refreshes for this screen;
     * the task itself keeps going until its loop ends.
     */
    public void onDestroy(){
        mostrarVista = false;
        super.onDestroy();
    }
    /**
     * Redisplays the list and count without sending anything. When no records remain it hides the
     * unlock button and the processing and unlock texts.
     */
    public void actualizar(){
        dataBase = new BackUpDataSource(mySelf);
        dataBase.open();
        JSONArray allRoutesBackup = dataBase.getAllRoutesBackup();
        Log.e("list_backup", allRoutesBackup.toString());
        verListadobackup(allRoutesBackup);
        Log.e("cont_db", "" + dataBase.countRegister());
        this.txtConteo.setText("" + dataBase.countRegister());
        // countRegister is queried again here rather than reusing the value shown just above.
        if(dataBase.countRegister()==0){
            this.txtProcesando.setVisibility(View.GONE);
            this.btnActualizar.setVisibility(View.GONE);
            this.txtLiberarconexion.setVisibility(View.GONE);
        }
        dataBase.close();

        Log.e("pido_info", "yes");
    }
    public void cargarContenido(){

    }
    /**
     * Collapses records by "elemento", builds one ItemBackup per group with its name and count as
     * strings, and replaces the list adapter. If a group lacks either key the JSONException leaves
     * the previous adapter in place and clears the connection flag.
     */
    public void verListadobackup(JSONArray arrBackup){
        Log.e("entre_pintar", "yes");
        JSONArray arrBackup_sin_repetidos = retornarElementoCantidad(arrBackup);
        final List<ItemBackup> items = new ArrayList<ItemBackup>();
        try {
            for(int i = 0;i<arrBackup_sin_repetidos.length();i++){
                items.add(new ItemBackup(arrBackup_sin_repetidos.getJSONObject(i).get("elemento").toString(),arrBackup_sin_repetidos.getJSONObject(i).get("cantidad").toString()));
            }
            this.lsBackup.setAdapter(new Listado_backup(mySelf,items));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("excepcion",e.toString());
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("BANDERAUSOCONEXION", false);
            editor.commit();
        }

    }
    /**
     * Groups records by their "elemento" string in order of first appearance, counting
     * occurrences. For example, the inputs A, B, A produce [{A,1}] then [{A,1},{B,1}]; the second
     * A matches index 0, giving cantidad "2". Each input is compared against every group so far,
     * so the work grows with records times groups.
     */
    public JSONArray retornarElementoCantidad(JSONArray elementos){
        JSONArray resultado = new JSONArray();
        for(int i = 0;i<elementos.length();i++){
            Boolean repetido = false;
            for(int j = 0;j<resultado.length();j++){
                try {
                    if(elementos.getJSONObject(i).getString("elemento").equals(resultado.getJSONObject(j).getString("elemento"))){
                        // A new group stores cantidad as the number 1, while later increments
                        // store it as a string. Both are read back here through getString and
                        // parsed.
                        int cantidad = Integer.parseInt(resultado.getJSONObject(j).getString("cantidad"))+1;
                        resultado.getJSONObject(j).put("elemento",elementos.getJSONObject(i).getString("elemento"));
                        resultado.getJSONObject(j).put("cantidad",""+cantidad);
                        repetido = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("excepcion",e.toString());
                    // Any JSON error while grouping also clears the persisted connection flag, not
                    // just the error in this record.
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("BANDERAUSOCONEXION",false);
                    editor.commit();
                }
            }
            if(!repetido){
                JSONObject object = new JSONObject();
                try {
                    object.put("elemento",elementos.getJSONObject(i).getString("elemento"));
                    object.put("cantidad",1);
                    resultado.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("excepcion",e.toString());
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putBoolean("BANDERAUSOCONEXION", false);
                    editor.commit();
                }
            }
        }
        return resultado;
    }
        @Override
    public void onClick(View v) {
        // This is a three-tap unlock. The first tap shows "Faltan 2", the second shows "Faltan 1",
        // and the third resets the counter, clears the persisted flag and calls EnviarBackup. That
        // call starts Backup only if usandoConexion is false.
        if(v==this.btnActualizar){
            this.contAbrirConex++;
            if(this.contAbrirConex==3){
                //!! LEVANTO LA BANDERA DE CONEXION PARA PODER PROCESAR !!
                this.contAbrirConex = 0;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("BANDERAUSOCONEXION", false);
                editor.commit();
                EnviarBackup();
            }else{
                int resta = 3 - contAbrirConex;
                Toast.makeText(mySelf,"Faltan "+resta+" toques para liberar conexion",Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Starts the bulk EnviarArchivo upload only when Utilities reports internet access; otherwise
     * it shows an alert.
     */
    public void enviarArchivo(){
        if(Utilities.thereIsInternet(mySelf)){
            try{
                new EnviarArchivo(mySelf).execute();
            }catch (Exception e){
                Log.e("EXC_ENVIAR_ARCHIVO",e.toString());
            }
        }else{
            Utilities.showAlert(mySelf,"Por favor verifique su conexión a Internet");
        }
    }
    /**
     * Sends every stored route in a single request built from getAllRoutes, showing a blocking
     * progress dialog while it runs.
     */
    public class EnviarArchivo extends AsyncTask<String,Void,Boolean>{
        private JSONArray answer;
        private Activity mySelf;
        private BackUpDataSource dataBase;
        private ProgressDialog progress;
        public EnviarArchivo(Activity mySelf){
            this.mySelf = mySelf;
            // The dialog is created here, so the task must be constructed on the UI thread.
            progress = new ProgressDialog(mySelf);
        }
        @Override
        protected void onPreExecute() {
            progress.setTitle("Enviando Backup");
            progress.setMessage("Espere un momento ");
            // Not cancelable, so the user cannot leave the dialog until onPostExecute dismisses
            // it.
            progress.setCancelable(false);
            progress.show();
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(String...params) {
            // Opened here and closed at the end of onPostExecute, after the list has been
            // refreshed from it.
            dataBase = new BackUpDataSource(mySelf);
            dataBase.open();
            try{
                JSONArray datos = dataBase.getAllRoutes();
                JSONArray datos_envio = new JSONArray();
                for (int i = 0;i<datos.length();i++){
                    JSONObject ob = new JSONObject();
                    // The "event" field holds "id;event"; only the part before the first semicolon
                    // is mapped to a function name through funciones_envio.
                    ob.put("funcion",Utilities.obtenerNombreFuncion(datos.getJSONObject(i).getString("event").split(";")[0],funciones_envio));
                    ob.put("json",datos.getJSONObject(i).getJSONArray("info_json").toString());
                    datos_envio.put(ob);
                }
                // With no records, a toast is shown and false is returned without contacting the
                // server.
                if(datos_envio.length()>0){
                    // The parameter order is action name, token, current date, server function and
                    // JSON payload; the Backup task uses the same order for its per-record sends.
                    String[] parameters = new String[5];
                    parameters[0] = "backupTablet";
                    parameters[1] = sharedpreferences.getString("TOKEN","YOUR_DEFAULT_TOKEN");
                    parameters[2] = Utilities.getDate();
                    parameters[3] = "fun_insertar_backup_movil";
                    parameters[4] = datos_envio.toString();
                    conection.setUrl(getResources().getString(R.string.urlEventosGeoaseo));
                    this.answer = conection.conectar(parameters);
                    // The server signals success with "mensaje" equal to "1" in the first answer
                    // object; any other text is shown to the user as the failure message.
                    String mensaje =this.answer.getJSONObject(0).getString("mensaje");
                    if(mensaje.equals("1")){
                        // Records are deleted only after the server confirms, so a failed send
                        // leaves all of them stored.
                        dataBase.deleteRoutes();
                        return true;
                    }else{
                        visualizar_backup.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mySelf,mensaje,Toast.LENGTH_LONG).show();
                            }
                        });
                        return false;
                    }
                }else{
                    visualizar_backup.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mySelf,"No hay datos para enviar",Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }

            }catch (Exception e){
                Log.e("EXC_ENVIO_BACKUP",e.toString());
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Both guards are released whatever the result: the in-memory field here and the
            // persisted flag just below.
            visualizar_backup.this.usandoConexion = false;
            if(result){
                Toast.makeText(mySelf,"El Backup ha sido enviado",Toast.LENGTH_LONG).show();
            }
            progress.dismiss();

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("BANDERAUSOCONEXION", false);
            editor.commit();
            // onPostExecute already runs on the UI thread, so this runnable executes right away,
            // before dataBase.close below.
            visualizar_backup.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray allRoutesBackup = dataBase.getAllRoutesBackup();
                    Log.e("list_backup", allRoutesBackup.toString());
                    verListadobackup(allRoutesBackup);
                    // After a bulk send both sides of the counter show the same remaining count.
                    txtConteo.setText("" + dataBase.countRegister()+" - "+dataBase.countRegister());
                    txtProcesando.setVisibility(View.VISIBLE);
                }
            });
            dataBase.close();
        }
    }
    /**
     * Sends pending records one per request, oldest available first, until none remain or one
     * fails.
     */
    public class Backup extends AsyncTask<String, Void, Boolean> {

        private Activity mySelf;
        private BackUpDataSource dataBase;
        private SharedPreferences sharedpreferences;
        private int conteo_elementos;
        private JSONArray answer;
        private int final_registros_backup;

        public Backup(Activity mySelf) {
            this.mySelf = mySelf;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Reopens the same preferences file as the activity, under a field of its own.
            sharedpreferences = mySelf.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            Boolean salida = true;
            Boolean continuarBackup = true;
            dataBase = new BackUpDataSource(mySelf);
            dataBase.open();
            conteo_elementos = 0;
            // The total at the start of the run is kept as the right-hand side of the "sent -
            // total" counter.
            this.final_registros_backup = dataBase.countRegister();
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // Marks the connection as in use; commit writes synchronously, so other reads of the
            // preference see it before the first send.
            editor.putBoolean("BANDERAUSOCONEXION", true);
            editor.commit();
            String token = sharedpreferences.getString("TOKEN", null);
            // Each accepted record is deleted, so countRegister falls by one per success and the
            // loop ends when it reaches 0. Any failure sets continuarBackup to false instead.
            while (dataBase.countRegister() > 0 && continuarBackup) {

                final int final_conteo = conteo_elementos;
                // The progress refresh is posted before each send, so the counter shows how many
                // records were sent before this one.
                if(mostrarVista) {
                    visualizar_backup.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray allRoutesBackup = dataBase.getAllRoutesBackup();
                            Log.e("list_backup", allRoutesBackup.toString());
                            verListadobackup(allRoutesBackup);
                            txtConteo.setText(final_conteo + " - " + final_registros_backup);
                            txtProcesando.setVisibility(View.VISIBLE);
                        }
                    });
                }
                Log.e("count_datb", "" + dataBase.countRegister());
                JSONArray stored = dataBase.getFisrtRegister();
                Log.e("llene_backup", stored.toString());
                if (stored.length() > 0) {
                    try {
                        // With the "id;event" format, an event such as "12;fun_x" gives id "12" as
                        // the first parameter and "fun_x" as the server function.
                        String id = stored.getJSONObject(0).getString("event").split(";")[0];
                        String id_register = stored.getJSONObject(0).getString("id_register");
                        String event = stored.getJSONObject(0).getString("event").split(";")[1];
                        String json = stored.getJSONObject(0).getJSONArray("info_json").toString();
                        conection.setUrl(mySelf.getResources()
                                .getString(R.string.urlEventosGeoaseo));
                        String[] parameters = {id, token, Utilities.getDate(), event, json};
                        answer = conection.conectar(parameters);
                        Log.e("VisBac -> Respuesta: ", answer.toString());
                        try {
                            String id_answer = answer.getJSONObject(0).getString("mensaje");

                            // The first rejection stops the whole run, leaving that record and all
                            // later ones stored for the next attempt.
                            if (!id_answer.equals("1")) {
                                continuarBackup = false;
                                salida = false;
                                Log.e("Funcion", params[2]);
                            } else {
                                conteo_elementos++;
                                // The record is deleted by its id_register only after the server
                                // returns "1".
                                dataBase.deleteRegister(id_register);
                            }
                        } catch (Exception e) {
                            // A malformed answer stops the run and clears the flag at once; it is
                            // cleared again after the loop.
                            continuarBackup = false;
                            Log.e("excepcion", e.toString());
                            salida = false;
                            editor.putBoolean("BANDERAUSOCONEXION", false);
                            editor.commit();
                        }
                    } catch (Exception e) {
                        Log.e("exep_back", e.toString());
                        continuarBackup = false;
                        salida = false;
                        editor.putBoolean("BANDERAUSOCONEXION", false);
                        editor.commit();
                    }
                }
            }
            //Libre la bandera de conexion
            Log.e("libere_bandera_backup", "true");
            final SharedPreferences.Editor editorFinal = sharedpreferences.edit();
            // Images are sent after the loop whether or not every record succeeded.
            Utilities.enviarImagenes(mySelf);
            // The persisted flag is always released here, after the loop and the image upload, on
            // both success and failure.
            editorFinal.putBoolean("BANDERAUSOCONEXION", false);
            editorFinal.commit();

            return salida;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            visualizar_backup.this.usandoConexion = false;
            Log.e("result_boolean", "" + result);
            // On success, the list and final "sent - total" counter are refreshed only while the
            // activity is still alive. On failure, the retry message is set on txtProcesando
            // without checking mostrarVista.
            if (result) {
                if(mostrarVista) {
                    visualizar_backup.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray allRoutesBackup = dataBase.getAllRoutesBackup();
                            Log.e("list_backup", allRoutesBackup.toString());
                            verListadobackup(allRoutesBackup);
                            txtConteo.setText(conteo_elementos + " - " + final_registros_backup);
                            txtProcesando.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                txtProcesando.setVisibility(View.VISIBLE);
                txtProcesando.setText("Ups! No tienes conexion, intenta nuevamente");
            }
            // Closes the database opened in doInBackground; the success runnable has already run,
            // since onPostExecute is on the UI thread.
            dataBase.close();
        }
    }
}
