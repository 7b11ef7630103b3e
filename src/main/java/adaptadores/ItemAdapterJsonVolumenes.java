/*
 * Shows a JSONArray of volume entries as list rows, each with its unit, volume and litres and a
 * delete button. Deleting asks for confirmation first. It then parses the planned-client tree from
 * shared preferences and walks to the chosen client, waste and packaging using stored indexes. It
 * subtracts the row's litres from that packaging's peso_volumen, removes the row, stores the
 * shorter array as the packaging's lstemb_vol and saves the whole tree back. After saving it calls
 * three methods on the host activity, which must be an F_Registrar_Volumen for the casts to work.
 * addVolumen and removeAll change the same array the rows are drawn from.
 */
package adaptadores;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotor.geoaseo.F_Registrar_Volumen;
import com.sigma.geoaseo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

public class ItemAdapterJsonVolumenes extends BaseAdapter {
    private final Activity activity;
    /**
     * Reassigned with the result of Utilities.delete on each removal, so getCurrentSelected must
     * be called again to see the current array.
     */
    private JSONArray jsonSelected;
    private SharedPreferences sharedpreferences;


    /**
     * Constructor sin datos
     */
    public ItemAdapterJsonVolumenes(){
        this.activity =null;
        this.jsonSelected =null;
        this.sharedpreferences = null;
    }

    /**
     * Constructor con la actividad y la lista de volumenes a mostrar
     *
     * @param activity actividad que contiene el adapter
     * @param jsonSelected lista de volumenes
     */
    public ItemAdapterJsonVolumenes(Activity activity, JSONArray jsonSelected) {
        this.activity = activity;
        this.jsonSelected = jsonSelected;
        // The same preference file holds PLANNED_CLIENTS and the CLIENTE, RESIDUO and EMBALAJE
        // selection indexes that the delete path reads.
        sharedpreferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return jsonSelected.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final copy of position so the click listeners below can capture it and know which row to
        // delete.
        final int pos = position;

        View vi = null;

        // A new row is inflated on every call and convertView is not reused.
        vi = activity.getLayoutInflater().inflate(R.layout.list_item_volumenes, null, true);

        TextView lblName = (TextView) vi.findViewById(R.id.nombre);
        Button btnDelete = (Button) vi.findViewById(R.id.btnDelete);


        // If any of the three keys is missing, the exception is swallowed and the row is returned
        // with the layout's default text and no delete listener.
        try {
            String unidad = jsonSelected.getJSONObject(position).getString("unidad_volumen");
            String volumen = jsonSelected.getJSONObject(position).getString("volumen");
            String volumen_litros =jsonSelected.getJSONObject(position).getString("volumen_litros");
            lblName.setText("Unidad: "+unidad+" - Volumen: "+volumen +" - Litros: "+volumen_litros);

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final AlertDialog.Builder adb;
                        adb = new AlertDialog.Builder(activity);
                        adb.setTitle("Alerta!");
                        adb.setMessage("¿Desea eliminar el volumen?");
                        adb.setPositiveButton(activity.getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                JSONArray jsonListPlannedClients =null;
                                Double pesoNuevo = 0.0;
                                try {
                                    // A missing key falls back to an empty array, and a missing
                                    // index falls back to 0; on an empty array getJSONObject(0)
                                    // throws and the tree is not updated.
                                    jsonListPlannedClients = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
                                    JSONArray lstTrazas = jsonListPlannedClients.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0)).getJSONArray("lsttrazas");
                                    JSONArray lstembalaje = lstTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0)).getJSONArray("lstembalaje");
                                    JSONObject embalajeSeleccionado = lstembalaje.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
                                    // Example: peso_volumen 50.0 and this row's volumen_litros
                                    // 20.0 give pesoNuevo 30.0. The litres are read before the
                                    // delete because afterwards pos points at the next entry.
                                    pesoNuevo = embalajeSeleccionado.getDouble("peso_volumen") - (jsonSelected.getJSONObject(pos).getDouble("volumen_litros") );
                                    jsonSelected = Utilities.delete(jsonSelected, pos);

                                    // The packaging object belongs to the parsed tree, so this put
                                    // is what makes the removal appear in the saved
                                    // PLANNED_CLIENTS string.
                                    embalajeSeleccionado.put("lstemb_vol", jsonSelected);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // commit writes synchronously, so the stored tree is already
                                // updated when the host activity's refresh calls run.
                                SharedPreferences.Editor editor = sharedpreferences.edit();
                                editor.putString("PLANNED_CLIENTS", jsonListPlannedClients.toString());
                                editor.commit();
                                ((F_Registrar_Volumen)activity).actionAdapterVolumen();
                                ((F_Registrar_Volumen)activity).restarPeso(pesoNuevo+ " LT");
                                ((F_Registrar_Volumen)activity).sumarVolumenes();
                                Toast.makeText(activity,"Eliminado satisfactoriamente", Toast.LENGTH_LONG).show();

                            }
                        });
                        adb.setNegativeButton(activity.getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        adb.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });
        } catch (JSONException e1) {

        }


        return vi;
    }

    public JSONArray getCurrentSelected() {
        return jsonSelected;
    }

    public void addVolumen(JSONObject jsonObject) {
        jsonSelected.put(jsonObject);
    }

    public void removeAll() {
        // Deletes index 0 repeatedly until the array is empty.
        while (jsonSelected.length() > 0) {
            jsonSelected = Utilities.delete(jsonSelected, 0);
        }
    }
}
