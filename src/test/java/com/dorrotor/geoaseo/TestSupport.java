/*
 * Helpers that let the Robolectric tests drive the app as a user would and observe what it does.
 * The screen helpers find views by label or id, tap, type and answer dialogs, then idle the main
 * looper so the effects run before the next check. The activity helpers replay what Android does
 * with started intents and results. The login helpers chain these from the launcher screen through
 * the vehicle list to the main menu, the cycle menu or a started route. The rest read the
 * MyPreferences preferences, the stub server's events and the app's offline store, or set the
 * phone's network, position and installed apps.
 */
package com.dorrotor.geoaseo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import recursos.BackUpDataSource;
import stubserver.StubServer;

/** What the tests share: the stub server, the user's taps, waiting for the app's threads, the login, the phone. */
public final class TestSupport {

    /** The system, user and vehicles of the stub server's data that the tests log in with. */
    public static final String PRUEBAS = "Pruebas";
    public static final String USER = "1010";
    public static final String PASSWORD = "1234";
    public static final String PLATE = "ABC123";

    /**
     * Holds only static members and is never instantiated.
     */
    private TestSupport() {
    }

    /** Starts the stub server, on the port that the app's URL strings name, for each test. */
    public static class StubRule extends ExternalResource {
        /**
         * Public so tests reach it as stub.server. It is a new server for each test, and null
         * until before() runs.
         */
        public StubServer server;

        @Override
        protected void before() throws Throwable {
            // Only the port is taken from the app's own URL resource, so the app's requests reach
            // this server without any change to the app.
            int port = new URL(app().getString(R.string.urlEventosGeoaseo)).getPort();
            server = new StubServer(port);
            server.start();
        }

