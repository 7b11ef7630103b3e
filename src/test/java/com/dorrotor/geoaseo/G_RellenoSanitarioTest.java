/*
 * Drives the landfill screen G_formulario_Relleno, opened from the cycle menu, with two vehicles.
 * SCALE_PLATE runs with GPS_ACTIVE: it skips the readings form and leaves with a scale event and
 * no ticket screen. PLATE fills readings on entry and exit and then reaches G_TicketRelleno to
 * record or look up its weigh ticket. Helpers keep the screens in ciclo and relleno and must run
 * in order: cycleMenu, startRoute, openLandfill, then enter and the exit. Checks wait for the stub
 * server's events by name and read their payloads, PLANNED_ROUTES and the landfill flags in
 * preferences, or the screens' results, buttons and icons.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import recursos.Utilities;

/** The landfill from the cycle menu: entry, exit with its weigh ticket or the scale, final disposal. */
@RunWith(RobolectricTestRunner.class)
public class G_RellenoSanitarioTest {

    @Rule public TestSupport.StubRule stub = new TestSupport.StubRule();

    /** The data's vehicle that transmits and integrates the scale; PLATE does neither. */
    private static final String SCALE_PLATE = "XYZ789";

    /**
     * ciclo is set by cycleMenu and must exist before openLandfill. relleno is set there and read
     * by readings, enter, exitTicket and assertResult3.
     */
    private E_MenuCiclo ciclo;
    private G_formulario_Relleno relleno;

    /** Logs in with the vehicle and starts the day up to the cycle menu. */
    private void cycleMenu(String plate) {
        ciclo = TestSupport.cycleMenu(stub.server, login(PRUEBAS, USER, PASSWORD, plate));
    }

    private G_formulario_Relleno openLandfill() {
        tap(ciclo, "Relleno sanitario");
        // The landfill is started for a result with request code 3.
        assertEquals(3, shadowOf(ciclo).peekNextStartedActivityForResult().requestCode);
        relleno = nextForResult(ciclo);
        return relleno;
    }

    /** The vehicle's landfill screen, opened with the first route started. */
    private G_formulario_Relleno landfill(String plate) {
        cycleMenu(plate);
        startRoute(ciclo, 0);
        return openLandfill();
    }

    /** Fills the readings form that the landfill opened; the landfill comes back to the front. */
    private void readings() {
        TestSupport.readings(relleno, "1200", "45000");
        resume(relleno);
    }

    /** Enters the landfill, with the readings first when the vehicle does not transmit. */
    private void enter() {
        // Events are counted before the tap so the wait asks for exactly one more. This also holds
        // for a second entry in the same test.
        int before = stub.server.events("jsonciclorellenoinicio").size();
        tap(relleno, "Entrada al relleno");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Only a vehicle without GPS_ACTIVE gets the readings form. Its entry is sent once the
        // landfill resumes after the readings.
        if (!prefs().getBoolean("GPS_ACTIVE", false)) {
            readings();
        }
        await("the landfill entry", () -> stub.server.events("jsonciclorellenoinicio").size() == before + 1);
    }

    /** The vehicle PLATE, in the landfill with the first route started, on its exit's ticket screen. */
    private G_TicketRelleno ticketScreen() {
        landfill(PLATE);
        return exitTicket();
    }

    /** Enters the open landfill and leaves it, on the exit's ticket screen. */
    private G_TicketRelleno exitTicket() {
        enter();
        tap(relleno, "Salida del relleno");
        // The exit sets CYCLE_STAGE before the readings. After them, the ticket screen starts with
        // request code 10.
        assertEquals("salida_relleno_sanitario", prefs().getString("CYCLE_STAGE", ""));
        readings();
        assertEquals(10, shadowOf(relleno).peekNextStartedActivityForResult().requestCode);
        return nextForResult(relleno);
    }

    private static JSONArray routes() throws Exception {
        return new JSONArray(prefs().getString("PLANNED_ROUTES", "[]"));
    }

    private static String today() {
        // The first 10 characters of getDate are the yyyy-MM-dd date, as the substrings used
        // further down also rely on.
        return Utilities.getDate().substring(0, 10);
    }

    private static int image(Activity screen, int id) {
        // The resource id the drawable was created from shows which icon a button carries.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertResult3() {
        // After the exit the landfill finishes with result code 3.
        assertTrue(relleno.isFinishing());
        assertEquals(3, shadowOf(relleno).getResultCode());
    }

