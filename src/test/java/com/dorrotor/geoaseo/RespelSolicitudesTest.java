/*
 * Robolectric tests of the Respel request flow: the request list F_Seleccionar_Cliente, visit
 * cancellation, and the residue list F_Lista_Residuos with its stamps, added types and packagings.
 * They also cover finishing an attention and the read-only survey and packaging views. A test may
 * first edit the stub's SIS_39 data, then reaches the list through respelClients, drives screens
 * with TestSupport helpers, and hands results between activities with returnResult. Outcomes are
 * read from the PLANNED_CLIENTS array in the preferences, from the rows each list shows, and from
 * the payloads the stub recorded.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Respel requests, visits and residues (F_Seleccionar_Cliente, F_Cancelar_Visita, F_Lista_Residuos...). */
@RunWith(RobolectricTestRunner.class)
public class RespelSolicitudesTest {

    /**
     * Supplies the stub server whose data the tests edit before login and whose recorded payloads
     * they assert.
     */
    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    /**
     * Row labels as the request list draws them: name, request code and, for attended requests, a
     * " ----- ATENDIDA" suffix. The codes 5001 to 5004 are the "codigo_solicitud" values client()
     * looks up.
     */
    private static final String ANDES = "Clínica Los Andes - SOL-5001";
    private static final String LABORATORIO = "Laboratorio Químico del Valle - SOL-5002";
    private static final String SAN_RAFAEL = "Hospital San Rafael - SOL-5003 ----- ATENDIDA";
    private static final String DROGUERIA = "Droguería Central - SOL-5004 ----- ATENDIDA";

    /**
     * Tests change this object before clients() runs, so the login already sees their edits.
     */
    private JSONObject sistema() throws Exception {
        return stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_39");
    }

    /** The Respel login, the start of the day and of route RR1 (sheet H-1001), then "Clientes". */
    private F_Seleccionar_Cliente clients() {
        // Index 0 is the route the javadoc names; the last test passes 1 instead to reach
        // SOL-5006.
        return respelClients(stub.server, 0);
    }

    private static void longClick(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The listener is called directly with a null view and the position as the id, so this
        // works only while the long-click handler ignores its view argument. The confirmation it
        // raises is then accepted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private static void select(F_Seleccionar_Cliente clients, String label) {
        // Clicks the label's index among the rows currently shown, so the result depends on any
        // active search filter.
        click(clients, R.id.lstClients, rows(clients, R.id.lstClients).indexOf(label));
    }

    /** Chooses the request, taps its start button, says yes, and opens the residues as the app does. */
    private static F_Lista_Residuos start(F_Seleccionar_Cliente clients, String label) {
        select(clients, label);
        clients.findViewById(R.id.btnIniciarRespel).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The residue list is started for a result, so it is taken from the started-for-result
        // queue.
        return nextForResult(clients);
    }

    /** "Agregar residuo", the type (and line) chosen, "Agregar", and the result handed back. */
    private static D_AdicionarTipoResiduo addResidue(F_Lista_Residuos residues, String type, String line) {
        tap(residues, "Agregar residuo");
        D_AdicionarTipoResiduo add = nextForResult(residues);
        choose(add, R.id.spnTiporesiduo, type);
        // Null for a type without disposal lines, whose line spinner is hidden and cannot be
        // chosen.
        if (line != null) {
            choose(add, R.id.spnLinea, line);
        }
        tap(add, "Agregar");
        // Passes the add screen's result to the residue list, which stores the new residue and
        // redraws.
        returnResult(residues, add);
        return add;
    }

