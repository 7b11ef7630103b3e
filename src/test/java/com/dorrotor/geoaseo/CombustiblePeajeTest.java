/*
 * Robolectric tests of the fuel and toll records started from the main menu, checked against the
 * stub server. With ABC123 the menu opens the hand-filled form. Its save is confirmed and then
 * followed by readings and a resume before comprar_combustible is sent. With XYZ789 the menu asks
 * first and opens the chip screen, whose end event takes its odometer from earlier readings. Each
 * test checks the sent json array by position and the combustible flag kept in truckInfo.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu's records of fuel (by hand or by chip) and tolls. */
@RunWith(RobolectricTestRunner.class)
public class CombustiblePeajeTest {

    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    @Test
    public void fuelByHandIsSentWithTheRouteAndMarksTheTruck() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Combustible");
        K_RegistrarCombustible screen = next(menu);
        choose(screen, R.id.spinner_microrutas, "Ruta Norte");
        type(screen, R.id.txtTicket, "T-7781");
        type(screen, R.id.txtGallons, "35.5");
        type(screen, R.id.txtProvider, "Estación La 19");
        type(screen, R.id.txtCost, "420000");
        tap(screen, "Guardar");
        answer(AlertDialog.BUTTON_POSITIVE);
        // ABC123 does not transmit its position: its readings come first.
        readings(screen, "1250", "5400");
        // The purchase goes out only after the readings are entered and the screen is resumed.
        resume(screen);

