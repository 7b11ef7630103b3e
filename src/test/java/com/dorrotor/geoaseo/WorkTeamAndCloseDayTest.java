/*
 * Robolectric tests that drive the main menu through the work-team screen and the day-closing
 * screens. They check what is stored in SharedPreferences (SELECTED_OPERATORS, CLOSE_DAY,
 * OPERARIOS_NUEVO) and which events the rule's server records under operarios_select and
 * cerrar_dia. Each test logs in through TestSupport, taps buttons by their label, answers the
 * latest dialog, and uses await to wait for sends that run in the background. Closing the day
 * needs a cleaned route first, so cleanRoute must run before "Finalizar día" for the day to close
 * at all.
 */
package com.dorrotor.geoaseo;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The work team (C_GrupoTrabajo) and closing the day (closeDay, P_ screens). */
@RunWith(RobolectricTestRunner.class)
public class WorkTeamAndCloseDayTest {

    /**
     * Gives each test a fresh server whose received events can be read by method name, so counts
     * start from the login's own events.
     */
    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    /**
     * The alert that Guardar shows when no row of the operator list is checked.
     */
    private static final String ALERT_NOBODY = "Debe seleccionar al menos un operario";

    @Test
    public void workTeamIsSavedAndSent() throws Exception {
        B_MenuPrincipal menu = login();
        // The login of a truck of kind 3 chose the default operator (990) and sent event 12. He is
        // taken to have started at 05:00, so that keeping his start time shows.
        await("the login's team", () -> stub.server.events("operarios_select").size() == 1);
        // The stored start time is rewritten before the screen opens, so a kept time (05:00) can
        // be told apart from one stamped fresh at save.
        JSONArray team = new JSONArray(prefs().getString("SELECTED_OPERATORS", null));
        team.getJSONObject(0).put("hora_inicio", "2020-01-01 05:00:00");
        prefs().edit().putString("SELECTED_OPERATORS", team.toString()).commit();

        tap(menu, "Grupo de trabajo");
        C_GrupoTrabajo screen = nextForResult(menu);
        ListView list = screen.findViewById(R.id.lstOperarios);
        // Three operators are offered: row 0 is the login's default operator, already checked, and
        // row 2 is unchecked, so clicking it adds a second member.
        assertEquals(3, list.getCount());
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(2));
        shadowOf(list).performItemClick(2);
        tap(screen, "Guardar");
        // Guardar asks for confirmation, and only the positive answer saves and closes the screen.
        answer(BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        JSONArray saved = new JSONArray(prefs().getString("SELECTED_OPERATORS", null));
        // The saved list keeps its order, with the operator who was already chosen first and the
        // newly checked one after.
        assertEquals(2, saved.length());
        assertEquals("990", saved.getJSONObject(0).getString("cedula"));
        assertEquals("2020-01-01 05:00:00", saved.getJSONObject(0).getString("hora_inicio"));
        JSONObject ana = saved.getJSONObject(1);
        // Four fields are joined with "|" so one assertion covers them all, and the trailing "|"
        // shows that the new operator's hora_fin is an empty string.
        assertEquals("3030|Ana Ruiz|Pruebas|", ana.getString("cedula") + "|" + ana.getString("nombre") + "|"
                + ana.getString("ciudad") + "|" + ana.getString("hora_fin"));
        // The new operator's start is stamped when the team is saved, so only its "yyyy-MM-dd
        // HH:mm:ss" shape can be checked.
        assertTrue(ana.getString("hora_inicio").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The login sent the first operarios_select event, so the team's own send is the second
        // one.
        await("the team's event", () -> stub.server.events("operarios_select").size() == 2);
        JSONObject event = stub.server.events("operarios_select").get(1);
        assertEquals("12", event.getString("id"));
        JSONObject payload = event.getJSONArray("json").getJSONObject(0);
        assertEquals("12", payload.getString("id"));
        assertEquals(PLATE, payload.getJSONArray("informacion_vehiculo").getJSONObject(0).getString("placa"));
        JSONArray sent = payload.getJSONArray("operarios_seleccionados");
        assertEquals(2, sent.length());
        // The sent team must match the saved one index by index, including the kept 05:00 start.
        for (int i = 0; i < 2; i++) {
            assertEquals(saved.getJSONObject(i).getString("cedula"), sent.getJSONObject(i).getString("cedula"));
            assertEquals(saved.getJSONObject(i).getString("hora_inicio"), sent.getJSONObject(i).getString("hora_inicio"));
        }
    }

    /** Choosing nobody alerts, and declining the confirmation: neither saves nor sends. */
    @Test
    public void workTeamNotSavedWithoutOperatorsOrConfirmation() throws Exception {
        B_MenuPrincipal menu = login();
        await("the login's team", () -> stub.server.events("operarios_select").size() == 1);
        // Taken before any change, so the end of the test can prove that nothing was written.
        String before = prefs().getString("SELECTED_OPERATORS", null);

        tap(menu, "Grupo de trabajo");
        C_GrupoTrabajo screen = nextForResult(menu);
        ListView list = screen.findViewById(R.id.lstOperarios);
        // Unchecking the only checked row leaves the team empty, so Guardar alerts instead of
        // confirming.
        shadowOf(list).performItemClick(0);
        tap(screen, "Guardar");
        assertEquals(ALERT_NOBODY, shadowOf(latestAlert()).getMessage().toString());

        // Checking row 1 makes the team valid, so the confirmation appears, and declining it must
        // still leave everything untouched.
        shadowOf(list).performItemClick(1);
        tap(screen, "Guardar");
        answer(BUTTON_NEGATIVE);

        // Runs any pending work, so that a late save, send or finish would show up in the
        // assertions below.
        settle();
        assertFalse(screen.isFinishing());
        assertEquals(before, prefs().getString("SELECTED_OPERATORS", null));
        assertEquals(1, stub.server.events("operarios_select").size());
    }

    @Test
    public void closeDaySendsCorrectedTimesAndLocksMenu() throws Exception {
        B_MenuPrincipal menu = login();
        // Without a cleaned route, "Finalizar día" only alerts, as closeDayRefusals shows.
        cleanRoute(menu);

        tap(menu, "Finalizar día");
        answer(BUTTON_POSITIVE);
        // Once the close is confirmed, every button that starts or changes the day is disabled.
        for (int id : new int[]{R.id.btn_team_of_work, R.id.btn_operational_inspection, R.id.btn_start_day,
                R.id.btn_create_route, R.id.btn_close_day}) {
            assertFalse(menu.findViewById(id).isEnabled());
        }

        // The default operator chosen by the login, and the driver added last.
        P_verificarTiempoOperarios times = next(menu);
        ListView list = times.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Carlos Andrés Pérez Gómez", ((operario) list.getAdapter().getItem(1)).getNombre());
        // FECHA_INICIO_CONDUCTOR holds seconds, but the list shows only the first 16 characters;
        // for example, "2020-01-01 05:00:00" becomes "2020-01-01 05:00".
        String driverStart = prefs().getString("FECHA_INICIO_CONDUCTOR", null).substring(0, 16);
        assertEquals(driverStart, ((operario) list.getAdapter().getItem(1)).getHora_inicio());

        shadowOf(list).performItemClick(0);
        P_registrar_tiempo_operario edit = nextForResult(times);
        assertEquals("Operario por defecto", text(edit, R.id.nombre_operario));
        // The end fields come filled in, and they are read here because the sent hora_fin is this
        // value with ":00" added.
        String end = text(edit, R.id.editText_fecha_fin) + " " + text(edit, R.id.editText_hora_fin);
        type(edit, R.id.editText_fecha_inicio, "2020-01-01");
        // The hour is typed without a leading zero, and the list later shows "06:30", so the edit
        // screen pads it.
        type(edit, R.id.editText_hora_inicio, "6:30");
        tap(edit, "Guardar");
        // Result code 1 reports a saved time, and returnResult delivers it to the list screen,
        // which must update both the adapter item and the drawn row.
        assertEquals(1, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        returnResult(times, edit);
        assertEquals("2020-01-01 06:30", ((operario) list.getAdapter().getItem(0)).getHora_inicio());
        assertEquals("2020-01-01 06:30", text(list.getChildAt(0), R.id.txtHoraInicio));

        tap(times, "Guardar y finalizar día");
        answer(BUTTON_POSITIVE);
        // CLOSE_DAY is set on the first confirmation, before the fuel reminder is answered.
        assertTrue(prefs().getBoolean("CLOSE_DAY", false));
        answer(BUTTON_POSITIVE); // no fuel was registered: the reminder
        assertTrue(times.isFinishing());

        await("the day's closing", () -> stub.server.events("cerrar_dia").size() == 1);
        JSONObject event = stub.server.events("cerrar_dia").get(0);
        assertEquals("11", event.getString("id"));
        JSONObject day = event.getJSONArray("json").getJSONObject(0);
        JSONArray operators = day.getJSONArray("operarios_fin_jornada");
        // Only the chosen operator is listed; the driver goes in the second json element, together
        // with the plate and his own start time.
        assertEquals(1, operators.length());
        assertEquals("990", operators.getJSONObject(0).getString("cedula"));
        assertEquals("2020-01-01 06:30:00", operators.getJSONObject(0).getString("hora_inicio"));
        assertEquals(end + ":00", operators.getJSONObject(0).getString("hora_fin"));
        // The route cleaned by cleanRoute is reported as finished.
        assertEquals("terminada", day.getJSONArray("rutas_planeadas").getJSONObject(0).getString("estado"));
        JSONObject truck = event.getJSONArray("json").getJSONObject(1);
        assertEquals(PLATE + "|11|" + driverStart + ":00", truck.getString("placa") + "|" + truck.getString("id")
                + "|" + truck.getString("hora_inicio"));
    }

    /** XYZ789's login chooses no operator: the day closes with the driver alone. */
    @Test
    public void closeDayWithNoWorkTeamListsTheDriver() throws Exception {
        // With this plate the login chooses no operator, so SELECTED_OPERATORS is never written.
        B_MenuPrincipal menu = login(PRUEBAS, USER, PASSWORD, "XYZ789");
        assertFalse(prefs().contains("SELECTED_OPERATORS"));
        cleanRoute(menu);
        tap(menu, "Finalizar día");
        answer(BUTTON_POSITIVE);
        assertFalse(menu.findViewById(R.id.btn_close_day).isEnabled());

        P_verificarTiempoOperarios times = next(menu);
        ListView list = times.findViewById(R.id.listView);
        // The driver is still listed, so the list is never empty.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carlos Andrés Pérez Gómez", ((operario) list.getAdapter().getItem(0)).getNombre());
    }

    /** No cleaned route: the alert; then a bad start date, a bad end hour, a start after the end. */
    @Test
    public void closeDayRefusals() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Finalizar día");
        // When refused, the menu starts no screen and keeps the close button enabled, so the user
        // can try again after cleaning a route.
        assertEquals("DEBE HABER LIMPIADO UNA RUTA PARA FINALIZAR DIA",
                shadowOf(latestAlert()).getMessage().toString());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(menu.findViewById(R.id.btn_close_day).isEnabled());

        cleanRoute(menu);
        tap(menu, "Finalizar día");
        answer(BUTTON_POSITIVE);
        P_verificarTiempoOperarios times = next(menu);
        click(times, R.id.listView, 0);
        P_registrar_tiempo_operario edit = nextForResult(times);
        // Taken before the bad entries, to prove that none of them is stored.
        String before = prefs().getString("OPERARIOS_NUEVO", null);

        // Each row holds the start date, start hour, end date, end hour and the expected alert.
        // Each row breaks one rule of a valid entry: slashes in the start date, an end hour
        // without a colon, or an end date before the start.
        String[][] cases = {
                {"2020/01/01", "06:30", "2030-01-01", "07:30", "Formato de Fecha Inicio Incorrecto"},
                {"2020-01-01", "06:30", "2030-01-01", "730", "Formato de Fecha Fin Incorrecto"},
                {"2020-01-01", "06:30", "2019-12-31", "07:30", "La Fecha inicio debe de ser menor a la Fecha Fin"},
        };
        for (String[] c : cases) {
            type(edit, R.id.editText_fecha_inicio, c[0]);
            type(edit, R.id.editText_hora_inicio, c[1]);
            type(edit, R.id.editText_fecha_fin, c[2]);
            type(edit, R.id.editText_hora_fin, c[3]);
            tap(edit, "Guardar");
            assertEquals(c[4], shadowOf(latestAlert()).getMessage().toString());
        }
        // After all three refusals the edit screen stays open and nothing is saved.
        assertFalse(edit.isFinishing());
        assertEquals(before, prefs().getString("OPERARIOS_NUEVO", null));
    }

    /** From the menu: starts the day, then starts and cleans the first route in the cycle menu, which sets POS_CURRENT_ROUTE. */
    private void cleanRoute(B_MenuPrincipal menu) {
        // Opens the cycle menu, which first starts the day.
        E_MenuCiclo cycle = cycleMenu(stub.server, menu);
        startRoute(cycle, 0);
        tap(cycle, "Limpiar (finalizar) ruta");
        answer(BUTTON_POSITIVE);
        // Position 0 is the first route in the cycle menu, and -1 would mean no route was stored.
        assertEquals(0, prefs().getInt("POS_CURRENT_ROUTE", -1));
    }
}
