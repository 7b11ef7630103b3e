package adaptadores;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrotor.geoaseo.F_Add_Porcentaje_Embalaje;
import com.dorrotor.geoaseo.F_Codigo_Barras;
import com.sigma.geoaseo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.Utilities;

/**
 * Esta clase define un adaptador personalizado para el ListView que contiene 
 * los códigos de barras del embalaje seleccionado.
 */

public class ItemAdapterJsonCodigos extends BaseAdapter{
	
	private final Activity activity;
	private JSONArray jsonSelected;
	private SharedPreferences sharedpreferences;

	/**
	 * Constructor por defecto
	 */
	public ItemAdapterJsonCodigos(){
		activity = null;
		jsonSelected = null;
		sharedpreferences = null;
	}
	
	/**
	 * Constructor que asigna la actividad y el listado de códigos de barras
	 * @param activity Actividad
	 * @param jsonSelected listado de códigos de barras
	 */
	public ItemAdapterJsonCodigos(Activity activity, JSONArray jsonSelected) {
		this.activity = activity;
		this.jsonSelected = jsonSelected;
		sharedpreferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		
		
	}

	
	/**
	 * jsonSelected must be non-null here; the no-argument constructor leaves it null.
	 */
	@Override
	public int getCount() {
		return jsonSelected.length();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item or id; the listeners below identify a row only by its position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
	/**
	 * Genera cada fila con el código de barras y su porcentaje. Los botones de editar y eliminar
	 * poseen onClickListeners, a los que se pasa la posición y el listado
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final int pos = position;
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call, so the listeners always capture this call's
		// position.
		view = inflater.inflate(R.layout.list_item_barras, null, true);
		
		TextView lblName= (TextView) view.findViewById(R.id.nombre); 
		ImageButton btnDelete = (ImageButton) view.findViewById(R.id.btnDelete);
		ImageButton btnEdit = (ImageButton) view.findViewById(R.id.btnEdit);
		
		try {
			// Each element needs "barra_asignada" and "porcentaje". A missing key throws before
			// the listeners are set, leaving the row without edit or delete actions.
			lblName.setText(
					jsonSelected.getJSONObject(position).get("barra_asignada") + " - " +					
					jsonSelected.getJSONObject(position).get("porcentaje") +"%"
					);
			btnEdit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					abrirEditar(jsonSelected, pos);
					
				}
			}
			);
			
			btnDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						AlertDialog.Builder adb= new AlertDialog.Builder(activity);
						adb.setTitle("Alerta!");
						adb.setMessage("\u00BFDesea eliminar el c\u00f3digo de barras?");
						adb.setPositiveButton(activity.getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The result of Utilities.delete replaces the adapter's array, so
								// getCurrentSelected returns the shortened list afterwards.
								jsonSelected = Utilities.delete(jsonSelected, pos);
								
								Log.e("embalaje",""+String.valueOf(jsonSelected));
								
								JSONArray clientesPlaneados= null;
								int barrasNuevo = 0;
								try {
								// The saved indexes for client, residue and packaging each default
								// to 0. The shortened array is written into that packaging as
								// "barras_embalaje", and barrasNuevo stays 0 if any lookup fails.
								clientesPlaneados= new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS","[]"));			
								JSONArray listaTrazas = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0)).getJSONArray("lsttrazas");
								JSONArray listaEmbalajes = listaTrazas.getJSONObject(sharedpreferences.getInt("RESIDUO_SELECCIONADO", 0)).getJSONArray("lstembalaje");
								JSONObject embalajeSeleccionado = listaEmbalajes.getJSONObject(sharedpreferences.getInt("EMBALAJE_SELECCIONADO", 0));
								embalajeSeleccionado.put("barras_embalaje", jsonSelected);
								barrasNuevo = embalajeSeleccionado.getJSONArray("barras_embalaje").length();
								
								} catch (JSONException e) {
								e.printStackTrace();
								}
								// commit writes synchronously, so PLANNED_CLIENTS is stored before
								// the activity refreshes. The hosting activity must be an
								// F_Codigo_Barras for the casts below.
								SharedPreferences.Editor editor = sharedpreferences.edit();
								editor.putString("PLANNED_CLIENTS",clientesPlaneados.toString());
								editor.commit();
								((F_Codigo_Barras) activity).actionAdapter();
								((F_Codigo_Barras) activity).restarBarras(String.valueOf(barrasNuevo));	
								Toast.makeText(activity, "Eliminado satisfactoriamente", Toast.LENGTH_LONG).show();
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
			}
			);		
			
		} catch (JSONException e) {
			
		}
		
		
		
		
		return view;
	}
	
	public void abrirEditar(JSONArray jsonSelected, int pos){
		Intent intent = new Intent(activity, F_Add_Porcentaje_Embalaje.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
			    | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("posicion", pos);
		// The edit screen receives only the position under "posicion", and its result comes back
		// with request code 8.
		activity.startActivityForResult(intent, 8);
	}
	
	/**
	 * Devuelve el JSONArray que está siendo usado
	 * @return JSONArray de códigos de barras
	 */
	public JSONArray getCurrentSelected(){
		return jsonSelected;
	}
	
	/**
	 * Agrega un nuevo objeto desde el exterior del Adaptador.
	 * @param codigo JSONObject a agregar al listado
	 */
	public void addCodigo(JSONObject codigo){
		// The object is appended in place and is not written to preferences.
		jsonSelected.put(codigo);
	}
	
	
	/**
	 * Remueve todos los elementos del listado JSONArray, es decir deja al JSONArray en 0. Para esto simplemente aplica el método 
	 * delete en la posición 0 del array, hasta que el tamaño del array seleccionado sea 0.
	 */
	public void removeAll(){
		// Each pass removes the first element until the array is empty. An empty array skips the
		// loop, and nothing is saved to preferences.
		while (jsonSelected.length() > 0){
			jsonSelected = Utilities.delete(jsonSelected,0);
		}
	}

	

}
