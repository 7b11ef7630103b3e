package com.dorrotor.geoaseo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests share: the stub server, the user's taps, waiting for the app's threads, the login. */
public final class TestSupport {

    /** The system, user and vehicles of the stub server's data that the tests log in with. */
    public static final String PRUEBAS = "Pruebas";
    public static final String USER = "1010";
    public static final String PASSWORD = "1234";
    public static final String PLATE = "ABC123";

    private TestSupport() {
    }

    /** Starts the stub server, on the port that the app's URL strings name, for each test. */
    public static class StubRule extends ExternalResource {
        public StubServer server;

        @Override
        protected void before() throws Throwable {
            int port = new URL(app().getString(R.string.urlEventosGeoaseo)).getPort();
            server = new StubServer(port);
            server.start();
        }

        @Override
        protected void after() {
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
        return new JSONArray(prefs().getString("TRUCK_INFO", "[]")).getJSONObject(0);
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper and waits, up to 15 s, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads and the main looper run for a moment, for checks that nothing happened. */
    public static void settle() {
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

    /** Taps the view whose text or content description is the label, as the user would. */
    public static void tap(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull("no view labelled " + label, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())
                || label.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) {
            return root;
        }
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

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Selects the spinner's entry with that label. */
    public static void choose(Activity activity, int id, String label) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no entry " + label + " in spinner");
    }

    public static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the alert dialog on screen. */
    public static void answer(int which) {
        AlertDialog dialog = latestAlert();
        assertNotNull("no alert on screen", dialog);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts, as Android would, the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        return (T) launch(intent);
    }

    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that `from` started for a result; returns it with its request code. */
    public static Activity nextForResult(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no activity started for result by " + from.getClass().getSimpleName(), started);
        shadowOf(from).getNextStartedActivity();
        Activity child = launch(started.intent);
        pending = started;
        return child;
    }

    private static ShadowActivity.IntentForResult pending;

    /** Hands the result that `child` set back to `parent`, as Android does when the child finishes. */
    public static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(pending.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's launcher screen, started as the launcher starts it. */
    public static ActivityController<A_LogIn> startApp() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher activity", launch);
        return Robolectric.buildActivity(A_LogIn.class, launch).setup();
    }

    /** Logs in from the app's start with the stub server's test user and vehicle, up to the main menu. */
    public static B_MenuPrincipal login() {
        return login(PRUEBAS, USER, PASSWORD, PLATE);
    }

    public static B_MenuPrincipal login(String system, String user, String password, String plate) {
        grantPermissions();
        A_LogIn login = startApp().get();
        type(login, R.id.txtUser, user);
        type(login, R.id.txtPassword, password);
        choose(login, R.id.systemSpinner, system);
        tap(login, "Ingresar");
        await("the vehicle list", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        A_LoginOne vehicles = (A_LoginOne) nextForResult(login);
        pickVehicle(vehicles, plate);
        answer(AlertDialog.BUTTON_POSITIVE);
        returnResult(login, vehicles);
        await("the main menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login);
    }

    private static void pickVehicle(A_LoginOne vehicles, String plate) {
        android.widget.ListView list = vehicles.findViewById(R.id.ListTruck);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(plate)) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("vehicle " + plate + " not listed");
    }

    public static List<String> methods(StubServer server) {
        String[] names = new String[server.events().size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = server.events().get(i).optString("metodo");
        }
        return Arrays.asList(names);
    }
}
