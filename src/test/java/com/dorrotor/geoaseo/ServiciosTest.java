/*
 * Drives the app's background report services under Robolectric against the stub server. Each test
 * logs in through the screens and takes the service that the main menu started. It runs that
 * service's onHandleIntent loop on a daemon thread, then waits on the server's stored events or on
 * the offline store. The loops never return by themselves, so every thread goes into a shared
 * list, and the After method stops them all by rewriting preferences and cutting the network.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The GPS and compaction reports of the two services that the menu starts. */
@RunWith(RobolectricTestRunner.class)
public class ServiciosTest {

    /**
     * A fresh stub server is started before each test and stopped after it. Tests read stub.server
     * for the events it recorded, and stop it to make the server unreachable.
     */
    @Rule
    public StubRule stub = new StubRule();

    /** The service that the menu started next, created; GPS_ACTIVE false starts SaveGPS before eventoTimer. */
    private static <T extends IntentService> T started(Class<T> type) {
        // getNextStartedService consumes the queue of started services, so each call takes the
        // next intent in the order the menu started them.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the service from that same intent but runs only onCreate. onHandleIntent is left
        // to loop(), so the test chooses the thread that runs it.
        return Robolectric.buildService(type, intent).create().get();
    }

    /**
     * Every loop thread a test started, so endLoops can stop them all. JUnit makes a new instance
     * for each test, so the list starts empty each time.
     */
    private final List<Thread> loops = new ArrayList<>();

    /** Runs a service's endless loop (its onHandleIntent) on a thread of its own. */
    private void loop(Runnable onHandleIntent) {
        Thread thread = new Thread(onHandleIntent);
        // Daemon, so a loop that outlives endLoops cannot keep the JVM from exiting.
        thread.setDaemon(true);
        // Throwing is how a loop is ended, so the empty handler keeps those exceptions from being
        // printed.
        thread.setUncaughtExceptionHandler((t, e) -> { });
        thread.start();
        loops.add(thread);
    }

    /**
     * Ends the loops: woken from their sleeps, their next pass reads a flag of another type and
     * throws, or (enviarBackup) tells that there is no network with a toast, off a looper, and throws.
     */
    @After
    public void endLoops() throws InterruptedException {
        // commit writes synchronously, so the new values are in place before the threads are woken
        // below.
        prefs().edit().putString("IN_SESSION", "fin").putString("COMPACTIONS", "fin").commit();
        offline();
        for (Thread loop : loops) {
            // The interrupt is repeated every 20 ms until the thread dies, so a loop that catches
            // one interrupt and sleeps again is woken again.
            while (loop.isAlive()) {
                loop.interrupt();
                loop.join(20);
            }
        }
    }

    @Test
    public void theGpsReportSendsEachFix() throws Exception {
        // Logging in through the screens leaves the TOKEN in preferences that the assertions
        // compare against.
        loggedIn(stub.server);
        SaveGPS service = started(SaveGPS.class);
        // The fix is set before the loop starts, so the first report already carries this
        // latitude.
        locate(4.61, -74.08);
        loop(() -> service.onHandleIntent(null));
        // The report is sent from another thread, so the test polls. await also idles the main
        // looper on each pass.
        await("the fix", () -> !stub.server.events("jsoncargargps").isEmpty());
        JSONObject event = stub.server.events("jsoncargargps").get(0);
        assertEquals("60", event.getString("id"));
        assertEquals(prefs().getString("TOKEN", ""), event.getString("token"));
        // The json payload is an array of one-field objects: the latitude at index 0 and the plate
        // at index 1.
        assertEquals("4.61", event.getJSONArray("json").getJSONObject(0).getString("GPS_latitud"));
        assertEquals(PLATE, event.getJSONArray("json").getJSONObject(1).getString("placa"));
    }

