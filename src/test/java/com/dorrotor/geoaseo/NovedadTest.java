/*
 * Robolectric tests of N_Registrar_Novedad, the novelty form opened from the main menu, checked
 * through what the stub server records under "registrar_novedad". That payload is a JSON array:
 * entry 0 carries the id and image location, entry 1 the novelty fields, and entry 2 the plate. A
 * test fills the spinners and the observation, may assign an employee through
 * Lista_funcionarios_simple and take a photo, and then sends. Offline, the photo and the novelty
 * are expected in queues kept on the device instead of on the server. The class runs in legacy
 * graphics mode.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SearchView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The novelty of the main menu: its category, item and correction, an employee, a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NovedadTest {

    /**
     * Gives the tests the stub server whose data, stored files and recorded events they inspect.
     */
    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    @Test
    public void noveltyWithAnAssignedEmployeeAndAnUploadedPhoto() throws Exception {
        B_MenuPrincipal menu = login();
        // The location is set before the form opens, and the sent "coordenadas" later read as
        // latitude and longitude joined by a comma.
        locate(5.0703, -75.5138);
        cameraInstalled();
        tap(menu, "Novedad");
        N_Registrar_Novedad screen = next(menu);
        choose(screen, R.id.spnCategorias, "Mantenimiento");
        choose(screen, R.id.spnItem, "Llantas");
        choose(screen, R.id.spnCorreccion, "Cambio de pieza");
        type(screen, R.id.txtObservacion, "Llanta delantera lisa");

        tap(screen, "Asignar funcionario");
        Lista_funcionarios_simple employees = nextForResult(screen);
        ((SearchView) employees.findViewById(R.id.searchView)).setQuery("marta", false);
        // The filtered list only reaches the adapter once the main looper runs its queued work,
        // hence idle() before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = employees.findViewById(R.id.listViewOperadores);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // The chosen employee comes back to the form as an activity result. The form shows the
        // name, but the payload later carries the employee's code (5050), not the name.
        returnResult(screen, employees);
        assertEquals("Marta Supervisora", text(screen, R.id.txtAsignar));

        tap(screen, "Tomar foto");
        takePicture(screen);
        // The photo is uploaded on its own before the novelty is sent; waiting until the stub
        // stored a file lets the sent file name be looked up with leer() below.
        await("the photo's upload", () -> !stub.server.archivos().rutas().isEmpty());
        tap(screen, "Enviar novedad");

        JSONArray sent = payload(stub.server, "registrar_novedad");
        JSONObject datos = sent.getJSONObject(0);
        assertEquals("76", datos.getString("id"));
        assertEquals("../archivos/Pruebas/mtto/", datos.getString("url_imagen"));
        // The image folder and file name from entry 0, joined, must name a file the stub actually
        // stored.
        assertNotNull(stub.server.archivos().leer(datos.getString("url_imagen") + datos.getString("nombre_imagen")));
        JSONObject novedad = sent.getJSONObject(1);
        assertEquals("Mantenimiento", novedad.getString("categoria"));
        assertEquals("Llantas", novedad.getString("item"));
        // Each spinner label is sent beside its code from the stub's catalogue, so both the text
        // and the code are asserted.
        assertEquals("12", novedad.getString("codigo_item"));
        assertEquals("Cambio de pieza", novedad.getString("correccion"));
        assertEquals("22", novedad.getString("codigo_correccion"));
        assertEquals("Llanta delantera lisa", novedad.getString("observacion"));
        assertEquals("5050", novedad.getString("funcionario_asignado"));
        assertEquals("5.0703,-75.5138", novedad.getString("coordenadas"));
        assertEquals("ABC123", sent.getJSONObject(2).getString("placa"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anObservationIsRequiredOnlyForMaintenance() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Novedad");
        N_Registrar_Novedad screen = next(menu);
        choose(screen, R.id.spnCategorias, "Mantenimiento");
        tap(screen, "Enviar novedad");
        // Maintenance without an observation stops at an alert. settle() drains pending work so
        // that the empty event list also rules out a late send.
        assertEquals("Debe Registrar la Observacion", shadowOf(latestAlert()).getMessage().toString());
        settle();
        assertTrue(stub.server.events("registrar_novedad").isEmpty());
        assertFalse(screen.isFinishing());

        // Service needs no observation. The item spinner's current entry is sent although the test
        // never chose one, and with no employee assigned the field is an empty string rather than
        // absent.
        choose(screen, R.id.spnCategorias, "Servicio");
        tap(screen, "Enviar novedad");
        JSONObject novedad = payload(stub.server, "registrar_novedad").getJSONObject(1);
        assertEquals("Servicio", novedad.getString("categoria"));
        assertEquals("Residuos fuera de horario", novedad.getString("item"));
        assertEquals("", novedad.getString("funcionario_asignado"));
    }

    @Test
    public void aCategoryWithoutItemsOrCorrectionsIsSentWithEmptyOnes() throws Exception {
        // The stub's data is changed before the login reads it, adding a category whose item and
        // correction arrays are empty so those spinners have nothing to select.
        stub.server.data().getJSONObject("sistemas").getJSONObject("SIS_25").getJSONObject("jornada")
                .getJSONArray("categoriasNovOperativas").put(new JSONObject().put("categoria", "Calidad")
                        .put("codigo", "3").put("valor", "CAL").put("item", new JSONArray()).put("correccion", new JSONArray()));
        B_MenuPrincipal menu = login();
        tap(menu, "Novedad");
        N_Registrar_Novedad screen = next(menu);
        choose(screen, R.id.spnCategorias, "Calidad");
        tap(screen, "Enviar novedad");

        JSONObject novedad = payload(stub.server, "registrar_novedad").getJSONObject(1);
        assertEquals("Calidad", novedad.getString("categoria"));
        // With nothing selected, the codes are sent as empty strings and the form still finishes.
        assertEquals("", novedad.getString("codigo_item"));
        assertEquals("", novedad.getString("codigo_correccion"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutNetworkThePhotoIsKeptAndQueuedAndTheNoveltyWaits() throws Exception {
        B_MenuPrincipal menu = login();
        cameraInstalled();
        tap(menu, "Novedad");
        N_Registrar_Novedad screen = next(menu);
        choose(screen, R.id.spnCategorias, "Servicio");
        // The network is cut after the form opened but before the photo is taken, so only the
        // upload and the send are affected.
        offline();
        tap(screen, "Tomar foto");
        takePicture(screen);
        // Queued photos live in a separate preferences file, under "FOTOS_ALMACENADAS", as a JSON
        // array holding each local file path, the target folder and the file name.
        SharedPreferences images = app().getSharedPreferences("MyPreferencesImagenes", Context.MODE_PRIVATE);
        await("the photo kept", () -> images.contains("FOTOS_ALMACENADAS"));
        JSONArray queued = new JSONArray(images.getString("FOTOS_ALMACENADAS", "[]"));
        assertEquals(1, queued.length());
        JSONObject photo = queued.getJSONObject(0);
        assertTrue(new File(photo.getString("rutaImagen")).length() > 0);
        // Offline, the target folder differs from the one sent in the online test.
        assertEquals("../archivos/Pruebas/supervision_sin_ruta/", photo.getString("rutaParaGuardar"));

        tap(screen, "Enviar novedad");
        // Unsent events are kept as "id;service" keys. Their index in keptEvents() matches the
        // entry's position in getAllRoutes(), which is how the kept novelty is found.
        await("the novelty kept", () -> keptEvents().contains("76;registrar_novedad"));
        JSONObject kept = kept().getAllRoutes().getJSONObject(keptEvents().indexOf("76;registrar_novedad"));
        // The kept novelty's first info_json entry names the same file as the queued photo.
        assertEquals(photo.getString("nombreImagen"), kept.getJSONArray("info_json").getJSONObject(0).getString("nombre_imagen"));
        // Nothing reached the server: no stored file and no recorded novelty.
        assertTrue(stub.server.archivos().rutas().isEmpty());
        assertTrue(stub.server.events("registrar_novedad").isEmpty());
    }
}
