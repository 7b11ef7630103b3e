/*
 * Lets the user pick one planned request from the current route sheet, stored as JSON in the
 * "MyPreferences" SharedPreferences, and then start or edit it, cancel the visit, navigate to it
 * with Waze, refresh the list from the web service or log out. inicializarComponentes reads
 * PLANNED_ROUTES and PLANNED_CLIENTS, keeps the sheet's requests in plannedClientXHoja and fills
 * the list from displayedListClientes, whose entry at index i is the request shown in row i; the
 * search box and the refresh task rebuild that array and the adapter together. The start, Waze and
 * cancel actions read selectClient, which only onItemClick sets, and starting also uses the
 * stored-list index onItemClick saves under CLIENTE_SELECCIONADO. Starting rewrites the request in
 * PLANNED_CLIENTS as "recoleccion", sends an event through Utilities and opens F_Lista_Residuos;
 * that screen and F_Cancelar_Visita both report back under request code 6.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.GpsService;
import recursos.Utilities;
import recursos.WebService;

public class F_Seleccionar_Cliente extends Activity implements OnItemClickListener, TextWatcher{

	/**
	 * plannedClient holds every stored request; plannedClientXHoja the ones listed for the current
	 * sheet, which the search box filters; displayedListClientes the rows currently on screen,
	 * indexed like the adapter; clientesPlaneados the copy re-read and saved back when a request
	 * is started.
	 */
	private JSONArray plannedClient, plannedClientXHoja = new JSONArray(), clientesPlaneados,plannedRoutes, displayedListClientes;
	/**
	 * selectClient is the row picked in onItemClick; clienteSeleccionado is the matching entry
	 * inside clientesPlaneados, so changing it changes the array that gets saved.
	 */
	private JSONObject selectClient,clienteSeleccionado;
	/**
	 * clientPosition ends as the list row last tapped; hojaPosition is the index of the current
	 * sheet in PLANNED_ROUTES.
	 */
	private int clientPosition, hojaPosition;

	private ListView lstClients;
	private Button btn_cancelar_visita,btnIniciarRespel;
	private ImageButton btnIniciarWaze;
	private EditText txtSearchCliente;

	private SharedPreferences sharedpreferences;
	private WebService connection;
	private ProgressDialog progress;
	private String hojaSeleccionada;
	private Activity activity, myself;
	private JSONArray send_data_json;
	/**
	 * method and methodInt name the remote operation of the payload last built; sendInformation
	 * and ConsultarInformacion read them, so each action sets them right before sending.
	 */
	private String method,methodInt, llamada;
	/**
	 * new_solicitud is cleared by the refresh task when the answer has no client list and set back
	 * to true once that has been reported.
	 */
	private Boolean textChange, new_solicitud;
	private TextView lblSelectedClientName,lblSelectedClientCod,lblSelectedClientDirec,lblSelectedClientAforo,
						lblSelectedClientJorna, lblSelectedClientEntre, lblSelectedClientCargo, lblSelectedHorini_plan,
						lblSelectedHorfin_plan, fecha;
	private GpsService gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the Activity argument inside the anonymous dialog listeners, where this is the
		// listener.
		myself = this;
		setContentView(R.layout.f_seleccionar_cliente);     
		inicializarComponentes();



	}
	/**
	 * Also called from onActivityResult when a child screen returns 1, so it runs more than once:
	 * each run re-reads the route and the requests from preferences and rebuilds the list.
	 */
	public void inicializarComponentes(){
		sharedpreferences = getSharedPreferences("MyPreferences",
				Context.MODE_PRIVATE);

		gps = new GpsService(getApplicationContext());
		llamada = getIntent().getStringExtra("llamado");
		txtSearchCliente = (EditText)findViewById(R.id.txtSearchCliente);
		// Removed first, so the rebuild after a child screen returns 1 doesn't add it again.
		txtSearchCliente.removeTextChangedListener(this);
		txtSearchCliente.addTextChangedListener(this);
		textChange = false;
		new_solicitud = true;
		progress = new ProgressDialog(this);
		// CURRENT_STATE depends only on TIPO_EMPRESA here and is rewritten on every build;
		// startListaResiduos and onActivityResult overwrite it later.
		if(sharedpreferences.getString("TIPO_EMPRESA", "").equals("Recoleccion")){
			Editor editor = sharedpreferences.edit();
			editor.putInt("CURRENT_STATE", 2);
			editor.commit();
		}
		else{
			Editor editor = sharedpreferences.edit();
			editor.putInt("CURRENT_STATE", 20);
			editor.commit();

		}

		lblSelectedClientCod = (TextView) findViewById(R.id.lblSelectedClientCod);
		lblSelectedClientName = (TextView) findViewById(R.id.lblSelectedClientName);
		lblSelectedClientDirec = (TextView) findViewById(R.id.lblSelectedClientDirec);
		lblSelectedClientAforo = (TextView) findViewById(R.id.lblSelectedClientAforo);
		lblSelectedClientJorna =  (TextView) findViewById(R.id.lblSelectedClientJorna);
		lblSelectedClientEntre =(TextView) findViewById(R.id.lblSelectedClientEntre);
		lblSelectedClientCargo = (TextView) findViewById(R.id.lblSelectedClientCargo);
		lblSelectedHorini_plan = (TextView) findViewById(R.id.lblSelectedHorini_plan);
		lblSelectedHorfin_plan = (TextView) findViewById(R.id.lblSelectedHorfin_plan);
		lstClients = (ListView)findViewById(R.id.lstClients);

		btn_cancelar_visita = (Button) findViewById(R.id.btn_cancelar_visita);

		btnIniciarRespel = (Button) findViewById(R.id.btnIniciarRespel);
		// Hidden here and made visible only by onItemClick, according to the chosen request's
		// estado.
		btnIniciarRespel.setVisibility(View.INVISIBLE);

		btnIniciarWaze = (ImageButton) findViewById(R.id.btnIniciarWaze);
		btnIniciarWaze.setVisibility(View.INVISIBLE);

		lstClients.setOnItemClickListener(this);

		/*
		 *  Cargando Hoja
		 */
		try {
			// The current sheet is the entry at POS_CURRENT_ROUTE (default 0) of PLANNED_ROUTES,
			// and its hoja value selects which requests are listed. If this fails,
			// hojaSeleccionada keeps its previous value, null on first launch, and since no hoja
			// string equals null the list comes out empty.
			plannedRoutes = new JSONArray(sharedpreferences.getString("PLANNED_ROUTES", null));
			hojaPosition = sharedpreferences.getInt("POS_CURRENT_ROUTE", 0);
			hojaSeleccionada = new JSONObject(plannedRoutes.getString(hojaPosition)).getString("hoja");
		} catch (Exception e) {
			e.printStackTrace();
		}



		// Without stored requests only a toast is shown and the list keeps its current adapter,
		// which is empty on first launch.
		if(sharedpreferences.contains("PLANNED_CLIENTS")){
			try {
				plannedClient = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", null));	
				// The "llamado" extra picks the mode: "relleno" lists attended and reception
				// requests, any other value lists the sheet's collection requests.
				if(llamada.equals("relleno")){
					displayClientAtendidos(plannedClient);
				}
				else{
					displayClient(plannedClient);
				}
			} catch (JSONException e) {
				Toast.makeText(this, getResources().getString(R.string.toastLoadRoutes), Toast.LENGTH_SHORT).show();
			}
		}else{

			Toast.makeText(getApplication().getBaseContext(),"No tiene Solicitudes Asignadas",Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Lists the sheet's requests of tipo RECOLECCION in the order from OrdenarClientes, appending
	 * each one to plannedClientXHoja, displayedListClientes and the label list in the same step so
	 * row i and both array entries i refer to the same request. Labels get a suffix for atendida,
	 * recoleccion and cancelada; other states show name and request only.
	 */
	private void displayClient(final JSONArray clientes) {
		JSONArray clioredenados = OrdenarClientes(clientes);
		final ArrayList<String> listClientNames = new ArrayList<String>();
		plannedClientXHoja = new JSONArray();
		displayedListClientes = new JSONArray();
		for (int i = 0; i < clioredenados.length(); i++) {
			try {
				if(clioredenados.getJSONObject(i).getString("hoja").equals(hojaSeleccionada) && clioredenados.getJSONObject(i).getString("tipo").equals("RECOLECCION")){
					plannedClientXHoja.put(clioredenados.getJSONObject(i));
					displayedListClientes.put(clioredenados.getJSONObject(i));

					if(clioredenados.getJSONObject(i).getString("estado").equals("atendida")){
						listClientNames.add(clioredenados.getJSONObject(i).getString("nombre_cliente")+ " - " +
								clioredenados.getJSONObject(i).getString("solicitud") + " ----- ATENDIDA");
					}
					else if(clioredenados.getJSONObject(i).getString("estado").equals("recoleccion")){
						listClientNames.add(clioredenados.getJSONObject(i).getString("nombre_cliente")+ " - " +
								clioredenados.getJSONObject(i).getString("solicitud") + " ----- EN RECOLECCION");
					}
					else if(clioredenados.getJSONObject(i).getString("estado").equals("cancelada")){
						listClientNames.add(clioredenados.getJSONObject(i).getString("nombre_cliente")+ " - " +
								clioredenados.getJSONObject(i).getString("solicitud") + " ----- CANCELADA");
					}else{	
						listClientNames.add(clioredenados.getJSONObject(i).getString("nombre_cliente")+ " - " +
								clioredenados.getJSONObject(i).getString("solicitud"));
					}


				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		// getView is overridden only to apply the list text size and black text colour to each
		// row.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listClientNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view =super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);

				tv.setText(listClientNames.get(position));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.texto_estandar_listas));
				tv.setTextColor(getResources().getColor(R.color.black));

				return view;
			}
		};
		lstClients.setAdapter(adapter);
	}

	/**
	 * Puts pending requests first, ordered by orden_atencion, followed by atendida and cancelada
	 * ones ordered by estado; those estado values are non-numeric, so sortJsonArray compares them
	 * as plain strings and atendida rows come before cancelada rows. Example: pending orders 3 and
	 * 1 plus one cancelada and one atendida give 1, 3, atendida, cancelada. On an exception, what
	 * has been built so far is returned, an empty array if the failure happens while splitting.
	 */
	public JSONArray OrdenarClientes(final JSONArray clientes){
		JSONArray clientesatendidos = new JSONArray();
		JSONArray clientesnoatendidos = new JSONArray();
		JSONArray clientesordeando = new JSONArray();

		try {
			for (int i = 0; i < clientes.length(); i++) {
				if(clientes.getJSONObject(i).getString("estado").equals("atendida")||
						clientes.getJSONObject(i).getString("estado").equals("cancelada")){
					clientesatendidos.put(clientes.getJSONObject(i));
				}else{
					clientesnoatendidos.put(clientes.getJSONObject(i));
				}
			}

			clientesordeando = sortJsonArray(clientesnoatendidos, "orden_atencion");
			clientesatendidos  =sortJsonArray(clientesatendidos, "estado");

			for (int i = 0; i < clientesatendidos.length(); i++) {

				clientesordeando.put(clientesatendidos.getJSONObject(i));

			}


		} catch (Exception e) {
			e.printStackTrace();
		}

		return clientesordeando;
	}
	/**
	 * Relleno mode: from the current sheet, lists requests whose estado is atendida plus requests
	 * of tipo RECEPCION, in stored order with no sorting. Other requests are left out of both
	 * plannedClientXHoja and displayedListClientes, so the search box cannot bring them back.
	 */
	private void displayClientAtendidos(final JSONArray cliente) {
		final ArrayList<String> listClientNames = new ArrayList<String>();
		plannedClientXHoja = new JSONArray();
		displayedListClientes = new JSONArray();
		for (int i = 0; i < cliente.length(); i++) {
			try {
				if(cliente.getJSONObject(i).getString("hoja").equals(hojaSeleccionada)){
					if(cliente.getJSONObject(i).getString("estado").equals("atendida")){
						plannedClientXHoja.put(cliente.getJSONObject(i));
						displayedListClientes.put(cliente.getJSONObject(i));
						listClientNames.add(cliente.getJSONObject(i).getString("nombre_cliente") + " - " +
								cliente.getJSONObject(i).getString("solicitud") + " ----- ATENDIDA");

					}else if(cliente.getJSONObject(i).getString("tipo").equals("RECEPCION")){
						plannedClientXHoja.put(cliente.getJSONObject(i));
						displayedListClientes.put(cliente.getJSONObject(i));
						listClientNames.add(cliente.getJSONObject(i).getString("nombre_cliente") + " - " +
								cliente.getJSONObject(i).getString("solicitud") );

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listClientNames);
		lstClients.setAdapter(adapter);
	}

	/**
	 * Maps the tapped row to its request through displayedListClientes, shows its details and
	 * chooses which action buttons apply.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			selectClient = displayedListClientes.getJSONObject(position);

			Editor editor = sharedpreferences.edit();
			// CLIENTE_SELECCIONADO gets the index in the full stored list, found by
			// codigo_solicitud, because the row position only indexes the filtered, sorted display
			// array; EnviarInformacion reads this index back.
			clientPosition = posicionCliente(selectClient.getString("codigo_solicitud"));
			editor.putInt("CLIENTE_SELECCIONADO", clientPosition);
			// From here clientPosition holds the row position, not the stored index just saved.
			clientPosition = position;
			editor.commit();
			selectClient = displayedListClientes.getJSONObject(position);
			lblSelectedClientName.setText(selectClient.getString("nombre_cliente_completo"));
			lblSelectedClientCod.setText(selectClient.getString("codigo_cliente"));
			lblSelectedClientDirec.setText(selectClient.getString("direccion"));
			lblSelectedClientJorna.setText(selectClient.getString("jornada"));
			lblSelectedClientEntre.setText(selectClient.getString("persona_entrega"));
			lblSelectedClientCargo.setText(selectClient.getString("cargo"));
			lblSelectedHorini_plan.setText(selectClient.getString("horini_plan"));
			lblSelectedHorfin_plan.setText(selectClient.getString("horfin_plan"));


			Log.e("SelCli-IteCli->Estado ",selectClient.getString("estado"));
			// Aforo shows NO when the field is JSON null or an empty string, SI for any other
			// value.
			if(selectClient.isNull("aforo") || selectClient.getString("aforo").equals(""))
				lblSelectedClientAforo.setText("NO");	
			else
				lblSelectedClientAforo.setText("SI");




			// A request that already has observaciones_cancelacion hides the cancel button, and
			// none of the estado branches below makes it visible again.
			if(selectClient.has("observaciones_cancelacion")){
				btn_cancelar_visita.setVisibility(View.INVISIBLE);
			}
			else{
				btn_cancelar_visita.setVisibility(View.VISIBLE);
			}

			// Button rules by estado: cancelada hides cancel and offers start only when habilitada
			// is SI; atendida with habilitada SI, or recoleccion, shows the btnSolicitudAtendida
			// label and Waze; planeada shows the start label and Waze; anything else, including
			// atendida without SI, hides every action and shows a toast.
			if(selectClient.get("estado").equals("cancelada")){
				btn_cancelar_visita.setVisibility(View.INVISIBLE);
				Log.e("habilitada", selectClient.get("habilitada").toString());
				if(selectClient.get("habilitada").equals("SI"))
				{
					btnIniciarRespel.setEnabled(true);
					btnIniciarRespel.setVisibility(View.VISIBLE);
					btnIniciarRespel.setText(R.string.btnSolicitudPlaneada);
				}else{
					btnIniciarRespel.setEnabled(true);
					btnIniciarRespel.setVisibility(View.INVISIBLE);
				}
			}
			else if(((selectClient.get("estado").equals("atendida")) && (selectClient.get("habilitada").equals("SI")) ||
					(selectClient.getString("estado").equals("recoleccion")))){
				btnIniciarRespel.setEnabled(true);
				btnIniciarRespel.setVisibility(View.VISIBLE);
				btnIniciarRespel.setText(R.string.btnSolicitudAtendida);
				btn_cancelar_visita.setEnabled(true);
				btnIniciarWaze.setEnabled(true);
				btnIniciarWaze.setVisibility(View.VISIBLE);
			}
			else if(selectClient.getString("estado").equals("planeada")){
				btnIniciarRespel.setEnabled(true);
				btnIniciarRespel.setVisibility(View.VISIBLE);
				btnIniciarRespel.setText(getResources().getString(R.string.btnSolicitudPlaneada));
				btn_cancelar_visita.setEnabled(true);
				btnIniciarWaze.setEnabled(true);
				btnIniciarWaze.setVisibility(View.VISIBLE);
			}
			else{
				Toast.makeText(getApplication().getBaseContext(),"La solicitud no ha sido autorizada para ser editada",Toast.LENGTH_LONG).show();
				btnIniciarRespel.setEnabled(false);
				btnIniciarRespel.setVisibility(View.INVISIBLE);
				btn_cancelar_visita.setEnabled(false);
				btn_cancelar_visita.setVisibility(View.INVISIBLE);
				btnIniciarWaze.setEnabled(false);
				btnIniciarWaze.setVisibility(View.INVISIBLE);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search of the full stored list for a request with this codigo_solicitud; returns its
	 * index, or -1 when none matches or the stored JSON can't be read. Example: codes A, B, C
	 * searched for B return 1.
	 */
	public int posicionCliente(String codigo){
		int posi = -1, count = 0;
		JSONArray totalClientesPlaneados = null;
		try {
			totalClientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));

			// Stops at the first match, so a duplicated code resolves to its earliest position.
			while ((posi==-1) && count < totalClientesPlaneados.length()) {
				if(totalClientesPlaneados.getJSONObject(count).getString("codigo_solicitud").equals(codigo)){
					posi = count;
				}
				count++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return posi;
	}

	public void startSolicitud(View v){
		EnviarInformacion();
	}
	private boolean datos_vehiculo = false;
	/**
	 * Asks for confirmation, then marks the request stored at CLIENTE_SELECCIONADO as recoleccion,
	 * saves the list, sends the event and opens F_Lista_Residuos. A planeada request uses one
	 * remote method and any other estado uses the editing one; both send id 73.
	 */
	public void EnviarInformacion(){
		AlertDialog.Builder adb = new AlertDialog.Builder(F_Seleccionar_Cliente.this);
		// selectClient stays null until a row is tapped; until then only an alert is shown.
		if(selectClient!= null){
			try {
				SharedPreferences.Editor editor = sharedpreferences.edit();
				if(selectClient.getString("estado").equals("planeada")){
					adb.setTitle("¿DESEA INICIAR LA SOLICITUD " + selectClient.getString("nombre_cliente") + " ?");
					method = "json_tecni_modificar_solicitud1";	
					methodInt = "73";



				}
				else{

					datos_vehiculo = true;
					adb.setTitle("¿DESEA EDITAR LA SOLICITUD " +  selectClient.getString("nombre_cliente") + "?");
					method = "json_tecni_modificar_solicitud2";	
					methodInt = "73";

				}


				adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Payload order: event header, the updated request, then the first
						// TRUCK_INFO entry.
						send_data_json = new JSONArray();
						JSONObject auxobject = new JSONObject();
						try {
							JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
							clientesPlaneados = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", "[]"));
							// The request is re-read from preferences by the index saved in
							// onItemClick, not taken from selectClient, so the change lands in the
							// array that is written back below.
							clienteSeleccionado = clientesPlaneados.getJSONObject(sharedpreferences.getInt("CLIENTE_SELECCIONADO", 0));
							clienteSeleccionado.put("estado", "recoleccion");
							// procedencia records which mode started the request: recepcion in
							// relleno mode, recoleccion otherwise.
							if(llamada.equals("relleno")){
								clienteSeleccionado.put("procedencia", "recepcion");
							}
							else{
								clienteSeleccionado.put("procedencia", "recoleccion");
							}

							clienteSeleccionado.put("estado", "recoleccion");
							auxobject.put("fecha_hora_evento", Utilities.getDate2());
							auxobject.put("metodo", method);
							auxobject.put("id", methodInt);
							auxobject.put("placa", sharedpreferences.getString("PLACA", ""));
							send_data_json.put(auxobject);
							send_data_json.put(clienteSeleccionado);
							send_data_json.put(auxjson.get(0));
						} catch (JSONException e) {
							// The chosen request is no longer stored (or no vehicle data): nothing
							// is saved, sent or opened.
							e.printStackTrace();
							Utilities.showAlert(myself, getResources().getString(R.string.alertNotSelectedSolicitud));
							return;
						}
						// Saved only after the payload is complete, so a failed build leaves
						// PLANNED_CLIENTS unchanged.
						Editor editor = sharedpreferences.edit();
						editor.putString("PLANNED_CLIENTS", clientesPlaneados.toString());
						editor.commit();
						Utilities.sendInformation(methodInt, method, send_data_json.toString(), myself);
						// Opened right after Utilities.sendInformation returns; the residue
						// screen's result comes back through onActivityResult with request code 6.
						startListaResiduos();
					}      
				});

				adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				adb.show();
			} catch (JSONException e) {
				Log.e("excep", e.toString());
				e.printStackTrace();
			}
		}else{
			Utilities.showAlert(this, getResources().getString(R.string.alertNotSelectedSolicitud));
		}

	}

	/**
	 * Asks before launching Waze on the chosen request's coordinates. latitud and longitud are
	 * read as soon as the button is pressed, so a request without those fields throws here before
	 * any dialog appears.
	 */
	public void startWaze(View v) throws JSONException{

		AlertDialog.Builder adb = new AlertDialog.Builder(F_Seleccionar_Cliente.this);
		final String latitud = selectClient.getString("latitud");
		final String longitud = selectClient.getString("longitud");

		adb.setTitle("¿Desea abrir Waze?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if(latitud.equals("")|| longitud.equals("")){

					Toast.makeText(getApplication().getBaseContext(),"No tiene coordenadas geograficas",Toast.LENGTH_LONG).show();

					

				}else{
					try {

						String url = "waze://?ll=" + latitud +","+ longitud + "&navigate=yes";
						Intent waze = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(waze);
					} catch ( ActivityNotFoundException ex  ) {

						// Waze is not installed: open its store page instead
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
						startActivity(intent);
					}

				}

			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}
	/**
	 * CURRENT_STATE is stored before the residue screen opens. CLEAR_TOP with SINGLE_TOP reuses an
	 * F_Lista_Residuos instance already in the task instead of stacking a new one.
	 */
	public void startListaResiduos(){
		Editor editor = sharedpreferences.edit();
		editor.putInt("CURRENT_STATE", 25);
		editor.commit();

		Intent intent = new Intent(this, F_Lista_Residuos.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  
		// The child receives the request as a JSON string in the clienteSeleccionado extra.
		intent.putExtra("clienteSeleccionado",selectClient.toString());
		startActivityForResult(intent,6);
	}
	/**
	 * Sends whatever send_data_json, method and methodInt currently hold; logOut fills them just
	 * before calling.
	 */
	public void sendInformation(){
		Utilities.sendInformation(methodInt, method, send_data_json.toString(), this);
	}

	public void updateClientes(View view){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(" ¿Desea actualizar los clientes?");
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActualizarClientesAux();
			}
		});
		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}

	/**
	 * Builds the refresh payload from the first TRUCK_INFO entry and starts ConsultarInformacion
	 * with the events URL from resources.
	 */
	public void ActualizarClientesAux() {
		try {
			// send_data_json is reset first, so if TRUCK_INFO can't be parsed the task still runs,
			// with an empty array as payload.
			send_data_json = new JSONArray();
			send_data_json.put(new JSONArray(sharedpreferences.getString("TRUCK_INFO", null)).get(0));
			method = "json_tecni_retornar_clientesnuevos";	
			methodInt = "72";

		} catch (JSONException e) {
			e.printStackTrace();
		}
		new ConsultarInformacion(this).execute(getResources().getString(R.string.urlEventosGeoaseo), methodInt, method, send_data_json.toString());
	}

	/**
	 * Opens F_Cancelar_Visita with the chosen request under the same request code 6 as the residue
	 * screen, so onActivityResult handles both results alike.
	 */
	public void cancelarVisita(View view){
		if(selectClient!=null) {
			Intent intent = new Intent(this, F_Cancelar_Visita.class);
			intent.putExtra("clienteSeleccionado",selectClient.toString());
			startActivityForResult(intent,6);
		}
		else{
			Toast.makeText(getApplication().getBaseContext(),"No ha Seleccionado Ningun Cliente",Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length()>0){
			textChange=true;
		} else{
			textChange=false;
		}
		displayedListClientes = new JSONArray();
		for(int i=0; i<plannedClientXHoja.length();i++){
			try {
				if(plannedClientXHoja.getJSONObject(i).getString("nombre_cliente").toUpperCase().contains(s.toString().toUpperCase()) ||
						plannedClientXHoja.getJSONObject(i).getString("estado").toUpperCase().contains(s.toString().toUpperCase()) ||
						plannedClientXHoja.getJSONObject(i).getString("solicitud").toUpperCase().contains(s.toString().toUpperCase())){
					displayedListClientes.put(plannedClientXHoja.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(llamada.equals("relleno")){
			diaplayListAllClientesAtendidos();
		}
		else{
			diaplayListAllClientes();
		}

	}
	@Override
	public void afterTextChanged(Editable s) {
	}	
	/**
	 * Sorts the filtered rows by hre_estado before labelling, and sorts displayedListClientes
	 * itself so rows and array stay in step; the order can differ from the one displayClient
	 * produced. Labels mark atendida and recoleccion only, so cancelada rows show no suffix here.
	 */
	private void diaplayListAllClientes() {
		displayedListClientes = sortJsonArray(displayedListClientes, "hre_estado");
		List<String> lstNames = new ArrayList<String>();
		for(int i=0; i<displayedListClientes.length();i++){
			try {
				if(displayedListClientes.getJSONObject(i).getString("estado").equals("atendida")){
					lstNames.add(displayedListClientes.getJSONObject(i).getString("nombre_cliente")+ " - " +
							displayedListClientes.getJSONObject(i).getString("solicitud") + " ----- ATENDIDA");
				}
				else if(displayedListClientes.getJSONObject(i).getString("estado").equals("recoleccion")){
					lstNames.add(displayedListClientes.getJSONObject(i).getString("nombre_cliente")+ " - " +
							displayedListClientes.getJSONObject(i).getString("solicitud") + " ----- EN RECOLECCION");
				}
				else{
					lstNames.add(displayedListClientes.getJSONObject(i).getString("nombre_cliente")+ " - " +
							displayedListClientes.getJSONObject(i).getString("solicitud"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstNames);
		lstClients.setAdapter(adapter);
	}
	/**
	 * Same sort and labels as diaplayListAllClientes, used for the search results in relleno mode.
	 */
	private void diaplayListAllClientesAtendidos() {
		List<String> lstNames = new ArrayList<String>();
		displayedListClientes = sortJsonArray(displayedListClientes, "hre_estado");
		for(int i=0; i<displayedListClientes.length();i++){
			try {
				if(displayedListClientes.getJSONObject(i).getString("estado").equals("atendida")){
					lstNames.add(displayedListClientes.getJSONObject(i).getString("nombre_cliente")+ " - " +
							displayedListClientes.getJSONObject(i).getString("solicitud") + " ----- ATENDIDA");
				}
				else if(displayedListClientes.getJSONObject(i).getString("estado").equals("recoleccion")){
					lstNames.add(displayedListClientes.getJSONObject(i).getString("nombre_cliente")+ " - " +
							displayedListClientes.getJSONObject(i).getString("solicitud") + " ----- EN RECOLECCION");
				}
				else{
					lstNames.add(displayedListClientes.getJSONObject(i).getString("nombre_cliente")+ " - " +
							displayedListClientes.getJSONObject(i).getString("solicitud"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstNames);
		lstClients.setAdapter(adapter);
	}

	/**
	 * Returns result 1 to the caller and closes this screen.
	 */
	public void finRecoleccion(View v){
		Intent intent = new Intent();
		setResult(1, intent);
		finish();


	}
	/**
	 * True only when an active network exists and reports itself both available and connected; no
	 * request is made to check it.
	 */
	private boolean thereIsInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
	}
	/**
	 * After confirmation sends a cerrar_sesion event with USER_ID (default 00000000) and the first
	 * TRUCK_INFO entry through sendInformation; nothing here finishes the activity or clears
	 * preferences.
	 */
	public void logOut(View v){
		AlertDialog.Builder adb = new AlertDialog.Builder(F_Seleccionar_Cliente.this);
		adb.setTitle(getResources().getString(R.string.logout_confirm));
		adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				JSONObject auxobject = new JSONObject();
				try {
					JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
					send_data_json = new JSONArray();
					// sendInformation reads these fields and send_data_json, so all of them are
					// set before it is called.
					methodInt = "14";
					method = "cerrar_sesion";
					auxobject.put("fecha_hora_evento", Utilities.getDate2());
					auxobject.put("metodo", "cerrar_sesion");
					auxobject.put("usuario", sharedpreferences.getString("USER_ID","00000000"));
					auxobject.put("id", methodInt);
					send_data_json.put(auxobject);
					send_data_json.put(auxjson.get(0));
					Toast.makeText(getApplicationContext(),"Cerrando sesión, espera unos segundos", Toast.LENGTH_LONG).show();
					sendInformation();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}    
		});

		adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();
	}
	/**
	 * Refreshes the stored requests from the web service off the UI thread, sharing the outer
	 * activity's progress dialog, new_solicitud flag, llamada and list methods.
	 */
	public class ConsultarInformacion extends AsyncTask<String, Void, Void> {

		private WebService connection;
		private Activity activity;
		private SharedPreferences sharedpreferences;
		public ConsultarInformacion(Activity activity) {
			connection = new WebService();
			this.activity = activity;
			// Same "MyPreferences" file the activity uses, so what the task writes is what the
			// outer methods read back.
			sharedpreferences = activity.getSharedPreferences("MyPreferences",
					Context.MODE_PRIVATE);
		}
		@SuppressWarnings("deprecation")
		@Override protected void onPreExecute() {
			progress.setTitle("Actualizando");
			progress.setMessage("Obteniendo informacion de clientes");
			progress.setCancelable(true);
			progress.show();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(String... params) {
			String token = sharedpreferences.getString("TOKEN", null);
			if(thereIsInternet()){
				connection.setUrl(params[0]);
				// The call sends id, TOKEN, the current date, method name and payload, in that
				// order; a missing token is passed as null.
				String[] parameters = {params[1],token,Utilities.getDate(),params[2],params[3]};
				JSONArray answer = connection.conectar(parameters);
				try {
					// The first answer object's mensaje holds a JSON string. An empty mensaje
					// changes nothing and leaves new_solicitud true, so the list is redrawn from
					// the unchanged store.
					if (!answer.getJSONObject(0).getString("mensaje").equals("")){
						JSONObject aux = new JSONObject(answer.getJSONObject(0).getString("mensaje"));

						if (!aux.isNull("lstdatos_cliente")){

							final JSONArray clientes_aux = aux.getJSONArray("lstdatos_cliente"); 
							SharedPreferences.Editor editor = sharedpreferences.edit();
							// The stored list is replaced by the result of
							// Utilities.inicializarClientesPlaneados on the server's
							// lstdatos_cliente array.
							editor.putString("PLANNED_CLIENTS", Utilities.inicializarClientesPlaneados(clientes_aux).toString());
							editor.commit();

						}
						else{
							// A message without lstdatos_cliente means no new requests;
							// onPostExecute reports it and sets the flag back.
							new_solicitud = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// Toasts must be shown on the UI thread, so the no-connection message is posted
				// there from the background thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "No tienes conexion a internet!", Toast.LENGTH_LONG).show();				
					}
				});
			}
			return null;
		}
		/**
		 * Runs on the UI thread, so runOnUiThread executes the redraw at once. A rebuild resets
		 * plannedClientXHoja and displayedListClientes to the whole sheet, so text still in the
		 * search box stops applying until it changes.
		 */
		@Override protected void onPostExecute(Void result) {
			progress.dismiss();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(new_solicitud){
						try {
							plannedClient = new JSONArray(sharedpreferences.getString("PLANNED_CLIENTS", null));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(llamada.equals("relleno")){
							displayClientAtendidos(plannedClient);
						}
						else{
							displayClient(plannedClient);
						}
					}else{
						Toast.makeText(activity, "No Tienes Solicitudes Nuevas!", Toast.LENGTH_LONG).show();
						new_solicitud = true;
					}
				}
			});
		}
	}
	/**
	 * Both child screens use request code 6. Result 2 passes 2 on to this screen's caller, stores
	 * CURRENT_STATE 21 and closes; result 1 rebuilds the screen from preferences so the new estado
	 * values show; any other result changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 6){
			if(resultCode ==2){				
				Intent intent = new Intent();
				setResult(2, intent);
				Editor editor = sharedpreferences.edit();
				editor.putInt("CURRENT_STATE", 21);
				editor.commit();
				finish();
			}
			else if(resultCode == 1){	
				inicializarComponentes();
			}
		}
	}
	/**
	 * Returns a new array with the objects of array sorted by the string field campoOrden.
	 * Collections.sort is stable, so entries with equal keys keep their input order.
	 */
	public static JSONArray sortJsonArray(JSONArray array, final String campoOrden) {
		List<JSONObject> jsons = new ArrayList<JSONObject>();
		// If reading an element fails, sorting is skipped and the elements collected so far are
		// returned unsorted.
		try {
			for (int i = 0; i < array.length(); i++) {
				jsons.add(array.getJSONObject(i));
			}
			Collections.sort(jsons, new Comparator<JSONObject>() {

				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					// Empty values count as 0, so with the padding below values 0 to 99 order
					// numerically: 9 against 10 compares 09 with 10. A non-numeric value makes
					// parseInt throw; the exception is swallowed and the strings compare as read,
					// so atendida sorts before cancelada. A missing field leaves that side, and
					// any side not yet read, as an empty string.
					String lid ="";
					String rid="";
					try {
						lid = lhs.getString(campoOrden);									
						rid = rhs.getString(campoOrden);
						if(lid.equals("")){
							lid = "0";
						}
						if(rid.equals("")){
							rid= "0";
						}
						// Pad single digits so the string comparison follows numeric order
						if(Integer.parseInt(lid) < 10){
							lid= "0" + lid;
						}
						if(Integer.parseInt(rid) < 10){
							rid= "0" + rid;
						}
					} catch (Exception e) {
					}
					return lid.compareTo(rid);
				}
			});		

		} catch (Exception e) {

		}
		return new JSONArray(jsons);
	}

}
