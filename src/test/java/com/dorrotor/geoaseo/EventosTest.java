/*
 * Calls Utilities.sendInformation directly with an id, an event name and JSON text, using the
 * app's first screen as context. Each outcome is checked either on the stub server or in the
 * BackUpDataSource that kept() returns. A delivered event carries the TOKEN preference and leaves
 * nothing kept. A refused, unreachable or offline event is stored and read back oldest first.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recursos.BackUpDataSource;
import recursos.Utilities;

/** The rules that every event rests on: sent to the server, or kept offline and read back in order. */
@RunWith(RobolectricTestRunner.class)
public class EventosTest {

    @Rule public TestSupport.StubRule stub = new TestSupport.StubRule();

    private Activity screen() {
        // Permissions are granted before the app starts, so the first screen comes up ready to
        // serve as context.
        grantPermissions();
        return startApp().get();
    }

    @Test
    public void anEventReachesTheServer() throws Exception {
        prefs().edit().putString("TOKEN", "t-1").commit();
        Utilities.sendInformation("65", "jsonbackuppendiente", "[{\"id\":\"65\"}]", screen());

        await("the event on the server", () -> stub.server.events("jsonbackuppendiente").size() == 1);
        JSONObject event = stub.server.events().get(0);
        assertEquals("65", event.getString("id"));
        // The server sees the id, the token from preferences and the payload parsed back into a
        // JSON array.
        assertEquals("t-1", event.getString("token"));
        assertEquals("65", event.getJSONArray("json").getJSONObject(0).getString("id"));
        // Background work is allowed to finish first, so a zero count means nothing was kept, not
        // just nothing yet.
        settle();
        assertEquals(0, kept().countRegister());
    }

    @Test
    public void anEventThatCannotBeSentIsKeptAndReadBackInOrder() throws Exception {
        Activity screen = screen();
        // Refused: the server answers another mensaje for a payload that is not JSON.
        Utilities.sendInformation("60", "jsoncargargps", "not json", screen);
        await("the refused event kept", () -> kept().countRegister() == 1);
        // The server down.
        stub.server.stop();
        Utilities.sendInformation("66", "jsoncompactaciones", "[{\"compactaciones\":2}]", screen);
        await("the event kept while the server is down", () -> kept().countRegister() == 2);
        // No network at all.
        offline();
        Utilities.sendInformation("14", "cerrar_sesion", "[{\"id\":\"14\"}]", screen);
        await("the event kept without network", () -> kept().countRegister() == 3);

        BackUpDataSource dataBase = kept();
        // Each record's event reads "id;name". getFisrtRegister returns the oldest, and deleting
        // it by id_register exposes the next one.
        JSONArray first = dataBase.getFisrtRegister();
        assertEquals("60;jsoncargargps", first.getJSONObject(0).getString("event"));
        dataBase.deleteRegister(first.getJSONObject(0).getString("id_register"));
        JSONObject second = dataBase.getFisrtRegister().getJSONObject(0);
        assertEquals("66;jsoncompactaciones", second.getString("event"));
        assertEquals(2, second.getJSONArray("info_json").getJSONObject(0).getInt("compactaciones"));
        // getAllRoutes returns the two remaining records in the order they were kept.
        // getAllRoutesBackup gives the name alone as elemento.
        JSONArray all = dataBase.getAllRoutes();
        assertEquals(2, all.length());
        assertEquals("14;cerrar_sesion", all.getJSONObject(1).getString("event"));
        assertEquals("cerrar_sesion", dataBase.getAllRoutesBackup().getJSONObject(1).getString("elemento"));
        // Only the refused event reached the server; the other two never left the device.
        assertTrue(stub.server.events().size() == 1);
    }
}
