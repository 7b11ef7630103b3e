package recursos;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Background task that asks a web service about a vehicle and, when the reply says it transmits,
 * updates stored truck data so other code reading the same preferences sees the change.
 */
public class ConsultarInformacionVehiculo extends AsyncTask<String, Void, Void>  {

    /**
     * Reset to an empty array on each run, then replaced by the array parsed from the reply's
     * mensaje text.
     */
    private JSONArray respuesta;
    private WebService connection = new WebService();
    private Activity activity;
    private SharedPreferences sharedpreferences;

    public ConsultarInformacionVehiculo(Activity activity) {
        this.activity = activity;
        this.sharedpreferences = activity.getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected Void doInBackground(final String... params) {
        respuesta = new JSONArray();
        String token = sharedpreferences.getString("TOKEN", null);
        connection.setUrl(params[0]);
        // params[0] is the URL and params[1..3] are forwarded, with the stored token (null if none
        // was saved) and the current date placed in positions 1 and 2.
        String[] parametros = {params[1],token, Utilities.getDate(), params[2], params[3]};
        JSONArray answer = connection.conectar(parametros);
        try {
            // The mensaje field holds JSON as text; an empty string means nothing to parse.
            if(!answer.getJSONObject(0).getString("mensaje").equals("")) {
                respuesta = new JSONArray(answer.getJSONObject(0).getString("mensaje"));
                // When the vehicle transmits, mark it in the stored truck info and enable GPS
                if(respuesta.getJSONObject(0).getString("transmite").equals("Si")) {
                    // If TRUCK_INFO was never stored, the "[]" default has no element 0, so the
                    // next line throws and nothing is saved.
                    JSONArray jsonArray = new JSONArray(sharedpreferences.getString("TRUCK_INFO","[]"));
                    jsonArray.getJSONObject(0).put("transmite","SI");
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("TRUCK_INFO",jsonArray.toString());
                    editor.putBoolean("GPS_ACTIVE", true);
                    // commit writes synchronously, which suits this background thread.
                    editor.commit();
                }
            }
        } catch (JSONException e) {
            // JSON errors are only logged, leaving preferences untouched.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }
}
