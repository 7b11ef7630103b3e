package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.answer;
import static com.dorrotor.geoaseo.TestSupport.await;
import static com.dorrotor.geoaseo.TestSupport.choose;
import static com.dorrotor.geoaseo.TestSupport.launch;
import static com.dorrotor.geoaseo.TestSupport.next;
import static com.dorrotor.geoaseo.TestSupport.prefs;
import static com.dorrotor.geoaseo.TestSupport.tap;
import static com.dorrotor.geoaseo.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Issue 9: a residue's packagings, barcodes, weights and volumes, and the delivery with the signature. */
@RunWith(RobolectricTestRunner.class)
public class EmbalajesEntregaTest {

    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    private F_Lista_Residuos residuos;
    private final Map<Activity, ShadowActivity.IntentForResult> started = new HashMap<>();

    /** Starts the activity that `parent` started for a result. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Activity parent) {
        ShadowActivity.IntentForResult intent = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("no activity started by " + parent.getClass().getSimpleName(), intent);
        shadowOf(parent).getNextStartedActivity();
        T child = (T) launch(intent.intent);
        started.put(child, intent);
        return child;
    }

    /** The child finished: Android pauses the parent, hands it the child's result and resumes it. */
    private void close(Activity parent, Activity child) {
        result(parent, started.get(child).intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void result(Activity parent, Intent request, int code, Intent data) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
        shadowOf(parent).receiveResult(request, code, data);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int listId, int position) {
        shadowOf((ListView) activity.findViewById(listId)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /** The first request of the Respel route at that row (0: 5001; 1, route type "10": 5006) started, its load begun. */
    private F_Lista_Residuos residuos(int route) {
        B_MenuPrincipal menu = TestSupport.login("Tecniamsa Respel", "2020", "1234", "TEC456");
        tap(menu, "Iniciar día");
        await("the readings", () -> shadowOf(menu).peekNextStartedActivity() != null);
        D_RegistrarDatosVehiculo form = next(menu);
        type(form, R.id.txtHorometro, "1300");
        type(form, R.id.txtOdometro, "36000");
        tap(form, "Guardar");
        E_MenuCiclo cycle = next(form);
        click(cycle, R.id.lstRutas, route);
        tap(cycle, "Iniciar ruta");
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(cycle, "Clientes");
        F_Seleccionar_Cliente clientes = next(cycle);
        click(clientes, R.id.lstClients, 0);
        clientes.startSolicitud(null);
        answer(AlertDialog.BUTTON_POSITIVE);
        residuos = open(clientes);
        residuos.fechasCarga(residuos.findViewById(R.id.imgButtonInicioCarga));
        answer(AlertDialog.BUTTON_POSITIVE);
        return residuos;
    }

    /** The packagings of the first residue of request 5001 (TR-5001-01: Bolsa roja, Caneca plástica 55 gal). */
    private F_Lista_Embalajes embalajes() {
        if (residuos == null) {
            residuos(0);
        }
        click(residuos, R.id.lista_de_Residuos, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        return open(residuos);
    }

    private static JSONObject residuo() throws Exception {
        return new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]")).getJSONObject(0)
                .getJSONArray("lsttrazas").getJSONObject(0);
    }

    private static JSONObject embalaje(int position) throws Exception {
        return residuo().getJSONArray("lstembalaje").getJSONObject(position);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /** An outside app (the camera, the barcode scanner) installed for the intent's action. */
    private static void install(String action, String packageName) throws Exception {
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(TestSupport.app().getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(app, filter);
    }

    /** The camera writes a picture where the app asked, through its FileProvider, and answers OK. */
    private static void takePhoto(F_Lista_Embalajes lista) throws Exception {
        install(MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera");
        tap(lista, "Tomar foto");
        ShadowActivity.IntentForResult camera = shadowOf(lista).getNextStartedActivityForResult();
        // The FileProvider's path "picupload" is the folder picupload/ of the external storage.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.sigma.geoaseo.provider", output.getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath());
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", file);
        result(lista, camera.intent, Activity.RESULT_OK, null);
    }

    /** Weighs the chosen packaging through F_Registrar_Peso and goes back. */
    private F_Registrar_Peso weigh(F_Lista_Embalajes lista, String... weights) {
        tap(lista, "Registrar peso");
        F_Registrar_Peso peso = open(lista);
        for (String weight : weights) {
            type(peso, R.id.edtPeso, weight);
            tap(peso, "Adicionar peso");
        }
        tap(peso, "Volver");
        close(lista, peso);
        return peso;
    }

    private static JSONObject sentResidue(TestSupport.StubRule stub) throws Exception {
        await("event 84", () -> stub.server.events("json_tecni_actualizar_residuo").size() == 1);
        return stub.server.events("json_tecni_actualizar_residuo").get(0).getJSONArray("json").getJSONObject(2);
    }

    private static String row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return String.valueOf(list.getAdapter().getItem(position));
    }

    @Test
    public void packagingsAreAddedCountedChosenAndDeleted() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        assertEquals(2, ((ListView) lista.findViewById(R.id.ListEmbalajes)).getCount());

        tap(lista, "Agregar embalaje");
        D_AdicionarTipoEmbalaje tipo = open(lista);
        choose(tipo, R.id.spnTipoEmbalaje, "Garrafa 20 L");
        tap(tipo, "Agregar");
        close(lista, tipo);
        JSONObject nuevo = embalaje(2);
        assertEquals("Garrafa 20 L", nuevo.getString("nombre"));
        assertEquals("4", nuevo.getString("embalaje"));
        assertEquals("0.02", nuevo.getString("valor_m3"));
        assertEquals(2, prefs().getInt("EMBALAJE_SELECCIONADO", -1));

        tap(lista, "Cantidad");
        F_Add_Codigo_Barras_Manual cantidad = open(lista);
        type(cantidad, R.id.txtValorCantidad, "5");
        tap(cantidad, "Guardar cantidad");
        close(lista, cantidad);
        assertEquals(5, embalaje(2).getDouble("cantidad"), 0);
        assertEquals("0.1", embalaje(2).getString("peso_volumen"));
        assertEquals("Garrafa 20 L\n  Cantidad: 5 - Peso: 0 - Volumen: 0.1", row(lista, R.id.ListEmbalajes, 2));

        // Chosen from the search's list, the packaging is found again by its code.
        click(lista, R.id.ListEmbalajes, 0);
        type(lista, R.id.txtSearchEmbalaje, "garrafa");
        click(lista, R.id.ListEmbalajes, 0);
        assertEquals(2, prefs().getInt("EMBALAJE_SELECCIONADO", -1));

        type(lista, R.id.txtSearchEmbalaje, "");
        ListView list = lista.findViewById(R.id.ListEmbalajes);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, residuo().getJSONArray("lstembalaje").length());
        assertEquals(2, list.getCount());
    }

    @Test
    public void packagingScreenRefusals() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        tap(lista, "Registrar peso");
        assertEquals("No Ha Seleccionado Embalaje", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lista).getNextStartedActivity());

        tap(lista, "Agregar embalaje");
        D_AdicionarTipoEmbalaje tipo = open(lista);
        choose(tipo, R.id.spnTipoEmbalaje, "Bolsa roja");
        tap(tipo, "Agregar");
        close(lista, tipo);
        assertEquals("El embalaje ya esta asociado a el residuo", ShadowToast.getTextOfLatestToast());

        ListView list = lista.findViewById(R.id.ListEmbalajes);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("El embalaje fue planeado", ShadowToast.getTextOfLatestToast());
        assertEquals(2, residuo().getJSONArray("lstembalaje").length());

        tap(lista, "Finalizar residuo");
        assertEquals("Debe ingresar valor de peso y cantidad en Todos los Embalajes", ShadowToast.getTextOfLatestToast());
        assertEquals("", residuo().getString("estadoresiduo"));

        // Without a weighing point the packagings need no weights.
        choose(lista, R.id.spinnerTomaPeso, "Sin pesaje");
        tap(lista, "Finalizar residuo");
        assertEquals(3, sentResidue(stub).getInt("punto_pesaje"));
        assertEquals("atendido", residuo().getString("estadoresiduo"));
    }

    @Test
    public void residueIsFinishedWithItsWeightsAndPhotoThenViewedBack() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 0);
        takePhoto(lista);
        awaitToast("Foto Almacenada");
        click(lista, R.id.ListEmbalajes, 0);
        weigh(lista, "4.5");
        click(lista, R.id.ListEmbalajes, 1);
        weigh(lista, "12.25");
        tap(lista, "Finalizar residuo");

