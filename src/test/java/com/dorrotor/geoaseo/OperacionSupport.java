package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.app;
import static com.dorrotor.geoaseo.TestSupport.await;
import static com.dorrotor.geoaseo.TestSupport.next;
import static com.dorrotor.geoaseo.TestSupport.tap;
import static com.dorrotor.geoaseo.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import stubserver.StubServer;

/** What the tests of the cycle's and the menu's records share: devices, readings, events. */
final class OperacionSupport {

    private OperacionSupport() {
    }

    /**
     * The cycle menu after the login. The day's start (B_MenuPrincipal.startDay) opens it once the
     * stub server answers event 67 with the vehicle's state, which it does not on this branch yet
     * (issue 5): the menu is opened here as iniciarDiaEvento opens it.
     */
    static E_MenuCiclo cycleMenu() {
        B_MenuPrincipal menu = TestSupport.login();
        return Robolectric.buildActivity(E_MenuCiclo.class, new Intent(menu, E_MenuCiclo.class)).setup().get();
    }

    /** Starts, as Android would, the activity that `from` started last; the test drives its lifecycle. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> started(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Fills and saves the vehicle's readings that `from` asked for, then `back` comes to the front again. */
    static void readings(Activity from, ActivityController<?> back) {
        back.pause();
        D_RegistrarDatosVehiculo datos = next(from);
        type(datos, R.id.txtHorometro, "1250");
        type(datos, R.id.txtOdometro, "5400");
        tap(datos, "Guardar");
        back.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list's row whose text contains the label. */
    static void pick(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(label)) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + label);
    }

    /** The payload of the only event with that method that the server stored, once it arrives. */
    static JSONArray payload(StubServer server, String metodo) throws Exception {
        await("the event " + metodo, () -> !server.events(metodo).isEmpty());
        assertEquals(1, server.events(metodo).size());
        return server.events(metodo).get(0).getJSONArray("json");
    }

    /** The phone's last known position. */
    static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A camera app on the phone. */
    static void cameraInstalled() throws Exception {
        // FileProvider keeps the roots of its paths (under each test's own storage folder) in a
        // static cache that outlives the test: emptied, it reads this test's folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The camera that `screen` opened takes a picture into the file it was given and returns. */
    static void takePicture(Activity screen) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the camera was not opened", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.sigma.geoaseo.provider", output.getAuthority());
        // The provider's path "picupload" is the folder picupload/ of the external storage (file_paths.xml).
        File picture = new File(Environment.getExternalStorageDirectory(), output.getPath());
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