        @Override
        protected void after() {
            // Stopping after each test frees the port for the next test's server.
            server.stop();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    public static JSONObject truckInfo() throws Exception {
        // TRUCK_INFO holds a JSON array and its first element is returned. With no value stored,
        // the "[]" default makes getJSONObject(0) throw a JSONException.
        return new JSONArray(prefs().getString("TRUCK_INFO", "[]")).getJSONObject(0);
    }

    public static void grantPermissions() {
        // Granted up front, so the app finds these permissions already granted when it checks.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper and waits, up to 15 s, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        // A wall-clock deadline, because the awaited work runs on real threads and not on
        // Robolectric's scheduler.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first on each pass runs whatever the app's threads posted to the main looper,
            // such as toasts, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop. The condition has already
                // been read once after the deadline passed.
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt of the test thread ends the wait as a test failure instead of being
                // ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads and the main looper run for a moment, for checks that nothing happened. */
    public static void settle() {
        // Twenty rounds of about 25 ms, roughly half a second, then one last idle so work posted
        // near the end still runs.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void awaitToast(String text) {
        // String.valueOf turns a missing toast into "null", so with no toast shown the comparison
        // is false instead of throwing.
        await("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** Taps the view whose text or content description is the label, as the user would. */
    public static void tap(Activity activity, String label) {
        // The search starts at the decor view, so if two views share a label, the first one found
        // depth-first is tapped.
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no view labelled " + label, view);
        view.performClick();
        // performClick runs the listeners synchronously, and idling then runs what they posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View root, String label) {
        // && binds tighter than ||. Any view matches when its content description equals the
        // label, and a TextView also matches on its text. A null description compares as the empty
        // string.
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())
                || label.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
        // Depth-first, with children in index order. The first match wins, and null means no view
        // in the tree carries the label.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A missing id makes findViewById return null and setText throw. A view that is not a TextView
     * throws a ClassCastException.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        // getText returns a CharSequence, which may be styled, so String.valueOf gives its plain
        // text.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Selects the spinner's entry with that label. */
    public static void choose(Activity activity, int id, String label) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The item's string form must equal the label exactly, unlike pick, which matches on
            // contains.
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                // Idled so that anything the selection posted has run before choose returns.
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + label + " in spinner");
    }

    /** Taps the list's row at that position. */
    public static void click(Activity activity, int listId, int position) {
        // Uses the ListView's shadow so the item-click listener fires as for a real tap. The
        // position counts adapter rows.
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list's row whose text contains the label. */
    public static void pick(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on contains, so the first row whose text merely includes the label is taken,
            // for example a row that holds a plate among other fields.
            if (String.valueOf(list.getAdapter().getItem(i)).contains(label)) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + label);
    }

    /** The list's rows as text. */
    public static List<String> rows(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        List<String> rows = new ArrayList<>();
        // A list with no adapter yields an empty list instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    public static AlertDialog latestAlert() {
        // Null when no dialog has been shown. It throws a ClassCastException if the latest dialog
        // is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the alert dialog on screen. */
    public static void answer(int which) {
        AlertDialog dialog = latestAlert();
        assertNotNull("no alert on screen", dialog);
        // which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as Android would, the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // Consumes the recorded intent, so the next call sees the one started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        return (T) launch(intent);
    }

    public static Activity launch(Intent intent) {
        try {
            // The class comes from the intent's component, so the intent must be explicit. An
            // implicit intent has no component, and getComponent() then returns null.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible, so the activity returned
            // is on screen.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that `from` started for a result. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T nextForResult(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no activity started for result by " + from.getClass().getSimpleName(), started);
        // A start for result is also recorded as a plain started activity, so it is taken off as
        // well. Otherwise a later next() would launch the same screen again.
        shadowOf(from).getNextStartedActivity();
        return (T) launch(started.intent);
    }

    /** Hands the result that `child` set back to `parent`, as Android does when the child finishes. */
    public static void returnResult(Activity parent, Activity child) {
        // child.getIntent() is the intent the parent started it with, which lets receiveResult
        // match the parent's pending request.
        result(parent, child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The activity started with `request` answers: Android pauses `parent`, hands it the result and resumes it. */
    public static void result(Activity parent, Intent request, int code, Intent data) {
        // Pause, result, then resume follows the order in which Android delivers onActivityResult.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
        shadowOf(parent).receiveResult(request, code, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Back on `activity` after the screen that it opened finished, as Android resumes it. */
    public static void resume(Activity activity) {
        // Pausing and resuming again runs the activity's onResume logic a second time, as when a
        // screen opened above it closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's launcher screen, started as the launcher starts it. */
    public static ActivityController<A_LogIn> startApp() {
        // The assertion fails if no activity declares the launcher category. The activity built
        // from the intent is always A_LogIn.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher activity", launch);
        return Robolectric.buildActivity(A_LogIn.class, launch).setup();
    }

    /** The launcher's login screen, filled in. */
    public static A_LogIn loginForm(String system, String user, String password) {
        // Permissions come first, so they are in place before the screen is set up.
        grantPermissions();
        A_LogIn login = startApp().get();
        type(login, R.id.txtUser, user);
        type(login, R.id.txtPassword, password);
        // choose fails the test when the spinner has no entry with this label.
        choose(login, R.id.systemSpinner, system);
        return login;
    }

    /** Logs in from the app's start with the stub server's test user and vehicle, up to the main menu. */
    public static B_MenuPrincipal login() {
        return login(PRUEBAS, USER, PASSWORD, PLATE);
    }

    /** Logs in to the data's Respel company (Tecniamsa) with its user and vehicle. */
    public static B_MenuPrincipal respelLogin() {
        return login("Tecniamsa Respel", "2020", "1234", "TEC456");
    }

    public static B_MenuPrincipal login(String system, String user, String password, String plate) {
        A_LogIn login = loginForm(system, user, password);
        tap(login, "Ingresar");
        // peek does not consume the intent, so nextForResult can still take it once the vehicle
        // list has been started.
        await("the vehicle list", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        A_LoginOne vehicles = nextForResult(login);
        pick(vehicles.findViewById(R.id.ListTruck), plate);
        // Picking a vehicle row opens a confirmation dialog, and the positive button accepts it.
        answer(AlertDialog.BUTTON_POSITIVE);
        // The vehicle list's result goes back to the login screen, after which the test waits for
        // the main menu to be started.
        returnResult(login, vehicles);
        await("the main menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login);
    }

    /** Logs in, and waits until the events that the login and the menu send have reached the server. */
    public static B_MenuPrincipal loggedIn(StubServer server) {
        B_MenuPrincipal menu = login();
        // containsAll ignores order and duplicates, so each of the three method names only needs
        // to appear at least once.
        await("the login's events", () -> methods(server).containsAll(
                List.of("operarios_select", "enviar_datos_tablet", "json_tecni_informacion_vehiculo")));
        return menu;
    }

    /** Fills and saves the vehicle's readings form that `from` opened. */
    public static D_RegistrarDatosVehiculo readings(Activity from, String hours, String km) {
        D_RegistrarDatosVehiculo form = next(from);
        type(form, R.id.txtHorometro, hours);
        type(form, R.id.txtOdometro, km);
        tap(form, "Guardar");
        return form;
    }

    /** The readings, then, back on the menu, the operational inspection with all its rows passed but the failing ones (in order). */
    public static Q_inspeccion_operacional inspect(StubServer server, B_MenuPrincipal menu, int... failing) {
        tap(menu, "Inspección operacional");
        // Saving the readings is expected to finish the form, and the assertion checks that it
        // did.
        assertTrue(readings(menu, "1200", "35000").isFinishing());
        // The menu is resumed after the form closes, as Android would, before its next started
        // activity is taken.
        resume(menu);
        Q_inspeccion_operacional inspection = next(menu);
        for (int row = 0; row < ((ListView) inspection.findViewById(R.id.lstInspeccion)).getCount(); row++) {
            // binarySearch needs failing sorted ascending, and a negative result means the row is
            // not in it, so that row is clicked. For example, failing {2} clicks every row except
            // row 2.
            if (Arrays.binarySearch(failing, row) < 0) {
                click(inspection, R.id.lstInspeccion, row);
            }
        }
        tap(inspection, "Guardar inspección");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Exactly one inspection event. A second one would keep the condition false until await
        // times out.
        await("the inspection", () -> server.events("inspeccion_operacional").size() == 1);
        return inspection;
    }

    /**
     * From the main menu to the cycle menu as the day starts: the inspection with every item passing
     * (the companies whose menu offers none have it marked by the start of the day), "Iniciar día",
     * the server's vehicle state, the readings.
     */
    public static E_MenuCiclo cycleMenu(StubServer server, B_MenuPrincipal menu) {
        // The inspection runs only when its button is enabled on this menu.
        if (menu.findViewById(R.id.btn_operational_inspection).isEnabled()) {
            inspect(server, menu);
        }
        tap(menu, "Iniciar día");
        await("the readings", () -> shadowOf(menu).peekNextStartedActivity() != null);
        // The readings form is started by the menu, and the cycle menu is then taken from the
        // form's own started activities.
        return next(readings(menu, "1300", "36000"));
    }

    /** Chooses the cycle menu's route at that row and starts it. */
    public static void startRoute(E_MenuCiclo cycle, int row) {
        click(cycle, R.id.lstRutas, row);
        tap(cycle, "Iniciar ruta");
        // Starting a route opens a confirmation dialog, and the positive button accepts it.
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The second route started, the logout, that route taken out of the server's data, and the login
     * again (XYZ789) up to the start of its day, its readings form opened: POS_CURRENT_ROUTE is left
     * past the end of the new day's routes.
     */
    public static B_MenuPrincipal loginAgainWithFewerRoutes(StubServer server) throws Exception {
        B_MenuPrincipal first = login();
        startRoute(cycleMenu(server, first), 1);
        tap(first, "Cerrar sesión");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waits until the first menu is finishing after the confirmed logout.
        await("the logout", first::isFinishing);
        // Drops the intents left over from the first session, so later next calls see only the new
        // login's screens.
        shadowOf(first).clearNextStartedActivities();
        server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONObject("jornada")
                .getJSONArray("rutas_planeadas").remove(1);
        B_MenuPrincipal menu = login(PRUEBAS, USER, PASSWORD, "XYZ789");
        tap(menu, "Iniciar día");
        // Returns with the readings form started but not launched, so the caller decides how to go
        // on.
        await("the readings", () -> shadowOf(menu).peekNextStartedActivity() != null);
        return menu;
    }

    /** The Respel company's requests ("Clientes" of the cycle menu), with the route at that row started. */
    public static F_Seleccionar_Cliente respelClients(StubServer server, int route) {
        // route is a row index into the cycle menu's route list.
        E_MenuCiclo cycle = cycleMenu(server, respelLogin());
        startRoute(cycle, route);
        tap(cycle, "Clientes");
        return next(cycle);
    }

    public static List<String> methods(StubServer server) {
        String[] names = new String[server.events().size()];
        for (int i = 0; i < names.length; i++) {
            // optString gives "" for an event with no metodo, so such events appear as empty
            // names.
            names[i] = server.events().get(i).optString("metodo");
        }
        return Arrays.asList(names);
    }

    /** The payload of the only event with that method that the server stored, once it arrives. */
    public static JSONArray payload(StubServer server, String metodo) throws Exception {
        await("the event " + metodo, () -> !server.events(metodo).isEmpty());
        // Fails if more than one event with this method has arrived by the time the first one is
        // seen.
        assertEquals(1, server.events(metodo).size());
        return server.events(metodo).get(0).getJSONArray("json");
    }

    /** The app's offline store of events. */
    public static BackUpDataSource kept() {
        // Each call opens a new data source on the application context.
        BackUpDataSource kept = new BackUpDataSource(app());
        kept.open();
        return kept;
    }

    /** The events in the offline store, in order, as "id;metodo". */
    public static List<String> keptEvents() {
        JSONArray rows = kept().getAllRoutes();
        List<String> events = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Each row's "event" field is its id and method joined by ';', so id "60" with
            // jsoncargargps reads "60;jsoncargargps".
            events.add(rows.optJSONObject(i).optString("event"));
        }
        return events;
    }

    public static void offline() {
        // With no active network info, any connectivity check finds no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The phone's last known position. */
    public static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time and is not left at zero.
        location.setTime(System.currentTimeMillis());
        // The provider is enabled as well as given a last known location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** An outside app (the camera, the barcode scanner) installed for the intent's action. */
    public static void install(String action, String packageName) {
        // The activity class name is built from the package name; only its intent filter matters
        // when the action is resolved.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Android requires CATEGORY_DEFAULT in a filter for implicit intents passed to
        // startActivity to match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(app, filter);
    }

    /** A camera app on the phone. */
    public static void cameraInstalled() throws Exception {
        // FileProvider keeps the roots of its paths (under each test's own storage folder) in a
        // static cache that outlives the test: emptied, it reads this test's folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // setAccessible lets reflection read the private static field.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        install(MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera");
    }

    /** The camera that `screen` opened takes a picture into the file it was given, through the FileProvider, and returns. */
    public static void takePicture(Activity screen) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the camera was not opened", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // EXTRA_OUTPUT is the content URI the screen asked the camera to write the picture to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.sigma.geoaseo.provider", output.getAuthority());
        // The provider's path "picupload" is the folder picupload/ of the external storage (file_paths.xml).
        File picture = new File(Environment.getExternalStorageDirectory(), output.getPath());
        // Writes an all-black 800 by 900 RGB JPEG at that file, so the screen finds a real image
        // there.
        ImageIO.write(new BufferedImage(800, 900, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // Returns RESULT_OK with no data intent, because the picture is in the EXTRA_OUTPUT file
        // and not in the result.
        result(screen, camera.intent, Activity.RESULT_OK, null);
    }
}
