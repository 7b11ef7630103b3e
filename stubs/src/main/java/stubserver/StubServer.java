package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the company's server, which can't be had here: a small working replacement that
 * answers the app on this machine. Its users, vehicles and day's data come from data.json beside
 * this class; every event that it receives is stored (and printed) so that it can be looked at.
 *
 * Run alone: mvn -q -pl stubs exec:java [-Dexec.args="port"] (port 8086 by default, the one that
 * the app's URL strings name).
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8086;

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> events = new ArrayList<>();
    /** token -> {sistema, usuario, placa} of a session opened by the login. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** The uploaded files (/subir) and their download (/archivos/...). */
    private final Archivos archivos = new Archivos();

    public StubServer(int port) throws IOException {
        data = loadData();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login1", this::login1);
        server.createContext("/login", this::login);
        server.createContext("/eventos", this::eventos);
        archivos.registrar(server);
        new Mapa().registrar(server);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        stub.start();
        System.out.println("Stub server on http://127.0.0.1:" + stub.server.getAddress().getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        archivos.borrar();
    }

    /** The server's data, as loaded from data.json; changes take effect on the next request. */
    public JSONObject data() {
        return data;
    }

    /** Every event received, in order: {id, token, fecha, metodo, json}. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** The events received with the given method name. */
    public synchronized List<JSONObject> events(String metodo) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : events) {
            if (event.optString("metodo").equals(metodo)) {
                found.add(event);
            }
        }
        return found;
    }

    /** The files uploaded to the server. */
    public Archivos archivos() {
        return archivos;
    }

    public synchronized void clearEvents() {
        events.clear();
    }

    private static JSONObject loadData() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ---- login ----

    /** {"login", user, password} + ?sistema=: the vehicles of that system for a known user. */
    private void login1(HttpExchange exchange) throws IOException {
        List<String> values = formValues(exchange);
        JSONObject answer = new JSONObject();
        try {
            JSONObject sistema = data.getJSONObject("sistemas").optJSONObject(query(exchange).get("sistema"));
            JSONArray vehiculos = new JSONArray();
            if (sistema != null && user(sistema, values) != null) {
                JSONArray all = sistema.getJSONArray("vehiculos");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject v = all.getJSONObject(i);
                    vehiculos.put(new JSONObject().put("placa2", v.getString("placa"))
                            .put("numero_interno2", v.getString("numero_interno")));
                }
            }
            answer.put("informacion_vehiculo", vehiculos).put("rutas_planeadas", new JSONArray());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, new JSONArray().put(answer).toString());
    }

    /** {"login_1", user, password} + ?sistema=&vehiculo=: opens a session and answers its day's data. */
    private void login(HttpExchange exchange) throws IOException {
        List<String> values = formValues(exchange);
        Map<String, String> query = query(exchange);
        JSONObject answer = new JSONObject();
        try {
            String codigo = query.get("sistema");
            JSONObject sistema = data.getJSONObject("sistemas").optJSONObject(codigo);
            JSONObject usuario = sistema == null ? null : user(sistema, values);
            JSONObject vehiculo = sistema == null ? null : vehicle(sistema, query.get("vehiculo"));
            if (usuario == null || vehiculo == null) {
                answer.put("token", "").put("rutas_planeadas", new JSONArray());
            } else {
                String token = UUID.randomUUID().toString();
                synchronized (this) {
                    sessions.put(token, new JSONObject().put("sistema", codigo)
                            .put("usuario", usuario.getString("usuario")).put("placa", vehiculo.getString("placa")));
                }
                JSONObject jornada = sistema.getJSONObject("jornada");
                for (Iterator<String> keys = jornada.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.put(key, jornada.get(key));
                }
                Date now = new Date();
                answer.put("sistema", codigo)
                        .put("token", token)
                        .put("fun_nombre", usuario.getString("nombre"))
                        .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/mapa")
                        .put("informacion_vehiculo", new JSONArray().put(new JSONObject(vehiculo.toString())))
                        .put("fecha", new SimpleDateFormat("yyyy-MM-dd").format(now))
                        .put("hora", new SimpleDateFormat("HH:mm:ss").format(now));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, new JSONArray().put(answer).toString());
    }

    private static JSONObject user(JSONObject sistema, List<String> values) throws JSONException {
        JSONArray usuarios = sistema.getJSONArray("usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            JSONObject u = usuarios.getJSONObject(i);
            if (values.size() >= 3 && u.getString("usuario").equals(values.get(1))
                    && u.getString("clave").equals(values.get(2))) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject vehicle(JSONObject sistema, String placa) throws JSONException {
        JSONArray vehiculos = sistema.getJSONArray("vehiculos");
        for (int i = 0; i < vehiculos.length(); i++) {
            if (vehiculos.getJSONObject(i).getString("placa").equals(placa)) {
                return vehiculos.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- events ----

    /** {method id, token, date, method name, JSON payload}: stores the event and answers it. */
    private void eventos(HttpExchange exchange) throws IOException {
        List<String> values = formValues(exchange);
        while (values.size() < 5) {
            values.add("");
        }
        JSONObject event = new JSONObject();
        Object mensaje;
        try {
            event.put("id", values.get(0)).put("token", values.get(1)).put("fecha", values.get(2))
                    .put("metodo", values.get(3));
            try {
                event.put("json", new JSONArray(values.get(4)));
                mensaje = "1";
            } catch (JSONException e) {
                event.put("json", values.get(4));
                mensaje = "El json del evento no es válido";
            }
            synchronized (this) {
                events.add(event);
                // The answers of the query methods and the state that the events change.
                if (mensaje.equals("1")) {
                    JSONObject session = sessions.get(values.get(1));
                    JSONArray json = event.getJSONArray("json");
                    try {
                        switch (values.get(0)) {
                            case "5": // inspeccion_operacional
                                inspeccion(session, json);
                                break;
                            case "18": // cambiar_vehiculo
                                mensaje = cambiarVehiculo(session, json);
                                break;
                            case "67": // json_retornar_estado_vehiculo
                                mensaje = estadoVehiculo(session, json);
                                break;
                            case "64": // json_retornar_datosticket
                                mensaje = scaleTicket(session, json);
                                break;
                            case "78": // json_retornar_filtro_flecheo_x_vehiculo
                                mensaje = filtroFlecheo(session, json);
                                break;
                            case "90": // json_tecni_informacion_vehiculo
                                mensaje = transmision(session);
                                break;
                            case "72": // json_tecni_retornar_clientesnuevos
                                mensaje = solicitudesNuevas(session);
                                break;
                            case "73": // json_tecni_modificar_solicitud1 / 2
                            case "74": // json_tecni_actualizar_solicitud
                                guardarSolicitud(session, json.getJSONObject(1));
                                break;
                            case "84": // json_tecni_actualizar_residuo
                                guardarResiduo(session, json.getJSONObject(2));
                                break;
                            case "83": // json_tablet_retornar_resdiuos_nuevos
                                mensaje = residuosSolicitud(session, json.getJSONObject(0).getString("solicitud"));
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        mensaje = "Faltan datos en el evento: " + e.getMessage();
                    }
                }
            }
            System.out.println("event " + event);
            JSONObject answer = new JSONObject().put("mensaje", mensaje);
            send(exchange, new JSONArray().put(answer).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The vehicle that the session of this token is on, or null for an unknown token. */
    public synchronized String sessionVehicle(String token) {
        JSONObject session = sessions.get(token);
        return session == null ? null : session.optString("placa");
    }

    /** The system of the session's data, or null for an unknown token. */
    private JSONObject sistema(JSONObject session) throws JSONException {
        return session == null ? null : data.getJSONObject("sistemas").getJSONObject(session.getString("sistema"));
    }

    /** A failed item that the system's data marks critical puts the session's vehicle in state 4. */
    private void inspeccion(JSONObject session, JSONArray json) throws JSONException {
        if (session == null) {
            return;
        }
        JSONObject sistema = sistema(session);
        JSONArray variables = sistema.getJSONObject("jornada").getJSONObject("variables_inspeccion")
                .getJSONArray("variables_inspeccion");
        JSONArray items = json.getJSONObject(0).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (int j = 0; j < variables.length(); j++) {
                JSONObject variable = variables.getJSONObject(j);
                if (variable.getString("id").equals(item.getString("id")) && variable.getString("critico").equals("SI")
                        && item.getString("cumple").equals("NO")) {
                    vehicle(sistema, session.getString("placa")).put("estado", "4");
                }
            }
        }
    }

    /** "1" for another vehicle of the session's system, which the session moves to. */
    private String cambiarVehiculo(JSONObject session, JSONArray json) throws JSONException {
        if (session == null) {
            return "Sesión no válida";
        }
        String placa = json.getJSONObject(0).getString("vehiculo_destino_placa");
        JSONObject sistema = sistema(session);
        if (vehicle(sistema, placa) == null || placa.equals(session.getString("placa"))) {
            return "El vehículo " + placa + " no está disponible";
        }
        session.put("placa", placa);
        return "1";
    }

    /** [{estado}] of the vehicle of the payload's placa in the session's system, as text. */
    private String estadoVehiculo(JSONObject session, JSONArray json) throws JSONException {
        JSONObject vehiculo = session == null ? null : vehicle(sistema(session), json.getJSONObject(0).getString("placa"));
        if (vehiculo == null) {
            return "";
        }
        return new JSONArray().put(new JSONObject().put("estado", vehiculo.getString("estado"))).toString();
    }

    /**
     * Event 64, payload [{placa, fecha "yyyy-MM-dd HH:mm:ss"}]: {"ticket": [the scale tickets of the
     * session's system for that plate weighed (hora_fin) on that day up to fecha, the latest
     * first]}, or {"ticket": null} when there is none.
     */
    private JSONObject scaleTicket(JSONObject session, JSONArray payload) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONObject pedido = payload.optJSONObject(0);
        if (session != null && pedido != null) {
            String fecha = pedido.optString("fecha");
            String dia = fecha.length() >= 10 ? fecha.substring(0, 10) : fecha;
            JSONArray tickets = sistema(session).optJSONArray("tickets_bascula");
            for (int i = 0; tickets != null && i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                if (t.getString("placa").equals(pedido.optString("placa")) && t.getString("fecha_entrada").equals(dia)
                        && t.getString("hora_fin").compareTo(fecha) <= 0) {
                    JSONObject ticket = new JSONObject();
                    for (String key : new String[] {"peso_entrada", "peso_salida", "id_ticket", "fecha_entrada",
                            "fecha_fin", "hora_entrada", "hora_fin", "tipo_material"}) {
                        ticket.put(key, t.get(key));
                    }
                    // Those weighed at the same second: the later in the data first.
                    found.add(0, ticket);
                }
            }
        }
        found.sort((a, b) -> b.optString("hora_fin").compareTo(a.optString("hora_fin")));
        return new JSONObject().put("ticket", found.isEmpty() ? JSONObject.NULL : new JSONArray(found));
    }

    /**
     * 78, [{vehiculo}]: the routes drawn for that vehicle on the map (the system's "flecheo"), as
     * the text [{"filtro": "<text of [{codigo, ruta}]>"}].
     */
    private String filtroFlecheo(JSONObject session, JSONArray json) throws JSONException {
        JSONObject sistema = sistema(session);
        String placa = json.optJSONObject(0) == null ? "" : json.getJSONObject(0).optString("vehiculo");
        JSONArray rutas = new JSONArray();
        JSONArray flecheo = sistema == null ? null : sistema.optJSONArray("flecheo");
        for (int i = 0; flecheo != null && i < flecheo.length(); i++) {
            JSONObject ruta = flecheo.getJSONObject(i);
            if (ruta.getString("placa").equals(placa)) {
                rutas.put(new JSONObject().put("codigo", ruta.getString("codigo")).put("ruta", ruta.getString("ruta")));
            }
        }
        return new JSONArray().put(new JSONObject().put("filtro", rutas.toString())).toString();
    }

    /** [{placa, transmite}] of the vehicle of the token's session, as text; "" for no session. */
    private String transmision(JSONObject session) throws JSONException {
        if (session == null) {
            return "";
        }
        JSONObject vehiculo = vehicle(sistema(session), session.getString("placa"));
        return new JSONArray().put(new JSONObject().put("placa", vehiculo.getString("placa"))
                .put("transmite", vehiculo.getString("transmite"))).toString();
    }

    // ---- Respel requests (72, 73, 74, 83) ----

    /** The planned request (in the day's lstdatos_cliente) with that code, or null. */
    private static JSONObject solicitud(JSONObject sistema, String codigo) throws JSONException {
        JSONArray planeadas = sistema.getJSONObject("jornada").getJSONArray("lstdatos_cliente");
        for (int i = 0; i < planeadas.length(); i++) {
            if (planeadas.getJSONObject(i).getString("codigo_solicitud").equals(codigo)) {
                return planeadas.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * {"lstdatos_cliente": the day's requests} once the system's "solicitudes_nuevas" have joined
     * them, or {"lstdatos_cliente": null} when there is none new.
     */
    private String solicitudesNuevas(JSONObject session) throws JSONException {
        JSONObject sistema = sistema(session);
        if (sistema == null) {
            return "";
        }
        JSONArray nuevas = sistema.optJSONArray("solicitudes_nuevas");
        if (nuevas == null || nuevas.length() == 0) {
            return new JSONObject().put("lstdatos_cliente", JSONObject.NULL).toString();
        }
        JSONArray planeadas = sistema.getJSONObject("jornada").getJSONArray("lstdatos_cliente");
        for (int i = 0; i < nuevas.length(); i++) {
            planeadas.put(nuevas.get(i));
        }
        sistema.put("solicitudes_nuevas", new JSONArray());
        return new JSONObject().put("lstdatos_cliente", planeadas).toString();
    }

    /** A started, edited, cancelled or attended request replaces the server's copy of it. */
    private void guardarSolicitud(JSONObject session, JSONObject cliente) throws JSONException {
        JSONObject sistema = sistema(session);
        JSONArray planeadas = sistema == null ? null : sistema.getJSONObject("jornada").getJSONArray("lstdatos_cliente");
        reemplazar(planeadas, "codigo_solicitud", cliente);
    }

    /** A finished residue replaces the one with its traza in its request's lsttrazas. */
    private void guardarResiduo(JSONObject session, JSONObject residuo) throws JSONException {
        JSONObject sistema = sistema(session);
        JSONObject solicitud = sistema == null ? null : solicitud(sistema, residuo.getString("codigo_solicitud"));
        reemplazar(solicitud == null ? null : solicitud.getJSONArray("lsttrazas"), "traza", residuo);
    }

    /** The item takes the place of each one of the list (if any) with its value of the key. */
    private static void reemplazar(JSONArray lista, String llave, JSONObject item) throws JSONException {
        for (int i = 0; lista != null && i < lista.length(); i++) {
            if (lista.getJSONObject(i).getString(llave).equals(item.getString(llave))) {
                lista.put(i, item);
            }
        }
    }

    /** The request's residues, once the system's "residuos_nuevos" for it have joined them. */
    private String residuosSolicitud(JSONObject session, String codigo) throws JSONException {
        JSONObject sistema = sistema(session);
        JSONObject solicitud = sistema == null ? null : solicitud(sistema, codigo);
        if (solicitud == null) {
            return "";
        }
        JSONObject nuevos = sistema.optJSONObject("residuos_nuevos");
        JSONArray residuos = nuevos == null ? null : nuevos.optJSONArray(codigo);
        for (int i = 0; residuos != null && i < residuos.length(); i++) {
            solicitud.getJSONArray("lsttrazas").put(residuos.get(i));
        }
        if (residuos != null) {
            nuevos.remove(codigo);
        }
        return solicitud.getJSONArray("lsttrazas").toString();
    }

    // ---- HTTP ----

    private static List<String> formValues(HttpExchange exchange) throws IOException {
        List<String> values = new ArrayList<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("parametros")) {
                values.add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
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

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
