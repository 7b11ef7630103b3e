/*
 * Robolectric tests of the working day: the operational inspection, the hour-meter and odometer
 * readings, starting the day and the cycle menu's route actions. They also cover creating an
 * alternate route and changing vehicle. Tests log in, reach screens through the shared helpers and
 * the stub server, and check both the recorded events and the preferences the app writes. Starting
 * the day needs a passed inspection with no failed critical item and a vehicle that is not in
 * maintenance. The cycle menu's actions need a started route.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

/** Vehicle data, operational inspection, starting the day, the cycle menu, routes, changing vehicle. */
@RunWith(RobolectricTestRunner.class)
public class DiaCicloTest {

    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    /**
     * Shortcut for most tests here: a fresh login with the default vehicle, taken on to the cycle
     * menu.
     */
    private E_MenuCiclo cycleMenu() {
        return TestSupport.cycleMenu(stub.server, login());
    }

    /**
     * Parses PLANNED_ROUTES anew on each call, so it shows the state after the latest action. An
     * absent key parses as an empty array, and any position then throws JSONException.
     */
    private static JSONObject route(int position) throws Exception {
        return new JSONArray(prefs().getString("PLANNED_ROUTES", "[]")).getJSONObject(position);
    }

    @Test
    public void passedInspectionLetsTheDayStartAfterTheReadings() throws Exception {
        B_MenuPrincipal menu = login();
        // The inspection sends its first item with cumple "SI", and truckInfo takes
        // nuevo_horometro 1200.
        Q_inspeccion_operacional inspection = inspect(stub.server, menu);

        assertTrue(inspection.isFinishing());
        assertTrue(prefs().getBoolean("INSPECCIONOPERACIONALREALIZADO", false));
        JSONObject sent = stub.server.events("inspeccion_operacional").get(0).getJSONArray("json").getJSONObject(0);
        assertEquals("SI", sent.getJSONArray("items").getJSONObject(0).getString("cumple"));
        assertEquals(1200, truckInfo().getInt("nuevo_horometro"));

        tap(menu, "Iniciar día");
        // Starting the day queries the vehicle state exactly once before the readings form opens.
        await("the readings", () -> shadowOf(menu).peekNextStartedActivity() != null);
        assertEquals(1, stub.server.events("json_retornar_estado_vehiculo").size());
        // The readings 1210 and 35020 land in truckInfo as salida_base_horometro and odometro. The
        // cycle menu then lists the two planned routes.
        D_RegistrarDatosVehiculo form = readings(menu, "1210", "35020");
        E_MenuCiclo cycle = next(form);
        assertEquals(1210, truckInfo().getInt("salida_base_horometro"));
        assertEquals(35020, truckInfo().getInt("odometro"));
        assertTrue(prefs().getBoolean("VALIDACIONVEHICULOOPERACIONAL", false));
        assertEquals(2, ((ListView) cycle.findViewById(R.id.lstRutas)).getAdapter().getCount());
    }

    @Test
    public void failedCriticalItemBlocksTheStartOfTheDay() throws Exception {
        B_MenuPrincipal menu = login();
        inspect(stub.server, menu, 1); // "Luces y direccionales", critical, fails

        tap(menu, "Iniciar día");
        // The refusal is only a toast: no activity starts and VALIDACIONVEHICULOOPERACIONAL stays
        // false.
        awaitToast("El vehículo no podrá iniciar día hasta que sea autorizado por el mecánico, debido a que genero"
                + " alerta en un aspecto crítico en la inspección preoperacional");
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(prefs().getBoolean("VALIDACIONVEHICULOOPERACIONAL", false));
    }

    @Test
    public void startDayRefusesWithoutInspectionAndInMaintenance() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Iniciar día");
        awaitToast("No ha registrado la inspección del vehículo. Por favor regístrela para Iniciar el día");
        // Without the inspection, the vehicle state is never queried.
        assertTrue(stub.server.events("json_retornar_estado_vehiculo").isEmpty());

        // With estado set to "3" in the server data, the start is refused with the maintenance
        // toast even after a passing inspection.
        stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONArray("vehiculos")
                .getJSONObject(0).put("estado", "3");
        inspect(stub.server, menu);
        tap(menu, "Iniciar día");
        awaitToast("El vehículo está en mantenimiento, deberá ser habilitado para continuar");
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void readingsFormAlertsOnAnEmptyField() {
        B_MenuPrincipal menu = login();
        tap(menu, "Inspección operacional");
        // An empty odometer leaves the form open with the alertEditTextEmpty message, and
        // DATOS_VEHICULO_VALIDO stays false.
        D_RegistrarDatosVehiculo form = readings(menu, "1200", "");

        assertEquals(form.getString(R.string.alertEditTextEmpty), shadowOf(latestAlert()).getMessage());
        assertFalse(form.isFinishing());
        assertFalse(prefs().getBoolean("DATOS_VEHICULO_VALIDO", false));
    }