    @Test
    public void entryWithTheVehicleTransmittingSendsEvent62() throws Exception {
        G_formulario_Relleno landfill = landfill(SCALE_PLATE);
        enter();

        // The transmitting vehicle gets no readings screen on entry.
        assertNull(shadowOf(landfill).getNextStartedActivity());
        // Element 0 of the entry payload is the event, with id 62 and route R1 as both affected
        // and current route. Element 1 carries the plate.
        JSONObject inicio = payload(stub.server, "jsonciclorellenoinicio").getJSONObject(0);
        assertEquals("62", inicio.getString("id"));
        assertEquals("R1", inicio.getJSONArray("rutas_afectadas").getJSONObject(0).getString("id_ruta"));
        assertEquals("R1", inicio.getJSONObject("ruta_actual").getString("id_ruta"));
        assertEquals(SCALE_PLATE, payload(stub.server, "jsonciclorellenoinicio").getJSONObject(1).getString("placa"));
        assertTrue(prefs().getBoolean("IN_FILLER", false));
        assertTrue(prefs().getString("TIME_START_IN_FILLER", "").startsWith(today()));
        assertTrue(prefs().getString("FECHA_INICIO_RELLENO", "").startsWith(today()));
        // Once inside, the entry button is disabled and the exit enabled, and the entry icon
        // changes.
        assertFalse(landfill.findViewById(R.id.in_filler).isEnabled());
        assertTrue(landfill.findViewById(R.id.out_filler).isEnabled());
        assertEquals(R.mipmap.btn_in_filler_two, image(landfill, R.id.in_filler));
        assertEquals(R.mipmap.btn_out_filler, image(landfill, R.id.out_filler));
    }

    @Test
    public void entryWithoutTransmissionTakesTheReadingsFirst() throws Exception {
        G_formulario_Relleno landfill = landfill(PLATE);
        tap(landfill, "Entrada al relleno");
        answer(AlertDialog.BUTTON_POSITIVE);

        // The entry sets CYCLE_STAGE, but IN_FILLER stays false until the landfill resumes after
        // the readings.
        assertEquals("entrada_relleno_sanitario", prefs().getString("CYCLE_STAGE", ""));
        TestSupport.readings(landfill, "1200", "45000");
        assertFalse(prefs().getBoolean("IN_FILLER", false));
        resume(landfill);
        await("the landfill entry", () -> stub.server.events("jsonciclorellenoinicio").size() == 1);
        // The hour-meter reading 1200 is sent as nuevo_horometro.
        assertEquals(1200, payload(stub.server, "jsonciclorellenoinicio").getJSONObject(1).getInt("nuevo_horometro"));
        assertTrue(prefs().getBoolean("IN_FILLER", false));
        assertTrue(landfill.findViewById(R.id.out_filler).isEnabled());

        // The readings' flag is consumed: coming back again sends nothing more.
        resume(landfill);
        // Gives any second send time to show up before the count is checked.
        settle();
        assertEquals(1, stub.server.events("jsonciclorellenoinicio").size());
    }

    @Test
    public void exitWithATicketAddsItToTheWaitingRoutesAndSendsEvent9() throws Exception {
        cycleMenu(PLATE);
        startRoute(ciclo, 0);
        // Route 0 is chosen, finished and confirmed, then route 1 starts with a compaction. The
        // ticket later reaches both routes.
        click(ciclo, R.id.lstRutas, 0);
        tap(ciclo, "Limpiar (finalizar) ruta");
        answer(AlertDialog.BUTTON_POSITIVE);
        startRoute(ciclo, 1);
        tap(ciclo, "Compactación");
        openLandfill();
        enter();
        tap(relleno, "Salida del relleno");
        readings();
        G_TicketRelleno ticket = nextForResult(relleno);

        type(ticket, R.id.tiketNumber, "T-77");
        type(ticket, R.id.weightTiket_in, "15000");
        type(ticket, R.id.weightTiket_out, "9000");
        // Worked numbers: in 15000 − out 9000 = 6000 KG, shown while typing.
        assertEquals("6000 KG", text(ticket, R.id.txtPesoNeto));
        choose(ticket, R.id.kindOfMaterial, "Poda");
        tap(ticket, "Guardar ticket");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The ticket screen ends with result code 2.
        assertEquals(2, shadowOf(ticket).getResultCode());

        await("the ticket", () -> stub.server.events("ciclo_relleno").size() == 1);
        JSONObject evento = payload(stub.server, "ciclo_relleno").getJSONObject(0);
        assertEquals("9", evento.getString("id"));
        JSONObject tiket = evento.getJSONArray("tiket_actual").getJSONObject(0);
        assertEquals("T-77", tiket.getString("tiket"));
        assertEquals("15000", tiket.getString("peso_ticket_entrada"));
        assertEquals("9000", tiket.getString("peso_ticket_salida"));
        assertEquals("Poda", tiket.getString("tipo_material"));
        assertEquals("No", tiket.getString("integro_bascula"));
        // fecha_hora_entrada is FECHA_INICIO_RELLENO cut to the minute, with ":00" added.
        assertEquals(prefs().getString("FECHA_INICIO_RELLENO", "").substring(0, 16) + ":00",
                tiket.getString("fecha_hora_entrada"));
        assertEquals(2, evento.getJSONArray("rutas_afectadas").length());
        for (int i = 0; i < 2; i++) {
            assertEquals("T-77", routes().getJSONObject(i).getJSONArray("tickets").getJSONObject(0).getString("tiket"));
        }
        // Saving clears route 0's pending-ticket flag, resets COMPACTIONS to 0 and leaves the
        // landfill.
        assertFalse(routes().getJSONObject(0).getBoolean("ticket_pendiente"));
        assertEquals(0, prefs().getInt("COMPACTIONS", -1));
        assertFalse(prefs().getBoolean("IN_FILLER", true));

        returnResult(relleno, ticket);
        assertResult3();
    }

