/*
 * Robolectric tests that drive the main menu against the stub server that StubRule supplies. Each
 * test logs in with loggedIn, taps a button by its label and answers any dialog. It then waits for
 * the stub server's recorded events, a toast or a preference before asserting. Events are read
 * back by name from stub.server.events; each carries a token and a json array whose objects are
 * checked by position.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main menu's log out, pending backup and vehicle transmission. */
@RunWith(RobolectricTestRunner.class)
public class B_MenuPrincipalTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own rule and its own
     * stub server, with its own event log and data.
     */
    @Rule
    public StubRule stub = new StubRule();

    @Test
    public void logOutEndsTheSessionAndTheLoginStays() throws Exception {
        B_MenuPrincipal menu = loggedIn(stub.server);
        // The token is read before the tap, so the comparison below uses the session's token
        // whatever the logout does to TOKEN.
        String token = prefs().getString("TOKEN", "");
        tap(menu, "Cerrar sesión");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The login is started asynchronously, so the test polls peekNextStartedActivity. Peeking
        // leaves the intent queued for getNextStartedActivity on the next line.
        await("the login", () -> shadowOf(menu).peekNextStartedActivity() != null);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(A_LogIn.class.getName(), intent.getComponent().getClassName());
        assertTrue(menu.isFinishing());
        JSONObject event = stub.server.events("cerrar_sesion").get(0);
        assertEquals(token, event.getString("token"));
        assertEquals(USER, event.getJSONArray("json").getJSONObject(0).getString("usuario"));
        assertEquals(PLATE, event.getJSONArray("json").getJSONObject(1).getString("placa"));
        // USER_ID becomes an empty string rather than being removed. The defaults of null and true
        // make a missing key fail these checks.
        assertEquals("", prefs().getString("USER_ID", null));
        assertFalse(prefs().getBoolean("SERVER_SYNC", true));
        assertFalse(prefs().getBoolean("IN_SESSION", true));
        A_LogIn login = (A_LogIn) launch(intent);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void sendBackupSendsThePendingBackupEvent() throws Exception {
        B_MenuPrincipal menu = loggedIn(stub.server);
        kept().saveEvent("60", "jsoncargargps", "[]");
        tap(menu, "Enviar backup");
        await("event 65", () -> !stub.server.events("jsonbackuppendiente").isEmpty());
        awaitToast("El backup pendiente fue enviado correctamente");
        JSONObject event = stub.server.events("jsonbackuppendiente").get(0);
        assertEquals("65", event.getString("id"));
        assertEquals(prefs().getString("TOKEN", ""), event.getString("token"));
        JSONArray json = event.getJSONArray("json");
        assertEquals("enviar_backup_pendiente", json.getJSONObject(0).getString("metodo"));
        assertEquals(PLATE, json.getJSONObject(1).getString("placa"));
    }

    /** The server can't be reached: the request is kept, and the backup is not told sent. */
    @Test
    public void sendBackupIsNotToldSentWhenTheServerCantBeReached() {
        B_MenuPrincipal menu = loggedIn(stub.server);
        kept().saveEvent("60", "jsoncargargps", "[]");
        stub.server.stop();
        tap(menu, "Enviar backup");
        await("event 65 kept", () -> keptEvents().contains("65;jsonbackuppendiente"));
        // settle lets pending work finish, so the missing success toast is a real absence and not
        // a toast still to come.
        settle();
        assertFalse(ShadowToast.showedToast("El backup pendiente fue enviado correctamente"));
    }

    @Test
    public void sendBackupTellsWhenNothingIsPendingOrThereIsNoNetwork() {
        B_MenuPrincipal menu = loggedIn(stub.server);
        tap(menu, "Enviar backup");
        // With nothing saved, the tap gives the nothing-pending toast at once, yet the wait below
        // shows that event 65 still reaches the server.
        assertEquals("No tiene backup pendiente por enviar", ShadowToast.getTextOfLatestToast());
        await("event 65", () -> !stub.server.events("jsonbackuppendiente").isEmpty());
        // Offline, the second tap only shows the no-internet toast. After settle the server still
        // holds exactly one jsonbackuppendiente and the local store is empty, so the request was
        // neither sent nor kept.
        offline();
        tap(menu, "Enviar backup");
        assertEquals("Actualmente no tiene internet, por favor verifique su conexión e inténtelo nuevamente",
                ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(1, stub.server.events("jsonbackuppendiente").size());
        assertEquals(0, kept().countRegister());
    }

    /** ABC123 does not transmit at the login; once the server's data says it does, the menu learns it. */
    @Test
    public void theMenuAsksWhetherTheVehicleTransmits() throws Exception {
        loggedIn(stub.server);
        assertFalse(prefs().getBoolean("GPS_ACTIVE", true));
        stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONArray("vehiculos")
                .getJSONObject(0).put("transmite", "Si");
        // Opening the app again goes from the login straight to the menu, which asks again.
        next(startApp().get());
        // The second query stores transmite as "SI" in truckInfo and sets GPS_ACTIVE. There were
        // two queries, and the later one carries the current token.
        await("the vehicle transmitting", () -> prefs().getBoolean("GPS_ACTIVE", false));
        assertEquals("SI", truckInfo().getString("transmite"));
        List<JSONObject> asked = stub.server.events("json_tecni_informacion_vehiculo");
        assertEquals(2, asked.size());
        assertEquals(prefs().getString("TOKEN", ""), asked.get(1).getString("token"));
    }
}