        JSONObject sent = sentResidue(stub);
        assertEquals("atendido", sent.getString("estadoresiduo"));
        assertEquals(16.75, sent.getDouble("peso"), 0);
        assertEquals("5001", sent.getString("codigo_solicitud"));
        assertEquals("../archivos/Tecniamsa/respel/", sent.getString("url"));
        String photo = sent.getString("archivo_nombre");
        assertTrue(photo.startsWith("TR-5001-01_"));
        assertNotNull(stub.server.archivos().leer("/archivos/Tecniamsa/respel/" + photo));
        assertEquals(photo, residuo().getString("archivo_nombre"));
        assertEquals("atendido", residuo().getString("estadoresiduo"));
        close(residuos, lista);
        assertTrue(row(residuos, R.id.lista_de_Residuos, 0).endsWith("Peso: 16.75 - Estado: atendido"));

        // Opened again, the residue's photo comes from the server.
        tap(embalajes(), "Ver foto");
        ImageView view = ShadowDialog.getLatestDialog().findViewById(R.id.mostrarImagen);
        await("the photo from the server", () -> view.getDrawable() != null);
    }

    @Test
    public void weighingsGiveThePackagingItsWeightAndCount() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 1);
        F_Registrar_Peso peso = weigh(lista, "2.5", "3.25");

        assertEquals("Peso Total: 5.75 - Cantidad: 2", text(peso, R.id.txtPesoTotal));
        assertEquals(2, ((ListView) peso.findViewById(R.id.lstPesos)).getCount());
        JSONObject caneca = embalaje(1);
        assertEquals(3.25, caneca.getJSONArray("pesos_embalaje").getJSONObject(1).getDouble("peso"), 0);
        assertEquals(5.75, caneca.getDouble("peso"), 0);
        assertEquals(2, caneca.getInt("cantidad"));
        assertEquals("Caneca plástica 55 gal\n  Cantidad: 2 - Peso: 5.75 - Volumen: 0", row(lista, R.id.ListEmbalajes, 1));
        assertEquals("Peso Total: 5.75", text(lista, R.id.txtPesoTotal));
    }

    @Test
    public void barcodesAreScannedTypedGivenTheirPercentageAndDeleted() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 0);
        tap(lista, "Códigos de barras");
        F_Codigo_Barras barras = open(lista);

        tap(barras, "Digitar código");
        F_Add_Codigo_Barras_Manual2 manual = open(barras);
        type(manual, R.id.txtValorCantidad, "BR-0001");
        tap(manual, "Guardar código");
        close(barras, manual);
        assertEquals(1, embalaje(0).getInt("cantidad"));
        install("com.google.zxing.client.android.SCAN", "com.google.zxing.client.android");
        tap(barras, "Escanear código");
        ShadowActivity.IntentForResult scan = shadowOf(barras).getNextStartedActivityForResult();
        result(barras, scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "7701234567890").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        JSONArray codes = embalaje(0).getJSONArray("barras_embalaje");
        assertEquals("BR-0001", codes.getJSONObject(0).getString("barra_asignada"));
        assertEquals("7701234567890", codes.getJSONObject(1).getString("barra_asignada"));
        assertEquals(2, embalaje(0).getInt("cantidad"));
        assertEquals(0.12, embalaje(0).getDouble("peso_volumen"), 0);
        assertEquals("2", text(barras, R.id.txtTotalCantidadLeida));

        ListView list = barras.findViewById(R.id.list_barras);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnEdit).performClick();
        F_Add_Porcentaje_Embalaje porcentaje = open(barras);
        assertEquals("100", text(porcentaje, R.id.txtPorcentajeEmbalaje));
        type(porcentaje, R.id.txtPorcentajeEmbalaje, "150");
        tap(porcentaje, "Guardar porcentaje");
        assertEquals("NO PUEDE SER MAYOR A 100%", shadowOf(TestSupport.latestAlert()).getMessage());
        type(porcentaje, R.id.txtPorcentajeEmbalaje, "60");
        tap(porcentaje, "Guardar porcentaje");
        close(barras, porcentaje);
        assertEquals("60", embalaje(0).getJSONArray("barras_embalaje").getJSONObject(1).getString("porcentaje"));
        assertEquals("7701234567890 - 60%", text(list.getAdapter().getView(1, null, list), R.id.nombre));

        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        codes = embalaje(0).getJSONArray("barras_embalaje");
        assertEquals(1, codes.length());
        assertEquals("7701234567890", codes.getJSONObject(0).getString("barra_asignada"));
        assertEquals("1", text(barras, R.id.txtTotalCantidadLeida));
    }

    @Test
    public void volumesAreAddedInTheirUnitsTotalledAndDeleted() throws Exception {
        F_Lista_Embalajes lista = embalajes();
        click(lista, R.id.ListEmbalajes, 1);
        tap(lista, "Registrar volumen");
        F_Registrar_Volumen volumen = open(lista);
        tap(volumen, "Adicionar volumen");
        L_RegistrarVolumen nuevo = open(volumen);
        tap(nuevo, "Adicionar volumen");
        assertEquals("Adicione algun valor de volumen", ShadowToast.getTextOfLatestToast());
        type(nuevo, R.id.edtVolumen, "2");
        choose(nuevo, R.id.spinnerUnidad, "Galones");
        tap(nuevo, "Adicionar volumen");
        close(volumen, nuevo);
        tap(volumen, "Adicionar volumen");
        nuevo = open(volumen);
        type(nuevo, R.id.edtVolumen, "20");
        tap(nuevo, "Adicionar volumen"); // in litres, the first unit
        close(volumen, nuevo);

        ListView list = volumen.findViewById(R.id.list_volumenes);
        assertEquals(2, list.getCount());
        assertEquals("Volumen Total: 27.57 LT", text(volumen, R.id.txtTotalVolumen));
        JSONObject caneca = embalaje(1);
        JSONObject galones = caneca.getJSONArray("lstemb_vol").getJSONObject(0);
        assertEquals("Galones", galones.getString("unidad_volumen"));
        assertEquals(7.57, galones.getDouble("volumen_litros"), 1e-9);
        assertEquals(27.57, caneca.getDouble("peso_volumen"), 0);
        assertEquals(27.57, caneca.getDouble("peso"), 0);
        assertEquals(2, caneca.getInt("cantidad"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertEquals("Volumen Total: 20.0 LT", text(volumen, R.id.txtTotalVolumen));
        caneca = embalaje(1);
        assertEquals(1, caneca.getJSONArray("lstemb_vol").length());
        assertEquals(20, caneca.getDouble("peso_volumen"), 0);
        assertEquals(1, caneca.getInt("cantidad"));
        tap(volumen, "Volver");
        close(lista, volumen);
        assertEquals("Caneca plástica 55 gal\n  Cantidad: 1 - Peso: 20 - Volumen: 20.0", row(lista, R.id.ListEmbalajes, 1));
    }

    @Test
    public void deliveryIsSignedAndLocksTheClient() throws Exception {
        residuos(0);
        residuos.firmaDigital(null);
        F_Menu_Entrega entrega = open(residuos);
        assertEquals("Marta Lucía Ríos", text(entrega, R.id.txtNombreEntrega));
        assertEquals(" Residuos cortopunzantes\n Peso: 0.0 - Volumen: 0.0 - Cantidad: 0.0", row(entrega, R.id.lista_de_aforos, 1));
        click(entrega, R.id.lista_de_aforos, 1);
        R__Visualizar_Embalajes totales = next(entrega);
        assertEquals(1, ((ListView) totales.findViewById(R.id.ListEmbalajes)).getCount());

        tap(entrega, "Persona que entrega");
        Lista_personas_entregan personas = open(entrega);
        ((SearchView) personas.findViewById(R.id.searchView)).setQuery("jorge", false);
        assertEquals(1, ((ListView) personas.findViewById(R.id.lstPersonas)).getCount());
        click(personas, R.id.lstPersonas, 0);
        close(entrega, personas);
        assertEquals("Jorge Iván Salazar", text(entrega, R.id.txtNombreEntrega));
        assertEquals("80123456", text(entrega, R.id.txtCedulaEntrega));
        type(entrega, R.id.etext_observaciones, "Entrega completa");

        tap(entrega, "Firma del cliente");
        F_Firma_Digital firma = open(entrega);
        tap(firma, "Guardar firma");
        assertEquals("Debe registrar la firma", shadowOf(TestSupport.latestAlert()).getMessage());
        View lienzo = firma.findViewById(R.id.lienzoFirma);
        lienzo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        lienzo.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 60, 40, 0));
        tap(firma, "Guardar firma");
        answer(AlertDialog.BUTTON_POSITIVE);
        await("the signature's upload", firma::isFinishing);
        close(entrega, firma);
        close(residuos, entrega);

        JSONObject cliente = new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]")).getJSONObject(0);
        String signature = cliente.getString("nombreImagen");
        assertTrue(signature.startsWith("firma_5001_"));
        assertEquals("../archivos/Tecniamsa/", cliente.getString("urlubicacionimagen"));
        assertNotNull(stub.server.archivos().leer("/archivos/Tecniamsa/" + signature));
        assertEquals("Jorge Iván Salazar", cliente.getString("persona_entrega"));
        assertEquals("Jefe de servicios generales", cliente.getString("cargo"));
        assertEquals("Entrega completa", cliente.getString("observaciones"));
        assertEquals("1", cliente.getString("situacion"));
        assertFalse(residuos.findViewById(R.id.lista_de_Residuos).isEnabled());
        assertFalse(residuos.findViewById(R.id.imgButtonFinCarga).isEnabled());
        assertFalse(residuos.findViewById(R.id.imgButtonAdicionarResiduo).isEnabled());
    }

    @Test
    public void deliveryLeftUnsignedKeepsItsNotesAndTheRouteState() throws Exception {
        residuos(1);
        residuos.firmaDigital(null);
        F_Menu_Entrega entrega = open(residuos);
        RadioButton finaliza = entrega.findViewById(R.id.radioButton2);
        assertEquals(View.VISIBLE, finaliza.getVisibility()); // shown on route type "10" only
        finaliza.performClick();
        type(entrega, R.id.etext_observaciones, "Sin personal para firmar");
        entrega.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        close(residuos, entrega);

        JSONObject cliente = new JSONArray(prefs().getString("PLANNED_CLIENTS", "[]"))
                .getJSONObject(prefs().getInt("CLIENTE_SELECCIONADO", -1));
        assertEquals("5006", cliente.getString("codigo_solicitud"));
        assertEquals("5", cliente.getString("situacion"));
        assertEquals("Sin personal para firmar", cliente.getString("observaciones"));
        assertEquals("", cliente.getString("nombreImagen"));
        assertTrue(residuos.findViewById(R.id.lista_de_Residuos).isEnabled());
    }
}
