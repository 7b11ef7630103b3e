package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the company's map server, which can't be had here: GET /mapa (the URL_MAP that the
 * login answers) serves mapa.html beside this class, a plain page whose
 * PREOtcam.filtrarVariasCapas shows the filter that the app gives it.
 */
public class Mapa {

    public void registrar(HttpServer server) {
        server.createContext("/mapa", this::pagina);
    }

    private void pagina(HttpExchange exchange) throws IOException {
        byte[] html;
        try (InputStream in = Mapa.class.getResourceAsStream("mapa.html")) {
            html = in.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, html.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(html);
        }
    }
}