    @Test
    public void cycleMenuStartsAndCleansRoutesCountsCompactionsAndRegistersTheBase() throws Exception {
        E_MenuCiclo cycle = cycleMenu();
        // Starting route 1 marks it iniciada. It also stores its position in POS_CURRENT_ROUTE,
        // its JSON in RUTA_SELECCIONADA and its type in TIPO_RUTA.
        startRoute(cycle, 1);
        await("the route start", () -> stub.server.events("iniciar_ruta").size() == 1);
        assertEquals("iniciada", route(1).getString("estado"));
        assertEquals(1, prefs().getInt("POS_CURRENT_ROUTE", -1));
        assertEquals("R2", new JSONObject(prefs().getString("RUTA_SELECCIONADA", "")).getString("id_ruta"));
        assertEquals("2", prefs().getString("TIPO_RUTA", ""));

        // Each tap counts one compaction, so two taps give COMPACTIONS 2.
        tap(cycle, "Compactación");
        tap(cycle, "Compactación");
        assertEquals(2, prefs().getInt("COMPACTIONS", 0));

        // Cleaning asks first. The finished route keeps ticket_pendiente true, and its id goes in
        // the second object of the limpiar_ruta json.
        tap(cycle, "Limpiar (finalizar) ruta");
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the route finish", () -> stub.server.events("limpiar_ruta").size() == 1);
        assertEquals("terminada", route(1).getString("estado"));
        assertTrue(route(1).getBoolean("ticket_pendiente"));
        assertEquals("R2", stub.server.events("limpiar_ruta").get(0).getJSONArray("json").getJSONObject(1).getString("id_ruta"));

        // NOTIFICAR_LLEGADABASE is set beforehand, so the test can see the base arrival turn it
        // false.
        prefs().edit().putBoolean("NOTIFICAR_LLEGADABASE", true).commit();
        tap(cycle, "Llegada a la base");
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the base arrival", () -> stub.server.events("llegada_base").size() == 1);
        assertFalse(prefs().getBoolean("NOTIFICAR_LLEGADABASE", true));
    }

