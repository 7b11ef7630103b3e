/*
 * Drives the login from the launcher activity, with a JUnit rule that runs a stub server and
 * helpers from TestSupport. Each test checks what its path leaves in the preferences, in the
 * backup store and in the events the server records. Robolectric gives each test a fresh app, so
 * stored preferences and kept events do not carry over between tests.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import recursos.BackUpDataSource;

/** The login, from the manifest's launcher against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class A_LogInTest {

    @Rule
    public StubRule stub = new StubRule();

    /** The README's command runs this: the app starts from its launcher and logs in up to the menu. */
    @Test
    public void logsInWithAVehicleUpToTheMainMenu() throws Exception {
        assertNotNull(login());
        assertEquals(USER, prefs().getString("USER_ID", null));
        assertEquals("SIS_25", prefs().getString("SYSTEM", null));
        assertEquals(PLATE, prefs().getString("PLACA", null));
        assertEquals("101", prefs().getString("NUMERO_INTERNO", null));
        assertEquals(PLATE, truckInfo().getString("placa"));
        assertEquals("Carlos Andrés Pérez Gómez", prefs().getString("USER_NAME", null));
        assertTrue(prefs().getBoolean("SERVER_SYNC", false));
        assertTrue(prefs().getBoolean("IN_SESSION", false));
        assertTrue(prefs().getString("DATE", "").matches("\\d{4}-\\d{2}-\\d{2}"));
        String token = prefs().getString("TOKEN", "");
        assertFalse(token.isEmpty());
        // The tablet's data may arrive after the login returns, so the test waits for the stub to
        // record it before reading its token.
        await("the tablet's data", () -> !stub.server.events("enviar_datos_tablet").isEmpty());
        assertEquals(token, stub.server.events("enviar_datos_tablet").get(0).getString("token"));
    }

    @Test
    public void theVehicleSearchFiltersOnTheInternalNumber() {
        A_LoginOne vehicles = vehicleList();
        ListView list = vehicles.findViewById(R.id.ListTruck);
        SearchView search = vehicles.findViewById(R.id.searchView);
        assertEquals(2, list.getAdapter().getCount());
        // A plate fragment matches nothing, so the filter ignores plates; "20" then leaves only
        // the vehicle numbered 202.
        search.setQuery("XYZ", false);
        assertEquals(0, list.getAdapter().getCount());
        search.setQuery("20", false);
        assertEquals(1, list.getAdapter().getCount());
        // The position clicked is that of the filtered list.
        shadowOf(list).performItemClick(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Result code 2 is what the vehicle list returns to the login once the choice is
        // confirmed.
        assertEquals(2, shadowOf(vehicles).getResultCode());
        assertEquals("XYZ789", prefs().getString("PLACA", null));
        assertEquals("202", prefs().getString("NUMERO_INTERNO", null));
    }

    /** On a screen of density 2 the rows are drawn at the size of the lists' text, not twice as large. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void theVehicleRowsKeepTheListTextSize() {
        ListView list = vehicleList().findViewById(R.id.ListTruck);
        // The expected size is the dimension in pixels at this density, so a row scaled a second
        // time would fail the 0.01 tolerance.
        assertEquals(app().getResources().getDimension(R.dimen.texto_estandar_listas),
                ((TextView) list.getAdapter().getView(0, null, list)).getTextSize(), 0.01);
    }

    /** The login screen made again (the phone turned) while the vehicle list is open still keeps its user. */
    @Test
    public void theUserIsKeptWhenTheLoginIsMadeAgainDuringTheVehicleChoice() {
        grantPermissions();
        ActivityController<A_LogIn> controller = startApp();
        A_LogIn first = controller.get();
        type(first, R.id.txtUser, USER);
        type(first, R.id.txtPassword, PASSWORD);
        choose(first, R.id.systemSpinner, PRUEBAS);
        tap(first, "Ingresar");
        await("the vehicle list", () -> shadowOf(first).peekNextStartedActivityForResult() != null);
        A_LoginOne vehicles = nextForResult(first);
        // recreate() replaces the login while the vehicle list is open; the result then goes to
        // the new instance, which must still know the user.
        A_LogIn login = controller.recreate().get();
        pick(vehicles.findViewById(R.id.ListTruck), PLATE);
        answer(AlertDialog.BUTTON_POSITIVE);
        returnResult(login, vehicles);
        await("the main menu", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(USER, prefs().getString("USER_ID", null));
    }

    @Test
    public void resendsTheKeptEventsInOrderBeforeLoggingIn() throws Exception {
        BackUpDataSource kept = kept();
        // These are saved with the GPS event first, so the checks below show that the replay keeps
        // the storage order.
        kept.saveEvent("60", "jsoncargargps", "[{\"GPS_latitud\":\"4.61\"}]");
        kept.saveEvent("66", "jsoncompactaciones", "[{\"compactaciones\":2}]");
        login();
        List<JSONObject> events = stub.server.events();
        assertEquals("jsoncargargps", events.get(0).getString("metodo"));
        assertEquals("4.61", events.get(0).getJSONArray("json").getJSONObject(0).getString("GPS_latitud"));
        // The replay passes the system in the token's place.
        assertEquals("SIS_25", events.get(0).getString("token"));
        assertEquals("jsoncompactaciones", events.get(1).getString("metodo"));
        // No event is left in the store once the replay has run.
        assertEquals(0, kept.countRegister());
    }

    @Test
    public void keepsTheEventsAndFailsWhenTheServerCantBeReached() {
        BackUpDataSource kept = kept();
        kept.saveEvent("60", "jsoncargargps", "[]");
        // With the stub down every request fails, so the kept event must still be there
        // afterwards.
        stub.server.stop();
        A_LogIn login = loginForm(PRUEBAS, USER, PASSWORD);
        tap(login, "Ingresar");
        awaitToast(app().getString(R.string.alertInvalidos) + " o conexión demasiado inestable");
        assertEquals(1, kept.countRegister());
        // No activity was started for a result, so the vehicle list never opened.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
    }

    @Test
    public void asksForEveryFieldAndForANetwork() {
        A_LogIn login = loginForm(PRUEBAS, USER, "");
        tap(login, "Ingresar");
        assertAlert(R.string.alertEditTextEmpty);
        // Choosing "Ninguno" as the system counts as an empty field, just like the blank password
        // above.
        login = loginForm("Ninguno", USER, PASSWORD);
        tap(login, "Ingresar");
        assertAlert(R.string.alertEditTextEmpty);
        login = loginForm(PRUEBAS, USER, PASSWORD);
        offline();
        tap(login, "Ingresar");
        assertAlert(R.string.toastInternetFail);
        settle();
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        // No USER_ID means the login never got as far as storing the user.
        assertNull(prefs().getString("USER_ID", null));
    }

    @Test
    public void aWrongPasswordShowsTheLoginError() {
        // The form is complete, so the rejection comes from the server's answer and shows as a
        // toast, not an alert.
        A_LogIn login = loginForm(PRUEBAS, USER, "4321");
        tap(login, "Ingresar");
        awaitToast(app().getString(R.string.toastErrorLogin));
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertNull(prefs().getString("USER_ID", null));
    }

    private static A_LoginOne vehicleList() {
        A_LogIn login = loginForm(PRUEBAS, USER, PASSWORD);
        tap(login, "Ingresar");
        await("the vehicle list", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        return (A_LoginOne) nextForResult(login);
    }

    private static void assertAlert(int message) {
        // Compares the latest alert's text with the string resource, so the resource text can
        // change without breaking these tests.
        assertEquals(app().getString(message), shadowOf(latestAlert()).getMessage().toString());
    }
}
