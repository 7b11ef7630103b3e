/*
 * Gathers helpers the screens share: date strings, alerts, network and permission checks, JSON
 * array edits and spinner filling, plus the two paths that reach the server. sendInformation posts
 * an event on a new thread through WebService. When the server does not confirm it, the event is
 * stored in BackUpDataSource so it can be replayed later. enviarImagenes drains the photo queue
 * kept in preferences and uploads each photo as a MultipartEntity. Both read values the login
 * stored in SharedPreferences, such as TOKEN.
 */
package recursos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.dorrotor.geoaseo.A_LogIn;
import com.dorrotor.geoaseo.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utilities {

    /** The runtime permissions that the app's screens and services use. */
    private static final String[] PERMISOS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };

    /** Keys that the stamps of the Respel screens read from each planned client. */
    private static final String[] CAMPOS_CLIENTE = {
            "estado", "hora_llegada_zona_franca", "hora_salida_zona_franca", "hora_llegada_sitio_entrega",
            "fecha_inicio_carga", "fecha_fin_carga", "nombreImagen", "urlubicacionimagen",
            "observaciones", "persona_entrega", "cedula_persona_entrega", "cargo"
    };

    /** Date and time as "yyyy-MM-dd HH:mm:ss". */
    public static String getDate() {
        // A new SimpleDateFormat is made on each call, because that class is not thread-safe and
        // sendInformation calls this from a background thread.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Date and time of an event, to the millisecond: "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String getDate2() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static void showAlert(Activity activity, String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(activity.getResources().getString(R.string.alertMensaje));
        adb.setMessage(message);
        adb.setPositiveButton(activity.getResources().getString(R.string.accept_button), null);
        adb.show();
    }

    public static boolean thereIsInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a network that is both available and connected counts; no active network gives
        // false.
        return info != null && info.isAvailable() && info.isConnected();
    }

    /** A copy of the array without the element at index. */
    public static JSONArray delete(JSONArray array, int index) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                // Later indexes shift down, so [a, b, c] with index 1 gives [a, c]; an index out
                // of range gives a full copy.
                copy.put(array.opt(i));
            }
        }
        return copy;
    }

    /** Fills the spinner with the items of a '@'-separated list. */
    public static void llenarSpinnerConDominio2(Activity activity, Spinner spinner, String items) {
        // String.split drops trailing empty items, so "A@B@" gives two items, while "A@@B" keeps
        // an empty one in the middle.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, items.split("@"));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /** The name of the function whose id is given, from the login's list of functions; "" if none. */
    public static String obtenerNombreFuncion(String id, JSONArray funciones) {
        // The first matching entry wins; entries that are not JSON objects are skipped.
        for (int i = 0; i < funciones.length(); i++) {
            JSONObject funcion = funciones.optJSONObject(i);
            if (funcion != null && id.equals(funcion.optString("id"))) {
                return funcion.optString("nombre");
            }
        }
        return "";
    }

    /**
     * Whether the device's clock agrees with the server's date ("yyyy-MM-dd") and hour
     * ("HH:mm" or "HH:mm:ss"), within five minutes.
     */
    public static boolean compareDates(String fecha, String hora) {
        try {
            // A five-character hour such as "08:30" uses the pattern without seconds; "08:30:15"
            // uses the one with seconds.
            String patron = hora.length() > 5 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
            Date servidor = new SimpleDateFormat(patron, Locale.US).parse(fecha + " " + hora);
            // The server time is read in the device's time zone. The tolerance is 5 × 60 × 1000 =
            // 300000 ms either way, and text that cannot be parsed gives false.
            return Math.abs(System.currentTimeMillis() - servidor.getTime()) <= 5 * 60 * 1000;
        } catch (ParseException e) {
            return false;
        }
    }

    /** Gives each planned client, as the login brings it, the keys that the Respel screens read. */
    public static JSONArray inicializarClientesPlaneados(JSONArray clientes) throws JSONException {
        for (int i = 0; i < clientes.length(); i++) {
            JSONObject cliente = clientes.getJSONObject(i);
            for (String campo : CAMPOS_CLIENTE) {
                // Existing values are kept and only missing keys get "". The array is changed in
                // place and returned as it is; an element that is not an object throws
                // JSONException.
                if (!cliente.has(campo)) {
                    cliente.put(campo, "");
                }
            }
        }
        return clientes;
    }

    /** Whether the app holds every runtime permission that it uses. */
    public static boolean permisoValido() {
        try {
            // The application context is fetched by reflection so that callers need no Context;
            // any failure there counts as not granted.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            for (String permiso : PERMISOS) {
                if (context.checkCallingOrSelfPermission(permiso) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uploads the photos kept in MyPreferencesImagenes / FOTOS_ALMACENADAS while there was no
     * network, and keeps in the queue only those that could not be sent. Runs on the caller's
     * thread.
     */
    public static void enviarImagenes(Activity activity) {
        SharedPreferences imagenes = activity.getSharedPreferences("MyPreferencesImagenes", Context.MODE_PRIVATE);
        try {
            JSONArray fotos = new JSONArray(imagenes.getString("FOTOS_ALMACENADAS", "[]"));
            JSONArray pendientes = new JSONArray();
            for (int i = 0; i < fotos.length(); i++) {
                JSONObject foto = fotos.getJSONObject(i);
                // The network is checked before each photo, so if the connection drops midway, the
                // remaining photos stay queued without being tried.
                if (!thereIsInternet(activity) || !subirImagen(activity, foto)) {
                    pendientes.put(foto);
                }
            }
            // The stored queue is replaced by the unsent photos only; commit writes it before
            // returning.
            imagenes.edit().putString("FOTOS_ALMACENADAS", pendientes.toString()).commit();
        } catch (JSONException e) {
            Log.e("enviarImagenes", e.toString());
        }
    }

    private static boolean subirImagen(Activity activity, JSONObject foto) {
        try {
            MultipartEntity entity = new MultipartEntity();
            // Each queued photo needs rutaParaGuardar, nombreImagen and rutaImagen. A missing key
            // or file throws, and the catch then returns false, which leaves the photo queued.
            entity.addPart("rutaRaiz", foto.getString("rutaParaGuardar"));
            entity.addPart("imagen", foto.getString("nombreImagen"),
                    new FileInputStream(new File(foto.getString("rutaImagen"))));
            HttpPost post = new HttpPost(activity.getResources().getString(R.string.urlSubir));
            post.setEntity(entity);
            HttpResponse response = new DefaultHttpClient().execute(post);
            // Reading out the response body releases the connection; only status 200 counts as
            // uploaded.
            response.getEntity().consumeContent();
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
            Log.e("enviarImagenes", e.toString());
            return false;
        }
    }

    /**
     * Sends an event to the server off the main thread: {id, TOKEN, date, method, json}. Without
     * a network, or when the server does not answer mensaje "1", the event is kept in
     * BackUpDataSource. The event cerrar_sesion also ends the session and opens the login.
     */
    public static void sendInformation(final String methodInt, final String method, final String json,
                                       final Activity activity) {
        sendInformation(methodInt, method, json, activity, null);
    }

    /** As above; once the server has taken the event, the message aviso, if any, is shown. */
    public static void sendInformation(final String methodInt, final String method, final String json,
                                       final Activity activity, final String aviso) {
        final SharedPreferences preferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Read once here on the calling thread; it is the second value posted.
        final String token = preferences.getString("TOKEN", null);
        final boolean cerrarSesion = method.equals("cerrar_sesion");
        // The session flags are cleared at once, before any network work, so the logout holds even
        // if the event only reaches the backup.
        if (cerrarSesion) {
            preferences.edit().putString("USER_ID", "").putBoolean("SERVER_SYNC", false)
                    .putBoolean("IN_SESSION", false).commit();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean enviado = false;
                if (thereIsInternet(activity)) {
                    WebService connection = new WebService();
                    connection.setUrl(activity.getResources().getString(R.string.urlEventosGeoaseo));
                    // WebService posts these five values in this order as repeated parametros
                    // fields; its answer is empty on any failure.
                    JSONArray answer = connection.conectar(new String[]{methodInt, token, getDate(), method, json});
                    // The event counts as sent only when the first element is an object whose
                    // mensaje is "1". An empty answer, a non-object or any other mensaje counts as
                    // a failure.
                    enviado = answer.length() > 0 && "1".equals(answer.optJSONObject(0) == null ? null
                            : answer.optJSONObject(0).optString("mensaje"));
                }
                if (enviado && aviso != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), aviso, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                if (!enviado) {
                    // The event is kept with the same id, method and json, so it can be sent again
                    // later.
                    BackUpDataSource dataBase = new BackUpDataSource(activity);
                    dataBase.open();
                    dataBase.saveEvent(methodInt, method, json);
                }
                // The login opens whether or not the logout event was sent; the flags clear the
                // task so that going back does not return here.
                if (cerrarSesion) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.startActivity(new Intent(activity, A_LogIn.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            activity.finish();
                        }
                    });
                }
            }
        }).start();
    }
}