    @Test
    public void cycleMenuOpensTheCycleScreens() {
        E_MenuCiclo cycle = cycleMenu();
        startRoute(cycle, 0);

        tap(cycle, "Relleno sanitario");
        // The landfill form is started for a result with request code 3. Peeking leaves it queued,
        // so the next line can still read its class.
        assertEquals(3, shadowOf(cycle).peekNextStartedActivityForResult().requestCode);
        assertEquals(G_formulario_Relleno.class.getName(), shadowOf(cycle).getNextStartedActivity().getComponent().getClassName());
        tap(cycle, "Clientes");
        Intent clients = shadowOf(cycle).getNextStartedActivity();
        assertEquals(F_Seleccionar_Cliente.class.getName(), clients.getComponent().getClassName());
        // The clients screen is started with an empty llamado extra.
        assertEquals("", clients.getStringExtra("llamado"));
        tap(cycle, "Inoperatividad");
        assertEquals(H_RegistrarInoperatividad.class.getName(), shadowOf(cycle).getNextStartedActivity().getComponent().getClassName());
        tap(cycle, "Transbordo");
        assertEquals(O_Transbordo_residuos.class.getName(), shadowOf(cycle).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cycleMenuRefusesWithoutAStartedRoute() throws Exception {
        E_MenuCiclo cycle = cycleMenu();
        // Without a started route, compaction shows an alert and counts nothing.
        tap(cycle, "Compactación");
        assertEquals("Debe iniciar una ruta", shadowOf(latestAlert()).getMessage());
        assertEquals(0, prefs().getInt("COMPACTIONS", 0));

        // Selecting route 0 does not start it. Cleaning is refused and the route stays inactiva.
        click(cycle, R.id.lstRutas, 0);
        tap(cycle, "Limpiar (finalizar) ruta");
        assertEquals("Solo se puede limpiar una ruta iniciada", shadowOf(latestAlert()).getMessage());
        assertEquals("inactiva", route(0).getString("estado"));
    }

    @Test
    public void createRouteAddsTheAlternateRouteToThePlannedOnes() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Crear ruta");
        I_CrearRuta create = next(menu);
        click(create, R.id.lstRutasAlternas, 0);
        answer(AlertDialog.BUTTON_POSITIVE);

        assertTrue(create.isFinishing());
        // The alternate route is appended after the two planned ones, at position 2, with type
        // alterna, state inactiva and no tickets.
        JSONObject created = route(2);
        assertEquals("A1", created.getString("id_ruta"));
        assertEquals("alterna", created.getString("tipo"));
        assertEquals("inactiva", created.getString("estado"));
        assertEquals(0, created.getJSONArray("tickets").length());
    }

    @Test
    public void createRouteIsNotOfferedToRespelCompanies() throws Exception {
        // With tipo_empresa Respel in the day data, the menu disables the create-route button.
        stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONObject("jornada")
                .put("tipo_empresa", "Respel");
        B_MenuPrincipal menu = login();
        assertFalse(menu.findViewById(R.id.btn_create_route).isEnabled());
    }

    /**
     * Starts route 0, opens the picker for a result with Metodo 1 and clicks a row. The
     * confirmation is left to each caller.
     */
    private D_Seleccionar_vehiculo changeVehicle(E_MenuCiclo cycle, int row) {
        startRoute(cycle, 0);
        tap(cycle, "Cambiar vehículo");
        D_Seleccionar_vehiculo picker = nextForResult(cycle);
        assertEquals(1, picker.getIntent().getIntExtra("Metodo", 0));
        click(picker, R.id.ListTruck, row);
        return picker;
    }

    @Test
    public void changeVehicleMovesTheSessionAndLogsOut() throws Exception {
        E_MenuCiclo cycle = cycleMenu();
        String token = prefs().getString("TOKEN", "");
        D_Seleccionar_vehiculo picker = changeVehicle(cycle, 1);
        // After the confirmation the picker finishes and its result goes to the cycle menu. The
        // server's session vehicle becomes XYZ789 and a logout follows.
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the vehicle change", picker::isFinishing);
        returnResult(cycle, picker);

        assertEquals("XYZ789", stub.server.sessionVehicle(token));
        await("the logout", () -> stub.server.events("cerrar_sesion").size() == 1);
        assertFalse(prefs().getBoolean("IN_SESSION", true));
        await("the login", () -> shadowOf(cycle).peekNextStartedActivity() != null);
        assertEquals(A_LogIn.class.getName(), shadowOf(cycle).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeVehicleRefusals() throws Exception {
        E_MenuCiclo cycle = cycleMenu();
        D_Seleccionar_vehiculo picker = changeVehicle(cycle, 0); // the vehicle in use
        assertEquals("No puedes cambiar al mismo vehiculo en el que estas!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // A vehicle that the server no longer has: the server refuses and the session goes on.
        stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONArray("vehiculos").remove(1);
        // The picker still shows row 1, so confirming it asks the server for a vehicle the server
        // no longer has.
        click(picker, R.id.ListTruck, 1);
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the vehicle change", picker::isFinishing);
        returnResult(cycle, picker);

        // The refused change shows an alert and records one cambiar_vehiculo event. The session
        // keeps PLATE and IN_SESSION stays true.
        assertEquals("No fue posible cambiar de vehículo, inténtelo nuevamente", shadowOf(latestAlert()).getMessage());
        assertEquals(1, stub.server.events("cambiar_vehiculo").size());
        assertEquals(PLATE, stub.server.sessionVehicle(prefs().getString("TOKEN", "")));
        assertTrue(prefs().getBoolean("IN_SESSION", false));
    }

    /** The connection lost once the change is confirmed: the picker says so and answers, and nothing changes. */
    @Test
    public void changeVehicleWithTheConnectionLostAfterTheConfirmation() throws Exception {
        E_MenuCiclo cycle = cycleMenu();
        D_Seleccionar_vehiculo picker = changeVehicle(cycle, 1);
        offline();
        // Besides offline, the wifi and mobile network infos are cleared, so neither network type
        // reports as available.
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The picker shows the no-connection toast and still finishes. The cycle menu then shows
        // the same failure alert as a server refusal, and no cambiar_vehiculo event was sent.
        awaitToast("No tienes conexión a internet, verificala para continuar.");
        await("the vehicle change", picker::isFinishing);
        returnResult(cycle, picker);
        assertEquals("No fue posible cambiar de vehículo, inténtelo nuevamente", shadowOf(latestAlert()).getMessage());
        assertTrue(stub.server.events("cambiar_vehiculo").isEmpty());
        assertTrue(prefs().getBoolean("IN_SESSION", false));
    }

    /** On a screen of density 2 the vehicles and the search are drawn at their text sizes, not twice as large. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void changeVehicleListKeepsItsTextSizes() {
        D_Seleccionar_vehiculo picker = changeVehicle(cycleMenu(), 0);
        ListView list = picker.findViewById(R.id.ListTruck);
        // getDimension already scales for density 2, so matching the drawn size shows the size is
        // applied once. The 0.01 tolerance absorbs float rounding.
        assertEquals(app().getResources().getDimension(R.dimen.texto_estandar_listas),
                ((TextView) list.getAdapter().getView(0, null, list)).getTextSize(), 0.01);
        // The search box has the platform id android:id/search_src_text, resolved at run time
        // through getIdentifier.
        TextView search = picker.findViewById(app().getResources().getIdentifier("android:id/search_src_text", null, null));
        assertEquals(app().getResources().getDimension(R.dimen.texto_estandar), search.getTextSize(), 0.01);
    }
}
