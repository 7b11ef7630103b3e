/*
 * Drives the Respel request screens with Robolectric against the rule's stub server. residuos(int)
 * starts a request and begins its load, and embalajes() opens the first residue's packaging list.
 * The tests then work that list, its weight, volume and barcode screens, and the delivery menu
 * with its signature. Checks read back three things: the PLANNED_CLIENTS JSON the app keeps in its
 * preferences, the rows the screens show, and the payloads and files the stub server received. The
 * field residuos ties the helpers together: embalajes() starts a request only when none is open
 * yet, so one test can reopen the same residue's packagings after finishing it.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A residue's packagings, barcodes, weights and volumes, and the delivery with the signature. */
@RunWith(RobolectricTestRunner.class)
public class EmbalajesEntregaTest {

    /**
     * The rule supplies stub.server. Several tests edit its stored data before any screen opens,
     * so the app loads the edited version when the request starts.
     */
    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    /**
     * Set by residuos(int) and kept for the rest of the test. embalajes() reuses it, and tests
     * hand results back to this residue list.
     */
    private F_Lista_Residuos residuos;

    /** The first request of the Respel route at that row (0: 5001; 1, route type "10": 5006) started, its load begun. */
    private F_Lista_Residuos residuos(int route) {
        F_Seleccionar_Cliente clientes = respelClients(stub.server, route);
        click(clientes, R.id.lstClients, 0);
        // Starting the request asks for a confirmation, answered yes. Only after that does the
        // client screen launch the residue list for a result.
        clientes.startSolicitud(null);
        answer(AlertDialog.BUTTON_POSITIVE);
        residuos = nextForResult(clientes);
        // The load's start button is passed as the clicked view, and its confirmation is accepted
        // so the residues can be worked on.
        residuos.fechasCarga(residuos.findViewById(R.id.imgButtonInicioCarga));
        answer(AlertDialog.BUTTON_POSITIVE);
        return residuos;
    }

    /** The packagings of the first residue of request 5001 (TR-5001-01: Bolsa roja, Caneca plástica 55 gal). */
    private F_Lista_Embalajes embalajes() {
        // A request is started only on the first call. A later call in the same test opens the
        // same residue list again instead of a second request.
        if (residuos == null) {
            residuos(0);
        }
        click(residuos, R.id.lista_de_Residuos, 0);
        // Clicking a residue opens a dialog, and its confirm button is what launches the packaging
        // list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        return nextForResult(residuos);
    }

