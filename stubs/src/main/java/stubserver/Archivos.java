package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The server's files: POST /subir takes the app's multipart upload (field "rutaRaiz", the folder
 * as the app names it, e.g. "../archivos/Tecniamsa/respel/", and the file field "imagen") and
 * keeps the file in a temporary folder at that path with the leading ".." dropped; GET
 * /archivos/... serves it back, as the app reads it at urlCompleta + path.
 */
public class Archivos {

    private final Path raiz;

    public Archivos() throws IOException {
        raiz = Files.createTempDirectory("stub-archivos");
    }

    /** The stored file at this server path (e.g. "/archivos/Tecniamsa/respel/x.jpg"), or null. */
    public byte[] archivo(String ruta) throws IOException {
        Path file = resolver(ruta);
        return file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    void subir(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Map<String, String> fields = new HashMap<>();
        Map<String, String> files = new HashMap<>();
        if (at >= 0) {
            // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + type.substring(at + 9).replace("\"", ""))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0 || !part.endsWith("\r\n")) {
                    continue;
                }
                String headers = part.substring(0, end);
                String value = part.substring(end + 4, part.length() - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    fields.put(name, fileName);
                    files.put(name, value);
                } else if (name != null) {
                    fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }
        String ruta = fields.get("rutaRaiz");
        Path file = ruta == null || !files.containsKey("imagen") ? null
                : resolver(ruta.replaceFirst("^\\.\\.", "") + "/" + fields.get("imagen"));
        if (file == null) {
            send(exchange, 400, "[{\"mensaje\":\"Faltan rutaRaiz o imagen\"}]".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, files.get("imagen").getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("upload " + raiz.relativize(file));
        send(exchange, 200, "[{\"mensaje\":\"1\"}]".getBytes(StandardCharsets.UTF_8));
    }

    void servir(HttpExchange exchange) throws IOException {
        byte[] content = archivo(exchange.getRequestURI().getPath());
        if (content == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, content);
        }
    }

    /** Removes the temporary folder. */
    void borrar() {
        try (Stream<Path> paths = Files.walk(raiz)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The path under the folder, or null for one that leaves it. */
    private Path resolver(String ruta) {
        Path file = raiz.resolve(ruta.replaceFirst("^/+", "")).normalize();
        return file.startsWith(raiz) && !file.equals(raiz) ? file : null;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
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

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
