/*
 * Shows the residues planned for the client selected on a route and records that client's service
 * milestones. The milestones are arrival at the free zone (zona franca), arrival at the delivery
 * site, and start and end of loading, and they end in closing the service, which sends the client
 * to the server. All state lives as JSON in the "MyPreferences" store: PLANNED_CLIENTS,
 * RUTA_SELECCIONADA and the CLIENTE_SELECCIONADO index. Every write re-reads that JSON, changes
 * the selected client and commits it back. Child screens for adding residues, packaging
 * (embalajes) and signature return through onActivityResult, and inicializarComponentes then
 * rebuilds the screen from storage. A background task merges the server's residue list with
 * residues added on the device.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.BackUpDataSource;
import recursos.GpsService;
import recursos.Utilities;
import recursos.WebService;

/**
 * The activity is its own list click, long-click and search-box listener, so the residue list and
 * txtSearchResiduo both call back into this class.
 */
public class F_Lista_Residuos extends Activity implements OnItemClickListener , TextWatcher  , OnItemLongClickListener  {

	/**
	 * Kept so anonymous dialog listeners and the inner task can pass this activity as a Context
	 * without an explicit outer reference.
	 */
	private Activity myself;
	private AlertDialog.Builder adb;
	private ListView lstResiduos;	
	private JSONArray jsonEmbalaje;	
	private SharedPreferences sharedpreferences;
	/**
	 * selectRoute, clienteSeleccionado and clientesPlaneados are in-memory copies of
	 * RUTA_SELECCIONADA, the selected entry of PLANNED_CLIENTS and PLANNED_CLIENTS.
	 * clienteSeleccionado is an element of clientesPlaneados, so a put on it changes what
	 * clientesPlaneados.toString() writes back.
	 */
	private JSONObject selectRoute;
	private JSONObject clienteSeleccionado;
	private JSONArray clientesPlaneados;
	/**
	 * Residue picked in confirmacion; startListaEmbalajes sends it as JSON text to the packaging
	 * screen.
	 */
	private JSONObject selectResiduo;
	/**
	 * send_data_json, method and methodInt are set together just before a send, and
	 * sendInformation and the server task read them as one request.
	 */
	private JSONArray send_data_json;
	private String method;
	private String methodInt;		
	/**
	 * Index of the chosen residue inside lsttrazas, stored as RESIDUO_SELECCIONADO.
	 */
	private int residioPosition;	
	private ListView  lstCondicionesEspeciales;
	private TextView txtMigaResiduos,txtCondiciones,txtTitulo,fecha;
	private ProgressDialog progress;
	/**
	 * Null while the list shows every residue in lsttrazas order; after a search-box change it
	 * holds the filtered residues, one per row, in the same order as the rows.
	 */
	private JSONArray displayedListResiduos;
	private EditText txtSearchResiduo;
	/**
	 * Set to true on every rebuild. While true, a successful server refresh redraws the residue
	 * list.
	 */
	private Boolean new_solicitud;
	private Boolean textChange;
	private ImageButton btn_actualizar;
	private ImageButton btn_adicionar;
	private ImageButton btn_fin_carga;
	private ImageButton btn_inicio_carga;
	private ImageButton img_btn_firma;
	private ImageButton btn_final_atencion_cliente;
	private ImageButton btn_zona_franca;
	private ImageButton btn_llegada_empresa;
	private Drawable img_btn_actualizar;
	private Drawable img_btn_actualizar_inactivo;
	private Drawable img_btn_adicionar;
	private Drawable img_btn_adicionar_inactivo;
	private Drawable img_btn_fin_carga;
	private Drawable img_btn_fin_carga_inactivo;
	private Drawable img_btn_inicio_carga;
	private Drawable img_btn_inicio_carga_inactivo;
	private Drawable img_btn_zona_franca;
	private Drawable img_btn_zona_franca_tow;
	private Drawable img_btn_llegada_empresa;
	private Drawable img_btn_llegada_empresa_two;
	private Drawable img_btn_firma_tow;
	private Button btnCancel,btnConfirm;
	/**
	 * listtrazas and lsttrazas both hold lsttrazas arrays: listtrazas is filled during setup, on
	 * delete and after a refresh, and lsttrazas only inside the refresh task.
	 */
	private JSONArray listtrazas;
	private GpsService  gps;
	private JSONArray lsttrazas;
	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.f_lista_residuos);		
		myself = this;
		this.inicializarComponentes();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Runs on create and again when the add-residue or packaging screens return result 1, so it
	 * re-reads storage and resets every button from the stored client. Most of the work sits in
	 * one try block: a JSONException anywhere ends the setup at that point.
	 */
	public void inicializarComponentes() {
		adb = new AlertDialog.Builder(this);
		// Same preference file that ConsultarInformacion opens, so both sides read and write the
		// same PLANNED_CLIENTS text.
		sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);	
		lstResiduos = (ListView) findViewById(R.id.lista_de_Residuos);
		lstResiduos.setOnItemClickListener(this);
		lstResiduos.setOnItemLongClickListener(this);
		progress = new ProgressDialog(this);
		new_solicitud = true;
		btn_zona_franca = (ImageButton) findViewById(R.id.imgButtonZonaFranca);
		img_btn_zona_franca = getResources().getDrawable(R.mipmap.btn_llegada_zona_franca);
		img_btn_zona_franca_tow = getResources().getDrawable(R.mipmap.btn_llegada_zona_franca_tow);
		btn_llegada_empresa = (ImageButton) findViewById(R.id.imgButtonLlegadaEmpresa);
		img_btn_llegada_empresa = getResources().getDrawable(R.mipmap.btn_llegada_empresa);
		img_btn_llegada_empresa_two = getResources().getDrawable(R.mipmap.btn_llegada_empresa_tow);
		img_btn_firma = (ImageButton) findViewById(R.id.imgButtonFirma);
		btn_inicio_carga = (ImageButton) findViewById(R.id.imgButtonInicioCarga);
		img_btn_inicio_carga_inactivo = getResources().getDrawable(R.mipmap.btn_inicio_carga_inactivo);
		img_btn_inicio_carga = getResources().getDrawable(R.mipmap.btn_inicio_carga);
		btn_fin_carga = (ImageButton) findViewById(R.id.imgButtonFinCarga);
		img_btn_fin_carga_inactivo = getResources().getDrawable(R.mipmap.btn_fin_carga_inactivo);
		img_btn_fin_carga = getResources().getDrawable(R.mipmap.btn_fin_carga);
		btn_actualizar = (ImageButton) findViewById(R.id.imgButtonActualizar);
		img_btn_actualizar = getResources().getDrawable(R.mipmap.btn_actualizar);
		img_btn_actualizar_inactivo = getResources().getDrawable(R.mipmap.btn_actualizar_inactivo);
		btn_adicionar = (ImageButton) findViewById(R.id.imgButtonAdicionarResiduo);
		img_btn_adicionar = getResources().getDrawable(R.mipmap.btn_add_residuo);
		img_btn_adicionar_inactivo = getResources().getDrawable(R.mipmap.btn_add_residuo_inactivo);
		btn_final_atencion_cliente = (ImageButton) findViewById(R.id.btn_final_atencion_cliente);		
		gps = new GpsService(getApplicationContext());
		try {
			// With no stored route the default "" is not valid JSON and the constructor throws,
			// which skips the whole rest of the setup.
			selectRoute = new JSONObject(sharedpreferences.getString("RUTA_SELECCIONADA", ""));
			clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			// CLIENTE_SELECCIONADO is the array index of the client, defaulting to 0; an index
			// past the end throws here.
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));					
			listtrazas = clienteSeleccionado.getJSONArray("lsttrazas");						
			
			// Once the route is in the free zone the arrival button stays disabled for every
			// client of that route.
			if (selectRoute.getString("zona_franca").equals("SI")) {				
				btn_zona_franca.setEnabled(false);
				btn_zona_franca.setImageDrawable(img_btn_zona_franca_tow);				
				btn_zona_franca.setEnabled(false);
				// Copia al cliente la fecha de llegada a Zona Franca de la ruta
				if (sharedpreferences.getInt("CURRENT_STATE", 0) == 25) {
					this.validaZonaFranca();
				}				
			} else {
				btn_zona_franca.setEnabled(true);
			}
			// getString throws when the key is absent, so a client without both load dates stops
			// the setup here.
			Log.e("inicio_carga", clienteSeleccionado.getString("fecha_inicio_carga"));
			Log.e("fin_carga", clienteSeleccionado.getString("fecha_fin_carga"));
			// Load buttons follow the stored dates. With neither date, only start is enabled. With
			// an end date set, both are disabled. With only a start date, only end is enabled.
			if (!clienteSeleccionado.isNull("fecha_inicio_carga") && !clienteSeleccionado.getString("fecha_inicio_carga").equals("") ||
				!clienteSeleccionado.isNull("fecha_fin_carga") && !clienteSeleccionado.getString("fecha_fin_carga").equals("")) { 
				if (clienteSeleccionado.isNull("fecha_inicio_carga") && clienteSeleccionado.getString("fecha_inicio_carga").equals("") || 
				!clienteSeleccionado.isNull("fecha_fin_carga") && !clienteSeleccionado.getString("fecha_fin_carga").equals("")) {
					btn_inicio_carga.setEnabled(false);	
					btn_inicio_carga.setImageDrawable(img_btn_inicio_carga_inactivo);
					btn_fin_carga.setEnabled(false);
					btn_fin_carga.setImageDrawable(img_btn_fin_carga_inactivo);
				}else{			
					btn_inicio_carga.setEnabled(false);	
					btn_inicio_carga.setImageDrawable(img_btn_inicio_carga_inactivo);
					btn_fin_carga.setEnabled(true);
					btn_fin_carga.setImageDrawable(img_btn_fin_carga);	
				}		
			}else{
				btn_inicio_carga.setEnabled(true);
				btn_inicio_carga.setImageDrawable(img_btn_inicio_carga);
				btn_fin_carga.setEnabled(false);
				btn_fin_carga.setImageDrawable(img_btn_fin_carga_inactivo);
			}
			
			// "0" counts as no arrival time, the same as null or empty, as in startEmpresa.
			if (!clienteSeleccionado.isNull("hora_llegada_sitio_entrega") 
			&& !clienteSeleccionado.getString("hora_llegada_sitio_entrega").equals("0") 
			&& clienteSeleccionado.getString("hora_llegada_sitio_entrega") != null 
			&& !clienteSeleccionado.getString("hora_llegada_sitio_entrega").equals("")) {
				btn_llegada_empresa.setEnabled(false);
				btn_llegada_empresa.setImageDrawable(img_btn_llegada_empresa_two);
			} else {				
				btn_llegada_empresa.setEnabled(true);
				btn_llegada_empresa.setImageDrawable(img_btn_llegada_empresa);
			}
			// A stored signature image (name and location both present) locks the milestone
			// buttons and the residue list.
			if(!clienteSeleccionado.isNull("nombreImagen") && !clienteSeleccionado.getString("nombreImagen").equals("") &&
			!clienteSeleccionado.isNull("urlubicacionimagen") && !clienteSeleccionado.getString("urlubicacionimagen").equals("")){
			    this.DeshabilitarBotones();
			}
			
			txtMigaResiduos = (TextView) findViewById(R.id.txtMigaResiduos);
			textChange = false;
			// Breadcrumb shaped "name-code/solicitud", e.g. "Acme-123/456"; it is also passed on
			// to the packaging screen.
			txtMigaResiduos.setText(clienteSeleccionado.getString("nombre_cliente") + "-"
			+ clienteSeleccionado.getString("codigo_cliente") + "/"
			+ clienteSeleccionado.getString("solicitud"));	
			// A client without lsttrazas keeps whatever adapter the list already had.
			if (!clienteSeleccionado.isNull("lsttrazas") && !clienteSeleccionado.getJSONArray("lsttrazas").equals("")  && !clienteSeleccionado.getJSONArray("lsttrazas").equals("[]") ) {
				this.displayResiduos(clienteSeleccionado.getJSONArray("lsttrazas"));
			}
			txtSearchResiduo = (EditText) findViewById(R.id.txtSearchResiduo);
			// Removed first, so the rebuild after a child screen returns doesn't add it again.
			txtSearchResiduo.removeTextChangedListener(this);
			txtSearchResiduo.addTextChangedListener(this);	
			 	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Copies the route's fecha_zona_franca into the client's hora_llegada_zona_franca and saves
	 * both. It reloads from storage first, so the saved PLANNED_CLIENTS text is the one the write
	 * starts from.
	 */
	public void validaZonaFranca(){
		try {
			selectRoute = new JSONObject(sharedpreferences.getString("RUTA_SELECCIONADA", ""));
			clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
			clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));	
			clienteSeleccionado.put("hora_llegada_zona_franca",selectRoute.getString("fecha_zona_franca"));
			btn_zona_franca.setEnabled(false);
			btn_zona_franca.setImageDrawable(img_btn_zona_franca_tow);
			SharedPreferences.Editor editor = sharedpreferences.edit(); 
			editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
			editor.putString("RUTA_SELECCIONADA", selectRoute.toString());
			editor.commit();				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One row per residue, in array order, so a row position is also the lsttrazas index. The row
	 * shows the name, the summed embalaje weight and the state. "(*)" marks residues that have
	 * condiciones_especiales. A residue whose data doesn't parse shows only its name.
	 */
	private void displayResiduos(JSONArray residuos) {
		ArrayList<String> listResiduosNames = new ArrayList<String>();
		// The rows are no longer the filtered ones, so taps map straight to lsttrazas again.
		displayedListResiduos = null;
		double peso;
		for (int i = 0; i < residuos.length(); i++) {
			try {
				// Weight restarts at zero for each residue, so each row shows only its own sum.
				peso = 0;
				String estadoResiduo = "";
				if (!residuos.getJSONObject(i).isNull("lstembalaje")) {
					jsonEmbalaje = new JSONArray(residuos.getJSONObject(i).getString("lstembalaje"));
					for (int j = 0; j < jsonEmbalaje.length(); j++) {
						if (!jsonEmbalaje.getJSONObject(j).isNull("peso") && !jsonEmbalaje.getJSONObject(j).getString("peso").equals("")) {
							// Spaces become zeros before parsing; embalaje weights "12.5", "" and
							// " 3" give 12.5 + 0 (skipped) + 3.0 = 15.5.
							peso +=Double.parseDouble( jsonEmbalaje.getJSONObject(j).getString("peso").replace(" ", "0"));
						}
					}
				}
				// A literal "null" state shows as blank. A missing key is filled with "" on the
				// passed array, which is the client's in-memory lsttrazas when called with it; it
				// is not committed here.
				try {
					estadoResiduo = residuos.getJSONObject(i).getString("estadoresiduo");
					if (estadoResiduo.equals("null")){
						estadoResiduo="";	
					}
				} catch (JSONException e) {
					residuos.getJSONObject(i).put("estadoresiduo", "");
				}

				if (!(residuos.getJSONObject(i).isNull("condiciones_especiales")) &&
				    !(residuos.getJSONObject(i).getString("condiciones_especiales").equals(""))) {
					listResiduosNames.add("(*) " + residuos.getJSONObject(i).getString("nombre") + "\n" + " Peso: " + peso + " - Estado: " + estadoResiduo);
				} else {
					listResiduosNames.add(residuos.getJSONObject(i).getString("nombre") + "\n" + " Peso: " + peso + " - Estado: " + estadoResiduo);
				}
			} catch (JSONException e) {
				// A row is still added for a residue that fails, so row positions keep matching
				// array indexes.
				listResiduosNames.add(residuos.optJSONObject(i).optString("nombre"));
			}
		}
		// The adapter keeps the default one-line layout but sets text size and colour for each row
		// it returns.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listResiduosNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(listResiduosNames.get(position));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));
				tv.setTextColor(getResources().getColor(R.color.black));
				return view;
			}
		};
		lstResiduos.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Residues can only be opened after loading has started.
		try {	
			if (clienteSeleccionado.getString("fecha_inicio_carga").equals("") || clienteSeleccionado.isNull("fecha_inicio_carga")) { 
				Toast.makeText(getApplicationContext(), "No ha iniciado carga", Toast.LENGTH_SHORT).show();			
			} else {
				confirmacion(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the residue confirmation dialog. It picks the residue behind the tapped row, stores
	 * its index, lists its special conditions and sets the title from its state; confirming opens
	 * the packaging screen.
	 */
	public void confirmacion(int position){
		 final Dialog adb = new Dialog(this);
		 adb.setCancelable(false);
		 View view = getLayoutInflater().inflate(R.layout.f_lista_residuos_confirmar, null);
		 adb.setContentView(view);
		 adb.setCanceledOnTouchOutside(true);
		 btnCancel = (Button) view.findViewById(R.id.btnCancel);
		 btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
		 txtCondiciones=(TextView) view.findViewById(R.id.txtCondicionesEspeciales);
		try {
				residioPosition=position;
			// displayedListResiduos is null until a text change, and again once the whole list is
			// redrawn. Then the tapped position is the index into lsttrazas. After a text change,
			// even back to empty, the row comes from the filtered list and its index is found
			// again by traza.
			if (displayedListResiduos == null) {
				selectResiduo = clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(residioPosition);
				residioPosition=position;
			} else {
				selectResiduo = displayedListResiduos.getJSONObject(position);
				residioPosition = this.posicionResidio(this.selectResiduo.getString("traza"));
			}
			// The index is committed before the user answers, so cancelling still leaves
			// RESIDUO_SELECCIONADO pointing at this residue.
			SharedPreferences.Editor editor = sharedpreferences.edit(); 
			editor.putInt("RESIDUO_SELECCIONADO", residioPosition);
			editor.commit();	
			// condiciones_especiales is stored as JSON text and is parsed here;
			// lstCondicionesEspeciales must be found before displayCondicionesEspeciales uses it.
			if (!(selectResiduo.isNull("condiciones_especiales")) && !(selectResiduo.getString("condiciones_especiales").equals(""))) {
				lstCondicionesEspeciales=(ListView) view.findViewById(R.id.lista_de_Condiciones);
				JSONArray arreglo = new JSONArray(selectResiduo.getString("condiciones_especiales"));
				this.displayCondicionesEspeciales(arreglo);
				}else{		
					txtCondiciones.setVisibility(View.GONE);	
				}			
			try {
				// Only "atendido" gives the edit title; a missing state falls back to the
				// collection title.
				if(selectResiduo.getString("estadoresiduo").equals("atendido")){
					adb.setTitle("¿Desea Modificar la Informacion Registrada?");				
				}else{
					adb.setTitle("¿Desea Recolectar el Residuo?");
				}	
			} catch (JSONException e) {
				adb.setTitle("¿Desea Recolectar el Residuo?");
			}
					
		} catch (JSONException e) {
		
		}
			
		 // The dialog closes before the packaging screen starts, which returns with request code
		 // 5.
		 btnConfirm.setOnClickListener(new View.OnClickListener() {
	            @Override
	             public void onClick(View v) {
	            	adb.dismiss();
	            	startListaEmbalajes(v);
	            }
	        });

		 btnCancel.setOnClickListener(new View.OnClickListener() {
	            @Override
	               public void onClick(View v) {
	            	adb.dismiss();
	            }
	        });
		adb.show();
	}
	
	/**
	 * Each condition shows as "nombre - observacion"; an entry missing either key is left out, so
	 * row positions need not match the array here.
	 */
	private void displayCondicionesEspeciales(JSONArray condiciones) {
		ArrayList<String> listCondiciones = new ArrayList<String>();
		for (int i = 0; i < condiciones.length(); i++) {
			try {		    
				listCondiciones.add(condiciones.getJSONObject(i).getString("nombre") + 
						            " - "
						            + condiciones.getJSONObject(i).getString("observacion"));
			} catch (JSONException e) {
				
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listCondiciones) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(listCondiciones.get(position));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));
				tv.setTextColor(getResources().getColor(R.color.black));
				return view;
			}
		};
		lstCondicionesEspeciales.setAdapter(adapter);
	}
	
	
	/**
	 * Linear search for the first residue whose traza equals codigo, e.g. trazas "A","B","A" with
	 * "A" gives 0. It returns -1 when there is no match or a read fails before one. Residues added
	 * on the device use their name as traza.
	 */
	public int posicionResidio(String codigo){
		int posi=-1;
		try {
			JSONArray totalResiduosPlaneados = clienteSeleccionado.getJSONArray("lsttrazas");
			int count=0;
			while(posi==-1 && count<totalResiduosPlaneados.length()){
				if(totalResiduosPlaneados.getJSONObject(count).getString("traza").equals(codigo)){
					posi=count;
				}
				count=count+1;
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return posi;
	}
	
	/**
	 * Asks for confirmation, then sends a cerrar_sesion event with the user and the first
	 * TRUCK_INFO entry through sendInformation.
	 */
	public void logOut(View v) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb.setTitle(getResources().getString(R.string.logout_confirm));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				JSONObject auxobject = new JSONObject();
				try {
					JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
					send_data_json = new JSONArray();
					methodInt = "14";
					method = "cerrar_sesion";
					auxobject.put("fecha_hora_evento", Utilities.getDate2());
					auxobject.put("metodo", "cerrar_sesion");
					auxobject.put("usuario", sharedpreferences.getString("USER_ID", "00000000"));
					auxobject.put("id", methodInt);
					send_data_json.put(auxobject);
					// Only the first element of TRUCK_INFO goes into the payload, after the event
					// header.
					send_data_json.put(auxjson.get(0));
					Toast.makeText(getApplicationContext(),"Cerrando sesión, espera unos segundos",Toast.LENGTH_LONG).show();			
					sendInformation();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				dialog.dismiss();
				
			}
		});
		adb.show();		
	}	
	
	public void sendInformation() {		
		Utilities.sendInformation(methodInt, method,send_data_json.toString(), this);
		
	}
	
	/**
	 * Request code 5: a result of 1 rebuilds the screen, any other result leaves it as it is.
	 */
	public void startListaEmbalajes(View v) { 
		Intent intent = new Intent(this, F_Lista_Embalajes.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("residuoSeleccionado", selectResiduo.toString());
		intent.putExtra("migaResidio", txtMigaResiduos.getText());
		startActivityForResult(intent, 5);
	}
	
	/**
	 * Asks for confirmation, then marks the route as in the free zone and stamps the client's
	 * arrival time. Both the route flag and the client time are saved only when the client had no
	 * arrival time ("0" counts as none); otherwise the edited route is dropped.
	 */
	public void startLlegadaZonaFranca(View view){	
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("!ALerta");
		adb.setMessage("¿Ha llegado a Zona Franca?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					selectRoute = new JSONObject(sharedpreferences.getString("RUTA_SELECCIONADA", ""));
					selectRoute.put("zona_franca", "SI");
					selectRoute.put("fecha_zona_franca", Utilities.getDate2());
					clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
					clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
					if(clienteSeleccionado.isNull("hora_llegada_zona_franca") || clienteSeleccionado.getString("hora_llegada_zona_franca").equals("0") || 
					clienteSeleccionado.getString("hora_llegada_zona_franca").equals("")){
						clienteSeleccionado.put("hora_llegada_zona_franca", Utilities.getDate2());
						btn_zona_franca.setEnabled(false);
						btn_zona_franca.setImageDrawable(img_btn_zona_franca_tow);
						SharedPreferences.Editor editor = sharedpreferences.edit(); 
						editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
						editor.putString("RUTA_SELECCIONADA", selectRoute.toString());
						editor.commit();
					}								
				} catch (JSONException e) {
					e.printStackTrace();
				}		
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				dialog.dismiss();
				
			}
		});
		adb.show();		
	}	

	/**
	 * Asks for confirmation, then stamps the client's arrival at the delivery site. Latitude and
	 * longitude come from GpsService only when the client has none, and nothing is saved if an
	 * arrival time already exists.
	 */
	public void startEmpresa(View view) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("!ALerta");
		adb.setMessage("Seguro de que está en el sitio de entrega ?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new OnClickListener() {
			
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
				clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
				if ((clienteSeleccionado.isNull("hora_llegada_sitio_entrega") ||
						clienteSeleccionado.getString("hora_llegada_sitio_entrega").equals("0") || 
						clienteSeleccionado.getString("hora_llegada_sitio_entrega").equals(""))) {
					clienteSeleccionado.put("hora_llegada_sitio_entrega", Utilities.getDate2());
					if (clienteSeleccionado.getString("latitud").equals("") ||
				    clienteSeleccionado.isNull("latitud")) {
					clienteSeleccionado.put("latitud", GpsService.getLatitud());
				}
				if (clienteSeleccionado.getString("longitud").equals("") ||
							clienteSeleccionado.isNull("longitud")) {
							clienteSeleccionado.put("longitud", GpsService.getLongitud());
						}
					btn_llegada_empresa.setEnabled(false);
					btn_llegada_empresa.setImageDrawable(img_btn_llegada_empresa_two);
					SharedPreferences.Editor editor = sharedpreferences.edit(); 
					editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
					editor.commit();
					}
					} catch (JSONException e) {
				e.printStackTrace();
			}	
				
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				dialog.dismiss();
				
			}
		});
		adb.show();		
	}	
	
	/**
	 * One handler for both load buttons, told apart by view id. Each SI branch reloads the client,
	 * stamps the date, commits, then switches the buttons the way inicializarComponentes would for
	 * the new dates.
	 */
	public void fechasCarga(View v) {   
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("!Alerta");
		if (v.getId() == R.id.imgButtonInicioCarga) {
			adb.setMessage("¿Está seguro que desea iniciar carga?");
			adb.setPositiveButton("SI", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
						clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
						String fecha_inicio_carga = Utilities.getDate2();
						clienteSeleccionado.put("fecha_inicio_carga", fecha_inicio_carga);
						SharedPreferences.Editor editor = sharedpreferences.edit(); 
						editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
						editor.commit();							
						btn_inicio_carga.setEnabled(false);	
						btn_inicio_carga.setImageDrawable(img_btn_inicio_carga_inactivo);
						btn_fin_carga.setEnabled(true);
						btn_fin_carga.setImageDrawable(img_btn_fin_carga);
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			});
			adb.setNegativeButton("NO", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					dialog.dismiss();
					
				}
			});
		} else if (v.getId() == R.id.imgButtonFinCarga) {
			adb.setMessage("¿Está seguro que desea finalizar carga?");
			adb.setPositiveButton("SI", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
						clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));	
						String fecha_fin_carga = Utilities.getDate2();
						clienteSeleccionado.put("fecha_fin_carga", fecha_fin_carga);
						SharedPreferences.Editor editor = sharedpreferences.edit();
						editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
						editor.commit();
						btn_fin_carga.setEnabled(false);
						btn_fin_carga.setImageDrawable(img_btn_fin_carga_inactivo);	
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			});
			adb.setNegativeButton("NO", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					dialog.dismiss();
					
				}
			});
		}
		adb.show();
	}
	
	
	/**
	 * Closes the client's service after several checks. Every new residue needs an embalaje. A
	 * signature is needed unless there are no residues. An observation is needed unless every
	 * residue is attended. A client still in the free zone is asked whether it has left. Passing
	 * clients are marked "atendida" and sent by Enviar_informacion.
	 */
	public void finalAtencionCliente(View view) {
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("!Alerta");	
		try {
			// Only the prompt text depends on the residue count; the checks run again on the
			// stored client after confirmation.
			if (clienteSeleccionado.isNull("lsttrazas")) {
				adb.setMessage("¿Desea finalizar la atención al cliente sin atender residuos?");
			}else{	
				if (clienteSeleccionado.getJSONArray("lsttrazas").length() > 0) {					
					adb.setMessage("¿Desea finalizar la atención al cliente ?");
				}else{
					adb.setMessage("¿Desea finalizar la atención al cliente sin atender residuos?");					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
					selectRoute = new JSONObject(sharedpreferences.getString("RUTA_SELECCIONADA", ""));
					clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
					clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
					// A missing lsttrazas throws here, and the catch ends the close with no
					// message.
					if (!validarEmbalajeEnResiduoNuevo(clienteSeleccionado.getJSONArray("lsttrazas"))) {
						dialog.dismiss();
						Toast.makeText(myself, "El residuo que adicionó no tiene un embalaje registrado, por favor registrelo para finalizar la atención del cliente", Toast.LENGTH_LONG).show();
					}
					else {
					  // Signature means a non-empty urlubicacionimagen; a client with an empty
					  // residue list skips this check.
					  if ((!clienteSeleccionado.isNull("urlubicacionimagen") && !clienteSeleccionado.getString("urlubicacionimagen").equals("") 
					          && clienteSeleccionado.getString("urlubicacionimagen") != null) || clienteSeleccionado.getJSONArray("lsttrazas").length() <=0 ) {
					  
					  if  ( (!clienteSeleccionado.isNull("observaciones") && !clienteSeleccionado.getString("observaciones").equals("")) ||
					  ( clienteSeleccionado.getJSONArray("lsttrazas").length() != 0 && TodosResiduosAtendidos( clienteSeleccionado.getJSONArray("lsttrazas")))) { 
						  
						  // Sends right away when a free-zone exit time is recorded or the route
						  // is not in the free zone.
						  if ((!clienteSeleccionado.isNull("hora_salida_zona_franca") && !clienteSeleccionado.getString("hora_salida_zona_franca").equals(""))  || !selectRoute.getString("zona_franca").equals("SI")) {
						      clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
						      clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
					          clienteSeleccionado.put("estado", "atendida");	
						      SharedPreferences.Editor editor = sharedpreferences.edit();
						      editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
						  	  editor.commit();									
							  Enviar_informacion();							
						  } 
						  else { 
							  // The same builder gets a new title, message and buttons and is
							  // shown again as a second dialog.
							  adb.setTitle("ALerta!");
							  adb.setMessage("¿Ha salido de Zona Franca?");
							  adb.setPositiveButton("SI", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										
										// SI clears the route's free-zone flag and date and stamps
										// the client's exit time before saving and sending.
										selectRoute = new JSONObject(sharedpreferences.getString("RUTA_SELECCIONADA", ""));
										selectRoute.put("zona_franca", "NO");
										selectRoute.put("fecha_zona_franca","");
										clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
										clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
										String fechor_salida_zona_franca = Utilities.getDate2();								
										Log.e("hora_salida",fechor_salida_zona_franca);
										clienteSeleccionado.put("hora_salida_zona_franca", fechor_salida_zona_franca);
										clienteSeleccionado.put("estado", "atendida");
										SharedPreferences.Editor editor = sharedpreferences.edit();
										editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
									    editor.putString("RUTA_SELECCIONADA", selectRoute.toString());
										editor.commit();
										
										Enviar_informacion();
									} catch (Exception e) {
										e.printStackTrace();														    
									}
								}
							});
							adb.setNegativeButton("NO", new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {		
									try {
										// NO records an empty exit time and leaves the route flag
										// as it is, but still closes and sends the client.
										clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
										clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
										String fechor_salida_zona_franca = Utilities.getDate2();									
										Log.e("hora_salida",fechor_salida_zona_franca);
										clienteSeleccionado.put("hora_salida_zona_franca",  "");
										clienteSeleccionado.put("estado", "atendida");
										SharedPreferences.Editor editor = sharedpreferences.edit();
										editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
										editor.commit();
										Enviar_informacion();										
									} catch (Exception e) {
										e.printStackTrace();				
									}
									dialog.dismiss();							
								}
							});
							adb.show();					 
						   }
						  dialog.dismiss();
						} else {
						    dialog.dismiss();																
						   Toast.makeText(myself, "Debe registrar el motivo de la No Recoleccion en la observacion", Toast.LENGTH_LONG).show();						
						  }
					   } else {
						  dialog.dismiss(); 
						  Toast.makeText(myself, "Debe Registrar la Firma", Toast.LENGTH_LONG).show();
					     }
					  }
				} catch (JSONException e) {
					e.printStackTrace();
				}								
			}
		});	
		
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {		
				dialog.dismiss();				
			}
		});
		adb.show();	
	}	
	
	/**
	 * Sends the selected client as json_tecni_actualizar_solicitud and leaves the screen. The
	 * payload is a four-element array: event header, client object, {operarios} from
	 * SELECT_OPERATORS, and the first TRUCK_INFO entry.
	 */
	public void Enviar_informacion() {
		try {
			JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
			send_data_json = new JSONArray();
			method = "json_tecni_actualizar_solicitud";
			methodInt = "74";
			JSONObject auxobject = new JSONObject();
			auxobject.put("fecha_hora_evento", Utilities.getDate2());
			auxobject.put("metodo", "json_tecni_actualizar_solicitud");
			auxobject.put("id", methodInt);
			SharedPreferences.Editor editor = sharedpreferences.edit();
			// Commits clientesPlaneados again, so the "atendida" state set by the caller is stored
			// before sending.
			editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
			editor.commit();
			send_data_json.put(auxobject);
			JSONObject auxobject1 = new JSONObject();
			auxobject1.put("operarios", new JSONArray(sharedpreferences.getString("SELECT_OPERATORS", "[]")));
			send_data_json.put(clienteSeleccionado);
			send_data_json.put(auxobject1);
			send_data_json.put(auxjson.get(0));
			Utilities.sendInformation(methodInt, method, send_data_json.toString(), myself);
			// Disabled so a second tap cannot queue the same send before the activity finishes.
			btn_final_atencion_cliente.setEnabled(false);													
			// When CURRENT_STATE is 21 it goes straight to client selection and clears the
			// activities above it; otherwise it returns result 1 to the screen that opened it.
			if (sharedpreferences.getInt("CURRENT_STATE", 0) == 21) {
				Intent intent = new Intent(myself, F_Seleccionar_Cliente.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("llamado", "");
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				setResult(1, intent);
				finish();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns false as soon as a residue that has the elemento_nuevo key has an empty lstembalaje.
	 * On a read error, such as a new residue without its lstembalaje array, it returns false.
	 */
	public boolean validarEmbalajeEnResiduoNuevo(JSONArray residuos) {
		boolean respuesta = true;
		try {
			// The loop condition stops at the first new residue found without embalajes.
			for (int i = 0; (i < residuos.length()) && (respuesta); i++) {
				if (residuos.getJSONObject(i).has("elemento_nuevo")) {
					if (residuos.getJSONObject(i).getJSONArray("lstembalaje").length() == 0) {
						respuesta = false;
					}
				}
			}
		} catch (Exception e) {
			Log.e("LisRes->","valEmbRes ->" + e.toString());
			respuesta = false;
		}
		return respuesta;
	}	
	
	/**
	 * An empty array yields true, so callers check the length separately. A residue without a
	 * readable estadoresiduo counts as not attended.
	 */
	public boolean TodosResiduosAtendidos(JSONArray residuos){
		boolean respuesta = true;
		try {
			for (int i = 0; i < residuos.length(); i++) {
				// A residue without estadoresiduo throws and is caught, so the result is false, as
				// the existing note says.
				if (residuos.getJSONObject(i).getString("estadoresiduo").equals("")) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			respuesta = false;
		}
		return respuesta;
	}
	

	
	/**
	 * Opens the add-residue screen (request code 4) only when the client has tipos_residuos;
	 * "null" text counts as empty. A missing key throws and nothing opens.
	 */
	public void  startAddNuevoResiduo(View view) {
		try {
			if (clienteSeleccionado.getString("tipos_residuos").equals("") || 
				clienteSeleccionado.isNull("tipos_residuos") ||
				clienteSeleccionado.getString("tipos_residuos").equals("null")) {
				Toast.makeText(myself, "El cliente seleccionado no tiene tipo de residuos",Toast.LENGTH_LONG).show();
			} else {					
				Intent intent = new Intent(this, D_AdicionarTipoResiduo.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent,4);
			}
		} catch (JSONException e) {		
			e.printStackTrace();
		}	
	}	
	
	/**
	 * Confirmation wrapper; ActualizarResiduosNuevos does the connectivity check and the request.
	 */
	public void  actualizarResiduo(View view) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("¿Desea Actualizar los Residuos?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActualizarResiduosNuevos();
			}
		});	
		
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					dialog.dismiss();				
				}
			});
			adb.show();	
	}
	
	public void verRecoleccion(View view) {
		Intent intent = new Intent(this,R_Visualizar_Aforo.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	public void menuEntrega(View view) {			
	
	}
	
	/**
	 * Request code 6: result 6 brings signature and delivery data, result 5 only observations and
	 * situation.
	 */
	public void firmaDigital(View view) {	
		Intent intent = new Intent(this, F_Menu_Entrega.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);	
		intent.putExtra("cliente", clienteSeleccionado.toString());		
		startActivityForResult(intent, 6);
	}
	
	/**
	 * Asks the server for the residues of the client's codigo_solicitud through
	 * ConsultarInformacion. Task parameters are, in order: URL, method id "83", method name and
	 * JSON payload. Without a connection only a toast is shown.
	 */
	public void ActualizarResiduosNuevos() {
		if (thereIsInternet()) {
				try {
					JSONObject auxobject = new JSONObject();	
					send_data_json = new JSONArray();
					auxobject.put("solicitud", clienteSeleccionado.getString("codigo_solicitud"));				
					send_data_json.put(auxobject);						
				    method = "json_tablet_retornar_resdiuos_nuevos";
				    methodInt ="83";
				} catch (JSONException e) {
				   e.printStackTrace();
			    }		     
			    new ConsultarInformacion(this).execute(getResources().getString(R.string.urlEventosGeoaseo), methodInt,method,send_data_json.toString());
		    } else {
				 Toast.makeText(myself, "No tienes conexion a internet!", Toast.LENGTH_LONG).show();
			    }
	}
	/**
	 * Returns a new array without the element at posicion; e.g. [a,b,c] with 1 gives [a,c]. Any
	 * failure, such as an index out of range, returns an empty array.
	 */
	public JSONArray  EliminarItem(JSONArray JSAlista,int posicion){    
		JSONArray jsArray = new JSONArray();
		try {
		    ArrayList<Object> list = new ArrayList<Object>();
		    int len = JSAlista.length();
		    if (JSAlista != null) {
	    		for (int i=0;i<len;i++){
	    			list.add(JSAlista.get(i));
		    	}
	    	}
	    	list.remove(posicion);
	    	jsArray = new JSONArray(list);
		} catch (Exception e) {
		    e.printStackTrace();
		}   	
    	return jsArray;
	}	
	/**
	 * Only residues added on the device (elemento_nuevo "SI") that have no embalajes can be
	 * deleted. The client is reloaded first, like every other write, and a filtered row is found
	 * again by traza, as in confirmacion. Returning true consumes the long press, so no item click
	 * follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("¿Desea eliminar el residuo?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
					clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
					listtrazas = clienteSeleccionado.getJSONArray("lsttrazas");
					// Same row-to-index mapping as confirmacion: the row itself without a filter,
					// lookup by traza with one.
					int posicion = displayedListResiduos == null ? position : posicionResidio(displayedListResiduos.getJSONObject(position).getString("traza"));
					if(listtrazas.getJSONObject(posicion).has("elemento_nuevo") && (listtrazas.getJSONObject(posicion).getString("elemento_nuevo").equals("SI"))){
						if(listtrazas.getJSONObject(posicion).getJSONArray("lstembalaje").length()==0){												
							// The shortened array replaces lsttrazas on the client, which is an
							// element of clientesPlaneados, so the commit below stores the
							// deletion.
							listtrazas=EliminarItem(listtrazas, posicion);	
							clienteSeleccionado.put("lsttrazas",listtrazas);
							SharedPreferences.Editor editor = sharedpreferences.edit();
							editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
							editor.commit();
							// Redrawing the full list also resets displayedListResiduos to null.
							displayResiduos(listtrazas);
						}else{
							Toast.makeText(getApplication(), "Debe Eliminar los embalajes asociados", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplication(), "No se puede eliminar, el Residuo fue planeado", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});	
		
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					dialog.dismiss();				
				}
			});
			adb.show();	
		return true;
	}
	/**
	 * Requires an active network that is both available and connected.
	 */
	private boolean thereIsInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Non-static inner task: it shows the activity's progress dialog and writes the activity's
	 * clientesPlaneados, clienteSeleccionado and listtrazas fields from the background thread
	 * before onPostExecute redraws.
	 */
	public class ConsultarInformacion extends AsyncTask<String, Void, Void> {
		private Activity activity;
		private WebService connection = new WebService();
		boolean valida;
		private SharedPreferences sharedpreferences;

		public ConsultarInformacion(Activity activity) {
			this.activity = activity;
			sharedpreferences = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		}
		@Override
		protected void onPreExecute() {
			progress.setTitle("Actualizando");
			progress.setMessage("Actualizando Informacion");
			progress.setCancelable(true);
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// When BackUpDataSource reports stored rows, the request waits 10 seconds before it is
			// sent; an interrupt skips the send and leaves valida false.
			valida = false;
			BackUpDataSource dataBase = new BackUpDataSource(activity);
			dataBase.open();
			if (dataBase.countRegister() == 0) {
				valida = EnvioInformacion(params);
			} else {
				try {
					Thread.sleep(10000);
					valida = EnvioInformacion(params);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog closes on every outcome; only a successful merge triggers a
			// redraw.
			progress.dismiss();
			if (valida) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (new_solicitud) {
							try {
								displayResiduos(clienteSeleccionado.getJSONArray("lsttrazas"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							Toast.makeText(activity,"No Tienes Informacion para Actualizar!", Toast.LENGTH_LONG).show();
							new_solicitud = true;
						}
					}
				});
			}
		}

		/**
		 * Sends the request and merges the answer into the stored client. The first answer
		 * object's "mensaje" holds the server residue list as JSON text. Device-added residues
		 * (elemento_nuevo "SI") whose definicion is not in that list are appended. The result
		 * replaces lsttrazas and is committed.
		 */
		public Boolean EnvioInformacion(String... params) {
			JSONArray aux2 = null;
			try {
				aux2 = new JSONArray("[]");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String token = sharedpreferences.getString("TOKEN", null);		
			connection.setUrl(params[0]);
			// Order the WebService call receives: method id, stored TOKEN, current date, method
			// name, payload.
			String[] parameters = new String[] {params[1], token, Utilities.getDate(),	params[2], params[3] };
			JSONArray answer = connection.conectar(parameters);			
			try {
				// An empty mensaje keeps the merge base as [], so only device-added residues
				// survive.
				if (!(answer.getJSONObject(0).getString("mensaje").equals(""))) {					
					aux2 = new JSONArray(answer.getJSONObject(0).getString("mensaje"));					
				}
				clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
				clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
				lsttrazas = clienteSeleccionado.getJSONArray("lsttrazas");
				// Conserva los residuos agregados localmente que no vinieron en la respuesta
				for (int i = 0; i < lsttrazas.length(); i++) {
					if ((lsttrazas.getJSONObject(i).has("elemento_nuevo")) && (lsttrazas.getJSONObject(i).getString("elemento_nuevo").equals("SI"))) {
						// E.g. server [X,Y] and local new residues with definicion Y and Z give
						// [X,Y,Z]: Y already came from the server, so only Z is added.
						if (!ExisteResiduo(aux2, lsttrazas.getJSONObject(i).getString("definicion"))) {
							aux2.put(lsttrazas.getJSONObject(i));
						}
					}
				}
				clienteSeleccionado.put("lsttrazas", aux2);
				listtrazas = aux2;
				SharedPreferences.Editor editor = sharedpreferences.edit();
				editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
				editor.commit();				
				return true;
			} catch (JSONException e) {
				Log.e("F_LisRes", "No obtubo respuesta en tarea Asincrona" + e.getMessage());
				return false;
			}			
		}
		
		/**
		 * Returns true at the first residue whose definicion matches; a read error ends the search
		 * with the answer found so far.
		 */
		public Boolean ExisteResiduo(JSONArray res,String definicion){
			Boolean salida= false;
			try {
				for (int j = 0; j < res.length(); j++) {
					if (res.getJSONObject(j).getString("definicion").equals(definicion)) {
						salida= true;
						return salida;						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return salida;
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		
	}
	/**
	 * Filters case-insensitively on nombre or estado, so "ab" matches "Cabo". An empty text
	 * matches every residue with a readable nombre. Even an empty search switches row mapping to
	 * the filtered list.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() > 0) {
			textChange = true;
		} else {
			textChange = false;
		}
		displayedListResiduos = new JSONArray();
		
		try {
			for (int i = 0; i < clienteSeleccionado.getJSONArray("lsttrazas").length(); i++) {
				try {
					// When nombre does not match and estado is missing, getString throws and that
					// residue is left out of the filter.
					if (clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(i).getString("nombre").toUpperCase().contains(s.toString().toUpperCase()) || 
					clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(i).getString("estado").toUpperCase().contains(s.toString().toUpperCase()) ) {
						displayedListResiduos.put(clienteSeleccionado.getJSONArray("lsttrazas").getJSONObject(i));
					}
				} catch (JSONException e) {
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.displayListAllResiduos();	
	}
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	/**
	 * Draws rows from displayedListResiduos on one line, "nombre - Peso: n estado". Weights are
	 * summed the same way as in displayResiduos.
	 */
	private void displayListAllResiduos() {	
		double peso;
		List<String> lstNames = new ArrayList<String>();
		for (int i = 0; i < displayedListResiduos.length(); i++) {
			try {		 
				// A residue without lstembalaje throws here, and the catch gives it a row with only
				// its name, so each row stays its displayedListResiduos entry.
				jsonEmbalaje = new JSONArray(displayedListResiduos.getJSONObject(i).getString("lstembalaje"));
				peso = 0;
				String estadoResiduo="";
				for(int j=0; j < jsonEmbalaje.length(); j++){
					if(!jsonEmbalaje.getJSONObject(j).isNull("peso") && !jsonEmbalaje.getJSONObject(j).getString("peso").equals("")) {
						peso +=Double.parseDouble( jsonEmbalaje.getJSONObject(j).getString("peso").replace(" ", "0"));
					}
					// The state shown here comes from the embalaje entries, the last one read
					// giving the value; an embalaje missing the key gets "" set in memory.
					try {
						estadoResiduo = jsonEmbalaje.getJSONObject(j).getString("estadoresiduo");
						if (estadoResiduo.equals("null"))
							estadoResiduo="";
					} catch (JSONException e) {
						jsonEmbalaje.getJSONObject(j).put("estadoresiduo", "");
					}
				}
		

				// Here "(*)" also needs at least one embalaje, so residues with conditions but no
				// embalaje show unmarked.
				if (jsonEmbalaje.length() > 0 && (!(displayedListResiduos.getJSONObject(i).isNull("condiciones_especiales"))) 
				    && (!(displayedListResiduos.getJSONObject(i).getString("condiciones_especiales").equals("")))) {
					lstNames.add("(*) " + displayedListResiduos.getJSONObject(i).getString("nombre") + " - Peso: " + peso + " " +  estadoResiduo);
				} else
					lstNames.add(displayedListResiduos.getJSONObject(i).getString("nombre")+ " - Peso: " + peso + " " +  estadoResiduo);
			} catch (JSONException e) {
				e.printStackTrace();
				lstNames.add(displayedListResiduos.optJSONObject(i).optString("nombre"));
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setText(lstNames.get(position));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));
				tv.setTextColor(getResources().getColor(R.color.black));
				return view;
			}
		};
		lstResiduos.setAdapter(adapter);		
	}
	
	/**
	 * Handles results from add-residue (4), packaging (5) and signature (6). Codes 4 and 6 store
	 * results in PLANNED_CLIENTS. Codes 4 and 5 rebuild the screen with inicializarComponentes;
	 * code 6 locks the buttons directly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode==4){
			if (resultCode == 1) {	
				try {				
				JSONObject ObjResiduo= new JSONObject();
				JSONArray Embalajes= new JSONArray("[]");	
				// Duplicates are found by definicion, which for new residues is the residue code,
				// so the same type cannot be added twice.
				if(!ExisteResiduo(data.getStringExtra("CODIGO_NUEVO_TIPO_RESIDUO"))){					
					ObjResiduo.put("nombre", data.getStringExtra("NUEVO_TIPO_RESIDUO"));
					ObjResiduo.put("codigo_residuo", data.getStringExtra("CODIGO_NUEVO_TIPO_RESIDUO"));
					ObjResiduo.put("tipo_peso", data.getStringExtra("TIPOMEDIDA_NUEVO_TIPO_RESIDUO"));
					ObjResiduo.put("definicion", data.getStringExtra("CODIGO_NUEVO_TIPO_RESIDUO"));
					ObjResiduo.put("magnitud", data.getStringExtra("MAGNITUD"));
					// Weight " " and an empty embalaje list mark the residue as not yet collected;
					// the space turns into 0 when summed.
					ObjResiduo.put("peso", " ");
					ObjResiduo.put("estadoresiduo", "");					     
					ObjResiduo.put("elemento_nuevo", "SI");	
					ObjResiduo.put("lstembalaje", Embalajes);
					// traza is the residue name, the key posicionResidio uses to find the row
					// again.
					ObjResiduo.put("traza", data.getStringExtra("NUEVO_TIPO_RESIDUO"));	
					// "-1" from the add-residue screen means no disposal line, and the key is left
					// out.
					if(!data.getStringExtra("CODIGO_NUEVO_TIPO_LINEA").equals("-1")){
						ObjResiduo.put("linea_disposicion", data.getStringExtra("CODIGO_NUEVO_TIPO_LINEA"));
					}		
					clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
					clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
					// A client without lsttrazas gets an empty array first, so the put below has a
					// target.
					if (clienteSeleccionado.isNull("lsttrazas")) {
						JSONArray trazas = new JSONArray();
						clienteSeleccionado.put("lsttrazas", trazas);
					}
					clienteSeleccionado.getJSONArray("lsttrazas").put(ObjResiduo);
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
					editor.commit();
				}else{
					Toast.makeText(this, "El residuo ya esta asociado a la solicitud", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
				// Rebuilds after any result 1, including a duplicate or a JSON error, so the list
				// always shows what is stored.
				this.inicializarComponentes();
			}
		}
		else if (requestCode == 5){
			if(resultCode==1){
				this.inicializarComponentes();
				}
		
		} else if (requestCode == 6){
			// Result 6 stores the signature image, the receiver's name, id number and role,
			// observations and situation, then locks the screen.
			if (resultCode==6){
				try {
					clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
					clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
					clienteSeleccionado.put("nombreImagen",  data.getStringExtra("nombreImagen"));
					clienteSeleccionado.put("urlubicacionimagen",  data.getStringExtra("urlubicacionimagen"));
					clienteSeleccionado.put("persona_entrega",  data.getStringExtra("nombre"));
					clienteSeleccionado.put("cedula_persona_entrega",  data.getStringExtra("cedula"));
					clienteSeleccionado.put("cargo",  data.getStringExtra("cargo"));
					clienteSeleccionado.put("observaciones",  data.getStringExtra("observaciones"));
					clienteSeleccionado.put("situacion",  data.getStringExtra("situacion"));				
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
					editor.commit();										
					this.DeshabilitarBotones();
				} catch (JSONException e) {
					e.printStackTrace();
				}							
			}				
			else if (resultCode==5){
				try {
					clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
					clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
					clienteSeleccionado.put("observaciones",  data.getStringExtra("observaciones"));
					clienteSeleccionado.put("situacion",  data.getStringExtra("situacion"));				
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
					editor.commit();	
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}	
	/**
	 * Scans every residue for a matching definicion. A copy made through toString is searched, so
	 * the stored list is not touched. A missing lsttrazas or definicion ends the search with the
	 * result so far, false if nothing matched.
	 */
	public boolean ExisteResiduo(String cod_definicion){
		Boolean salida=false;
		try {
			JSONArray residuos=new JSONArray(clienteSeleccionado.getJSONArray("lsttrazas").toString());			
			for (int i = 0; i <residuos.length(); i++) {
				if(residuos.getJSONObject(i).getString("definicion").equals(cod_definicion)){
					salida=true;
				}		
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return salida;	
	}	
	/**
	 * Disables the milestone, refresh and add buttons and the residue list. Only the milestone
	 * buttons switch to their inactive images; refresh and add keep theirs.
	 */
	public void DeshabilitarBotones(){
		btn_llegada_empresa.setEnabled(false);
		btn_llegada_empresa.setImageDrawable(img_btn_llegada_empresa_two);		
		btn_zona_franca.setEnabled(false);
		btn_zona_franca.setImageDrawable(img_btn_zona_franca_tow);
		btn_inicio_carga.setEnabled(false);	
		btn_inicio_carga.setImageDrawable(img_btn_inicio_carga_inactivo);
		btn_fin_carga.setEnabled(false);
		btn_fin_carga.setImageDrawable(img_btn_fin_carga_inactivo);	
		btn_actualizar.setEnabled(false);	 	
		btn_adicionar.setEnabled(false); 	 	
		lstResiduos.setEnabled(false);	
	}
	/**
	 * The first back press returns result 2 to the caller and finishes; held-key repeats are
	 * ignored.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			setResult(2, intent);
			finish();
			this.moveTaskToBack(false);
		}
		return super.onKeyDown(keyCode, event);
	}	
}