        // The json array holds the id at index 0, the combustible flag "true" at index 1 and the
        // purchase at index 2. tipo_combustible ACPM and codigo_microruta MR-102 are not typed in
        // the form.
        JSONArray sent = payload(stub.server, "comprar_combustible");
        assertEquals("4", sent.getJSONObject(0).getString("id"));
        assertEquals("true", sent.getJSONObject(1).getString("combustible"));
        JSONObject compra = sent.getJSONObject(2);
        assertEquals("T-7781", compra.getString("ticket"));
        assertEquals("35.5", compra.getString("galones"));
        assertEquals("Estación La 19", compra.getString("proveedor"));
        assertEquals("420000", compra.getString("valor"));
        assertEquals("ACPM", compra.getString("tipo_combustible"));
        assertEquals("MR-102", compra.getString("codigo_microruta"));
        assertEquals("true", truckInfo().getString("combustible"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fuelFormRefusesEmptyFieldsAndMoreThan200Gallons() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Combustible");
        K_RegistrarCombustible screen = next(menu);
        type(screen, R.id.txtTicket, "T-1");
        type(screen, R.id.txtCost, "1000");
        tap(screen, "Guardar");
        // With only ticket and cost filled, the form refuses with an alert before any
        // confirmation.
        assertEquals("Todos los campos son obligatorios", shadowOf(latestAlert()).getMessage().toString());

        // 200.5 is over the limit. A lone dot gets the same gallons message, and 200 itself passes
        // on to the confirmation.
        type(screen, R.id.txtGallons, "200.5");
        tap(screen, "Guardar");
        assertEquals("El numero de galones debe ser menor o igual a 200 !", shadowOf(latestAlert()).getMessage().toString());
        type(screen, R.id.txtGallons, ".");
        tap(screen, "Guardar");
        assertEquals("El numero de galones debe ser menor o igual a 200 !", shadowOf(latestAlert()).getMessage().toString());

        // The provider was never typed here, yet the form still reaches the confirmation, so the
        // provider is not among the fields the empty check demands.
        type(screen, R.id.txtGallons, "200");
        tap(screen, "Guardar");
        assertEquals("¿Desea guardar la información?", shadowOf(latestAlert()).getTitle().toString());
        // The confirmation is left unanswered. After settle nothing has been sent and truckInfo
        // has no combustible key.
        settle();
        assertTrue(stub.server.events("comprar_combustible").isEmpty());
        assertFalse(truckInfo().has("combustible"));
    }

    @Test
    public void fuelByChipSendsItsStartAndEndWithTheReadings() throws Exception {
        B_MenuPrincipal menu = login(PRUEBAS, USER, PASSWORD, "XYZ789");
        // The day's readings, taken before the inspection, give the odometer that the chip reports.
        tap(menu, "Inspección operacional");
        readings(menu, "880", "12040");

        tap(menu, "Combustible");
        // For XYZ789 the menu asks before opening the chip screen, and the screen's start button
        // is disabled when it opens.
        answer(AlertDialog.BUTTON_POSITIVE);
        K_RegistrarCombustible_Chip screen = next(menu);
        assertFalse(screen.findViewById(R.id.imgButtonInicioCombustible).isEnabled());
        tap(screen, "Fin de combustible");
        answer(AlertDialog.BUTTON_POSITIVE);

        JSONArray sent = payload(stub.server, "comprar_combustible");
        assertEquals("combustible_chip", sent.getJSONObject(0).getString("metodo"));
        JSONObject chip = sent.getJSONObject(1);
        assertEquals("XYZ789", chip.getString("placa"));
        assertEquals("12040", chip.getString("odometro"));
        assertEquals("1010", chip.getString("cedula_conductor"));
        // The start and end times are compared as strings. That ordering matches time order only
        // while both share one fixed-width format.
        assertTrue(chip.getString("fecha_inicio_combustible").compareTo(chip.getString("fecha_fin_combustible")) <= 0);
        assertEquals("true", truckInfo().getString("combustible"));
        assertTrue(screen.isFinishing());
    }

    /** The alternate route that "Crear ruta" added has no code of its own. */
    @Test
    public void fuelOnAnAlternateRouteIsSentWithItsName() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Crear ruta");
        I_CrearRuta create = next(menu);
        // Choosing row 0 of the alternate routes and confirming adds Ruta Alterna Sur to the route
        // spinner of the fuel form.
        click(create, R.id.lstRutasAlternas, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(menu, "Combustible");
        K_RegistrarCombustible screen = next(menu);
        choose(screen, R.id.spinner_microrutas, "Ruta Alterna Sur");
        type(screen, R.id.txtTicket, "T-9");
        type(screen, R.id.txtGallons, "20");
        type(screen, R.id.txtCost, "240000");
        tap(screen, "Guardar");
        answer(AlertDialog.BUTTON_POSITIVE);
        readings(screen, "1250", "5400");
        resume(screen);

        JSONObject compra = payload(stub.server, "comprar_combustible").getJSONObject(2);
        assertEquals("T-9", compra.getString("ticket"));
        assertEquals("Ruta Alterna Sur", compra.getString("nombre_microruta"));
        // Having no code, the alternate route is sent by its name, with codigo_microruta as an
        // empty string.
        assertEquals("", compra.getString("codigo_microruta"));
    }

    /**
     * Sends a key down and a key up, as a real press delivers, then idles the main looper. Any
     * dialog the key opens is then showing before the test looks at latestAlert.
     */
    private static void press(Activity screen, int key) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Before the day's readings the truck has no odometer: nothing is sent; the back key asks before leaving. */
    @Test
    public void fuelByChipWithoutTheOdometerIsNotSentAndBackAsksFirst() throws Exception {
        B_MenuPrincipal menu = login(PRUEBAS, USER, PASSWORD, "XYZ789");
        tap(menu, "Combustible");
        answer(AlertDialog.BUTTON_POSITIVE);
        K_RegistrarCombustible_Chip screen = next(menu);
        tap(screen, "Fin de combustible");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Without earlier readings the end fails with a toast, nothing is sent and the screen
        // stays open.
        awaitToast("No fue posible registrar el combustible");
        settle();
        assertTrue(stub.server.events("comprar_combustible").isEmpty());
        assertFalse(truckInfo().has("combustible"));
        assertFalse(screen.isFinishing());

        AlertDialog shown = latestAlert();
        // Volume-up leaves the same dialog in front, so only the back key brings the leave
        // question, and confirming it finishes the screen.
        press(screen, KeyEvent.KEYCODE_VOLUME_UP);
        assertSame(shown, latestAlert());
        press(screen, KeyEvent.KEYCODE_BACK);
        assertEquals("¿Desea finalizar sin registrar combustible?", shadowOf(latestAlert()).getTitle().toString());
        assertFalse(screen.isFinishing());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    /** The route started before a logout is past the end of the next login's routes: the chip goes without a sheet. */
    @Test
    public void fuelByChipAfterALoginWithFewerRoutes() throws Exception {
        B_MenuPrincipal menu = loginAgainWithFewerRoutes(stub.server);
        readings(menu, "880", "12040");
        tap(menu, "Combustible");
        answer(AlertDialog.BUTTON_POSITIVE);
        K_RegistrarCombustible_Chip screen = next(menu);
        tap(screen, "Fin de combustible");
        answer(AlertDialog.BUTTON_POSITIVE);

        JSONObject chip = payload(stub.server, "comprar_combustible").getJSONObject(1);
        assertEquals("12040", chip.getString("odometro"));
        // The sheet is sent as an empty string under hoja rather than left out, while the odometer
        // still comes from the readings.
        assertEquals("", chip.getString("hoja"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tollIsSentWithTheChosenBooth() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Peaje");
        L_RegistrarPeaje screen = next(menu);
        ListView booths = screen.findViewById(R.id.lstCasetas);
        // The stub data lists two booths. Saving with none chosen is refused with an alert.
        assertEquals(2, booths.getAdapter().getCount());
        tap(screen, "Guardar");
        assertEquals("Debe seleccionar una caseta de peaje", shadowOf(latestAlert()).getMessage().toString());

        pick(booths, "Peaje Sur");
        tap(screen, "Guardar");
        answer(AlertDialog.BUTTON_POSITIVE);
        // registrar_peaje carries the booth and a non-empty event time in its first object and the
        // plate in its second.
        JSONArray sent = payload(stub.server, "registrar_peaje");
        assertEquals("15", sent.getJSONObject(0).getString("id"));
        assertEquals("Peaje Sur", sent.getJSONObject(0).getString("caseta"));
        assertFalse(sent.getJSONObject(0).getString("fecha_hora_evento").isEmpty());
        assertEquals("ABC123", sent.getJSONObject(1).getString("placa"));
        assertTrue(screen.isFinishing());
    }
}
