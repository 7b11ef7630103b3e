/*
 * Robolectric tests for visualizar_backup, which lists the events kept in BackUpDataSource grouped
 * by method name. When the screen opens online, it resends those events to the server one at a
 * time in saved order, then uploads the photos queued under FOTOS_ALMACENADAS. keepThree seeds the
 * same three events for every test, and rows reads the list as "element count" strings. The tests
 * cover an offline phone, a successful send, a server that cannot be reached, and the
 * BANDERAUSOCONEXION flag, which blocks a second send until it is released.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import recursos.BackUpDataSource;

/** The pending backup, listed by element, sent one by one, then the queued photos. */
@RunWith(RobolectricTestRunner.class)
public class visualizar_backupTest {

    @Rule
    public StubRule stub = new StubRule();

    /**
     * Two events share a method and differ only in latitude, so grouping gives counts of 2 and 1,
     * and the third payload ("4.62") proves the saved order is kept.
     */
    private BackUpDataSource keepThree() {
        BackUpDataSource kept = kept();
        kept.saveEvent("60", "jsoncargargps", "[{\"GPS_latitud\":\"4.61\"}]");
        kept.saveEvent("66", "jsoncompactaciones", "[{\"compactaciones\":1}]");
        kept.saveEvent("60", "jsoncargargps", "[{\"GPS_latitud\":\"4.62\"}]");
        return kept;
    }

    /** The list's rows as "element count", as Listado_backup draws them. */
    private static List<String> rows(visualizar_backup screen) {
        ListView list = screen.findViewById(R.id.lsBackup);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build each row itself, so rows can be
            // read even if the list was never laid out.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.txtElemento) + " " + text(row, R.id.txtCantidad));
        }
        return rows;
    }

    /**
     * Opening the screen starts the send at once when the phone is online.
     */
    private static visualizar_backup open(B_MenuPrincipal menu) {
        tap(menu, "Ver backup");
        return next(menu);
    }

    @Test
    public void offlineTheKeptEventsAreListedByElementWithTheirCount() {
        B_MenuPrincipal menu = loggedIn(stub.server);
        BackUpDataSource kept = keepThree();
        // Going offline before the screen opens makes it refuse the send with a toast but still
        // list what is kept.
        offline();
        visualizar_backup screen = open(menu);
        assertEquals("No es posible el envio del Backup, por favor revise su conexion a internet",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("jsoncargargps 2", "jsoncompactaciones 1"), rows(screen));
        // Three events in total, while the list shows only two rows.
        assertEquals("3", text(screen.getWindow().getDecorView(), R.id.txtConteo));
        settle();
        // Even after pending work runs, all three events remain, so an offline open deletes
        // nothing.
        assertEquals(3, kept.countRegister());
    }

    @Test
    public void onlineTheyAreSentOneByOneThenTheQueuedPhotos() throws Exception {
        B_MenuPrincipal menu = loggedIn(stub.server);
        // The login has already sent events, so the backup's sends are found from this index on.
        int before = stub.server.events().size();
        BackUpDataSource kept = keepThree();
        File photo = new File(app().getFilesDir(), "novedad1.png");
        Files.write(photo.toPath(), "foto de la novedad".getBytes(StandardCharsets.UTF_8));
        // The queued photo records its file name, its local path and the server folder it must be
        // written to.
        JSONObject queued = new JSONObject().put("nombreImagen", "novedad1.png")
                .put("rutaImagen", photo.getPath()).put("rutaParaGuardar", "../archivos/Pruebas/");
        app().getSharedPreferences("MyPreferencesImagenes", Context.MODE_PRIVATE).edit()
                .putString("FOTOS_ALMACENADAS", new JSONArray().put(queued).toString()).commit();
        visualizar_backup screen = open(menu);
        View root = screen.getWindow().getDecorView();
        // The counter reads "3 - 3" only once the whole send has finished.
        await("the backup sent", () -> text(root, R.id.txtConteo).equals("3 - 3"));
        assertEquals(0, kept.countRegister());
        // One event is sent per kept record, in saved order, and none are merged.
        assertEquals(Arrays.asList("jsoncargargps", "jsoncompactaciones", "jsoncargargps"),
                methods(stub.server).subList(before, before + 3));
        JSONObject third = stub.server.events().get(before + 2);
        assertEquals("4.62", third.getJSONArray("json").getJSONObject(0).getString("GPS_latitud"));
        // Each resent event carries the current session TOKEN.
        assertEquals(prefs().getString("TOKEN", ""), third.getString("token"));
        assertTrue(rows(screen).isEmpty());
        assertEquals(View.GONE, root.findViewById(R.id.txtProcesando).getVisibility());
        // After the upload the photo queue is rewritten as an empty array, and the file lands at
        // rutaParaGuardar plus nombreImagen.
        assertEquals("[]", app().getSharedPreferences("MyPreferencesImagenes", Context.MODE_PRIVATE)
                .getString("FOTOS_ALMACENADAS", null));
        assertEquals("foto de la novedad",
                new String(stub.server.archivos().leer("../archivos/Pruebas/novedad1.png"), StandardCharsets.UTF_8));
    }

    @Test
    public void theSendStopsAndKeepsTheEventsWhenTheServerCantBeReached() {
        B_MenuPrincipal menu = loggedIn(stub.server);
        BackUpDataSource kept = keepThree();
        // With the server stopped, the send fails on its first event.
        stub.server.stop();
        visualizar_backup screen = open(menu);
        View root = screen.getWindow().getDecorView();
        await("the failure", () -> text(root, R.id.txtProcesando).equals("Ups! No tienes conexion, intenta nuevamente"));
        assertEquals(3, kept.countRegister());
        // The flag is lowered after the failure, so a later open can try again instead of being
        // blocked.
        assertFalse(prefs().getBoolean("BANDERAUSOCONEXION", true));
    }

    /** A send left running (the flag raised) is not repeated until three taps release the connection. */
    @Test
    public void aRunningSendIsNotRepeatedUntilTheConnectionIsReleased() {
        B_MenuPrincipal menu = loggedIn(stub.server);
        BackUpDataSource kept = keepThree();
        // Raising the flag makes the screen act as if a send were already running.
        prefs().edit().putBoolean("BANDERAUSOCONEXION", true).commit();
        visualizar_backup screen = open(menu);
        View root = screen.getWindow().getDecorView();
        assertEquals(View.VISIBLE, find(root, "Liberar conexión").getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.txtliberarConexion).getVisibility());
        tap(screen, "Liberar conexión");
        tap(screen, "Liberar conexión");
        // After two taps the toast counts down the taps still needed, and the third tap releases
        // the connection and starts the send.
        assertEquals("Faltan 1 toques para liberar conexion", ShadowToast.getTextOfLatestToast());
        settle();
        // Nothing has been sent yet, even after pending work runs.
        assertEquals(3, kept.countRegister());
        tap(screen, "Liberar conexión");
        await("the backup sent", () -> text(root, R.id.txtConteo).equals("3 - 3"));
        assertEquals(0, kept.countRegister());
    }
}
