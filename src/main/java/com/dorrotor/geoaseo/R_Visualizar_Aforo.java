/*
 * Shows the details of one planned client and its residues. inicializarComponentes binds the
 * views, takes the client from PLANNED_CLIENTS at the index stored as CLIENTE_SELECCIONADO, fills
 * the text fields plus the truck number from TRUCK_INFO and the user name, and lists the client's
 * lsttrazas entries. Tapping a residue stores its position as RESIDUO_SELECCIONADO_VISTA and opens
 * R__Visualizar_Embalajes with the route type. logOut sends a logout event with the truck record
 * after confirmation.
 */
package com.dorrotor.geoaseo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class R_Visualizar_Aforo extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Activity reference used as the context from inside the logout dialog listener.
     */
    private Activity myself;
    private SharedPreferences sharedpreferences;
    /**
     * Client entry chosen by the CLIENTE_SELECCIONADO index, the source of every client field
     * shown.
     */
    private JSONObject clienteSeleccionado;
    private JSONArray clientesPlaneados;
    private String methodInt, method;
    private JSONArray send_data_json, jsonEmbalaje;

    private WebView view_imagen;
    private ListView lstResiduos;

    private TextView txt_dias;
    private TextView txt_ciudad;
    private TextView txt_codigo;
    private TextView txt_direccion;
    private TextView txt_placa;
    private TextView txt_tipo_cliente;
    private TextView txt_contacto;
    private TextView txt_nombre;
    private TextView txt_telefono;
    private TextView txt_frecuencia;
    private TextView txt_fecha_hora;
    private TextView txt_tipo_aforo;
    private TextView txt_numero;
    private TextView txt_consecutivo;
    private TextView txt_conductor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r_visualizar_aforo);
        myself = this;

        // All view binding and data loading happen here, so the views are ready before any click
        // handler runs.
        inicializarComponentes();
    }


    @SuppressLint("ClickableViewAccessibility")
    public void inicializarComponentes()
    {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        txt_codigo = findViewById(R.id.txt_codigo);
        txt_consecutivo = findViewById(R.id.txt_consecutivo);
        txt_placa = findViewById(R.id.txt_placa);
        txt_dias = findViewById(R.id.txt_dias);
        txt_frecuencia = findViewById(R.id.txt_frecuencia);
        txt_telefono = findViewById(R.id.txt_telefono);
        txt_direccion = findViewById(R.id.txt_direccion);
        txt_contacto = findViewById(R.id.txt_contacto);
        txt_nombre = findViewById(R.id.txt_nombre);
        txt_tipo_cliente = findViewById(R.id.txt_tipo_cliente);
        txt_fecha_hora = findViewById(R.id.txt_fecha_hora);
        txt_ciudad = findViewById(R.id.txt_ciudad);
        txt_tipo_aforo = findViewById(R.id.txt_tipo_aforo);
        txt_conductor = findViewById(R.id.txt_conductor);
        txt_numero = findViewById(R.id.txt_numero);
        view_imagen = findViewById(R.id.webViewImagen);
        lstResiduos = findViewById(R.id.lista_de_aforos);
        // The click listener is set before the JSON parsing, so it is in place even if parsing
        // fails.
        lstResiduos.setOnItemClickListener(this);

        try
        {
            JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
            clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
            String nombre = sharedpreferences.getString("USER_NAME", "");
            // The index defaults to 0, so with no stored selection the first planned client is
            // shown; an index outside the array throws JSONException.
            clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));

            // getString throws when a key is missing, which skips the remaining fields, the
            // residue list and the touch listener through the catch below.
            txt_tipo_aforo.setText(clienteSeleccionado.getString("tipo_aforo") + "");
            txt_consecutivo.setText(clienteSeleccionado.getString("codigo_solicitud") + "");
            txt_ciudad.setText(clienteSeleccionado.getString("ciudad") + "");
            txt_fecha_hora.setText(clienteSeleccionado.getString("fecha") + "");
            txt_codigo.setText(clienteSeleccionado.getString("codigo_cliente") + "");
            txt_tipo_cliente.setText(clienteSeleccionado.getString("tipo_cliente") + "");
            txt_nombre.setText(clienteSeleccionado.getString("nombre_cliente") + "");
            txt_contacto.setText(clienteSeleccionado.getString("persona_entrega") + "");
            txt_direccion.setText(clienteSeleccionado.getString("direccion") + "");
            txt_placa.setText(clienteSeleccionado.getString("placa") + "");
            txt_frecuencia.setText(clienteSeleccionado.getString("frecuencia_semanal") + "");
            txt_telefono.setText(clienteSeleccionado.getString("telefono") + "");
            txt_dias.setText(clienteSeleccionado.getString("dias_prestacion") + "");
            // The truck number comes from element 0 of TRUCK_INFO, not from the client.
            txt_numero.setText(auxjson.getJSONObject(0).getString("numero_interno") + "");
            txt_conductor.setText("" + nombre);

            if (clienteSeleccionado.has("urlubicacionimagen") && !clienteSeleccionado.getString("urlubicacionimagen").equals("") && clienteSeleccionado.getString("urlubicacionimagen").equals("null"))
            {
            }

            displayResiduos(clienteSeleccionado.getJSONArray("lsttrazas"));

            // These settings make the WebView honour a page's wide viewport and zoom out so the
            // whole content width fits.
            view_imagen.getSettings().setLoadWithOverviewMode(true);
            view_imagen.getSettings().setUseWideViewPort(true);

            lstResiduos.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // While a finger is down on the list, the parent may not take over the
                    // gesture; on lift it may again.
                    int action = event.getAction();
                    switch (action)
                    {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Handle ListView touch events.
                    v.onTouchEvent(event);
                    // The event is passed to the list by hand before returning true, so the list
                    // still scrolls and handles clicks although the listener consumes the event.
                    return true;
                }
            });

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds one text row per residue, such as "Residuo: X - Peso: 5" for nombre X and peso 5.
     */
    private void displayResiduos(JSONArray residuos)
    {
        ArrayList<String> listResiduosNames = new ArrayList<>();
        ArrayAdapter<String> adapter;

        for (int i = 0; i < residuos.length(); i++)
        {
            try
            {
                // An entry missing nombre or peso is skipped, which shifts later rows, so a row's
                // position equals the residue's index in lsttrazas only when no entry was skipped.
                listResiduosNames.add("Residuo: " + residuos.getJSONObject(i).getString("nombre") + " - Peso: " + residuos.getJSONObject(i).getString("peso"));
            }
            catch (Exception e)
            {

            }
        }

        adapter = new ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                listResiduosNames );

        lstResiduos.setAdapter(adapter);
    }

    /**
     * Pads cadena on the right with spaces up to valor characters; "abc" with 5 gives "abc" plus
     * two spaces, and a string already valor long or longer comes back unchanged because the loop
     * count is zero or negative.
     */
    public String contarCadena(String cadena, int valor)
    {
        int tamano = cadena.length();
        tamano = valor - tamano;
        String cadena_aux = "";
        for(int i = 0; i < tamano; i++)
        {
            cadena_aux+= " ";
        }
        return cadena + cadena_aux;
    }


    /**
     * Button handler that just closes this screen.
     */
    public void finalizar(View v)
    {
        finish();
    }

    /**
     * Confirmed logout sends the event object and truck record element 0 with id 51; the metodo
     * field differs from the method argument passed to Utilities.sendInformation, and the screen
     * stays open.
     */
    public void logOut(View v)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.logout_confirm));
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new AlertDialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                JSONObject auxobject = new JSONObject();

                try
                {
                    JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));

                    send_data_json = new JSONArray();

                    methodInt = "51";
                    method = "cerrar_sesion";

                    auxobject.put("fecha_hora_evento", Utilities.getDate2());
                    auxobject.put("metodo", "json_tecni_cerrarsesion");
                    // A fixed fallback user id is used when USER_ID is not stored.
                    auxobject.put("usuario", sharedpreferences.getString("USER_ID", "12345678"));
                    auxobject.put("id", methodInt);
                    send_data_json.put(auxobject);
                    send_data_json.put(auxjson.get(0));

                    Toast.makeText(getApplicationContext(),"Cerrando sesion, espera unos segundos", Toast.LENGTH_LONG).show();

                    Utilities.sendInformation(methodInt, method, send_data_json.toString(), myself);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });

        adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new AlertDialog.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        adb.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // commit finishes writing the position before the next screen starts and reads it.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt("RESIDUO_SELECCIONADO_VISTA", position );
        editor.commit();

        Intent intent = new Intent(this, R__Visualizar_Embalajes.class);
        intent.putExtra("tipo_ruta", sharedpreferences.getString("TIPO_RUTA", ""));
        startActivity(intent);
    }
}
