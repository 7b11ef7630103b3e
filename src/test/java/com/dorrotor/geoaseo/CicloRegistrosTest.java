/*
 * Robolectric tests of the cycle menu's inoperability and load-transfer screens against the stub
 * server. Each test reaches the cycle menu after a login, opens a screen with next, fills it and
 * taps, and confirms the dialog. It then reads the sent payload by event name and checks the flags
 * left in preferences. Inoperability keeps its state between start and end in INOPERABILITY and
 * MECHANICAL_ARRIVAL, so a reopened screen resumes it. The transfer moves CURRENT_STATE from 7 to
 * 8.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The cycle menu's records: the vehicle's inoperability and the load transfer to another vehicle. */
@RunWith(RobolectricTestRunner.class)
public class CicloRegistrosTest {

    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    @Test
    public void inoperabilityStartsWhereTheVehicleIsThenTheMechanicArrivesAndItEnds() throws Exception {
        E_MenuCiclo ciclo = cycleMenu(stub.server, login());
        // The position is set before the start, so the start record carries latitud "5.0703" and
        // longitud "-75.5138" as strings.
        locate(5.0703, -75.5138);
        tap(ciclo, "Inoperatividad");
        H_RegistrarInoperatividad screen = next(ciclo);
        choose(screen, R.id.spnMotivo, "Llanta pinchada");
        type(screen, R.id.txtDetail, "Llanta trasera derecha");
        tap(screen, "Iniciar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);

        // payload returns the event's json array. The start record is its first object, with id
        // "61", the chosen reason and the typed detail.
        JSONObject inicio = payload(stub.server, "jsoninoperatividadinicio").getJSONObject(0);
        assertEquals("61", inicio.getString("id"));
        assertEquals("Llanta pinchada", inicio.getString("motivo"));
        assertEquals("Llanta trasera derecha", inicio.getString("observacion"));
        assertEquals("5.0703", inicio.getString("latitud"));
        assertEquals("-75.5138", inicio.getString("longitud"));
        assertTrue(prefs().getBoolean("INOPERABILITY", false));

        // After the arrival MECHANICAL_ARRIVAL holds "Si" and the arrival button is disabled, so
        // the arrival can be registered only once per inoperability.
        tap(screen, "Llegada del mecánico");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Si", prefs().getString("MECHANICAL_ARRIVAL", ""));
        assertFalse(screen.findViewById(R.id.btnMechanicalArrival).isEnabled());

        tap(screen, "Finalizar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The end event, inoperatividad with id "6", repeats the reason, the mechanic's "Si" and
        // exactly the start time that the start event sent.
        JSONObject fin = payload(stub.server, "inoperatividad").getJSONObject(0);
        assertEquals("6", fin.getString("id"));
        assertEquals("Llanta pinchada", fin.getString("motivo"));
        assertEquals("Si", fin.getString("llegada_mecanico"));
        assertEquals(inicio.getString("hora_inicio_inoperatividad"), fin.getString("hora_inicio_inoperatividad"));
        // Ending clears INOPERABILITY and removes MECHANICAL_ARRIVAL outright, so contains is
        // false, not just an empty value.
        assertFalse(prefs().getBoolean("INOPERABILITY", true));
        assertFalse(prefs().contains("MECHANICAL_ARRIVAL"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRestNeedsNoMechanicAndTheReopenedScreenKeepsTheInoperability() throws Exception {
        E_MenuCiclo ciclo = cycleMenu(stub.server, login());
        tap(ciclo, "Inoperatividad");
        H_RegistrarInoperatividad screen = next(ciclo);
        choose(screen, R.id.spnMotivo, "Descanso");
        type(screen, R.id.txtDetail, "Pausa activa");
        tap(screen, "Iniciar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);
        // With the reason Descanso, the mechanic button is already disabled right after the start,
        // while finishing is allowed at once.
        assertFalse(screen.findViewById(R.id.btnMechanicalArrival).isEnabled());
        assertTrue(screen.findViewById(R.id.btnFinish).isEnabled());

        // Opening the screen again from the cycle menu restores the stored inoperability: start is
        // disabled, finish is enabled and the detail text is back.
        tap(ciclo, "Inoperatividad");
        H_RegistrarInoperatividad reopened = next(ciclo);
        assertFalse(reopened.findViewById(R.id.btnStart).isEnabled());
        assertTrue(reopened.findViewById(R.id.btnFinish).isEnabled());
        assertEquals("Pausa activa", text(reopened, R.id.txtDetail));

        tap(reopened, "Finalizar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The end sent from the reopened screen still carries the reason chosen on the first
        // screen.
        assertEquals("Descanso", payload(stub.server, "inoperatividad").getJSONObject(0).getString("motivo"));
    }

    /** XYZ789's login chooses no operator: both events still go out, with no operators. */
    @Test
    public void anInoperabilityWithNoWorkTeamIsSentWithNoOperators() throws Exception {
        // Logging in with XYZ789 leaves SELECTED_OPERATORS absent. The start and end events are
        // still sent, each with an empty operarios array.
        E_MenuCiclo ciclo = cycleMenu(stub.server, login(PRUEBAS, USER, PASSWORD, "XYZ789"));
        assertFalse(prefs().contains("SELECTED_OPERATORS"));
        tap(ciclo, "Inoperatividad");
        H_RegistrarInoperatividad screen = next(ciclo);
        tap(screen, "Iniciar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(screen, "Finalizar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(0, payload(stub.server, "jsoninoperatividadinicio").getJSONObject(0).getJSONArray("operarios").length());
        assertEquals(0, payload(stub.server, "inoperatividad").getJSONObject(0).getJSONArray("operarios").length());
        assertTrue(screen.isFinishing());
    }

    /** The route started before a logout is past the end of the next login's routes: both reports go without it. */
    @Test
    public void anInoperabilityAfterALoginWithFewerRoutesGoesWithoutARoute() throws Exception {
        // The readings 1300 and 36000 take the menu on to the cycle menu. In both payloads the
        // plate sits in the second object, after the record at index 0.
        B_MenuPrincipal menu = loginAgainWithFewerRoutes(stub.server);
        E_MenuCiclo ciclo = next(readings(menu, "1300", "36000"));
        tap(ciclo, "Inoperatividad");
        H_RegistrarInoperatividad screen = next(ciclo);
        tap(screen, "Iniciar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("XYZ789", payload(stub.server, "jsoninoperatividadinicio").getJSONObject(1).getString("placa"));

        tap(screen, "Finalizar inoperatividad");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("XYZ789", payload(stub.server, "inoperatividad").getJSONObject(1).getString("placa"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadTransferGoesToTheChosenVehicleAndEndsWithTheCurrentRoute() throws Exception {
        E_MenuCiclo ciclo = cycleMenu(stub.server, login());
        // Route 0 is started first. Its sheet H-501 is what the end payload later reports as
        // hoja_rec.
        startRoute(ciclo, 0);
        tap(ciclo, "Transbordo");
        O_Transbordo_residuos screen = next(ciclo);

        tap(screen, "Iniciar transbordo");
        D_Seleccionar_vehiculo vehicles = nextForResult(screen);
        // The picker opens here with Metodo 2. The vehicle change in DiaCicloTest opens it with 1.
        assertEquals(2, vehicles.getIntent().getIntExtra("Metodo", 0));
        ListView trucks = vehicles.findViewById(R.id.ListTruck);
        // Picking the vehicle in use shows a toast and keeps the picker open. Only a different
        // plate returns a result.
        pick(trucks, "ABC123");
        assertEquals("No puedes cambiar al mismo vehiculo en el que estas!", ShadowToast.getTextOfLatestToast());
        assertFalse(vehicles.isFinishing());
        pick(trucks, "XYZ789");
        returnResult(screen, vehicles);
        // ABC123 does not transmit its position: its readings come first.
        readings(screen, "1250", "5400");
        // The screen acts on the returned readings only when resumed. Then TRANSBORDO is true and
        // CURRENT_STATE is 7, while nothing has been sent yet.
        resume(screen);
        assertTrue(prefs().getBoolean("TRANSBORDO", false));
        assertEquals(7, prefs().getInt("CURRENT_STATE", 0));
        assertTrue(stub.server.events("transbordo_carga").isEmpty());

        // Finishing asks for readings again. transbordo_carga appears only after this second
        // readings-and-resume round, with id "19", the destination's plate and its internal number
        // 202.
        tap(screen, "Finalizar transbordo");
        answer(AlertDialog.BUTTON_POSITIVE);
        readings(screen, "1250", "5400");
        resume(screen);
        JSONObject fin = payload(stub.server, "transbordo_carga").getJSONObject(0);
        assertEquals("19", fin.getString("id"));
        assertEquals("XYZ789", fin.getString("vehiculo_destino_placa"));
        assertEquals("202", fin.getString("vehiculo_destino_interno"));
        assertEquals("H-501", fin.getString("hoja_rec"));
        // The start time sent is the one stored in FECHA_HORA_INICIO_TRANSBORDO when the transfer
        // began.
        assertEquals(prefs().getString("FECHA_HORA_INICIO_TRANSBORDO", ""), fin.getString("hora_inicio_transbordo"));
        assertFalse(prefs().getBoolean("TRANSBORDO", true));
        assertEquals(8, prefs().getInt("CURRENT_STATE", 0));
        assertTrue(screen.isFinishing());
    }
}
