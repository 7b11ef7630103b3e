package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The server's files (photos, signatures...), part of the stand-in for the company's server.
 * POST /subir takes a multipart/form-data body with the field "rutaRaiz" (the folder, as the app
 * writes it: "../archivos/<city>/<kind>/") and the file "imagen" (with its file name); the file is
 * kept under that folder, without the leading "..", in a folder that this store owns, and
 * GET /archivos/... serves it back (the app builds such URLs from urlCompleta).
 */
public class Archivos {

    private final Path raiz;

    public Archivos() throws IOException {
        raiz = Files.createTempDirectory("stubserver-archivos").toRealPath();
    }

    /** Adds the upload and download endpoints to the server. */
    public void registrar(HttpServer server) {
        server.createContext("/subir", this::subir);
        server.createContext("/archivos/", this::servir);
    }

    /** The file kept at the given path ("../archivos/..." as sent, or "/archivos/..." as served); null if none. */
    public byte[] leer(String ruta) throws IOException {
        Path archivo = ubicar(ruta);
        return archivo != null && Files.isRegularFile(archivo) ? Files.readAllBytes(archivo) : null;
    }

    /** The paths, as served ("/archivos/..."), of every file kept. */
    public List<String> rutas() {
        List<String> rutas = new ArrayList<>();
        try (Stream<Path> archivos = Files.walk(raiz)) {
            archivos.filter(Files::isRegularFile).sorted()
                    .forEach(p -> rutas.add("/" + raiz.relativize(p).toString().replace('\\', '/')));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rutas;
    }

    /** Removes the store's folder and everything in it. */
    public void borrar() {
        try (Stream<Path> archivos = Files.walk(raiz)) {
            archivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            System.out.println("archivos: " + e);
        }
    }

    /** The place of a path inside the store, or null when it points outside of it. */
    private Path ubicar(String ruta) {
        String relativa = ruta.startsWith("..") ? ruta.substring(2) : ruta;
        while (relativa.startsWith("/")) {
            relativa = relativa.substring(1);
        }
        Path archivo = raiz.resolve(relativa).normalize();
        return archivo.startsWith(raiz) ? archivo : null;
    }

    private void subir(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            responder(exchange, 405, "[{\"mensaje\":\"Use POST\"}]");
            return;
        }
        Map<String, Parte> partes = partes(exchange);
        Parte carpeta = partes.get("rutaRaiz");
        Parte imagen = partes.get("imagen");
        Path archivo = carpeta == null || imagen == null || imagen.nombreArchivo == null ? null
                : ubicar(new String(carpeta.contenido, StandardCharsets.UTF_8) + "/" + imagen.nombreArchivo);
        if (archivo == null || imagen.nombreArchivo.isEmpty()) {
            responder(exchange, 400, "[{\"mensaje\":\"rutaRaiz o imagen no válidos\"}]");
            return;
        }
        Files.createDirectories(archivo.getParent());
        Files.write(archivo, imagen.contenido);
        String servida = "/" + raiz.relativize(archivo).toString().replace('\\', '/');
        System.out.println("archivo " + servida + " (" + imagen.contenido.length + " bytes)");
        responder(exchange, 200, "[{\"mensaje\":\"1\",\"url\":\"http://"
                + exchange.getRequestHeaders().getFirst("Host") + servida + "\"}]");
    }

    private void servir(HttpExchange exchange) throws IOException {
        Path archivo = ubicar(exchange.getRequestURI().getPath());
        if (archivo == null || !Files.isRegularFile(archivo)) {
            responder(exchange, 404, "[{\"mensaje\":\"No existe\"}]");
            return;
        }
        byte[] contenido = Files.readAllBytes(archivo);
        String tipo = Files.probeContentType(archivo);
        exchange.getResponseHeaders().set("Content-Type", tipo == null ? "application/octet-stream" : tipo);
        exchange.sendResponseHeaders(200, contenido.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(contenido);
        }
    }

    /** A part of a multipart/form-data body. */
    private static final class Parte {
        String nombreArchivo;
        byte[] contenido;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, Parte> partes(HttpExchange exchange) throws IOException {
        Map<String, Parte> partes = new HashMap<>();
        String tipo = exchange.getRequestHeaders().getFirst("Content-Type");
        int b = tipo == null ? -1 : tipo.indexOf("boundary=");
        if (b < 0) {
            return partes;
        }
        byte[] cuerpo = leerTodo(exchange.getRequestBody());
        byte[] limite = ("--" + tipo.substring(b + 9).replace("\"", "").trim()).getBytes(StandardCharsets.UTF_8);
        byte[] finLinea = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        int inicio = buscar(cuerpo, limite, 0);
        while (inicio >= 0) {
            int cabecera = inicio + limite.length + 2;
            int finCabecera = buscar(cuerpo, finLinea, cabecera);
            int siguiente = buscar(cuerpo, limite, cabecera);
            if (finCabecera < 0 || siguiente < 0 || finCabecera > siguiente) {
                break;
            }
            String cabeceras = new String(cuerpo, cabecera, finCabecera - cabecera, StandardCharsets.UTF_8);
            String nombre = atributo(cabeceras, "name");
            if (nombre != null) {
                Parte parte = new Parte();
                parte.nombreArchivo = atributo(cabeceras, "filename");
                int desde = finCabecera + 4;
                int hasta = Math.max(desde, siguiente - 2); // the CRLF before the boundary
                parte.contenido = new byte[hasta - desde];
                System.arraycopy(cuerpo, desde, parte.contenido, 0, parte.contenido.length);
                partes.put(nombre, parte);
            }
            inicio = siguiente;
        }
        return partes;
    }

    /** The value of the attribute `nombre="..."` of the part's Content-Disposition header; null if none. */
    private static String atributo(String cabeceras, String nombre) {
        for (String linea : cabeceras.split("\r\n")) {
            if (linea.toLowerCase().startsWith("content-disposition:")) {
                Matcher m = Pattern.compile("[;\\s]" + nombre + "=\"([^\"]*)\"").matcher(linea);
                return m.find() ? m.group(1) : null;
            }
        }
        return null;
    }

    private static int buscar(byte[] datos, byte[] patron, int desde) {
        for (int i = Math.max(desde, 0); i <= datos.length - patron.length; i++) {
            int j = 0;
            while (j < patron.length && datos[i + j] == patron[j]) {
                j++;
            }
            if (j == patron.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] leerTodo(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = in.read(buffer)) != -1) {
            out.write(buffer, 0, leidos);
        }
        return out.toByteArray();
    }

    private static void responder(HttpExchange exchange, int estado, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(estado, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
