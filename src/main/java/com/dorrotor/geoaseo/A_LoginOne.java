/*
 * Lets the user pick a vehicle from the TRUCK_LIST stored in shared preferences and confirm it.
 * inicializarComponentes parses the list once into jsonListTruck, shows it and wires the list and
 * search box to this activity. Each change in the search text rebuilds listaVehiculosMostrar from
 * the entries whose numero_interno2 contains the text, ignoring case, and redraws the rows. A tap
 * reads placa2 and numero_interno2 from listaVehiculosMostrar at the tapped position and opens a
 * confirmation dialog. Confirming saves PLACA and NUMERO_INTERNO, sets BANDERAUSOCONEXION to
 * false, returns result code 2 and closes the activity.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import recursos.Utilities;

/**
 * The three TextWatcher methods are empty; filtering is driven only by onQueryTextChange.
 */
public class A_LoginOne extends Activity implements AdapterView.OnItemClickListener, TextWatcher, SearchView.OnQueryTextListener {

    private ListView listTruck;
    private SharedPreferences sharedpreferences;
    private String placa;
    private String numeroInterno;
    private AlertDialog.Builder adb;
    /**
     * Full parsed vehicle list, which filtering never changes.
     */
    private JSONArray jsonListTruck;
    private SearchView vBuscarVehiculo;
    /**
     * Subset currently shown; its indexes match the list rows, so onItemClick reads from it rather
     * than from jsonListTruck.
     */
    private JSONArray listaVehiculosMostrar;
    private TextView txtBuscarVehiculo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Remover barra superior(top bar de la aplicación)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.a__log_in_one);
        inicializarComponentes();

    }

    public void inicializarComponentes() {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Empty strings mean no vehicle is chosen yet; startSession checks for them.
        placa ="";
        numeroInterno="";
        listTruck = (ListView) findViewById(R.id.ListTruck);
        listTruck.setOnItemClickListener(A_LoginOne.this);
        adb = new AlertDialog.Builder(A_LoginOne.this);
        vBuscarVehiculo = (SearchView) findViewById(R.id.searchView);
        vBuscarVehiculo.setOnQueryTextListener(A_LoginOne.this);
        // Finds the SearchView's inner text field by its framework id name so its hint, size and
        // colour can be set.
        txtBuscarVehiculo = (TextView) findViewById(vBuscarVehiculo.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        txtBuscarVehiculo.setHint("Buscar");
        txtBuscarVehiculo.setTextSize(20);
        txtBuscarVehiculo.setTextColor(getResources().getColor(R.color.white));
        try {
            // A missing key yields an empty array and an empty list.
            jsonListTruck = new JSONArray(sharedpreferences.getString("TRUCK_LIST", "[]"));
            // Starts as the same array object, not a copy, until the first search replaces it.
            listaVehiculosMostrar = jsonListTruck;
            diaplayListAllTrucks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void diaplayListAllTrucks() {
        final List<String> lstNames = new ArrayList<String>();
        // Entries missing either key are skipped without a message.
        for (int i = 0; i < listaVehiculosMostrar.length(); ++i) {
            try {
                lstNames.add("Número: "+listaVehiculosMostrar.getJSONObject(i).getString("numero_interno2")+"\nPlaca: "+listaVehiculosMostrar.getJSONObject(i).getString("placa2"));
            } catch (JSONException e) {
            }
        }

        // A new adapter is built and set on each call instead of updating the existing one.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView tv = (TextView) view.findViewById(android.R.id.text1);

                //Texto del vehiculo en el TextView
                tv.setText(lstNames.get(position));
                // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to
                // avoid scaling it twice.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));

                // Return the view
                return view;
            }
        };
        listTruck.setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        return true;
    }

    public void Buscar(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the keyboard: shows it if hidden, hides it if shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void startSession() {

        // Both values are set together in onItemClick, so this only fails before the first tap.
        if (!placa.equals("") && !numeroInterno.equals("")) {
            adb.setTitle("Confirmación");
            adb.setMessage(getResources().getString(R.string.placaConfirm) + " " + placa + " " + getResources().getString(R.string.numeroInternoConfirm) + " " + numeroInterno + " ?");
                // adb is one builder reused across taps, so each call sets the title, message and
                // both buttons again.
                adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putString("PLACA", placa);
                        editor.putString("NUMERO_INTERNO", numeroInterno);
                        editor.putBoolean("BANDERAUSOCONEXION", false);
                        editor.commit();
                        Intent resultIntent = new Intent();
                        // Result code 2 with an empty intent tells the caller a vehicle was saved
                        // to preferences.
                        setResult(2, resultIntent);
                        finish();
                    }
                });
                adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.show();
        } else {
            Utilities.showAlert(this, "Seleccione un vehículo");
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // position refers to the filtered list, so the tapped row maps to the right entry
            // after a search.
            placa = listaVehiculosMostrar.getJSONObject(position).getString("placa2");
            numeroInterno = listaVehiculosMostrar.getJSONObject(position).getString("numero_interno2");
            startSession();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView handle submit in its default way; filtering already
        // happened while typing.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Example: text "12" with numero_interno2 values "a12" and "B34" keeps only "a12". Empty
        // text keeps every entry, since every string contains "".
        listaVehiculosMostrar = new JSONArray();
        try {
            for (int i = 0; i < jsonListTruck.length(); i++) {
                try {
                    if (jsonListTruck.getJSONObject(i).getString("numero_interno2").toUpperCase().contains(newText.toUpperCase()))
                        listaVehiculosMostrar.put(jsonListTruck.getJSONObject(i));
                } catch (JSONException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        diaplayListAllTrucks();
        return false;
    }
}
