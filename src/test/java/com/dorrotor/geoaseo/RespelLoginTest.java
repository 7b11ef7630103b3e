/*
 * Checks what a Respel login leaves in the preferences: the company type, the collecting company,
 * the collection causes, and the planned clients copied from the stub's SIS_39 day data. There is
 * one stored client per planned one, compared position by position.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.prefs;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login of a Respel company (system "Tecniamsa Respel") brings its planned requests. */
@RunWith(RobolectricTestRunner.class)
public class RespelLoginTest {

    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    @Test
    public void respelLoginKeepsPlannedClientsWithTheirStampKeys() throws Exception {
        // Runs the Respel login against the stub before any preference is read.
        TestSupport.respelLogin();

        assertEquals("Respel", prefs().getString("TIPO_EMPRESA", ""));
        assertEquals("Tecniamsa", prefs().getString("EMPRESA_RECOLECCION", ""));
        JSONArray planned = stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_39")
                .getJSONObject("jornada").getJSONArray("lstdatos_cliente");
        JSONArray clients = new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]"));
        assertEquals(planned.length(), clients.length());
        // getString throws when a key is absent, so every stored client must carry all these keys
        // even where the expected value is empty.
        String[] stamps = {"estado", "hora_llegada_zona_franca", "hora_salida_zona_franca", "hora_llegada_sitio_entrega",
                "fecha_inicio_carga", "fecha_fin_carga", "nombreImagen", "urlubicacionimagen", "observaciones",
                "persona_entrega", "cedula_persona_entrega", "cargo"};
        // Clients are paired by index, so the stored order must follow the server's order.
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            for (String stamp : stamps) {
                // A stamp the server sent is kept; a missing one starts empty.
                String sent = planned.getJSONObject(i).optString(stamp, "");
                // The message names the request code and the key, so a failure shows which client
                // and which field differ.
                assertEquals(client.getString("codigo_solicitud") + " " + stamp, sent, client.getString(stamp));
            }
        }
        // The collection causes are stored as a JSON array, and the first entry's "caseta" text is
        // checked.
        assertEquals("Establecimiento cerrado", new JSONArray(prefs().getString("CAUSALES_RECOLECCION", "[]"))
                .getJSONObject(0).getString("caseta"));
    }
}