    /**
     * Parses the preferences on every call, so it shows what the screens saved last rather than a
     * copy taken earlier. The residue is the first trace of the first planned client.
     */
    private static JSONObject residuo() throws Exception {
        return new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]")).getJSONObject(0)
                .getJSONArray("lsttrazas").getJSONObject(0);
    }

    private static JSONObject embalaje(int position) throws Exception {
        return residuo().getJSONArray("lstembalaje").getJSONObject(position);
    }

    /** Weighs the chosen packaging through F_Registrar_Peso and goes back. */
    private F_Registrar_Peso weigh(F_Lista_Embalajes lista, String... weights) {
        // Each weight is typed and added in turn, so two weights give two weighings. "Volver" then
        // hands F_Registrar_Peso's result back to the list so it can refresh.
        tap(lista, "Registrar peso");
        F_Registrar_Peso peso = nextForResult(lista);
        for (String weight : weights) {
            type(peso, R.id.edtPeso, weight);
            tap(peso, "Adicionar peso");
        }
        tap(peso, "Volver");
        returnResult(lista, peso);
        return peso;
    }

    private JSONObject sentResidue() throws Exception {
        // The residue update event's payload carries the residue itself at index 2.
        return payload(stub.server, "json_tecni_actualizar_residuo").getJSONObject(2);
    }

    @Test
    public void packagingsAreAddedCountedChosenAndDeleted() throws Exception {
        // The served residue starts with its two planned packagings.
        F_Lista_Embalajes lista = embalajes();
        assertEquals(2, ((ListView) lista.findViewById(R.id.ListEmbalajes)).getCount());

        tap(lista, "Agregar embalaje");
        D_AdicionarTipoEmbalaje tipo = nextForResult(lista);
        choose(tipo, R.id.spnTipoEmbalaje, "Garrafa 20 L");
        tap(tipo, "Agregar");
        returnResult(lista, tipo);
        JSONObject nuevo = embalaje(2);
        // The added type takes the next index, 2. It gets its code "4" and unit volume 0.02 from
        // the chosen type and becomes the selected packaging.
        assertEquals("Garrafa 20 L", nuevo.getString("nombre"));
        assertEquals("4", nuevo.getString("embalaje"));
        assertEquals("0.02", nuevo.getString("valor_m3"));
        assertEquals(2, prefs().getInt("EMBALAJE_SELECCIONADO", -1));

        tap(lista, "Cantidad");
        F_Add_Codigo_Barras_Manual cantidad = nextForResult(lista);
        type(cantidad, R.id.txtValorCantidad, "5");
        tap(cantidad, "Guardar cantidad");
        returnResult(lista, cantidad);
        // Worked numbers: cantidad 5 × valor_m3 0.02 gives peso_volumen 0.1. The row shows it as
        // the volume, while the weight stays 0.
        assertEquals(5, embalaje(2).getDouble("cantidad"), 0);
        assertEquals("0.1", embalaje(2).getString("peso_volumen"));
        assertEquals("Garrafa 20 L\n  Cantidad: 5 - Peso: 0 - Volumen: 0.1", rows(lista, R.id.ListEmbalajes).get(2));

        // Chosen from the search's list, the packaging is found again by its code.
        click(lista, R.id.ListEmbalajes, 0);
        // Filtered to "garrafa", row 0 is the packaging at index 2 of the full list. The
        // preference keeps that full-list index, not the row.
        type(lista, R.id.txtSearchEmbalaje, "garrafa");
        click(lista, R.id.ListEmbalajes, 0);
        assertEquals(2, prefs().getInt("EMBALAJE_SELECCIONADO", -1));

        // Clearing the search brings back all three rows, so the long-press at position 2 reaches
        // the added Garrafa, which can be deleted.
        type(lista, R.id.txtSearchEmbalaje, "");
        ListView list = lista.findViewById(R.id.ListEmbalajes);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, residuo().getJSONArray("lstembalaje").length());
        // Both the stored residue and the list view drop back to the two planned packagings.
        assertEquals(2, list.getCount());
    }

    @Test
    public void packagingScreenRefusals() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        tap(lista, "Registrar peso");
        // With no packaging chosen yet, weighing is refused with a toast and no screen starts.
        assertEquals("No Ha Seleccionado Embalaje", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lista).getNextStartedActivity());

        tap(lista, "Agregar embalaje");
        D_AdicionarTipoEmbalaje tipo = nextForResult(lista);
        choose(tipo, R.id.spnTipoEmbalaje, "Bolsa roja");
        // A type already on the residue is refused when added again.
        tap(tipo, "Agregar");
        returnResult(lista, tipo);
        assertEquals("El embalaje ya esta asociado a el residuo", ShadowToast.getTextOfLatestToast());

        ListView list = lista.findViewById(R.id.ListEmbalajes);
        // Row 0 is a planned packaging, so its deletion is refused even after the confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("El embalaje fue planeado", ShadowToast.getTextOfLatestToast());
        assertEquals(2, residuo().getJSONArray("lstembalaje").length());

        tap(lista, "Finalizar residuo");
        // Finishing needs a weight and a quantity on every packaging; otherwise the residue state
        // stays empty.
        assertEquals("Debe ingresar valor de peso y cantidad en Todos los Embalajes", ShadowToast.getTextOfLatestToast());
        assertEquals("", residuo().getString("estadoresiduo"));

        // Without a weighing point the packagings need no weights.
        choose(lista, R.id.spinnerTomaPeso, "Sin pesaje");
        // With "Sin pesaje" chosen, the same tap finishes the residue, sends punto_pesaje 3 and
        // marks it atendido.
        tap(lista, "Finalizar residuo");
        assertEquals(3, sentResidue().getInt("punto_pesaje"));
        assertEquals("atendido", residuo().getString("estadoresiduo"));
    }

    @Test
    public void residueIsFinishedWithItsWeightsAndPhotoThenViewedBack() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 0);
        // A camera app is made available so "Tomar foto" can start it. The photo is stored before
        // any packaging is weighed.
        cameraInstalled();
        tap(lista, "Tomar foto");
        takePicture(lista);
        awaitToast("Foto Almacenada");
        click(lista, R.id.ListEmbalajes, 0);
        // Worked numbers: 4.5 on packaging 0 and 12.25 on packaging 1 add up to the residue's peso
        // 16.75, sent when the residue is finished.
        weigh(lista, "4.5");
        click(lista, R.id.ListEmbalajes, 1);
        weigh(lista, "12.25");
        tap(lista, "Finalizar residuo");

        JSONObject sent = sentResidue();
        assertEquals("atendido", sent.getString("estadoresiduo"));
        assertEquals(16.75, sent.getDouble("peso"), 0);
        assertEquals("5001", sent.getString("codigo_solicitud"));
        assertEquals("../archivos/Tecniamsa/respel/", sent.getString("url"));
        // The photo name starts with the residue's trace code. The stub server holds the uploaded
        // file under the sent url without its leading "..".
        String photo = sent.getString("archivo_nombre");
        assertTrue(photo.startsWith("TR-5001-01_"));
        assertNotNull(stub.server.archivos().leer("/archivos/Tecniamsa/respel/" + photo));
        assertEquals(photo, residuo().getString("archivo_nombre"));
        assertEquals("atendido", residuo().getString("estadoresiduo"));
        // Handing the list's result back updates row 0 of the residue list with the total and the
        // state.
        returnResult(residuos, lista);
        assertTrue(rows(residuos, R.id.lista_de_Residuos).get(0).endsWith("Peso: 16.75 - Estado: atendido"));

        // Opened again, the residue's photo comes from the server.
        tap(embalajes(), "Ver foto");
        // The reopened residue's photo loads into the dialog's image view in the background, hence
        // the wait for a drawable.
        ImageView view = ShadowDialog.getLatestDialog().findViewById(R.id.mostrarImagen);
        await("the photo from the server", () -> view.getDrawable() != null);
    }

    @Test
    public void aFinishedResidueStaysFinishedWhenTheResiduesAreRefreshed() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 0);
        weigh(lista, "4.5");
        click(lista, R.id.ListEmbalajes, 1);
        weigh(lista, "12.25");
        tap(lista, "Finalizar residuo");
        // The sent residue names its trace, TR-5001-01.
        assertEquals("TR-5001-01", sentResidue().getString("traza"));
        returnResult(residuos, lista);

        // Refreshing needs a confirmation and reloads the residues in the background until three
        // rows show. The finished residue still has 16.75 and atendido, both in its row and in
        // preferences.
        tap(residuos, "Actualizar residuos");
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the residues", () -> rows(residuos, R.id.lista_de_Residuos).size() == 3);
        assertTrue(rows(residuos, R.id.lista_de_Residuos).get(0).endsWith("Peso: 16.75 - Estado: atendido"));
        assertEquals("atendido", residuo().getString("estadoresiduo"));
    }

    @Test
    public void weighingsGiveThePackagingItsWeightAndCount() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 1);
        // Worked numbers: 2.5 + 3.25 = 5.75 on packaging 1, with cantidad 2, one per weighing. The
        // volume stays 0.
        F_Registrar_Peso peso = weigh(lista, "2.5", "3.25");

        assertEquals("Peso Total: 5.75 - Cantidad: 2", text(peso, R.id.txtPesoTotal));
        assertEquals(2, ((ListView) peso.findViewById(R.id.lstPesos)).getCount());
        JSONObject caneca = embalaje(1);
        assertEquals(3.25, caneca.getJSONArray("pesos_embalaje").getJSONObject(1).getDouble("peso"), 0);
        assertEquals(5.75, caneca.getDouble("peso"), 0);
        assertEquals(2, caneca.getInt("cantidad"));
        assertEquals("Caneca plástica 55 gal\n  Cantidad: 2 - Peso: 5.75 - Volumen: 0", rows(lista, R.id.ListEmbalajes).get(1));
        // The list total equals 5.75 because packaging 0 has no weight.
        assertEquals("Peso Total: 5.75", text(lista, R.id.txtPesoTotal));
    }

    @Test
    public void barcodesAreScannedTypedGivenTheirPercentageAndDeleted() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 0);
        tap(lista, "Códigos de barras");
        F_Codigo_Barras barras = nextForResult(lista);

        tap(barras, "Digitar código");
        // A typed code goes through its own screen, and saving it adds one to the packaging's
        // cantidad.
        F_Add_Codigo_Barras_Manual2 manual = nextForResult(barras);
        type(manual, R.id.txtValorCantidad, "BR-0001");
        tap(manual, "Guardar código");
        returnResult(barras, manual);
        assertEquals(1, embalaje(0).getInt("cantidad"));
        // An app is registered for the scan action so "Escanear código" can start it. The test
        // then returns a scan result with SCAN_RESULT and its format.
        install("com.google.zxing.client.android.SCAN", "com.google.zxing.client.android");
        tap(barras, "Escanear código");
        ShadowActivity.IntentForResult scan = shadowOf(barras).getNextStartedActivityForResult();
        result(barras, scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "7701234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        JSONArray codes = embalaje(0).getJSONArray("barras_embalaje");
        assertEquals("BR-0001", codes.getJSONObject(0).getString("barra_asignada"));
        assertEquals("7701234567890", codes.getJSONObject(1).getString("barra_asignada"));
        // The scanned code is appended after the typed one, raising cantidad to 2 and the read
        // total to "2".
        assertEquals(2, embalaje(0).getInt("cantidad"));
        assertEquals(0.12, embalaje(0).getDouble("peso_volumen"), 0);
        assertEquals("2", text(barras, R.id.txtTotalCantidadLeida));

        ListView list = barras.findViewById(R.id.list_barras);
        // The adapter builds row 1's view so its edit button can be pressed. The percentage screen
        // opens showing 100.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnEdit).performClick();
        F_Add_Porcentaje_Embalaje porcentaje = nextForResult(barras);
        assertEquals("100", text(porcentaje, R.id.txtPorcentajeEmbalaje));
        // 150 is refused because it exceeds 100, and an empty value is refused as a missing field.
        // Both refusals come as alerts, and the screen stays open for the next value.
        type(porcentaje, R.id.txtPorcentajeEmbalaje, "150");
        tap(porcentaje, "Guardar porcentaje");
        assertEquals("NO PUEDE SER MAYOR A 100%", shadowOf(latestAlert()).getMessage());
        type(porcentaje, R.id.txtPorcentajeEmbalaje, "");
        tap(porcentaje, "Guardar porcentaje");
        assertEquals("Todos los campos son obligatorios", shadowOf(latestAlert()).getMessage());
        type(porcentaje, R.id.txtPorcentajeEmbalaje, "60");
        tap(porcentaje, "Guardar porcentaje");
        returnResult(barras, porcentaje);
        assertEquals("60", embalaje(0).getJSONArray("barras_embalaje").getJSONObject(1).getString("porcentaje"));
        // The saved 60 is stored on the code and shown in its row as "code - 60%".
        assertEquals("7701234567890 - 60%", text(list.getAdapter().getView(1, null, list), R.id.nombre));

        // Deleting row 0 after confirmation leaves only the scanned code and brings the read total
        // down to "1".
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        codes = embalaje(0).getJSONArray("barras_embalaje");
        assertEquals(1, codes.length());
        assertEquals("7701234567890", codes.getJSONObject(0).getString("barra_asignada"));
        assertEquals("1", text(barras, R.id.txtTotalCantidadLeida));
    }

    /** The packaging at that row of the first residue of request 5001, as the server holds it. */
    private JSONObject served(int position) throws Exception {
        // Follows the stub server's stored data down to the packaging. Editing it before
        // embalajes() changes what the app loads for request 5001.
        return stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_39").getJSONObject("jornada")
                .getJSONArray("lstdatos_cliente").getJSONObject(0).getJSONArray("lsttrazas").getJSONObject(0)
                .getJSONArray("lstembalaje").getJSONObject(position);
    }

    @Test
    public void aPackagingServedWithoutBarcodesTakesAScannedOne() throws Exception {
        // The first packaging comes with barras_embalaje null. A scan must still produce a list
        // whose first entry is the scanned code.
        served(0).put("barras_embalaje", JSONObject.NULL);
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 0);
        tap(lista, "Códigos de barras");
        F_Codigo_Barras barras = nextForResult(lista);
        install("com.google.zxing.client.android.SCAN", "com.google.zxing.client.android");
        tap(barras, "Escanear código");
        result(barras, shadowOf(barras).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "7701234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertEquals("7701234567890", embalaje(0).getJSONArray("barras_embalaje").getJSONObject(0).getString("barra_asignada"));
        assertEquals("1", text(barras, R.id.txtTotalCantidadLeida));
    }

    @Test
    public void aSearchedPackagingIsDeletedAndTheWholeListChosenAsShown() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        tap(lista, "Agregar embalaje");
        D_AdicionarTipoEmbalaje tipo = nextForResult(lista);
        choose(tipo, R.id.spnTipoEmbalaje, "Garrafa 20 L");
        tap(tipo, "Agregar");
        returnResult(lista, tipo);

        // The search leaves the added Garrafa as the only row, so the long-press on row 0 deletes
        // it and the residue is back to two packagings.
        type(lista, R.id.txtSearchEmbalaje, "garrafa");
        ListView list = lista.findViewById(R.id.ListEmbalajes);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, residuo().getJSONArray("lstembalaje").length());
        // The whole list is shown again, and its rows are chosen as shown.
        click(lista, R.id.ListEmbalajes, 0);
        // After that deletion, row 0 maps to index 0, which shows the filter no longer applies.
        assertEquals(0, prefs().getInt("EMBALAJE_SELECCIONADO", -1));
    }

    @Test
    public void aSearchedPackagingThatCantBeFoundAgainStaysUnchosen() throws Exception {
        served(1).remove("embalaje"); // the Caneca came without its code
        F_Lista_Embalajes lista = embalajes();
        // The first planned packaging is chosen before the search. This way the failed lookup
        // below also has to clear an earlier choice.
        click(lista, R.id.ListEmbalajes, 0);
        type(lista, R.id.txtSearchEmbalaje, "caneca");
        click(lista, R.id.ListEmbalajes, 0);
        // The filtered Caneca has no code to be found by, so clicking it gives the no-selection
        // toast.
        assertEquals("No Ha Seleccionado Embalaje", ShadowToast.getTextOfLatestToast());
        tap(lista, "Registrar peso");
        // The earlier choice is gone too, so weighing starts nothing.
        assertNull(shadowOf(lista).getNextStartedActivity());
    }

    @Test
    public void aPhotoThatCantBeUploadedIsKeptToBeSentLater() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 0);
        cameraInstalled();
        tap(lista, "Tomar foto");
        // The server stops after the camera starts but before the picture comes back, so the
        // upload cannot succeed.
        stub.server.stop();
        takePicture(lista);
        // The toast still says the photo was stored. Its entry is kept in MyPreferencesImagenes
        // under FOTOS_ALMACENADAS, named from the trace code, for a later send.
        awaitToast("Foto Almacenada");
        JSONArray kept = new JSONArray(app().getSharedPreferences("MyPreferencesImagenes", Context.MODE_PRIVATE)
                .getString("FOTOS_ALMACENADAS", "[]"));
        assertEquals(1, kept.length());
        assertTrue(kept.getJSONObject(0).getString("nombreImagen").startsWith("TR-5001-01_"));
    }

    @Test
    public void volumesAreAddedInTheirUnitsTotalledAndDeleted() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 1);
        tap(lista, "Registrar volumen");
        F_Registrar_Volumen volumen = nextForResult(lista);
        // Volumes go to packaging 1. Each one is added on its own L_RegistrarVolumen screen,
        // returned to F_Registrar_Volumen.
        tap(volumen, "Adicionar volumen");
        L_RegistrarVolumen nuevo = nextForResult(volumen);
        tap(nuevo, "Adicionar volumen");
        assertEquals("Adicione algun valor de volumen", ShadowToast.getTextOfLatestToast());
        type(nuevo, R.id.edtVolumen, ".");
        tap(nuevo, "Adicionar volumen");
        // An empty field and a lone "." get the same toast, and the screen stays open.
        assertEquals("Adicione algun valor de volumen", ShadowToast.getTextOfLatestToast());
        assertFalse(nuevo.isFinishing());
        type(nuevo, R.id.edtVolumen, "2");
        // Worked numbers: 2 gallons become 7.57 litres (2 × 3.785), and 20 in the default litres
        // stays 20. The total is 27.57 LT.
        choose(nuevo, R.id.spinnerUnidad, "Galones");
        tap(nuevo, "Adicionar volumen");
        returnResult(volumen, nuevo);
        tap(volumen, "Adicionar volumen");
        nuevo = nextForResult(volumen);
        type(nuevo, R.id.edtVolumen, "20");
        tap(nuevo, "Adicionar volumen"); // in litres, the first unit
        returnResult(volumen, nuevo);

        ListView list = volumen.findViewById(R.id.list_volumenes);
        assertEquals(2, list.getCount());
        assertEquals("Volumen Total: 27.57 LT", text(volumen, R.id.txtTotalVolumen));
        JSONObject caneca = embalaje(1);
        JSONObject galones = caneca.getJSONArray("lstemb_vol").getJSONObject(0);
        assertEquals("Galones", galones.getString("unidad_volumen"));
        assertEquals(7.57, galones.getDouble("volumen_litros"), 1e-9);
        // The volume total goes to both peso_volumen and peso, and cantidad counts the volumes
        // added.
        assertEquals(27.57, caneca.getDouble("peso_volumen"), 0);
        assertEquals(27.57, caneca.getDouble("peso"), 0);
        assertEquals(2, caneca.getInt("cantidad"));

        // Deleting the gallons row after confirmation leaves one volume of 20.0 LT, with
        // peso_volumen 20 and cantidad 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertEquals("Volumen Total: 20.0 LT", text(volumen, R.id.txtTotalVolumen));
        caneca = embalaje(1);
        assertEquals(1, caneca.getJSONArray("lstemb_vol").length());
        assertEquals(20, caneca.getDouble("peso_volumen"), 0);
        assertEquals(1, caneca.getInt("cantidad"));
        tap(volumen, "Volver");
        returnResult(lista, volumen);
        // Back on the list, the row shows the new weight and volume of packaging 1.
        assertEquals("Caneca plástica 55 gal\n  Cantidad: 1 - Peso: 20 - Volumen: 20.0", rows(lista, R.id.ListEmbalajes).get(1));
    }

    @Test
    public void deliveryIsSignedAndLocksTheClient() throws Exception {
        residuos(0);
        // A null view is enough to open the delivery menu for the open request.
        residuos.firmaDigital(null);
        F_Menu_Entrega entrega = nextForResult(residuos);
        assertEquals("Marta Lucía Ríos", text(entrega, R.id.txtNombreEntrega));
        // Row 1 lists a residue with zero totals. Clicking it opens R__Visualizar_Embalajes, which
        // shows its one packaging.
        assertEquals(" Residuos cortopunzantes\n Peso: 0.0 - Volumen: 0.0 - Cantidad: 0.0", rows(entrega, R.id.lista_de_aforos).get(1));
        click(entrega, R.id.lista_de_aforos, 1);
        R__Visualizar_Embalajes totales = next(entrega);
        assertEquals(1, ((ListView) totales.findViewById(R.id.ListEmbalajes)).getCount());

        tap(entrega, "Persona que entrega");
        Lista_personas_entregan personas = nextForResult(entrega);
        ((SearchView) personas.findViewById(R.id.searchView)).setQuery("jorge", false);
        assertEquals(1, ((ListView) personas.findViewById(R.id.lstPersonas)).getCount());
        click(personas, R.id.lstPersonas, 0);
        returnResult(entrega, personas);
        assertEquals("Jorge Iván Salazar", text(entrega, R.id.txtNombreEntrega));
        assertEquals("80123456", text(entrega, R.id.txtCedulaEntrega));
        type(entrega, R.id.etext_observaciones, "Entrega completa");

        tap(entrega, "Firma del cliente");
        F_Firma_Digital firma = nextForResult(entrega);
        tap(firma, "Guardar firma");
        // Saving a blank canvas is refused with an alert.
        assertEquals("Debe registrar la firma", shadowOf(latestAlert()).getMessage());
        View lienzo = firma.findViewById(R.id.lienzoFirma);
        // A down, move and up event draw one stroke, so the canvas holds a signature to save.
        lienzo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 60, 40, 0));
        tap(firma, "Guardar firma");
        answer(AlertDialog.BUTTON_POSITIVE);
        // After the confirmation the signature uploads in the background, and the screen finishes
        // only after that, hence the wait.
        await("the signature's upload", firma::isFinishing);
        returnResult(entrega, firma);
        returnResult(residuos, entrega);

        // The client in preferences gets the signature's file name and folder, the chosen person
        // with cargo, the notes and situacion "1".
        JSONObject cliente = new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]")).getJSONObject(0);
        String signature = cliente.getString("nombreImagen");
        assertTrue(signature.startsWith("firma_5001_"));
        assertEquals("../archivos/Tecniamsa/", cliente.getString("urlubicacionimagen"));
        assertNotNull(stub.server.archivos().leer("/archivos/Tecniamsa/" + signature));
        assertEquals("Jorge Iván Salazar", cliente.getString("persona_entrega"));
        assertEquals("Jefe de servicios generales", cliente.getString("cargo"));
        assertEquals("Entrega completa", cliente.getString("observaciones"));
        assertEquals("1", cliente.getString("situacion"));
        // After the signature, the residue list, the load's end button and the add-residue button
        // are all disabled.
        assertFalse(residuos.findViewById(R.id.lista_de_Residuos).isEnabled());
        assertFalse(residuos.findViewById(R.id.imgButtonFinCarga).isEnabled());
        assertFalse(residuos.findViewById(R.id.imgButtonAdicionarResiduo).isEnabled());
    }

    @Test
    public void deliveryLeftUnsignedKeepsItsNotesAndTheRouteState() throws Exception {
        // Row 1 is request 5006, on a route of type "10".
        residuos(1);
        residuos.firmaDigital(null);
        F_Menu_Entrega entrega = nextForResult(residuos);
        RadioButton finaliza = entrega.findViewById(R.id.radioButton2);
        assertEquals(View.VISIBLE, finaliza.getVisibility()); // shown on route type "10" only
        finaliza.performClick();
        type(entrega, R.id.etext_observaciones, "Sin personal para firmar");
        // The back key leaves the menu without a signature. The notes are still saved, and with
        // radioButton2 checked the client gets situacion "5".
        entrega.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        returnResult(residuos, entrega);

        // The open client is looked up by CLIENTE_SELECCIONADO, because this request is not at
        // index 0.
        JSONObject cliente = new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]"))
                .getJSONObject(prefs().getInt("CLIENTE_SELECCIONADO", -1));
        assertEquals("5006", cliente.getString("codigo_solicitud"));
        assertEquals("5", cliente.getString("situacion"));
        assertEquals("Sin personal para firmar", cliente.getString("observaciones"));
        assertEquals("", cliente.getString("nombreImagen"));
        // Without a signature the residue list stays enabled.
        assertTrue(residuos.findViewById(R.id.lista_de_Residuos).isEnabled());
    }

    @Test
    public void deliveryIsNotSignedWithANewResidueWithoutItsPackagingList() throws Exception {
        // The stub's new residue for request 5001 is marked as new and loses its packaging list.
        // The refresh below therefore brings a residue with no packagings.
        JSONObject nuevo = stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_39")
                .getJSONObject("residuos_nuevos").getJSONArray("5001").getJSONObject(0);
        nuevo.put("elemento_nuevo", "SI");
        nuevo.remove("lstembalaje");
        residuos(0);
        tap(residuos, "Actualizar residuos");
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the residues", () -> rows(residuos, R.id.lista_de_Residuos).size() == 3);
        residuos.firmaDigital(null);
        F_Menu_Entrega entrega = nextForResult(residuos);
        // Earlier started screens are cleared, so the final null check only sees what the
        // signature tap might start.
        shadowOf(entrega).clearNextStartedActivities();
        tap(entrega, "Firma del cliente");
        // The signature is refused with a toast, and the signature screen never starts.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hay residuos que no tienen un embalaje registrado"));
        assertNull(shadowOf(entrega).getNextStartedActivity());
    }
}