    @Test
    public void aPickedHourIsShownAndSavedWithTwoDigits() throws Exception {
        G_TicketRelleno ticket = ticketScreen();
        // 86_400_000 ms is one day, so the typed start date is yesterday's.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 86_400_000L));
        type(ticket, R.id.editText_f_inicio, yesterday);
        tap(ticket, "Hora de entrada");
        ((TimePickerDialog) latestAlert()).updateTime(6, 5);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The picked 6:05 shows zero-padded as "06:05" and is sent after the typed date with ":00"
        // seconds.
        assertEquals("06:05", text(ticket, R.id.txtHoraInicio));

        type(ticket, R.id.tiketNumber, "T-8");
        type(ticket, R.id.weightTiket_in, "15000");
        type(ticket, R.id.weightTiket_out, "9000");
        tap(ticket, "Guardar ticket");
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the ticket", () -> stub.server.events("ciclo_relleno").size() == 1);
        assertEquals(yesterday + " 06:05:00", payload(stub.server, "ciclo_relleno").getJSONObject(0)
                .getJSONArray("tiket_actual").getJSONObject(0).getString("fecha_hora_entrada"));
    }

    /**
     * Taps save, compares the alert with the string resource and dismisses it so the next attempt
     * can run.
     */
    private static void expectAlert(G_TicketRelleno ticket, int message) {
        tap(ticket, "Guardar ticket");
        assertEquals(ticket.getString(message), shadowOf(latestAlert()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aTicketWithBadFieldsIsRefusedWithItsAlert() throws Exception {
        G_TicketRelleno ticket = ticketScreen();
        // The start date shown is kept so the end date can be put back to it.
        String inicio = text(ticket, R.id.editText_f_inicio);
        type(ticket, R.id.weightTiket_in, "15000");
        type(ticket, R.id.weightTiket_out, "9000");
        // Refusals in order: no ticket number; in and out both 9000; an in weight of 40000; an
        // empty end date; the unparseable start "ayer"; a start in 2999, after the end.
        expectAlert(ticket, R.string.alertTicketEmpty);
        type(ticket, R.id.tiketNumber, "T-1");
        type(ticket, R.id.weightTiket_in, "9000");
        expectAlert(ticket, R.string.alert_bad_weight);
        type(ticket, R.id.weightTiket_in, "40000");
        expectAlert(ticket, R.string.alert_bad_weight_in);
        type(ticket, R.id.weightTiket_in, "15000");
        type(ticket, R.id.editText_f_fin, "");
        expectAlert(ticket, R.string.alert_empty_date);
        type(ticket, R.id.editText_f_fin, inicio);
        type(ticket, R.id.editText_f_inicio, "ayer");
        expectAlert(ticket, R.string.alert_bad_start_date);
        type(ticket, R.id.editText_f_inicio, "2999-01-01");
        expectAlert(ticket, R.string.alert_bad_dates);

        // After all refusals nothing is sent, the screen stays open, the route has no ticket and
        // the vehicle is still in the landfill.
        settle();
        assertTrue(stub.server.events("ciclo_relleno").isEmpty());
        assertFalse(ticket.isFinishing());
        assertEquals(0, routes().getJSONObject(0).getJSONArray("tickets").length());
        assertTrue(prefs().getBoolean("IN_FILLER", false));
    }

    private JSONArray scaleTickets() throws Exception {
        // The stub's stored scale tickets. Tests move them to today so the lookup for today can
        // find them.
        return stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONArray("tickets_bascula");
    }

    /** The scale ticket, moved to today: in at midnight, out at the given time. */
    private static void weighedToday(JSONObject ticket, String out) throws Exception {
        // Both dates become today, with the entry at midnight and the exit at the given time.
        ticket.put("fecha_entrada", today()).put("fecha_fin", today()).put("hora_entrada", today() + " 00:00:00")
                .put("hora_fin", out);
    }

    /** Looks the ticket up at the scale and waits for the form to fill. */
    private static void consultScale(G_TicketRelleno ticket) {
        tap(ticket, "Consultar báscula");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The lookup ends when INTEGRO_BASCULA turns true.
        await("the scale's ticket", () -> prefs().getBoolean("INTEGRO_BASCULA", false));
    }

    @Test
    public void theScaleTicketFillsAndLocksTheFormAndIsSaved() throws Exception {
        String today = today();
        String out = Utilities.getDate();
        // A third ticket for PLATE is added and moved to today, out at the current time. Worked
        // numbers: 21000 − 12500 = 8500 KG.
        scaleTickets().put(new JSONObject().put("placa", PLATE).put("id_ticket", "B-2002").put("peso_entrada", 21000)
                .put("peso_salida", 12500).put("tipo_material", "Barrido"));
        weighedToday(scaleTickets().getJSONObject(2), out);
        G_TicketRelleno ticket = ticketScreen();
        consultScale(ticket);

        // The lookup sends the vehicle's plate.
        JSONObject pedido = payload(stub.server, "json_retornar_datosticket").getJSONObject(0);
        assertEquals(PLATE, pedido.getString("placa"));
        TextView number = ticket.findViewById(R.id.tiketNumber);
        assertEquals("B-2002", number.getText().toString());
        assertFalse(number.isEnabled());
        assertEquals("8500 KG", text(ticket, R.id.txtPesoNeto));
        // Characters 11 to 16 of the date are its HH:mm, shown as the exit time.
        assertEquals(out.substring(11, 16), text(ticket, R.id.txtHoraFin));
        assertEquals("Barrido", ((Spinner) ticket.findViewById(R.id.kindOfMaterial)).getSelectedItem());
        // The filled form locks the number and hides the normal save button, so the scale's own
        // save is used.
        assertEquals(View.INVISIBLE, ticket.findViewById(R.id.saveTiket).getVisibility());
        tap(ticket, "Guardar ticket de báscula");
        answer(AlertDialog.BUTTON_POSITIVE);

        await("the ticket", () -> stub.server.events("ciclo_relleno").size() == 1);
        JSONObject tiket = payload(stub.server, "ciclo_relleno").getJSONObject(0).getJSONArray("tiket_actual")
                .getJSONObject(0);
        assertEquals("Si", tiket.getString("integro_bascula"));
        assertEquals("21000", tiket.getString("peso_ticket_entrada"));
        // The entry takes the scale's hora_entrada, and the exit is out cut to the minute with
        // ":00".
        assertEquals(today + " 00:00:00", tiket.getString("fecha_hora_entrada"));
        assertEquals(out.substring(0, 16) + ":00", tiket.getString("fecha_hora_salida"));
        assertEquals("B-2002", routes().getJSONObject(0).getJSONArray("tickets").getJSONObject(0).getString("tiket"));
        assertEquals(2, shadowOf(ticket).getResultCode());
    }

    /** The data's two tickets of PLATE on one day: the second is weighed only after the first trip. */
    @Test
    public void twoTripsOfADayGetTheirOwnScaleTickets() throws Exception {
        // The first ticket goes out now and the second at 23:59:59, later than now. The first
        // lookup therefore returns B-1001.
        weighedToday(scaleTickets().getJSONObject(0), Utilities.getDate());
        weighedToday(scaleTickets().getJSONObject(1), today() + " 23:59:59");
        G_TicketRelleno ticket = ticketScreen();
        consultScale(ticket);
        assertEquals("B-1001", text(ticket, R.id.tiketNumber));
        tap(ticket, "Guardar ticket de báscula");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Results go back to the landfill and then to the cycle menu, so the landfill can be
        // opened again.
        returnResult(relleno, ticket);
        returnResult(ciclo, relleno);

        // Only now is the second ticket's exit moved to the present, making it the one found.
        weighedToday(scaleTickets().getJSONObject(1), Utilities.getDate());
        openLandfill();
        // exitTicket enters again on the route already started.
        ticket = exitTicket();
        consultScale(ticket);
        assertEquals("B-1002", text(ticket, R.id.tiketNumber));
        tap(ticket, "Guardar ticket de báscula");
        answer(AlertDialog.BUTTON_POSITIVE);

        await("the tickets", () -> stub.server.events("ciclo_relleno").size() == 2);
        // Route 0 holds both tickets, in the order they were saved.
        JSONArray held = routes().getJSONObject(0).getJSONArray("tickets");
        assertEquals(2, held.length());
        assertEquals("B-1001", held.getJSONObject(0).getString("tiket"));
        assertEquals("B-1002", held.getJSONObject(1).getString("tiket"));
    }

    @Test
    public void theScaleWithoutATicketSaysSo() throws Exception {
        // The data's scale ticket of this vehicle is of another day.
        G_TicketRelleno ticket = ticketScreen();
        tap(ticket, "Consultar báscula");
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitToast("No hay Datos de Integracion con Bascula");
        // One lookup was sent, but nothing fills the form.
        assertEquals(1, stub.server.events("json_retornar_datosticket").size());
        assertEquals("", text(ticket, R.id.tiketNumber));
    }

    @Test
    public void exitWithTheScaleVehicleSendsEvent85() throws Exception {
        // The scale vehicle's exit starts no screen and finishes the landfill with 3.
        G_formulario_Relleno landfill = landfill(SCALE_PLATE);
        enter();
        tap(landfill, "Salida del relleno");

        assertNull(shadowOf(landfill).getNextStartedActivity());
        assertResult3();
        await("the exit", () -> stub.server.events("jsonciclorellenobascula").size() == 1);
        // Event 85 names R1 as the current route. The vehicle leaves the landfill and
        // CURRENT_STATE becomes 3.
        JSONObject salida = payload(stub.server, "jsonciclorellenobascula").getJSONObject(0);
        assertEquals("85", salida.getString("id"));
        assertEquals("R1", salida.getJSONObject("ruta_actual").getString("id_ruta"));
        assertFalse(prefs().getBoolean("IN_FILLER", true));
        assertEquals(3, prefs().getInt("CURRENT_STATE", 0));
    }

    @Test
    public void respelOfTecniamsaEndsTheFinalDisposalWithEvent49() throws Exception {
        ciclo = TestSupport.cycleMenu(stub.server, respelLogin());
        startRoute(ciclo, 0);
        G_formulario_Relleno landfill = openLandfill();
        // The Respel login gives the entry button its own icon.
        assertEquals(R.mipmap.btn_in_filler_respel, image(landfill, R.id.in_filler));
        enter();
        tap(landfill, "Salida del relleno");
        readings();
        // After the exit readings, a confirmation is accepted before the final disposal is sent.
        answer(AlertDialog.BUTTON_POSITIVE);

        assertResult3();
        await("the final disposal", () -> stub.server.events("json_tecni_disposicionfinal").size() == 1);
        JSONObject disposicion = payload(stub.server, "json_tecni_disposicionfinal").getJSONObject(0);
        assertEquals("49", disposicion.getString("id"));
        assertEquals("H-1001", disposicion.getString("hoja"));
        // The disposal event 49 carries the sheet H-1001 and starts at TIME_START_IN_FILLER,
        // stored at entry. No scale event is sent.
        assertEquals(prefs().getString("TIME_START_IN_FILLER", ""), disposicion.getString("hora_inicio_disposicion_final"));
        assertTrue(stub.server.events("jsonciclorellenobascula").isEmpty());
        assertFalse(prefs().getBoolean("IN_FILLER", true));
    }

    @Test
    public void theLandfillUpdatesTheRequests() throws Exception {
        G_formulario_Relleno landfill = landfill(SCALE_PLATE);
        // Updating requests starts F_Seleccionar_Cliente for result code 6, with llamado "relleno"
        // and FLAG_ACTIVITY_CLEAR_TOP. The started screen stays open.
        tap(landfill, "Actualizar solicitudes");

        ShadowActivity.IntentForResult started = shadowOf(landfill).peekNextStartedActivityForResult();
        assertEquals(6, started.requestCode);
        assertEquals(F_Seleccionar_Cliente.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("relleno", started.intent.getStringExtra("llamado"));
        assertTrue((started.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Activity clientes = nextForResult(landfill);
        assertFalse(clientes.isFinishing());
    }
}
