/*
 * Robolectric tests of the vehicle map screen, which is reached from the main menu's "Ver mapa"
 * button and runs against the stub server that the StubRule field provides. Each test logs in
 * through TestSupport and walks from the menu to M_VisualizarMapa. It then checks what the WebView
 * last loaded: the stored map page, a javascript: filter call after a route is confirmed in the
 * routes dialog, or inline offline HTML. The route list activity is also checked on its own,
 * launched directly with a JSON extra, and for its row text size on an xhdpi screen.
 */
package com.dorrotor.geoaseo;

import static com.dorrotor.geoaseo.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The vehicle's map: the page of URL_MAP and its filter by one of the vehicle's routes. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

    /**
     * Public so that JUnit applies the rule; the tests read the payloads the app sent back through
     * stub.server.
     */
    @Rule
    public TestSupport.StubRule stub = new TestSupport.StubRule();

    @Test
    public void mapLoadsFiltersByTheChosenRouteAndReloads() throws Exception {
        B_MenuPrincipal menu = login();
        tap(menu, "Ver mapa");
        M_VisualizarMapa screen = next(menu);
        WebView map = screen.findViewById(R.id.map);
        // The page address comes from the preferences the login filled, so the two assertions
        // check both that the login stored it and that the WebView loaded exactly that string.
        String page = prefs().getString("URL_MAP", "");
        assertEquals("http://127.0.0.1:8086/mapa", page);
        assertEquals(page, shadowOf(map).getLastLoadedUrl());

        tap(screen, "Filtrar por ruta");
        // The dialog only appears after the routes request returns, so the test polls for a dialog
        // that already holds the route list instead of looking for it at once.
        await("the vehicle's routes", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lstRutasVehiculo) != null);
        // The first object of the routes request carries the logged-in vehicle's plate.
        assertEquals("ABC123", payload(stub.server, "json_retornar_filtro_flecheo_x_vehiculo")
                .getJSONObject(0).getString("vehiculo"));
        Dialog routes = ShadowDialog.getLatestDialog();
        ListView list = routes.findViewById(R.id.lstRutasVehiculo);
        assertEquals(2, list.getAdapter().getCount());
        pick(list, "Ruta Norte");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming a route does not load a new page: it hands the WebView a javascript: URL,
        // whose call prefix and filter text are checked here.
        String filter = shadowOf(map).getLastLoadedUrl();
        assertTrue(filter, filter.startsWith("javascript:PREOtcam.filtrarVariasCapas("));
        // The filter joins the vehicle condition and the chosen route's code with "|@"; picking
        // "Ruta Norte" yields its code MR-102.
        assertTrue(filter, filter.contains("veh_codigo='ABC123'|@rut_codigo= 'MR-102'"));

        tap(screen, "Recargar mapa");
        // Reloading loads the stored page string again, replacing the javascript: URL as the last
        // loaded one.
        assertEquals(page, shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void withoutRoutesOrNetworkThereIsNothingToFilter() throws Exception {
        // Logs in with a plate that has no routes, so the filter answers with a toast and no
        // dialog opens.
        B_MenuPrincipal menu = login(PRUEBAS, USER, PASSWORD, "XYZ789");
        tap(menu, "Ver mapa");
        M_VisualizarMapa screen = next(menu);
        tap(screen, "Filtrar por ruta");
        awaitToast("No hay rutas para el vehiculo");

        // With the network cut, a freshly opened map screen loads inline HTML through
        // loadDataWithBaseURL instead of the remote page. The filter then refuses at once with a
        // toast, so no await is needed.
        offline();
        tap(menu, "Ver mapa");
        M_VisualizarMapa offlineScreen = next(menu);
        WebView map = offlineScreen.findViewById(R.id.map);
        assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("Necesitas una conexión a internet"));
        tap(offlineScreen, "Filtrar por ruta");
        assertEquals("No tiene conexión a internet", ShadowToast.getTextOfLatestToast());
    }

    /** On a screen of density 2 the routes are drawn at the size of the lists' text, not twice as large. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void theRouteRowsKeepTheListTextSize() {
        B_MenuPrincipal menu = login();
        tap(menu, "Ver mapa");
        M_VisualizarMapa screen = next(menu);
        tap(screen, "Filtrar por ruta");
        await("the vehicle's routes", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lstRutasVehiculo) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lstRutasVehiculo);
        // The row's size in pixels is compared with the dimension resolved for the same xhdpi
        // density. A row scaled a second time would report double the value; the 0.01 delta only
        // absorbs float rounding.
        assertEquals(app().getResources().getDimension(R.dimen.texto_estandar_listas),
                ((TextView) list.getAdapter().getView(0, null, list)).getTextSize(), 0.01);
    }

    /** Lista_Rutas_Vehiculo, given the routes: a tapped one is confirmed and its code answered. */
    @Test
    public void theRouteListAnswersTheTappedRouteOnceConfirmed() throws Exception {
        // One route in the JSON shape the "rutas" extra is read from; only its "ruta" text is
        // matched when picking, and only "codigo" is expected back.
        JSONArray routes = new JSONArray().put(new JSONObject().put("ruta", "Ruta Norte").put("nombre", "Norte")
                .put("codigo", "MR-102"));
        Lista_Rutas_Vehiculo screen = (Lista_Rutas_Vehiculo) launch(new Intent(app(), Lista_Rutas_Vehiculo.class)
                .putExtra("rutas", routes.toString()));
        pick(screen.findViewById(R.id.lstRutasVehiculo), "Ruta Norte");
        answer(AlertDialog.BUTTON_POSITIVE);
        // A result code of 1 equals Activity.RESULT_FIRST_USER. The route's code comes back under
        // the "ruta" extra, and the activity finishes itself.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("MR-102", shadowOf(screen).getResultIntent().getStringExtra("ruta"));
        assertTrue(screen.isFinishing());
    }
}
