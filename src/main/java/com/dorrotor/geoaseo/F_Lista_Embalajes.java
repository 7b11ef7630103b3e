/*
 * Shows the packagings recorded for one residue of one planned client and drives the screens that
 * fill in their barcodes, weights, volumes and photo. The whole route is a JSON tree stored in the
 * MyPreferences file under PLANNED_CLIENTS, and the saved CLIENTE_SELECCIONADO and
 * RESIDUO_SELECCIONADO indexes pick the residue. The buttons that open the barcode, weight and
 * volume screens re-parse that tree, write the spinner values into the residue and save the whole
 * tree back first. inicializarComponentes runs again on every onResume, after onActivityResult has
 * left the selection to restore in pos_embalaje_aux, embalajePosition and
 * flagselectedlistembalajes. finalResiduo validates the packagings, marks the residue attended and
 * sends it through sendInformation, which closes the screen with result 1, while photos go from
 * the camera app through setPic to UploadTask or to a local queue.
 */
package com.dorrotor.geoaseo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.MultipartEntity;
import recursos.Utilities;

/**
 * One instance serves as the list's click and long-click listener, the search box's text watcher
 * and the weight-type spinner's selection listener; inicializarComponentes registers it for each
 * of them.
 */
public class F_Lista_Embalajes extends Activity implements AdapterView.OnItemClickListener, TextWatcher, android.widget.AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "upload";
    private ListView lvEmbalajes;
    private SharedPreferences sharedpreferences;
    private TextView txtPesoTotal, txtMigaEmbalajes;
    /**
     * flagselectedlistembalajes is raised when a new packaging has been appended, so that the next
     * onResume selects the last entry of lstembalaje and then clears it.
     */
    private Boolean textChange, flagselectedlistembalajes;
    private EditText txtSearchEmbalaje;
    private double totalPesoResiduo;
    /**
     * displayedListEmbalajes is null while the full list is on screen and holds the search matches
     * otherwise, so row positions must be read against whichever list it says is shown.
     */
    private JSONArray clientesPlaneados, jsonEmbalaje, listaembalajes, displayedListEmbalajes;
    /**
     * An empty selectEmbalaje means no packaging is selected, and the buttons test this through
     * its text "{}".
     */
    private JSONObject clienteSeleccionado, selectResiduo, selectEmbalaje, selectClient;
    /**
     * embalajePosition is an index into the residue's lstembalaje, and it is saved as both
     * EMBALAJE_SELECCIONADO and POSICION_EMBALAJE.
     */
    private int embalajePosition;
    /**
     * pos_embalaje_aux is the list row to check again after the list is rebuilt, and -1 means
     * there is none to restore.
     */
    private int pos_embalaje_aux = -1;
    private Spinner spinnerTomaPeso, spinnerAptoCargue, spinnerTipoPeso;
    /**
     * method and methodInt name the server operation and must be set together with send_data_json
     * before sendInformation reads all three.
     */
    private String method, methodInt, urlUbicacionImagen;
    private JSONArray plannedClient, send_data_json;
    private Activity actividad;
    private ImageButton btn_volumen;
    private String datos_spiner, valores_spiner, valor_m3_spiner;
    private TextView fecha;
    public String nombreImagen;
    public ImageView verimagen;
    public InputStream inputstream;
    public String resultado;
    public ProgressDialog progress;
    /**
     * imagen holds only a photo taken while this screen is alive, and finalResiduo attaches the
     * file name and folder to the residue only when it is set.
     */
    private Bitmap imagen;
    /**
     * This separate preferences file holds FOTOS_ALMACENADAS, the queue of photos that could not
     * be uploaded.
     */
    private SharedPreferences sharedpreferencesImagenes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_lista_embalajes);
        flagselectedlistembalajes = false;

        inicializarComponentes();

    }

    /**
     * inicializarComponentes rebuilds the whole screen from the saved tree, so it also serves to
     * refresh the screen after a child screen returns. The list must be drawn before the total
     * label is set, and the selection to restore is applied after the listeners are attached.
     */
    public void inicializarComponentes() {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        sharedpreferencesImagenes = getSharedPreferences("MyPreferencesImagenes", Context.MODE_PRIVATE);
        this.actividad = this;

        txtPesoTotal = (TextView) findViewById(R.id.txtPesoTotal);
        txtMigaEmbalajes = (TextView) findViewById(R.id.txtMigaEmbalajes);
        lvEmbalajes = (ListView) findViewById(R.id.ListEmbalajes);
        selectEmbalaje = new JSONObject();

        spinnerAptoCargue = (Spinner) findViewById(R.id.spinnerAptoCargue);
        spinnerTomaPeso = (Spinner) findViewById(R.id.spinnerTomaPeso);
        spinnerTipoPeso = (Spinner) findViewById(R.id.spinner_tipo_peso);

        spinnerTipoPeso.setOnItemSelectedListener(this);

        textChange = false;
        try {
            // With the default "[]" the next getJSONObject throws, the catch only logs, and the
            // list, breadcrumb and search box are left without being set up.
            clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
            clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
            selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));

            // A residue without lstembalaje, or with a null one, is shown as an empty list instead
            // of failing.
            listaembalajes = new JSONArray();
            if (selectResiduo.has("lstembalaje") && !selectResiduo.isNull("lstembalaje")) {
                listaembalajes = selectResiduo.getJSONArray("lstembalaje");
            }
            // The breadcrumb passed in by the caller gets the residue name appended after a slash;
            // if the extra is missing, getStringExtra returns null and the label starts with
            // "null/".
            String miga = getIntent().getStringExtra("migaResidio");
            // displayEmbalajes also computes totalPesoResiduo, so it must run before the total is
            // written to txtPesoTotal on the next lines.
            displayEmbalajes(listaembalajes);
            txtMigaEmbalajes.setText(miga + "/" + selectResiduo.getString("nombre"));
            txtPesoTotal.setText("Peso Total: " + totalPesoResiduo);
            txtSearchEmbalaje = (EditText) findViewById(R.id.txtSearchEmbalaje);
            txtSearchEmbalaje.addTextChangedListener(this);
            // Restores the three spinners from the values saved on the residue, after the list is
            // shown.
            llenarInformacionPrevia();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("try", e.toString());
        }

        lvEmbalajes.setOnItemClickListener(this);
        lvEmbalajes.setOnItemLongClickListener(this);

        // pos_embalaje_aux only differs from -1 after a barcode, weight, volume or manual-barcode
        // screen returns, and then the saved packaging is picked again without a tap.
        if (pos_embalaje_aux != -1) {
            try {
                // The object is taken at embalajePosition, the lstembalaje index read back from
                // preferences, while the checked row uses pos_embalaje_aux.
                selectEmbalaje = selectResiduo.getJSONArray("lstembalaje").getJSONObject(embalajePosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            lvEmbalajes.setItemChecked(pos_embalaje_aux, true);
        }

        try {
            // A JSONException while parsing the route list shows the routes toast instead of
            // filling plannedClient.
            this.plannedClient = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", null));
        } catch (JSONException e) {
            Toast.makeText(this, this.getResources().getString(R.string.toastLoadRoutes), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * apto_cargue and punto_pesaje are saved as spinner positions and parsed back as integers.
     * tipo_peso is saved as the lower-cased spinner text and mapped back here, so the texts must
     * match the order of the spinner entries. A null or empty value leaves that spinner where it
     * is.
     */
    private void llenarInformacionPrevia() throws JSONException {
        if (!selectResiduo.isNull("apto_cargue") && !selectResiduo.get("apto_cargue").equals(""))
            spinnerAptoCargue.setSelection(Integer.parseInt(selectResiduo.getString("apto_cargue")));

        if (!selectResiduo.isNull("punto_pesaje") && !selectResiduo.get("punto_pesaje").equals(""))
            spinnerTomaPeso.setSelection(Integer.parseInt(selectResiduo.getString("punto_pesaje")));
        if (!selectResiduo.isNull("tipo_peso") && !selectResiduo.getString("tipo_peso").equals("")) {

            // volumen maps to position 0, peso to 1 and unidad to 2, and any other text leaves the
            // spinner unchanged.
            if (selectResiduo.getString("tipo_peso").equals("volumen")) {
                spinnerTipoPeso.setSelection(0);
            } else {
                if (selectResiduo.getString("tipo_peso").equals("peso"))
                    spinnerTipoPeso.setSelection(1);
                else {
                    if (selectResiduo.getString("tipo_peso").equals("unidad")) {
                        spinnerTipoPeso.setSelection(2);
                    }
                }
            }

        }

    }

    /**
     * Builds one label per packaging and sums "peso" into totalPesoResiduo. An entry that throws a
     * JSONException is logged and left out of the list but still counts up to the failing step.
     */
    private void displayEmbalajes(JSONArray embalajes) {
        ArrayList<String> listEmbalajesNames = new ArrayList<>();
        totalPesoResiduo = 0;
        for (int i = 0; i < embalajes.length(); i++) {
            try {
                // Missing values are shown as "0" in the label rather than left blank.
                String cantid = "0", peso_aux = "0", peso_vol_aux = "0";
                // Spaces are replaced by '0' before parsing, so " 3" is read as "03", that is 3.0,
                // and an empty weight adds nothing.
                if (!embalajes.getJSONObject(i).isNull("peso") && !embalajes.getJSONObject(i).getString("peso").equals(""))
                    totalPesoResiduo += Double.parseDouble(embalajes.getJSONObject(i).getString("peso").replace(" ", "0"));

                if (!embalajes.getJSONObject(i).isNull("cantidad"))
                    cantid = embalajes.getJSONObject(i).getString("cantidad");

                if (!embalajes.getJSONObject(i).isNull("peso") && !embalajes.getJSONObject(i).getString("peso").equals(""))
                    peso_aux = embalajes.getJSONObject(i).getString("peso");

                // peso_volumen is read as a double and printed with Double's text form, so a
                // stored 2 appears as "2.0".
                if (!embalajes.getJSONObject(i).isNull("peso_volumen") && !embalajes.getJSONObject(i).getString("peso_volumen").equals(""))
                    peso_vol_aux = embalajes.getJSONObject(i).getDouble("peso_volumen") + "";
                else {
                    if (embalajes.getJSONObject(i).isNull("peso") && embalajes.getJSONObject(i).getString("peso").equals(""))
                        peso_vol_aux = "0";
                }
                // The label has two lines: the name, then quantity, weight and volume, e.g.
                // "Caja\n  Cantidad: 2 - Peso: 10 - Volumen: 0".
                listEmbalajesNames.add(embalajes.getJSONObject(i).getString("nombre") + "\n  Cantidad: " + cantid + " - Peso: " + peso_aux + " - Volumen: " + peso_vol_aux);
            } catch (JSONException e) {
                Log.e("LisEmba", "error al llenar la lista" + e.toString());
            }
        }

        // Sizes and colours are set per row because the framework layout is reused. The filtered
        // list in displayListAllEmbalajes uses the plain adapter and a label without volume.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, listEmbalajesNames) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row, and the text, size and colour are
                // applied again to it each time.
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setText(listEmbalajesNames.get(position));
                tv.setTextSize(F_Lista_Embalajes.this.getResources().getDimension(R.dimen.texto_estandar_listas));
                tv.setTextColor(F_Lista_Embalajes.this.getResources().getColor(R.color.black));
                return view;
            }
        };
        lvEmbalajes.setAdapter(adapter);
        // The whole list is on screen again, so its rows index lstembalaje and not the search's
        // list.
        displayedListEmbalajes = null;
        // round(12.345, 2) multiplies by 100 to get 1234.5, rounds to 1235 and divides back to
        // 12.35, which is the value finalResiduo later sends as the residue's "peso".
        totalPesoResiduo = round(totalPesoResiduo, 2);
    }

    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * round works by scaling by 10^places, rounding to the nearest long and dividing back. A
     * negative places throws IllegalArgumentException, and places 0 gives a whole number.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * onItemClick turns the tapped row into selectEmbalaje and embalajePosition, and saves the
     * position for the child screens and for the restore in onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            embalajePosition = position;
            // With the full list on screen the row number is already the lstembalaje index.
            if (displayedListEmbalajes == null) {
                selectEmbalaje = selectResiduo.getJSONArray("lstembalaje").getJSONObject(embalajePosition);
                embalajePosition = position;
            } else {
                // While the search's list is on screen, even for empty text, the row index
                // belongs to it, so it is mapped back to its index in lstembalaje by the
                // "embalaje" code.
                selectEmbalaje = displayedListEmbalajes.getJSONObject(position);
                embalajePosition = posicionEmbalaje(selectEmbalaje.getString("embalaje"));
            }
            // Both keys get the same index, and onActivityResult reads POSICION_EMBALAJE as the
            // row to check and EMBALAJE_SELECCIONADO as the object to pick.
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("EMBALAJE_SELECCIONADO", embalajePosition);
            editor.putInt("POSICION_EMBALAJE", embalajePosition);
            editor.commit();
        } catch (JSONException e) {
            // The entry was not found in lstembalaje, so nothing stays selected.
            selectEmbalaje = new JSONObject();
            Toast.makeText(getApplication().getBaseContext(), "No Ha Seleccionado Embalaje", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * posicionEmbalaje does a linear search of lstembalaje by the "embalaje" code and returns the
     * first match, or -1 when nothing matches or the residue cannot be read. With codes A, B, B
     * and "B" it returns 1.
     */
    public int posicionEmbalaje(String codigo) {
        int posi = -1;
        int count = 0;
        try {
            JSONArray totalEmbalajesxResiduo = selectResiduo.getJSONArray("lstembalaje");
            // The loop stops as soon as posi is set, which is why a later duplicate code is never
            // returned.
            while (posi == -1 && count < totalEmbalajesxResiduo.length()) {
                if (totalEmbalajesxResiduo.getJSONObject(count).getString("embalaje").equals(codigo))
                    posi = count;
                count++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return posi;
    }

    /**
     * startCodigoBarras needs a selected packaging. It stores the spinner state on the residue and
     * opens the barcode screen with request code 5.
     */
    public void startCodigoBarras(View view) {
        if (!selectEmbalaje.toString().equals("{}")) {
            Spinner spn = (Spinner) findViewById(R.id.spinnerTomaPeso);
            String value_spn = spn.getSelectedItem().toString();
            try {
                // toma_peso is written to selectEmbalaje, the object picked from the list, as the
                // spinner's item text.
                selectEmbalaje.put("toma_peso", value_spn);
                // The tree is read again from preferences, so values a child screen saved there
                // are kept when the spinner values are added and the tree is written back.
                clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
                clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
                selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
                // The two positions are saved as integers and the weight type as lower-cased text,
                // the forms that llenarInformacionPrevia reads back.
                selectResiduo.put("apto_cargue", spinnerAptoCargue.getSelectedItemPosition());
                selectResiduo.put("punto_pesaje", spinnerTomaPeso.getSelectedItemPosition());
                selectResiduo.put("tipo_peso", spinnerTipoPeso.getSelectedItem().toString().toLowerCase());
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // CLEAR_TOP with SINGLE_TOP reuses an instance of the target already on the back stack
            // instead of stacking a second one.
            Intent intent = new Intent(this, F_Codigo_Barras.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Requests 5 and 6 are handled alike in onActivityResult, which restores the packaging
            // selection when the child screen returns.
            startActivityForResult(intent, 5);
        } else {
            Toast.makeText(getApplication().getBaseContext(), "No Ha Seleccionado Embalaje", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * finalResiduo closes the residue. It checks that there is at least one packaging and that the
     * quantities and weights pass validarPesoEnVolumen, writes the spinner values, state, total
     * weight and request code into the residue, and after validarCodigoBarrasPeso saves the tree
     * and sends header, truck data and residue to the server.
     */
    public void finalResiduo(View view) throws JSONException {
        try {
            clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
            clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
            selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));

            // A residue without lstembalaje throws here, and the catch only prints the trace, so
            // nothing is shown to the user.
            if (selectResiduo.getJSONArray("lstembalaje").length() == 0) {
                Toast.makeText(this, "El residuo debe tener embalajes registrados", Toast.LENGTH_LONG).show();
            } else {
                if (!validarPesoEnVolumen(selectResiduo.getJSONArray("lstembalaje"))) {
                    Toast.makeText(this, "Debe ingresar valor de peso y cantidad en Todos los Embalajes", Toast.LENGTH_LONG).show();
                } else {


                    // elemento_nuevo is overwritten with "NO" only on residues that already carry
                    // the key.
                    if (selectResiduo.has("elemento_nuevo")) selectResiduo.put("elemento_nuevo", "NO");
                    selectResiduo.put("apto_cargue", spinnerAptoCargue.getSelectedItemPosition());
                    selectResiduo.put("punto_pesaje", spinnerTomaPeso.getSelectedItemPosition());
                    selectResiduo.put("tipo_peso", spinnerTipoPeso.getSelectedItem().toString().toLowerCase());
                    selectResiduo.put("estadoresiduo", "atendido");
                    // totalPesoResiduo is the sum rounded by the last displayEmbalajes run, so it
                    // reflects the list as last drawn.
                    selectResiduo.put("peso", totalPesoResiduo);
                    selectResiduo.put("codigo_solicitud", clienteSeleccionado.getString("codigo_solicitud"));
                    contarCantidad(selectResiduo.getJSONArray("lstembalaje"));
                    sumarVolumen(selectResiduo.getJSONArray("lstembalaje"));
                    // When this check fails the fields written above stay only in memory, because
                    // the tree is saved only inside this branch and the next action reads it again
                    // from preferences.
                    if (validarCodigoBarrasPeso(selectResiduo.getJSONArray("lstembalaje"))) {

                        // The photo's name and server folder come from crearNombreImagen, which
                        // UploadTask ran before uploading.
                        if (imagen != null) {
                            selectResiduo.put("archivo_nombre", nombreImagen);
                            selectResiduo.put("url", urlUbicacionImagen);
                        }
                        // The tree and CURRENT_STATE are committed together before the send, so
                        // the attended residue is stored even once the screen closes.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
                        editor.putInt("CURRENT_STATE", 27);
                        editor.commit();


                        JSONObject auxobject = new JSONObject();
                        // Only the first element of TRUCK_INFO goes into the payload.
                        JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
                        send_data_json = new JSONArray();
                        this.methodInt = "84";
                        this.method = "json_tecni_actualizar_residuo";

                        // The header names the operation, its numeric id, the user and the time of
                        // the event.
                        auxobject.put("fecha_hora_evento", Utilities.getDate2());
                        auxobject.put("metodo", this.method);
                        auxobject.put("usuario", sharedpreferences.getString("USER_ID", "12345678"));
                        auxobject.put("id", this.methodInt);
                        // The payload keeps a fixed order: header first, truck data second,
                        // residue third.
                        send_data_json.put(auxobject);
                        send_data_json.put(auxjson.get(0));
                        send_data_json.put(selectResiduo);
                        sendInformation();
                    } else {
                        Toast.makeText(getApplication().getBaseContext(), "Debe Registrar Codigo de Barras", Toast.LENGTH_LONG).show();
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ValidarCantidadCodigoBarras returns "ok" when each packaging with barcodes has exactly
     * "cantidad" of them, else the name of the first one whose count differs. It compares text, so
     * cantidad "3" with two barcodes returns that packaging's name, and an empty array returns "".
     */
    public String ValidarCantidadCodigoBarras(JSONArray embalajes) {
        String valida = "";
        for (int i = 0; i < embalajes.length(); i++) {
            try {
                JSONArray listacodigobaras = embalajes.getJSONObject(i).getJSONArray("barras_embalaje");

                if (embalajes.getJSONObject(i).getString("cantidad").equals(listacodigobaras.length() + "")) {
                    valida = "ok";
                } else {
                    // A packaging with no barcodes at all is accepted whatever its quantity.
                    if (listacodigobaras.length() != 0) {
                        valida = embalajes.getJSONObject(i).getString("nombre");
                        // break keeps a later packaging from setting the result back to "ok".
                        break;
                    } else {
                        valida = "ok";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return valida;
    }

    /**
     * crearNombreImagen reloads the residue and sets nombreImagen and urlUbicacionImagen, which
     * the upload, the local queue and finalResiduo all use.
     */
    public void crearNombreImagen() {
        try {
            this.clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
            this.clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
            this.selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
            // The name is the residue's "traza", an underscore, the current time in milliseconds
            // and ".jpg", so two photos of one residue differ by their time.
            nombreImagen = selectResiduo.get("traza") + "_" + System.currentTimeMillis() + ".jpg";


            urlUbicacionImagen = this.getResources().getString(R.string.urlRutaServidor);
            String ciudad = this.sharedpreferences.getString("CIUDAD", "Pruebas");
            // Every "Pruebas" in the configured base path is replaced by the saved city, and
            // without a saved city the default "Pruebas" leaves the path as it is.
            urlUbicacionImagen = urlUbicacionImagen.replace("Pruebas", ciudad);
            urlUbicacionImagen += "respel/";

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * validarEmbalajeEnResiduoNuevo returns false for the first residue that carries
     * elemento_nuevo and has an empty lstembalaje. If reading any residue throws, the result so
     * far is returned.
     */
    public boolean validarEmbalajeEnResiduoNuevo(JSONArray residuos) {
        boolean respuesta = true;
        try {
            for (int i = 0; i < residuos.length() && respuesta == true; i++) {
                if (residuos.getJSONObject(i).has("elemento_nuevo")
                        && residuos.getJSONObject(i).getJSONArray("lstembalaje").length() == 0) {
                    respuesta = false;
                }
            }
        } catch (Exception e) {
            Log.e("LisRes->", "valEmbRes ->" + e.toString());
        }

        return respuesta;
    }

    /**
     * validarPesoEnVolumen passes only if each packaging has a quantity other than null, "" or "0"
     * and a weight other than null, "0" or "". The text is compared, so "0.0" passes.
     */
    public boolean validarPesoEnVolumen(JSONArray embalajes) {
        boolean respuesta = true;

        // Position 3 of the weighing point spinner skips the check
        if (spinnerTomaPeso.getSelectedItemPosition() != 3) {
            try {
                // The loop stops at the first packaging that fails. A missing key throws, and the
                // catch keeps the result reached up to that packaging.
                for (int j = 0; j < embalajes.length() && respuesta == true; j++) {
                    if (embalajes.getJSONObject(j).isNull("cantidad") || embalajes.getJSONObject(j).getString("cantidad").equals("")
                            || embalajes.getJSONObject(j).getString("cantidad").equals("0")
                            || embalajes.getJSONObject(j).isNull("peso")
                            || embalajes.getJSONObject(j).getString("peso").equals("0")
                            || embalajes.getJSONObject(j).getString("peso").equals("")) {
                        respuesta = false;
                    }
                }
            } catch (Exception e) {
                Log.e("LisRes->", "valEmbRes ->" + e.toString());
            }
        }
        return respuesta;
    }


    /**
     * validarCodigoBarrasPeso rejects a packaging whose quantity or weight is null, "" or a single
     * space, unless the check is skipped by one of the two spinner conditions.
     */
    public boolean validarCodigoBarrasPeso(JSONArray embalajes) {
        boolean respuesta = true;

        if (spinnerTomaPeso.getSelectedItemPosition() != 3) {
            // Weight type position 0 is "volumen" in the mapping used by llenarInformacionPrevia,
            // so volume-based residues skip this check too.
            if (spinnerTipoPeso.getSelectedItemPosition() != 0) {
                try {
                    for (int j = 0; j < embalajes.length() && respuesta == true; j++) {
                        if (embalajes.getJSONObject(j).isNull("cantidad") || embalajes.getJSONObject(j).isNull("peso") || embalajes.getJSONObject(j).getString("cantidad").equals("")
                                || embalajes.getJSONObject(j).getString("peso").equals("") || embalajes.getJSONObject(j).getString("cantidad").equals(" ")
                                || embalajes.getJSONObject(j).getString("peso").equals(" ")) {
                            respuesta = false;
                        }
                    }
                } catch (Exception e) {
                    Log.e("LisRes->", "valEmbRes ->" + e.toString());
                }
            }
        }
        return respuesta;
    }

    /**
     * contarCantidad adds up "cantidad" over the packagings, reading spaces as '0' and skipping
     * null or empty values.
     */
    private double contarCantidad(JSONArray embalajes) {
        ArrayList<String> listEmbalajesNames = new ArrayList<String>();
        double totalCantidad = 0;
        for (int i = 0; i < embalajes.length(); i++) {
            try {
                if (!embalajes.getJSONObject(i).isNull("cantidad") && !embalajes.getJSONObject(i).getString("cantidad").equals(""))
                    totalCantidad += Double.parseDouble(embalajes.getJSONObject(i).getString("cantidad").replace(" ", "0"));
            } catch (JSONException e) {
            }
        }
        return totalCantidad;
    }

    /**
     * sumarVolumen adds up "peso_volumen" the same way, so a packaging without volume adds
     * nothing.
     */
    private double sumarVolumen(JSONArray embalajes) {
        double totalVolumen = 0;
        for (int i = 0; i < embalajes.length(); i++) {
            try {
                if (!embalajes.getJSONObject(i).isNull("peso_volumen") && !embalajes.getJSONObject(i).getString("peso_volumen").equals(""))
                    totalVolumen += Double.parseDouble(embalajes.getJSONObject(i).getString("peso_volumen").replace(" ", "0"));
            } catch (JSONException e) {
            }
        }
        return totalVolumen;
    }

    private void obtenerVolumen(JSONObject clienteSeleccionado) {
        JSONObject residuoSeleccionado = null;
        try {
            residuoSeleccionado = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
            Log.e("residuo", residuoSeleccionado + "");
            Log.e("residuo", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * startPeso needs a selected packaging. It saves the spinner state into the residue the same
     * way startCodigoBarras does and opens the weight screen with request code 5.
     */
    public void startPeso(View view) {

        if (!selectEmbalaje.toString().equals("{}")) {
            Spinner spinner = (Spinner) findViewById(R.id.spinnerTomaPeso);

            try {
                clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
                clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
                selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
                selectResiduo.put("apto_cargue", spinnerAptoCargue.getSelectedItemPosition());
                selectResiduo.put("punto_pesaje", spinnerTomaPeso.getSelectedItemPosition());
                selectResiduo.put("tipo_peso", spinnerTipoPeso.getSelectedItem().toString().toLowerCase());
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, F_Registrar_Peso.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 5);
        } else {
            Toast.makeText(getApplication().getBaseContext(), "No Ha Seleccionado Embalaje", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * startVolumen saves the spinner state the same way and opens the volume screen with request
     * code 5, so onActivityResult restores the selection on return.
     */
    public void startVolumen(View view) {

        if (!selectEmbalaje.toString().equals("{}")) {
            try {
                clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
                clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
                selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
                selectResiduo.put("apto_cargue", spinnerAptoCargue.getSelectedItemPosition());
                selectResiduo.put("punto_pesaje", spinnerTomaPeso.getSelectedItemPosition());
                selectResiduo.put("tipo_peso", spinnerTipoPeso.getSelectedItem().toString().toLowerCase());
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, F_Registrar_Volumen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 5);
        } else {
            Toast.makeText(getApplication().getBaseContext(), "No Ha Seleccionado Embalaje", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * No selection is needed to add a packaging type. Request code 4 makes onActivityResult build
     * and append the new entry from the returned extras.
     */
    public void startNuevoEmbalaje(View v) {
        Intent intent = new Intent(this, D_AdicionarTipoEmbalaje.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 4);
    }

    /**
     * agregarCantidad opens the manual barcode screen with request code 6 once a packaging is
     * selected.
     */
    public void agregarCantidad(View view) {
        if (!selectEmbalaje.toString().equals("{}")) {
            Intent intent = new Intent(this, F_Add_Codigo_Barras_Manual.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 6);
        } else {
            Toast.makeText(getApplication().getBaseContext(), "No Ha Seleccionado Embalaje", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * sendInformation hands the operation id, its name and the serialized payload to
     * Utilities.sendInformation and then closes the screen with result 1 and the starting intent.
     * finalResiduo and logOut both end here, so both show the same toast.
     */
    public void sendInformation() {
        Utilities.sendInformation(this.methodInt, this.method, this.send_data_json.toString(), this);

        Toast.makeText(getApplicationContext(), "Residuo almacenado", Toast.LENGTH_SHORT).show();

        setResult(1, getIntent());
        finish();

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * onTextChanged rebuilds displayedListEmbalajes from lstembalaje on every keystroke with a
     * case-insensitive substring match on "nombre". Empty text matches every entry but still
     * leaves the search list in place, not the full list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            textChange = true;
        } else {
            textChange = false;
        }
        // Setting a fresh array here moves onItemClick and onItemLongClick to the search list's
        // row numbering.
        displayedListEmbalajes = new JSONArray();
        try {
            for (int i = 0; i < selectResiduo.getJSONArray("lstembalaje").length(); i++) {
                try {
                    // A packaging without "nombre" throws here and is left out without stopping
                    // the loop.
                    if (selectResiduo.getJSONArray("lstembalaje").getJSONObject(i).getString("nombre").toUpperCase().contains(s.toString().toUpperCase())) {
                        displayedListEmbalajes.put(selectResiduo.getJSONArray("lstembalaje").getJSONObject(i));
                    }
                } catch (JSONException e) {
                    //do nothing
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        displayListAllEmbalajes();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * displayListAllEmbalajes shows the search matches with one line per packaging in the form
     * "name - Cantidad: x - Peso: y".
     */
    private void displayListAllEmbalajes() {
        List<String> lstNames = new ArrayList<String>();
        for (int i = 0; i < displayedListEmbalajes.length(); i++) {
            try {
                lstNames.add(displayedListEmbalajes.getJSONObject(i).getString("nombre") + " - Cantidad: " + displayedListEmbalajes.getJSONObject(i).getString("cantidad") + " - Peso: " + displayedListEmbalajes.getJSONObject(i).getString("peso"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, lstNames);
        lvEmbalajes.setAdapter(adapter);
    }

    /**
     * logOut asks for confirmation first, and only the positive button builds the "cerrar_sesion"
     * payload and sends it, which also closes this screen.
     */
    public void logOut(View v) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(this.getResources().getString(R.string.logout_confirm));
        adb.setPositiveButton(this.getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                JSONObject auxobject = new JSONObject();

                try {
                    // The logout payload has only the header and the first TRUCK_INFO element,
                    // with no residue.
                    JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
                    send_data_json = new JSONArray();
                    // These assignments replace the shared fields that sendInformation reads, so
                    // they must come before the call.
                    methodInt = "14";
                    method = "cerrar_sesion";

                    auxobject.put("fecha_hora_evento", Utilities.getDate2());
                    auxobject.put("metodo", method);
                    auxobject.put("usuario", sharedpreferences.getString("USER_ID", "12345678"));
                    auxobject.put("id", methodInt);

                    send_data_json.put(auxobject);
                    send_data_json.put(auxjson.get(0));
                    Toast.makeText(getApplicationContext(), "Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
                    sendInformation();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        adb.setNegativeButton(this.getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        adb.show();
    }


    /**
     * onActivityResult runs before onResume, so whatever it sets here is applied by the
     * inicializarComponentes call in onResume. Request 4 appends a new packaging, requests 5 and 6
     * restore the selection, and a successful photo is scaled and uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 4) {

            if (resultCode == 1) {
                try {
                    // For TIPO_RUTA "10" the new packaging is always appended, with no duplicate
                    // check, and gets an "identificador" taken from the current time in seconds.
                    if (sharedpreferences.getString("TIPO_RUTA", "").equals("10")) {
                        JSONObject ObjEmbalaje = new JSONObject();
                        Long tsLong = System.currentTimeMillis() / 1000;
                        String ts = tsLong.toString();
                        ObjEmbalaje.put("identificador", ts);
                        ObjEmbalaje.put("nombre", data.getStringExtra("NUEVO_TIPO_EMBALAJE"));
                        // New entries start with weight 0 and quantity "0", so
                        // validarPesoEnVolumen rejects the residue until both are filled in.
                        ObjEmbalaje.put("peso", 0);
                        ObjEmbalaje.put("peso_auxiliar", "");
                        ObjEmbalaje.put("cantidad", "0");
                        ObjEmbalaje.put("valor_m3", data.getStringExtra("METROS_CUBICOS_EMBALAJE"));
                        ObjEmbalaje.put("barras_embalaje", new JSONArray());
                        ObjEmbalaje.put("pesos_embalaje", new JSONArray());
                        ObjEmbalaje.put("definicion", data.getStringExtra("CODIGO_NUEVO_TIPO_EMBALAJE"));
                        ObjEmbalaje.put("embalaje", data.getStringExtra("CODIGO_NUEVO_TIPO_EMBALAJE"));
                        ObjEmbalaje.put("elemento_nuevo", "SI");

                        // The tree is read again before appending so the write-back does not lose
                        // what other screens saved.
                        clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
                        clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
                        selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
                        selectResiduo.getJSONArray("lstembalaje").put(ObjEmbalaje);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
                        editor.commit();
                        // No selection is restored by row. The flag set below makes onResume
                        // select the new last entry instead.
                        pos_embalaje_aux = -1;
                    } else {
                        // Outside that route type, a packaging whose definition code is already on
                        // the residue is refused with a toast.
                        if (!ExisteEmbalaje(data.getStringExtra("CODIGO_NUEVO_TIPO_EMBALAJE"))) {
                            JSONObject ObjEmbalaje = new JSONObject();
                            ObjEmbalaje.put("nombre", data.getStringExtra("NUEVO_TIPO_EMBALAJE"));
                            ObjEmbalaje.put("peso", 0);
                            ObjEmbalaje.put("peso_auxiliar", "");
                            ObjEmbalaje.put("cantidad", "0");
                            ObjEmbalaje.put("valor_m3", data.getStringExtra("METROS_CUBICOS_EMBALAJE"));
                            ObjEmbalaje.put("barras_embalaje", new JSONArray());
                            ObjEmbalaje.put("pesos_embalaje", new JSONArray());
                            ObjEmbalaje.put("definicion", data.getStringExtra("CODIGO_NUEVO_TIPO_EMBALAJE"));
                            ObjEmbalaje.put("embalaje", data.getStringExtra("CODIGO_NUEVO_TIPO_EMBALAJE"));
                            ObjEmbalaje.put("elemento_nuevo", "SI");

                            clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
                            clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
                            selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));
                            selectResiduo.getJSONArray("lstembalaje").put(ObjEmbalaje);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
                            editor.commit();
                            pos_embalaje_aux = -1;
                        } else {
                            Toast.makeText(this, "El embalaje ya esta asociado a el residuo", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The flag is raised even when the duplicate toast was shown, so onResume then
                // selects whatever entry is last.
                flagselectedlistembalajes = true;
            }

        } else {
            if (requestCode == 5 || requestCode == 6) {
                // POSICION_EMBALAJE defaults to 0, so if it was never saved the first row is
                // checked.
                pos_embalaje_aux = sharedpreferences.getInt("POSICION_EMBALAJE", 0);
                embalajePosition = sharedpreferences.getInt("EMBALAJE_SELECCIONADO", embalajePosition);
            } else {
                // REQUEST_TAKE_PHOTO differs from request codes 4, 5 and 6, so the camera result
                // cannot be confused with the child screens.
                if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
                    setPic();
                    new UploadTask().execute(imagen);
                }
            }
        }
    }

    /**
     * ExisteEmbalaje reports whether any packaging of the residue has "definicion" equal to the
     * code. It searches a copy parsed from the array's text and, if a packaging lacks the key,
     * returns what it found before it.
     */
    public boolean ExisteEmbalaje(String cod_definicion) {
        Boolean salida = false;
        try {
            JSONArray embalajes = new JSONArray(selectResiduo.getJSONArray("lstembalaje").toString());
            for (int i = 0; i < embalajes.length(); i++) {
                if (embalajes.getJSONObject(i).getString("definicion").equals(cod_definicion)) salida = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return salida;
    }


    /**
     * VerImagen shows the photo taken in this session when there is one. Otherwise it builds the
     * server address from the residue's saved folder and file name and downloads the image into an
     * empty dialog.
     */
    public void VerImagen(View view) {
        Log.e("prueba", imagen + "");
        if (imagen != null) {
            Dialog builder = new Dialog(this);
            View v = getLayoutInflater().inflate(R.layout.layout_imagen, null);
            builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
            builder.setContentView(v);
            builder.show();
            verimagen = (ImageView) builder.findViewById(R.id.mostrarImagen);
            verimagen.setImageBitmap(imagen);
        } else {
            try {
                clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
                clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
                selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0));

                Log.e("url", selectResiduo.getString("url"));
                Log.e("url", selectResiduo.getString("archivo_nombre"));
                if (!selectResiduo.isNull("url") && !selectResiduo.getString("url").equals("") && !selectResiduo.isNull("archivo_nombre") && !selectResiduo.getString("archivo_nombre").equals("")) {

                    Log.e("imagen", "dentro");
                    // Every ".." is removed from the saved folder, so "../fotos/" becomes
                    // "/fotos/" before the configured base address and the file name are added.
                    String ubicacionimagen = selectResiduo.getString("url").replace("..", "");
                    String ulrprueba = getResources().getString(R.string.urlCompleta) + ubicacionimagen + selectResiduo.get("archivo_nombre");
                    Dialog builder = new Dialog(this);
                    View v = getLayoutInflater().inflate(R.layout.layout_imagen, null);
                    builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    builder.setContentView(v);
                    builder.show();
                    verimagen = (ImageView) builder.findViewById(R.id.mostrarImagen);
                    // The dialog opens empty. The bitmap is set on the UI thread once the download
                    // finishes, and a failed download says that there is no image.
                    new obetnerImagenServidor().execute(ulrprueba);

                } else {
                    Toast.makeText(getApplicationContext(), "No hay imagen para este residuo", Toast.LENGTH_SHORT).show();
                }



            } catch (Exception e1) {
                e1.printStackTrace();
                Log.e("log", e1.toString());
            }

        }
    }

    /**
     * EliminarItem returns a new array without the element at posicion and leaves JSAlista
     * unchanged. If the removal throws, for example for an index out of range, it returns an empty
     * array.
     */
    public JSONArray EliminarItem(JSONArray JSAlista, int posicion) {
        JSONArray jsArray = new JSONArray();
        try {
            ArrayList<Object> list = new ArrayList<Object>();
            int len = JSAlista.length();
            if (JSAlista != null) {
                for (int i = 0; i < len; i++) {

                    list.add(JSAlista.get(i));
                }
            }

            // Eliminar el item seleccionado
            list.remove(posicion);
            // Parsear la lista a un JSONArray
            jsArray = new JSONArray(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsArray;
    }

    /**
     * onItemLongClick asks for confirmation before deleting. Only packagings that carry
     * elemento_nuevo can be removed, and the others get a toast saying they were planned.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("¿Desea eliminar el embalaje?");
        adb.setPositiveButton(this.getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    // position indexes the list on screen. A row of the search's list is mapped
                    // back to listaembalajes by its "embalaje" code, as onItemClick does. Any key
                    // value, including "NO", counts as removable.
                    int posicion = displayedListEmbalajes == null ? position : posicionEmbalaje(displayedListEmbalajes.getJSONObject(position).getString("embalaje"));
                    if (listaembalajes.getJSONObject(posicion).has("elemento_nuevo")) {
                        listaembalajes = EliminarItem(listaembalajes, posicion);
                        // The shortened array replaces lstembalaje in the residue object, so
                        // writing clientesPlaneados stores the deletion.
                        selectResiduo.put("lstembalaje", listaembalajes);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
                        editor.commit();
                        // Drawing the list again also recomputes the total weight and resets
                        // displayedListEmbalajes to null, which ends any search.
                        displayEmbalajes(listaembalajes);
                    } else {
                        Toast.makeText(getApplication(), "El embalaje fue planeado", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        adb.setNegativeButton(this.getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        adb.show();


        // Returning false reports the long click as not consumed.
        return false;
    }


    /**
     * REQUEST_TAKE_PHOTO is the request code for the camera app's result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * mCurrentPhotoPath is set by createImageFile before the camera starts and read by setPic when
     * it returns.
     */
    public String mCurrentPhotoPath;

    /**
     * setPic reads only the photo's bounds first, then decodes a smaller copy and keeps it in
     * imagen for viewing, upload and the local queue.
     */
    private void setPic() {
        int targetW = 700;
        int targetH = 800;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);




        // Decode the image file into a scaled-down Bitmap
        bmOptions.inJustDecodeBounds = false;
        // The integer ratio is doubled. A 3000x4000 photo gives min(4, 5) = 4 and a sample size of
        // 8, decoded to 375x500, while a photo under 700x800 gives 0, which the decoder treats as
        // 1.
        bmOptions.inSampleSize = scaleFactor << 1;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        Matrix mtx = new Matrix();
        // An identity matrix leaves the pixels unchanged, and createBitmap may then return the
        // source bitmap itself, which is why the recycle below is guarded.
        Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                .getWidth(), bitmap.getHeight(), mtx, true);

        if (rotatedBMP != bitmap)
            bitmap.recycle();
        imagen = rotatedBMP;
    }

    /**
     * activarCamara requires a selected packaging before the camera is opened.
     */
    public void activarCamara(View view) {
        if (!selectEmbalaje.toString().equals("{}")) {
            dispatchTakePictureIntent();
        } else {
            Toast.makeText(getApplication().getBaseContext(), "No Ha Seleccionado Embalaje", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The camera app is started only if some app can handle the capture intent, and it writes the
     * full photo to the file from createImageFile.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // A failed file creation leaves photoFile null, and only the toast is shown.
            if(photoFile == null){
                Toast.makeText(this,"El nombre de la imagen no puede estar repetido en toda la orden de trabajo.",Toast.LENGTH_SHORT).show();
            }
            else {


                // Continue only if the File was successfully created
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (photoFile != null) {
                        Uri photoURI = FileProvider.getUriForFile(this,
                                "com.sigma.geoaseo.provider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                } else {
                    if (photoFile != null) {
                        // Older versions accept a plain file URI for the output.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        }
    }

    /**
     * createImageFile builds the path JPEG_<date>_<time>_.jpg in the picupload folder of external
     * storage, creating the folder if it is missing.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String storageDir = Environment.getExternalStorageDirectory() + "/picupload";
        File dir = new File(storageDir);
        if (!dir.exists())
            dir.mkdir();

        File image = new File(storageDir + "/" + imageFileName+".jpg");
        // The path is kept because the camera result carries no file location and setPic needs it.
        mCurrentPhotoPath = image.getAbsolutePath();
        Log.e(TAG, "photo path = " + mCurrentPhotoPath);
        return image;
    }

    // Uploads the photo, or stores it locally when there is no connection
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        /**
         * onPreExecute runs on the UI thread before doInBackground, so the name and server folder
         * are ready for the upload and the queue.
         */
        protected void onPreExecute() {
            crearNombreImagen();
            super.onPreExecute();
        }

        /**
         * doInBackground sends the bitmap as PNG in a multipart request that carries the server
         * folder and the file name. It reads the reply, and without a connection or after a
         * failure it saves the image locally and queues it.
         */
        protected Void doInBackground(Bitmap... bitmaps) {
            if (bitmaps[0] != null) {
                Bitmap bitmap = bitmaps[0];
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(CompressFormat.PNG, 100, stream);
                InputStream in = new ByteArrayInputStream(stream.toByteArray());
                DefaultHttpClient httpclient = new DefaultHttpClient();
                String url = getResources().getString(R.string.urlSubir);
                HttpPost httppost = new HttpPost(url);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("rutaRaiz", urlUbicacionImagen);
                reqEntity.addPart("imagen", nombreImagen, in);
                // Without connectivity, or when the upload fails, the bitmap is saved in the app's
                // private "Imagenes" directory. It is queued in FOTOS_ALMACENADAS with its name,
                // local path and target server folder.
                boolean subida = false;
                // Without a connection no request is sent and subida stays false.
                if (Utilities.thereIsInternet(actividad)) {
                    httppost.setEntity(reqEntity);
                    HttpResponse response = null;
                    try {
                        response = httpclient.execute(httppost);


                        HttpEntity resEntity = response.getEntity();
                        inputstream = resEntity.getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputstream, "UTF-8"), 8);
                        StringBuilder sb = new StringBuilder();
                        sb.append(reader.readLine() + "\n");
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        inputstream.close();
                        resultado = sb.toString();
                        Log.e(TAG, "RESPUESTA SERVER::::" + resultado);
                        // subida is set only after the whole reply has been read, and the status
                        // code is only logged.
                        subida = true;

                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    if (response != null)
                        Log.e(TAG, "response " + response.getStatusLine().getStatusCode());
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!subida) {
                    String ruta = guardarImagen(actividad, nombreImagen, bitmap);
                    SharedPreferences.Editor editor = sharedpreferencesImagenes.edit();
                    try {
                        JSONArray fotos_almacenadas;
                        JSONObject datos_fotos;
                        // The queue is created when the key is missing, and otherwise the new
                        // photo is appended to the saved entries.
                        if (!sharedpreferencesImagenes.contains("FOTOS_ALMACENADAS")) {
                            fotos_almacenadas = new JSONArray();
                        } else {
                            fotos_almacenadas = new JSONArray(sharedpreferencesImagenes.getString("FOTOS_ALMACENADAS", "[]"));
                        }
                        datos_fotos = new JSONObject();
                        datos_fotos.put("nombreImagen", nombreImagen);
                        datos_fotos.put("rutaImagen", ruta);
                        datos_fotos.put("rutaParaGuardar", urlUbicacionImagen);
                        fotos_almacenadas.put(datos_fotos);
                        editor.putString("FOTOS_ALMACENADAS", fotos_almacenadas.toString());
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * guardarImagen writes the bitmap as JPEG into the app's private "Imagenes" directory and
         * returns its absolute path even when the write failed.
         */
        private String guardarImagen(Context context, String nombre, Bitmap imagen) {
            ContextWrapper cw = new ContextWrapper(context);
            File dirImages = cw.getDir("Imagenes", Context.MODE_PRIVATE);
            File myPath = new File(dirImages, nombre);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(myPath);
                // Quality 10 gives a small file for the local copy.
                imagen.compress(CompressFormat.JPEG, 10, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return myPath.getAbsolutePath();
        }

        /**
         * Shown whether the photo was uploaded or queued locally.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Toast.makeText(getApplicationContext(), "Foto Almacenada", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * obetnerImagenServidor downloads the URL passed to it and decodes the image, and any
     * exception is stored in exception for onPostExecute.
     */
    class obetnerImagenServidor extends AsyncTask<String, Void, Void> {

        private Exception exception;

        protected Void doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                InputStream entrada = url.openConnection().getInputStream();
                // decodeStream returns null for data it cannot decode, which clears the view
                // without raising an exception.
                final Bitmap bmp = BitmapFactory.decodeStream(entrada);
                entrada.close();
                // Views may only be changed on the UI thread, so the bitmap is set through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        verimagen.setImageBitmap(bmp);
                    }
                });
            } catch (Exception e) {
                this.exception = e;
            }
            return null;
        }

        /**
         * onPostExecute runs on the UI thread and shows the no-image toast when the download
         * failed.
         */
        protected void onPostExecute(Void result) {
            if (exception != null)
                Toast.makeText(getApplicationContext(), "No hay imagen para este residuo", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        // The list is rebuilt each time the screen comes back, so it shows whatever
        // PLANNED_CLIENTS holds now and applies any selection that onActivityResult prepared.
        inicializarComponentes();
        if (flagselectedlistembalajes) {
            try {

                // The last entry is the one onActivityResult appended. With an empty list the
                // index is -1, getJSONObject throws, and the flag stays set for the next resume.
                embalajePosition = selectResiduo.getJSONArray("lstembalaje").length() - 1;
                Log.e("posicion", embalajePosition + "");
                selectEmbalaje = selectResiduo.getJSONArray("lstembalaje").getJSONObject(embalajePosition);
                Log.e("elect_embalaje", selectEmbalaje.toString());
                // After the rebuild the row number equals the lstembalaje index, because
                // displayEmbalajes has reset the search list to null.
                lvEmbalajes.setItemChecked(embalajePosition, true);
                lvEmbalajes.setSelection(embalajePosition);

                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("EMBALAJE_SELECCIONADO", embalajePosition);
                editor.putInt("POSICION_EMBALAJE", embalajePosition);
                editor.commit();
                flagselectedlistembalajes = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onResume();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.spinner_tipo_peso) {
            if (position == 0) {
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


}
