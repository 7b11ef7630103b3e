package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The upload endpoint (the app's urlSubir): a multipart/form-data post of the field "rutaRaiz"
 * (the folder on the server) and one file. Keeps each file under rutaRaiz + its name and answers
 * 200, or 400 when the post holds no file.
 */
final class Subidas implements HttpHandler {

    private final Map<String, byte[]> archivos = new LinkedHashMap<>();

    /** The files received, by their path on the server (rutaRaiz + file name), in order. */
    synchronized Map<String, byte[]> archivos() {
        return new LinkedHashMap<>(archivos);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String tipo = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = tipo.indexOf("boundary=");
        // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String ruta = "";
        String nombre = null;
        byte[] contenido = null;
        if (b >= 0) {
            for (String parte : body.split("--" + tipo.substring(b + 9))) {
                int fin = parte.indexOf("\r\n\r\n");
                if (fin < 0 || !parte.endsWith("\r\n")) {
                    continue;
                }
                String cabecera = parte.substring(0, fin);
                String valor = parte.substring(fin + 4, parte.length() - 2);
                if (cabecera.contains("filename=\"")) {
                    nombre = cabecera.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    contenido = valor.getBytes(StandardCharsets.ISO_8859_1);
                } else if (cabecera.contains("name=\"rutaRaiz\"")) {
                    ruta = new String(valor.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
        if (nombre != null) {
            synchronized (this) {
                archivos.put(ruta + (ruta.isEmpty() || ruta.endsWith("/") ? "" : "/") + nombre, contenido);
            }
            System.out.println("upload " + ruta + nombre + " (" + contenido.length + " bytes)");
        }
        exchange.sendResponseHeaders(nombre != null ? 200 : 400, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