    /** The login's timer (here 0 minutes) paces the report. */
    @Test
    public void theCompactionReportRepeatsEveryTimerMinutes() throws Exception {
        // A timer of "0" makes the loop report with no pause, so two reports arrive well within
        // await's 15 s.
        stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONObject("jornada").put("timer", "0");
        loggedIn(stub.server);
        // SaveGPS's intent is taken only to reach eventoTimer's, since started() consumes them in
        // order. Its loop is not run here.
        started(SaveGPS.class);
        eventoTimer service = started(eventoTimer.class);
        // As the cycle menu leaves them after two compactions on the first route.
        prefs().edit().putInt("COMPACTIONS", 2).putInt("POS_CURRENT_ROUTE", 0).commit();
        loop(() -> service.onHandleIntent(null));
        // The check is for at least two, because with no pause the loop may have sent more by the
        // time the condition is read.
        await("two reports", () -> stub.server.events("jsoncompactaciones").size() >= 2);
        JSONObject event = stub.server.events("jsoncompactaciones").get(0);
        assertEquals("66", event.getString("id"));
        JSONArray json = event.getJSONArray("json");
        assertEquals(2, json.getJSONObject(0).getInt("compactaciones"));
        // R1 is the route at position 0 of the stub data's planned routes, which POS_CURRENT_ROUTE
        // points to.
        assertEquals("R1", json.getJSONObject(1).getString("id_ruta"));
        assertEquals(PLATE, json.getJSONObject(3).getString("placa"));
    }

    @Test
    public void eachServiceKeepsItsReportWhenItCantSendIt() throws Exception {
        loggedIn(stub.server);
        SaveGPS gps = started(SaveGPS.class);
        eventoTimer timer = started(eventoTimer.class);
        prefs().edit().putInt("COMPACTIONS", 1).putInt("POS_CURRENT_ROUTE", 0).commit();
        locate(4.61, -74.08);
        // The server can't be reached...
        stub.server.stop();
        loop(() -> gps.onHandleIntent(null));
        loop(() -> timer.onHandleIntent(null));
        // Exactly two rows: one per service, each after its first failed pass.
        await("both kept", () -> kept().countRegister() == 2);
        // ...or there is no network (both loops are asleep now).
        offline();
        // These are called directly on the test thread, one after the other, so their rows are
        // added in call order.
        gps.sendInformation();
        timer.sendInformation();
        List<String> events = keptEvents();
        assertEquals(4, events.size());
        // The first two rows came from two concurrent threads, so only their set is compared. The
        // last two came from sequential calls, so their order is checked too.
        assertEquals(Set.of("60;jsoncargargps", "66;jsoncompactaciones"), new HashSet<>(events.subList(0, 2)));
        assertEquals(List.of("60;jsoncargargps", "66;jsoncompactaciones"), events.subList(2, 4));
        // Row 2 is the GPS report kept while offline. Its info_json holds the payload that would
        // have been sent.
        assertEquals("4.61", kept().getAllRoutes().getJSONObject(2).getJSONArray("info_json").getJSONObject(0)
                .getString("GPS_latitud"));
    }

    /** enviarBackup's loop sends the pending backup's request; only a request that the server took is told sent. */
    @Test
    public void theBackupServiceSendsThePendingBackup() throws Exception {
        loggedIn(stub.server);
        // One pending event is seeded so the backup service has something to send.
        kept().saveEvent("60", "jsoncargargps", "[]");
        // Built without an intent, since this service is not taken from the menu's started
        // services.
        enviarBackup service = Robolectric.buildService(enviarBackup.class).create().get();
        loop(() -> service.onHandleIntent(null));
        // payload waits for exactly one jsonbackuppendiente event, which checks the loop's first
        // send before the direct call.
        assertEquals(PLATE, payload(stub.server, "jsonbackuppendiente").getJSONObject(1).getString("placa"));
        service.sendInformation();
        // The loop's request plus the one from the direct call.
        assertEquals(2, stub.server.events("jsonbackuppendiente").size());
        assertTrue(ShadowToast.showedToast("El backup pendiente fue enviado correctamente"));
        // The server can't be reached: the request is kept, and not told sent.
        ShadowToast.reset();
        stub.server.stop();
        service.sendInformation();
        // The seeded event stays in the store, and the failed backup request is kept after it as a
        // new row.
        assertEquals(List.of("60;jsoncargargps", "65;jsonbackuppendiente"), keptEvents());
        assertFalse(ShadowToast.showedToast("El backup pendiente fue enviado correctamente"));
    }
}