    private static JSONObject client(String codigo) throws Exception {
        // Parses the stored clients again on every call, so it sees what the app saved after
        // earlier steps. An unknown code fails the test instead of returning null.
        JSONArray clients = new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]"));
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getString("codigo_solicitud").equals(codigo)) {
                return clients.getJSONObject(i);
            }
        }
        throw new AssertionError("no client " + codigo);
    }

    @Test
    public void choosesARequestOfTheSheetWithTheSearchAndStartsIt() throws Exception {
        F_Seleccionar_Cliente clients = clients();
        // The sheet lists four requests in this order, the attended ones included.
        assertEquals(Arrays.asList(ANDES, LABORATORIO, SAN_RAFAEL, DROGUERIA), rows(clients, R.id.lstClients));
        // Both actions refuse while nothing is selected: starting with an alert, cancelling with a
        // toast.
        clients.findViewById(R.id.btnIniciarRespel).performClick();
        assertEquals(clients.getString(R.string.alertNotSelectedSolicitud), shadowOf(latestAlert()).getMessage());
        tap(clients, "Cancelar visita");
        assertEquals("No ha Seleccionado Ningun Cliente", ShadowToast.getTextOfLatestToast());

        // The search ignores case: "químico" matches the label's "Químico", leaving one row.
        type(clients, R.id.txtSearchCliente, "químico");
        assertEquals(Arrays.asList(LABORATORIO), rows(clients, R.id.lstClients));
        click(clients, R.id.lstClients, 0);
        assertEquals("Laboratorio Químico del Valle Ltda.", text(clients, R.id.lblSelectedClientName));
        // Clicking row 0 of the filtered list stores 1, the request's position in the full list,
        // not in the filtered one.
        assertEquals(1, prefs().getInt("CLIENTE_SELECCIONADO", -1));
        tap(clients, "Iniciar solicitud");
        answer(AlertDialog.BUTTON_POSITIVE);
        F_Lista_Residuos residues = nextForResult(clients);

        // Starting marks the stored request as "recoleccion" and stores 25 as CURRENT_STATE.
        assertEquals("recoleccion", client("5002").getString("estado"));
        assertEquals(25, prefs().getInt("CURRENT_STATE", 0));
        // The modification payload has three entries: the id and plate, the request with its new
        // state, and the plate again.
        JSONArray sent = payload(stub.server, "json_tecni_modificar_solicitud1");
        assertEquals("73", sent.getJSONObject(0).getString("id"));
        assertEquals("TEC456", sent.getJSONObject(0).getString("placa"));
        assertEquals("5002", sent.getJSONObject(1).getString("codigo_solicitud"));
        assertEquals("recoleccion", sent.getJSONObject(1).getString("estado"));
        assertEquals("TEC456", sent.getJSONObject(2).getString("placa"));
        // The breadcrumb reads name-client code/request code.
        assertEquals("Laboratorio Químico del Valle-CLI-0215/SOL-5002", text(residues, R.id.txtMigaResiduos));
    }

    @Test
    public void searchingWithoutStoredRequestsListsNone() throws Exception {
        // Emptying the planned list before login leads to a toast on opening, and a search over
        // nothing lists no rows without failing.
        sistema().getJSONObject("jornada").put("lstdatos_cliente", new JSONArray());
        F_Seleccionar_Cliente clients = clients();
        assertEquals("No tiene Solicitudes Asignadas", ShadowToast.getTextOfLatestToast());
        type(clients, R.id.txtSearchCliente, "andes");
        assertTrue(rows(clients, R.id.lstClients).isEmpty());
    }

    @Test
    public void refreshBringsTheNewRequestsThenSaysThereAreNone() throws Exception {
        F_Seleccionar_Cliente clients = clients();
        tap(clients, "Actualizar solicitudes");
        answer(AlertDialog.BUTTON_POSITIVE);
        String patitas = "Clínica Veterinaria Patitas - SOL-5007";
        // The refresh is asynchronous, so the test waits for the new row before counting the
        // stored clients.
        await("the new request", () -> rows(clients, R.id.lstClients).contains(patitas));
        // The new request is appended to the stored array, which now holds seven.
        assertEquals(7, new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]")).length());

        // The new request opens like the login's ones.
        F_Lista_Residuos residues = start(clients, patitas);
        assertEquals("Clínica Veterinaria Patitas-CLI-0611/SOL-5007", text(residues, R.id.txtMigaResiduos));
        assertEquals(1, rows(residues, R.id.lista_de_Residuos).size());
        // A fresh request's load start button is enabled, as it is for the login's requests.
        assertTrue(residues.findViewById(R.id.imgButtonInicioCarga).isEnabled());

        tap(clients, "Actualizar solicitudes");
        answer(AlertDialog.BUTTON_POSITIVE);
        // A second refresh finds nothing new and says so with a toast. The stub recorded both
        // calls, and the started request keeps its "recoleccion" state.
        awaitToast("No Tienes Solicitudes Nuevas!");
        assertEquals(2, stub.server.events("json_tecni_retornar_clientesnuevos").size());
        assertEquals("recoleccion", client("5007").getString("estado"));
    }

    @Test
    public void wazeNavigatesToTheClientOrSaysItHasNoCoordinates() {
        F_Seleccionar_Cliente clients = clients();
        select(clients, ANDES);
        tap(clients, "Waze");
        answer(AlertDialog.BUTTON_POSITIVE);
        // With coordinates, the Waze intent carries the request's latitude and longitude with
        // navigation on.
        assertEquals("waze://?ll=4.6865,-74.0470&navigate=yes", shadowOf(clients).getNextStartedActivity().getDataString());

        select(clients, LABORATORIO);
        tap(clients, "Waze");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No tiene coordenadas geograficas", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity already consumed the first intent above, so null here shows the
        // second tap started nothing.
        assertNull(shadowOf(clients).getNextStartedActivity());
    }

    @Test
    public void requestsNotAuthorisedCannotBeStartedAndAttendedOnesAreEdited() throws Exception {
        F_Seleccionar_Cliente clients = clients();
        select(clients, DROGUERIA);
        // A request not authorised for editing can be selected but only shows a toast. Both action
        // buttons become INVISIBLE, keeping their space in the layout.
        assertEquals("La solicitud no ha sido autorizada para ser editada", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, clients.findViewById(R.id.btnIniciarRespel).getVisibility());
        assertEquals(View.INVISIBLE, clients.findViewById(R.id.btn_cancelar_visita).getVisibility());

        select(clients, SAN_RAFAEL);
        // An attended request keeps its start button and can be marked attended again, which sends
        // the "modificar_solicitud2" variant.
        assertEquals(View.VISIBLE, clients.findViewById(R.id.btnIniciarRespel).getVisibility());
        tap(clients, "Solicitud atendida");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("5003", payload(stub.server, "json_tecni_modificar_solicitud2").getJSONObject(1).getString("codigo_solicitud"));
    }

    @Test
    public void cancelVisitMarksTheRequestCancelled() throws Exception {
        F_Seleccionar_Cliente clients = clients();
        select(clients, LABORATORIO);
        tap(clients, "Cancelar visita");
        // Pins the request code the cancel screen is started with, before that intent is taken
        // from the queue.
        assertEquals(6, shadowOf(clients).peekNextStartedActivityForResult().requestCode);
        F_Cancelar_Visita cancel = nextForResult(clients);
        // The cause spinner holds the four causes from the stub's data.
        assertEquals(4, ((Spinner) cancel.findViewById(R.id.spinnerCausales)).getCount());
        choose(cancel, R.id.spinnerCausales, "Cliente sin residuos para entregar");
        type(cancel, R.id.txtObservacionCancelacion, "Nadie recibió al vehículo");
        tap(cancel, "Cancelar visita");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming finishes the cancel screen, and returnResult then hands its result to the
        // list.
        assertTrue(cancel.isFinishing());
        returnResult(clients, cancel);

        JSONObject cancelled = client("5002");
        assertEquals("cancelada", cancelled.getString("estado"));
        assertEquals("Nadie recibió al vehículo", cancelled.getString("observaciones_cancelacion"));
        assertEquals("Cliente sin residuos para entregar", cancelled.getString("causal_cancelacion"));
        // The cancelled request moves to the end of the list with a CANCELADA suffix, while the
        // others keep their order.
        assertEquals(Arrays.asList(ANDES, SAN_RAFAEL, DROGUERIA, LABORATORIO.replace("5002", "5002 ----- CANCELADA")),
                rows(clients, R.id.lstClients));
        // Cancelling sends the same three-entry shape as starting, but with state "cancelada".
        JSONArray sent = payload(stub.server, "json_tecni_modificar_solicitud2");
        assertEquals("73", sent.getJSONObject(0).getString("id"));
        assertEquals("TEC456", sent.getJSONObject(0).getString("placa"));
        assertEquals("cancelada", sent.getJSONObject(1).getString("estado"));
        assertEquals("TEC456", sent.getJSONObject(2).getString("placa"));
    }

    @Test
    public void arrivalsAndLoadAreStampedAndTheResidueShowsItsSpecialConditions() throws Exception {
        F_Seleccionar_Cliente clients = clients();
        // The location is set before the stamps, which then carry these coordinates.
        locate(3.4516, -76.532);
        F_Lista_Residuos residues = start(clients, LABORATORIO);
        click(residues, R.id.lista_de_Residuos, 0);
        // Before loading has started, clicking a residue only shows a toast.
        assertEquals("No ha iniciado carga", ShadowToast.getTextOfLatestToast());

        // Each stamp button asks for confirmation, and the four are pressed in this order.
        for (String button : new String[]{"Llegada zona franca", "Llegada sitio de entrega", "Inicio de cargue", "Fin de cargue"}) {
            tap(residues, button);
            answer(AlertDialog.BUTTON_POSITIVE);
        }
        JSONObject stamped = client("5002");
        for (String stamp : new String[]{"hora_llegada_zona_franca", "hora_llegada_sitio_entrega", "fecha_inicio_carga", "fecha_fin_carga"}) {
            // Only non-empty is checked, since the stamps are current times.
            assertNotEquals(stamp, "", stamped.getString(stamp));
        }
        assertEquals("3.4516", stamped.getString("latitud"));
        assertEquals("-76.532", stamped.getString("longitud"));
        // Arriving at the free trade zone sets "zona_franca" to SI on the selected route kept in
        // the preferences.
        assertEquals("SI", new JSONObject(prefs().getString("RUTA_SELECCIONADA", "")).getString("zona_franca"));
        // Every stamp button is disabled once used.
        for (int id : new int[]{R.id.imgButtonZonaFranca, R.id.imgButtonLlegadaEmpresa, R.id.imgButtonInicioCarga, R.id.imgButtonFinCarga}) {
            assertFalse(residues.findViewById(id).isEnabled());
        }

        // The "(*)" prefix marks a residue with special conditions. Now that loading has started,
        // clicking it opens a dialog listing those conditions instead of the toast.
        assertTrue(rows(residues, R.id.lista_de_Residuos).get(0).startsWith("(*) Reactivos químicos vencidos"));
        click(residues, R.id.lista_de_Residuos, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ListView conditions = confirm.findViewById(R.id.lista_de_Condiciones);
        assertEquals(1, conditions.getAdapter().getCount());
        assertTrue(String.valueOf(conditions.getAdapter().getItem(0)).equals("Incompatibilidad química - No mezclar ácidos con bases en la misma garrafa"));
        confirm.findViewById(R.id.btnConfirm).performClick();
        // Confirming starts F_Lista_Embalajes for a result, passing the residue as a JSON string
        // whose "traza" identifies it.
        Intent packagings = shadowOf(residues).getNextStartedActivityForResult().intent;
        assertEquals(F_Lista_Embalajes.class.getName(), packagings.getComponent().getClassName());
        assertEquals("TR-5002-01", new JSONObject(packagings.getStringExtra("residuoSeleccionado")).getString("traza"));
    }

    @Test
    public void addsAResidueTypeWithItsDisposalLineButNotOneAlreadyThere() throws Exception {
        F_Lista_Residuos residues = start(clients(), ANDES);
        addResidue(residues, "Medicamentos vencidos", "Incineración");

        JSONArray residuos = client("5001").getJSONArray("lsttrazas");
        // The new residue is appended as the third entry after the two planned ones.
        assertEquals(3, residuos.length());
        JSONObject added = residuos.getJSONObject(2);
        assertEquals("Y3", added.getString("definicion"));
        assertEquals("peso", added.getString("tipo_peso"));
        // The chosen line label is stored as its code. The state starts empty, and
        // "elemento_nuevo" marks the residue as added on the device.
        assertEquals("L01", added.getString("linea_disposicion"));
        assertEquals("", added.getString("estadoresiduo"));
        assertEquals("SI", added.getString("elemento_nuevo"));
        assertEquals(3, rows(residues, R.id.lista_de_Residuos).size());

        addResidue(residues, "Residuos biosanitarios", "Incineración");
        // Biosanitary residues are already on the request, so adding that type again is refused
        // with a toast and the array keeps three entries.
        assertEquals("El residuo ya esta asociado a la solicitud", ShadowToast.getTextOfLatestToast());
        assertEquals(3, client("5001").getJSONArray("lsttrazas").length());
    }

    @Test
    public void refreshedResiduesKeepTheNewOneWhichCanBeDeleted() throws Exception {
        F_Lista_Residuos residues = start(clients(), ANDES);
        D_AdicionarTipoResiduo add = addResidue(residues, "Luminarias con mercurio", null);
        // A type without lines hides the line spinner, and the stored residue lacks the key
        // altogether rather than holding an empty value.
        assertEquals(View.GONE, add.findViewById(R.id.spnLinea).getVisibility());
        assertFalse(client("5001").getJSONArray("lsttrazas").getJSONObject(2).has("linea_disposicion"));

        tap(residues, "Actualizar residuos");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The refresh sends request 5001 and is awaited until four rows show.
        await("the residues", () -> rows(residues, R.id.lista_de_Residuos).size() == 4);
        assertEquals("5001", payload(stub.server, "json_tablet_retornar_resdiuos_nuevos").getJSONObject(0).getString("solicitud"));
        JSONArray residuos = client("5001").getJSONArray("lsttrazas");
        assertEquals("TR-5001-03", residuos.getJSONObject(2).getString("traza"));
        // The server's residue is inserted at index 2, and the locally added type, Y29, moves to
        // index 3.
        assertEquals("Y29", residuos.getJSONObject(3).getString("definicion"));

        longClick(residues, R.id.lista_de_Residuos, 0);
        // A planned residue cannot be deleted, only a toast appears.
        assertEquals("No se puede eliminar, el Residuo fue planeado", ShadowToast.getTextOfLatestToast());
        // The added residue at position 3 is deleted; the server's one stays at index 2.
        longClick(residues, R.id.lista_de_Residuos, 3);
        residuos = client("5001").getJSONArray("lsttrazas");
        assertEquals(3, residuos.length());
        assertEquals("TR-5001-03", residuos.getJSONObject(2).getString("traza"));
        assertEquals(3, rows(residues, R.id.lista_de_Residuos).size());
    }

    @Test
    public void finishingTheAttendedRequestLeavesTheFreeTradeZoneAndSendsIt() throws Exception {
        // Marks route 0 as already in the free trade zone, with an arrival time, before the login
        // reads it.
        sistema().getJSONObject("jornada").getJSONArray("rutas_planeadas").getJSONObject(0)
                .put("zona_franca", "SI").put("fecha_zona_franca", "2025-06-10 08:40:00");
        F_Seleccionar_Cliente clients = clients();
        F_Lista_Residuos residues = start(clients, SAN_RAFAEL);
        // An attended request's residue list is disabled.
        assertFalse(residues.findViewById(R.id.lista_de_Residuos).isEnabled());

        tap(residues, "Finalizar atención");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Because the route is in the free trade zone, finishing asks a second question about
        // leaving it.
        assertEquals("¿Ha salido de Zona Franca?", shadowOf(latestAlert()).getMessage());
        answer(AlertDialog.BUTTON_POSITIVE);

        JSONObject attended = client("5003");
        assertEquals("atendida", attended.getString("estado"));
        // Answering yes copies the route's arrival time into the request, stamps the departure,
        // and sets the route's "zona_franca" back to NO.
        assertEquals("2025-06-10 08:40:00", attended.getString("hora_llegada_zona_franca"));
        assertNotEquals("", attended.getString("hora_salida_zona_franca"));
        assertEquals("NO", new JSONObject(prefs().getString("RUTA_SELECCIONADA", "")).getString("zona_franca"));
        // This payload has four entries, the operators being the third, unlike the three-entry
        // modification payloads.
        JSONArray sent = payload(stub.server, "json_tecni_actualizar_solicitud");
        assertEquals("74", sent.getJSONObject(0).getString("id"));
        assertEquals("atendida", sent.getJSONObject(1).getString("estado"));
        assertEquals("5003", sent.getJSONObject(1).getString("codigo_solicitud"));
        assertTrue(sent.getJSONObject(2).has("operarios"));
        assertEquals("TEC456", sent.getJSONObject(3).getString("placa"));
        assertTrue(residues.isFinishing());
        // The list finishes with result code 1.
        assertEquals(1, shadowOf(residues).getResultCode());
    }

    @Test
    public void finishingRefusesWithoutAttendedResiduesSignatureOrPackaging() throws Exception {
        // Request index 2 gets an empty observation and a residue with an empty state, so
        // finishing demands the reason in the observation.
        JSONObject sanRafael = sistema().getJSONObject("jornada").getJSONArray("lstdatos_cliente").getJSONObject(2);
        sanRafael.put("observaciones", "");
        sanRafael.getJSONArray("lsttrazas").getJSONObject(1).put("estadoresiduo", "");
        F_Seleccionar_Cliente clients = clients();
        F_Lista_Residuos residues = start(clients, SAN_RAFAEL);
        tap(residues, "Finalizar atención");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Debe registrar el motivo de la No Recoleccion en la observacion", ShadowToast.getTextOfLatestToast());

        residues = start(clients, ANDES);
        tap(residues, "Finalizar atención");
        answer(AlertDialog.BUTTON_POSITIVE);
        // A request with no signature is refused first for that.
        assertEquals("Debe Registrar la Firma", ShadowToast.getTextOfLatestToast());
        addResidue(residues, "Luminarias con mercurio", null);
        tap(residues, "Finalizar atención");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Once an added residue has no packaging, the refusal names the packaging instead.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El residuo que adicionó no tiene un embalaje registrado"));

        assertEquals("recoleccion", client("5003").getString("estado"));
        assertEquals("recoleccion", client("5001").getString("estado"));
        assertFalse(residues.isFinishing());
        // settle() drains pending work, so no late update is hiding behind the empty event list.
        settle();
        assertTrue(stub.server.events("json_tecni_actualizar_solicitud").isEmpty());
    }

    @Test
    public void finishingRefusesAResidueWithoutStateOrANewOneWithoutPackagingList() throws Exception {
        JSONObject sanRafael = sistema().getJSONObject("jornada").getJSONArray("lstdatos_cliente").getJSONObject(2);
        sanRafael.put("observaciones", "");
        // Removing the state key is refused just like an empty state.
        sanRafael.getJSONArray("lsttrazas").getJSONObject(1).remove("estadoresiduo");
        // The server's new residue for request 5001 is flagged as new and left without a packaging
        // list. After the refresh it joins the list, and finishing is refused for it.
        JSONObject nuevo = sistema().getJSONObject("residuos_nuevos").getJSONArray("5001").getJSONObject(0);
        nuevo.put("elemento_nuevo", "SI");
        nuevo.remove("lstembalaje");
        F_Seleccionar_Cliente clients = clients();
        F_Lista_Residuos residues = start(clients, SAN_RAFAEL);
        tap(residues, "Finalizar atención");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Debe registrar el motivo de la No Recoleccion en la observacion", ShadowToast.getTextOfLatestToast());

        residues = start(clients, ANDES);
        tap(residues, "Actualizar residuos");
        answer(AlertDialog.BUTTON_POSITIVE);
        // residues is reassigned above, so the lambda needs this effectively final copy.
        F_Lista_Residuos refreshed = residues;
        await("the residues", () -> rows(refreshed, R.id.lista_de_Residuos).size() == 3);
        tap(residues, "Finalizar atención");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El residuo que adicionó no tiene un embalaje registrado"));
        assertEquals("recoleccion", client("5003").getString("estado"));
        assertEquals("recoleccion", client("5001").getString("estado"));
    }

    @Test
    public void anIncompleteResidueTypeNeitherShiftsTheTypesNorLendsItsLines() throws Exception {
        JSONArray tipos = sistema().getJSONObject("jornada").getJSONArray("lstdatos_cliente").getJSONObject(0)
                .getJSONArray("tipos_residuos");
        // Type 0 loses its "magnitud", and type 3 loses its lines and gets an empty "magnitud".
        tipos.getJSONObject(0).remove("magnitud");
        tipos.getJSONObject(3).remove("lineas");
        tipos.getJSONObject(3).put("magnitud", "");
        F_Lista_Residuos residues = start(clients(), ANDES);
        tap(residues, "Agregar residuo");
        D_AdicionarTipoResiduo add = nextForResult(residues);
        choose(add, R.id.spnTiporesiduo, "Residuos cortopunzantes");
        // A type's missing field does not shift the others: each label still shows its own lines
        // or hides the spinner.
        assertEquals(View.VISIBLE, add.findViewById(R.id.spnLinea).getVisibility());
        choose(add, R.id.spnTiporesiduo, "Luminarias con mercurio");
        assertEquals(View.GONE, add.findViewById(R.id.spnLinea).getVisibility());
        tap(add, "Agregar");
        returnResult(residues, add);

        // The added residue keeps the empty "magnitud" and has no line key.
        JSONObject added = client("5001").getJSONArray("lsttrazas").getJSONObject(2);
        assertEquals("Y29", added.getString("definicion"));
        assertEquals("", added.getString("magnitud"));
        assertFalse(added.has("linea_disposicion"));
    }

    @Test
    public void searchedRowsAreTheirResiduesAndALongPressKeepsWhatWasSavedMeanwhile() throws Exception {
        // The second residue's packaging list becomes an empty string rather than an array.
        sistema().getJSONObject("jornada").getJSONArray("lstdatos_cliente").getJSONObject(0)
                .getJSONArray("lsttrazas").getJSONObject(1).put("lstembalaje", "");
        F_Lista_Residuos residues = start(clients(), ANDES);
        addResidue(residues, "Luminarias con mercurio", null);
        // The search ignores case. The first match shows "(*)" and its weight of 0.0; the matching
        // type's row shows only its name.
        type(residues, R.id.txtSearchResiduo, "residuos");
        assertEquals(Arrays.asList("(*) Residuos biosanitarios - Peso: 0.0 ", "Residuos cortopunzantes"),
                rows(residues, R.id.lista_de_Residuos));

        // A packaging added on its own screen, which goes back with no result.
        tap(residues, "Inicio de cargue");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Row 0 of the still filtered list is opened, and its condition dialog is confirmed to
        // reach the packagings.
        click(residues, R.id.lista_de_Residuos, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        F_Lista_Embalajes packagings = nextForResult(residues);
        tap(packagings, "Agregar embalaje");
        D_AdicionarTipoEmbalaje kind = nextForResult(packagings);
        choose(kind, R.id.spnTipoEmbalaje, "Garrafa 20 L");
        tap(kind, "Agregar");
        returnResult(packagings, kind);
        // The packagings screen returns without a result, yet its packaging was already saved to
        // the stored request.
        returnResult(residues, packagings);

        type(residues, R.id.txtSearchResiduo, "luminarias");
        // Filtered to "luminarias", row 0 is the added residue, which the long press deletes.
        longClick(residues, R.id.lista_de_Residuos, 0);
        JSONArray residuos = client("5001").getJSONArray("lsttrazas");
        assertEquals(2, residuos.length());
        // The deletion keeps the packaging saved meanwhile, so the first residue now has three.
        assertEquals(3, residuos.getJSONObject(0).getJSONArray("lstembalaje").length());
        assertEquals(2, rows(residues, R.id.lista_de_Residuos).size());
        click(residues, R.id.lista_de_Residuos, 1);
        // After the deletion, clicking row 1 stores index 1.
        assertEquals(1, prefs().getInt("RESIDUO_SELECCIONADO", -1));
    }

    @Test
    public void viewsTheSurveyAndAResiduesPackagings() throws Exception {
        F_Lista_Residuos residues = start(clients(), SAN_RAFAEL);
        tap(residues, "Ver recolección");
        R_Visualizar_Aforo survey = next(residues);
        assertEquals("Hospital San Rafael", text(survey, R.id.txt_nombre));
        assertEquals("5003", text(survey, R.id.txt_consecutivo));
        assertEquals("39", text(survey, R.id.txt_numero));
        // Each survey row reads "Residuo: name - Peso: weight".
        assertEquals(Arrays.asList("Residuo: Residuos biosanitarios - Peso: 18.5", "Residuo: Medicamentos vencidos - Peso: 7.25"),
                rows(survey, R.id.lista_de_aforos));

        click(survey, R.id.lista_de_aforos, 0);
        R__Visualizar_Embalajes packagings = next(survey);
        // A packaging row joins its kind, count, volume and weight with ";".
        assertEquals(Arrays.asList("Bolsa roja;2;0.12;18.5"), rows(packagings, R.id.ListEmbalajes));
        assertEquals("18.5", text(packagings, R.id.txtPeso));
        assertEquals("0.12", text(packagings, R.id.textVolumen));
        // Density is weight over volume: 18.5 / 0.12 = 154.1666…, shown with three decimals as
        // 154.167 Kg/m³.
        assertEquals("154.167 Kg/m³", text(packagings, R.id.text_promedio));
    }

    /** Route type "10" shows each packaging's first barcode, here an empty one, and none for a packaging without any. */
    @Test
    public void aRouteTenPackagingWithAnEmptyOrNoBarcodeIsViewed() throws Exception {
        // Request index 5 belongs to route index 1, which is opened below with
        // respelClients(stub.server, 1).
        JSONArray residues = sistema().getJSONObject("jornada").getJSONArray("lstdatos_cliente").getJSONObject(5).getJSONArray("lsttrazas");
        // The first residue's packaging gets a barcode list holding an empty code, and the second
        // residue's packaging gets JSON null.
        residues.getJSONObject(0).getJSONArray("lstembalaje").getJSONObject(0)
                .put("barras_embalaje", new JSONArray().put(new JSONObject().put("barra_asignada", "").put("porcentaje", 100)));
        residues.getJSONObject(1).getJSONArray("lstembalaje").getJSONObject(0).put("barras_embalaje", JSONObject.NULL);
        F_Lista_Residuos residuesScreen = start(respelClients(stub.server, 1), "Industrias Metalmecánicas del Sur - SOL-5006");
        tap(residuesScreen, "Ver recolección");
        R_Visualizar_Aforo survey = next(residuesScreen);
        click(survey, R.id.lista_de_aforos, 0);
        R__Visualizar_Embalajes packagings = next(survey);
        ListView list = packagings.findViewById(R.id.ListEmbalajes);
        // The row for the empty code shows an empty barcode text.
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.txtCodBarras));
        click(survey, R.id.lista_de_aforos, 1);
        // A packaging with null barcodes shows zeros and ends with a single space in place of a
        // code.
        assertEquals(Arrays.asList("Caneca plástica 55 gal;0;0;0; "), rows(next(survey), R.id.ListEmbalajes));
    }
}
