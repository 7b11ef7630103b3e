/*
 * Each call opens and closes its own connection, so one instance can be reused. setUrl must be
 * called first, since a null URL throws inside the try and yields an empty array.
 */
package recursos;

import android.util.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a list of values, in order, to the server's URL and reads its answer as a JSON array.
 * The values go as the form field "parametros", repeated once per value.
 */
public class WebService {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Never returns null: an unreachable server, an error status or an answer that is not a JSON
     * array give an empty array.
     */
    public JSONArray conectar(String[] parametros) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (String valor : parametros) {
                if (body.length() > 0) {
                    body.append('&');
                }
                // Null values are sent as empty: ["60", null, "a b"] gives
                // "parametros=60&parametros=&parametros=a+b", because URLEncoder turns a space
                // into '+'.
                body.append("parametros=").append(URLEncoder.encode(valor == null ? "" : valor, "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 15 s to connect and 30 s for each read before failing into the catch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 gives an empty array without the body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new JSONArray();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            in.close();
            // An answer that is a JSON object or plain text fails to parse here and also ends as
            // an empty array.
            return new JSONArray(answer.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("WebService", "" + e);
            return new JSONArray();
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the early return.
                connection.disconnect();
            }
        }
    }
}
