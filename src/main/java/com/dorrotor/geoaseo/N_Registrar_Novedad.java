/*
 * Records an operational incident ("novedad") with an optional photo, sends it as a JSON array and
 * closes the screen. Categories saved in SharedPreferences fill the category spinner. Picking one
 * refills the item and correction spinners and picks the server folder for the next photo. A
 * camera shot is decoded at reduced size, shown, then posted in the background by UploadTask; with
 * no connection it is saved locally and queued in a second preferences file instead.
 * sendSupervision builds the array from the spinners, text fields, GPS, the chosen worker and the
 * truck data, then hands it to Utilities through enviarSupervisionTexto. The image name and path
 * written during upload are the ones it reports, so the category should be chosen before the
 * photo.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import recursos.GpsService;
import recursos.MultipartEntity;
import recursos.Utilities;

/**
 * Acts as the item-selected listener only for the category spinner, which identifyElements
 * registers; the item and correction spinners are read directly when sending.
 */
public class N_Registrar_Novedad extends Activity implements AdapterView.OnItemSelectedListener{
	/**
	 * nombreImagen and urlUbicacionImagen are set by crearNombreImagen when an upload starts and
	 * are later copied into the report; they stay null if no photo was taken here.
	 */
	private ImageView mImageView; public String nombreImagen; private String urlUbicacionImagen; public InputStream is; public String resultado;
	private String methodInt,method, correccion, codigo_item, valor_item, codigo_correccion, valor_correccion , item, cedula,nombre;
	/**
	 * categoiasNovOpe holds objects with "categoria", "codigo", "valor" and the JSON-array strings
	 * "item" and "correccion". itemsCategoria and correccionCategoria are the parsed arrays for
	 * the current category, index-aligned with their spinners.
	 */
	private JSONArray send_data_json, operarios,operariosTotales, operariosAsignar, listaVehiculos, categoiasNovOpe, itemsCategoria, correccionCategoria;
	private  ArrayList<String> cedula_asignado, nombres_asignado;
	public TextView operarioSeleccionado, numeroInternoVehiculo;
	private SharedPreferences sharedpreferences,sharedpreferencesImagenes;
	private JSONObject objetoSeleccionado , vehiculoSeleccionado;
	public int tipo_operarios;
	/**
	 * Must differ from the request codes 10 and 11 that onActivityResult also dispatches on.
	 */
	static final int REQUEST_TAKE_PHOTO = 1;
	private static final String TAG = "upload";
	private Bitmap imagen;
	private EditText txtObservacion, txtSolucion;
	public boolean flag_collection;
	public String mCurrentPhotoPath;
	/**
	 * solotexto is set by sendPhoto: true when no bitmap is held, false otherwise.
	 */
	private Activity actividad; public boolean solotexto;
	public ProgressDialog progress2, progress;
	private TextView txtAsignar;
	public GpsService gps;
	private Spinner spinner_categorias, spinner_item,spinner_correccion, spinner_asignado;
	private ArrayAdapter adapterItemsTipoNovedad;
	private ArrayAdapter<String> adapterNombres, adapterEventos, adapterCategoriasNovOpe, adapterItemsCategoria1,adapterItemsCategoria2,adapterItemsCategoria	,adapterItemsCategoria0, adapterItemsCategoria3, adapterItemsCategoria4, adapterItemsCategoria5, adapterCorreccionCategoria,adapterCorreccionCategoria1,adapterCorreccionCategoria2,adapterCorreccionCategoria3,adapterCorreccionCategoria0,adapterCorreccionCategoria4,adapterCorreccionCategoria5	;
	private  ArrayList<String> lstEventos,lstCategoriasNovOpe,lstItemsCategoria,lstItemsCategoria1 , lstItemsCategoria0, lstItemsCategoria2, lstItemsCategoria3, lstItemsCategoria4, lstItemsCategoria5,lstCorreccionCategoria,lstCorreccionCategoria1, lstCorreccionCategoria0,lstCorreccionCategoria2, lstCorreccionCategoria3,lstCorreccionCategoria4,lstCorreccionCategoria5;
	private AlertDialog.Builder adb;
	private JSONObject funcionarioSeleccionado;
	/**
	 * Either "NOV" or "SR"; only "NOV" makes the image folder end in mtto/.
	 */
	private String id_cargar_archivo;
	private int valor_categoria;
	private String codigo_categoria;
	 AlertDialog alert = null;
	 
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.n__registrar_novedad);
	        // The GPS check only offers a dialog; setup below continues whether or not the user
	        // enables it.
	        final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
		        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
		        {
		            AlertDialog.Builder builder = new AlertDialog.Builder(this);
		            builder.setMessage("El sistema GPS est\u00e1 desactivado \u00bfDesea activarlo?")
		                    .setCancelable(false)
		                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
		                        public void onClick(final DialogInterface dialog, final int id) {
		                            // Opens the system location settings; this activity stays
		                            // underneath and keeps its state.
		                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                        }
		                    })
		                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
		                        public void onClick(final DialogInterface dialog, final int id) {
		                            dialog.cancel();
		                        }
		                    });
		            alert = builder.create();
		            alert.show();
		        
		    }
	        
	        // Must be opened before identifyElements, which reads OPERARIOS_ASIGNAR from it.
	        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE); 
	        flag_collection = sharedpreferences.getBoolean("FLAG_COLLECTION",false);
	        // identifyElements finds spinner_categorias, so it has to run before llenarAdaptadores
	        // sets its adapter.
	        identifyElements();
	        llenarAdaptadores();
	        			        
	    }
	 
	 public void identifyElements(){
		// A separate preferences file holds only the queue of photos saved while offline.
		sharedpreferencesImagenes = getSharedPreferences("MyPreferencesImagenes", Context.MODE_PRIVATE);
		progress2 = new ProgressDialog(this);
		progress = new ProgressDialog(this);
	    spinner_categorias=(Spinner) findViewById(R.id.spnCategorias);
        spinner_categorias.setOnItemSelectedListener(this);
        spinner_item =(Spinner) findViewById(R.id.spnItem);
        spinner_correccion =(Spinner) findViewById(R.id.spnCorreccion);
	    txtAsignar =(TextView) findViewById(R.id.txtAsignar);
        mImageView = (ImageView) findViewById(R.id.mImageView);
		txtObservacion =(EditText) findViewById(R.id.txtObservacion);
		txtSolucion =(EditText) findViewById(R.id.txtSolucion);
		solotexto=false;
		// Created once here; coordinates are requested from it only at send time.
		gps= new GpsService (getApplicationContext());
		txtObservacion.setFocusable(true);
		// Default folder choice until a category is selected.
		id_cargar_archivo="SR";
		actividad= this;
		
				try {
					// The list later passed to the worker picker; if parsing fails the field stays
					// null.
					operariosAsignar = new JSONArray((sharedpreferences.getString("OPERARIOS_ASIGNAR", "[]")));
				} catch (Exception e) {
					e.printStackTrace();
				}  
		
		
	 }
	 
	    public void activarCamara(View view){
	    	 takePhoto();
	    }
	
	    public void sendSupervision(View view){
	    
	  try {
		    // The spinner position indexes categoiasNovOpe directly. With no categories the
		    // position is -1, getJSONObject throws, and the empty catch at the end leaves the
		    // method with nothing sent and no message.
		    String catego=categoiasNovOpe.getJSONObject(spinner_categorias.getSelectedItemPosition()).getString("categoria") ;
		    String obser=txtObservacion.getText().toString();
          // Only the "Mantenimiento" category requires an observation; other categories may be
          // sent with it empty.
          if (catego.equals("Mantenimiento")  && ((obser==null) || obser.equals(""))){
        	   Utilities.showAlert(this, "Debe Registrar la Observacion" );
          }else{	
	        JSONObject auxobject = new JSONObject();  
	        JSONObject auxobject2 = new JSONObject();//datos genericos
	        JSONObject auxobject3 = new JSONObject();
	        if(catego.equals("Mantenimiento")) {
	        	// NOV makes the image path end in mtto/, and SR supervision_sin_ruta/. Picking the
	        	// category already set it, so a photo taken after the pick went to its folder.
	        	id_cargar_archivo="NOV";
	        }
			// The numeric id and method name are passed to Utilities.sendInformation by
			// enviarSupervisionTexto.
			methodInt = "76"; 
		    method = "registrar_novedad";
		    auxobject2.put("fecha_hora_evento", Utilities.getDate2());
			auxobject2.put("metodo", "registrar_novedades");
			auxobject2.put("id", methodInt);
			// JSONObject.put with a null value removes the key, so without a photo these two keys
			// are simply absent from the header.
			auxobject2.put("nombre_imagen", nombreImagen);
			auxobject2.put("url_imagen", urlUbicacionImagen);
			// Fills item, correccion and their code/value fields from the current spinner
			// selections, or with empty strings.
			ValoresItemsCorrecciones();
			auxobject.put("categoria" , categoiasNovOpe.getJSONObject(spinner_categorias.getSelectedItemPosition()).getString("categoria") );
			auxobject.put("item" , item );
			auxobject.put("correccion" , correccion );
			auxobject.put("observacion" , txtObservacion.getText() );
			auxobject.put("codigo_item", codigo_item);
			auxobject.put("valor_item", valor_item);
			auxobject.put("codigo_correccion", codigo_correccion);
			auxobject.put("valor_correccion", valor_correccion);
			auxobject.put("codigo_categoria" , categoiasNovOpe.getJSONObject(spinner_categorias.getSelectedItemPosition()).getString("codigo") );
			auxobject.put("valor_categoria" , categoiasNovOpe.getJSONObject(spinner_categorias.getSelectedItemPosition()).getString("valor") );
			// These overwrite the values ValoresItemsCorrecciones just set, read straight from the
			// spinners. An empty item or correction list keeps the empty values set above.
			if (itemsCategoria!=null && itemsCategoria.length()>0) {
			auxobject.put("codigo_item", itemsCategoria.getJSONObject(spinner_item.getSelectedItemPosition()).getString("codigo"));
            auxobject.put("valor_item", itemsCategoria.getJSONObject(spinner_item.getSelectedItemPosition()).getString("valor"));
			}
			if (correccionCategoria!=null && correccionCategoria.length()>0) {
            auxobject.put("codigo_correccion", correccionCategoria.getJSONObject(spinner_correccion.getSelectedItemPosition()).getString("codigo"));
            auxobject.put("valor_correccion", correccionCategoria.getJSONObject(spinner_correccion.getSelectedItemPosition()).getString("valor"));
			}
            auxobject.put("solucion" , txtSolucion.getText());
			// Coordinates come from GpsService at the moment of sending, not from when the form
			// was opened.
			auxobject.put("coordenadas", gps.obtenerCoordenadas());
			String funcio_asignado="";
			// Set only after the worker picker returns; spaces are stripped from the id, so "12
			// 345" becomes "12345". Without a pick the field is sent as "".
			if (funcionarioSeleccionado!=null  && funcionarioSeleccionado.length()>0) 
			 funcio_asignado= funcionarioSeleccionado.getString("cedula").replace(" ", "");
		    auxobject.put("funcionario_asignado", funcio_asignado);
				
				// With no TRUCK_INFO stored the default null makes JSONArray throw, which ends the
				// method without sending; only the first element is used as truck data.
				JSONArray auxjson= new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));
				 auxobject3= auxjson.getJSONObject(0);
		  
		  // Positions matter: 0 is the generic header, 1 the incident details, 2 the truck data;
		  // sendPhoto writes image fields into position 0.
		  send_data_json = new JSONArray();
		  send_data_json.put(auxobject2);
		  send_data_json.put(auxobject);
		  send_data_json.put(auxobject3);
		  
		  // Submits and finishes the activity, so nothing after the send runs on this screen.
		  sendInformation();}
		  
		  
		  
	  } catch (Exception e) {}
	  
	 }
	    /**
	     * Reads text, code and value of the selected item and correction into fields. An empty or
	     * missing array yields "". An exception partway keeps whatever earlier values the fields
	     * had.
	     */
	    public void ValoresItemsCorrecciones() {
	    	
	    	try {
				if (itemsCategoria!=null && itemsCategoria.length()>0)
				{
				item = itemsCategoria.getJSONObject(spinner_item.getSelectedItemPosition()).getString("dato");
				codigo_item =  itemsCategoria.getJSONObject(spinner_item.getSelectedItemPosition()).getString("codigo");
				valor_item = itemsCategoria.getJSONObject(spinner_item.getSelectedItemPosition()).getString("valor");
				}else
					{
					item="";
					codigo_item="";
					valor_item="";
					}
				
				if (correccionCategoria!=null && correccionCategoria.length()>0)
				{
				correccion = correccionCategoria.getJSONObject(spinner_correccion.getSelectedItemPosition()).getString("dato");
				codigo_correccion =  correccionCategoria.getJSONObject(spinner_correccion.getSelectedItemPosition()).getString("codigo");
				valor_correccion = correccionCategoria.getJSONObject(spinner_correccion.getSelectedItemPosition()).getString("valor");
				}else
				{
					correccion="";
					codigo_correccion="";
				   valor_correccion="";
				    
				}
	    	} catch (Exception e) {
	    	}
		}
	    public void sendInformation() {
	    	
	    	// Exceptions from sending are logged and swallowed, so the caller cannot tell success
	    	// from failure.
	    	try {enviarSupervisionTexto();} catch (Exception e) {Log.e("Excep",e.toString());	}
	
	    }
	    
	    /**
	     * Loads the operator list chosen by tipo_operarios and shows the entry at SELECT_OPERATOR
	     * (default 0). Only JSONException is caught, and it shows a toast.
	     */
	    public void cargarOperarioSelect() {
	    	try {
				if(tipo_operarios==3){
					operariosTotales = new JSONArray(sharedpreferences.getString("TODOS_OPERARIOS", "[]"));
				}else{
					operariosTotales = new JSONArray(sharedpreferences.getString("OPERATORS", "[]"));
				}
				// Reset so that the next call reads OPERATORS unless tipo_operarios is set to 3
				// again.
				tipo_operarios=-1;
				objetoSeleccionado = operariosTotales.getJSONObject(sharedpreferences.getInt("SELECT_OPERATOR", 0));
				operarioSeleccionado.setText(objetoSeleccionado.getString("nombre"));
			} catch (JSONException e) {
				Toast.makeText(this, "No hay ningun operario", Toast.LENGTH_SHORT).show();
			}
		}
	    
	    public void SpinnerItemsCorreccion(int posicion){
	    	
	    	try {
	    		
	    	// The category's "item" field is a JSON array stored as a string, so it is parsed
	    	// again on every selection; each entry's "dato" is the text shown.
	    	itemsCategoria = new JSONArray(categoiasNovOpe.getJSONObject(posicion).getString("item"));
	    	lstItemsCategoria=new ArrayList<String>();
	    	for(int i=0; i< itemsCategoria.length() ; i++){
	        	lstItemsCategoria.add(itemsCategoria.getJSONObject(i).getString("dato"));
	    		
	    	}
	    	// A new adapter per selection keeps spinner positions equal to itemsCategoria indexes,
	    	// which sendSupervision relies on.
	    	adapterItemsCategoria= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstItemsCategoria);
			adapterItemsCategoria.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_item.setAdapter(adapterItemsCategoria);
			
			// If the category has no "correccion" field this throws after the item spinner was
			// already replaced; correccionCategoria and its spinner then keep the previous
			// category's values.
			correccionCategoria = new JSONArray(categoiasNovOpe.getJSONObject(posicion).getString("correccion"));
			lstCorreccionCategoria= new ArrayList<String>();
			for(int i=0; i< correccionCategoria.length() ; i++){
				lstCorreccionCategoria.add(correccionCategoria.getJSONObject(i).getString("dato"));
				
			}
			adapterCorreccionCategoria= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstCorreccionCategoria);
			adapterCorreccionCategoria.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_correccion.setAdapter(adapterCorreccionCategoria);
					
			} catch (Exception e) {
			}
	    }
	    
	 public void llenarAdaptadores() {
			
			try {
				// With nothing stored the default "[]" gives an empty spinner, and sendSupervision
				// cannot send.
				categoiasNovOpe= new JSONArray(sharedpreferences.getString("CATEGORIASNOVOPERATIVAS", "[]"));
				lstCategoriasNovOpe=new ArrayList<String>();
				for(int j=0; j< categoiasNovOpe.length(); j++){
					// Entry j of the list matches element j of categoiasNovOpe; onItemSelected
					// looks names up by that shared position.
					lstCategoriasNovOpe.add(categoiasNovOpe.getJSONObject(j).getString("categoria"));
				}
				adapterCategoriasNovOpe= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstCategoriasNovOpe);
				spinner_categorias.setAdapter(adapterCategoriasNovOpe);
					
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
				
		}
	    
	    /**
	     * Picking a category rebuilds the item and correction spinners, and chooses the folder of
	     * the photo taken next. The spinner also reports position 0 after its first layout, which
	     * fills them initially.
	     */
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			
			// Dispatches on the view id; only the category spinner registers this listener.
			switch (parent.getId()) {
			
			case R.id.spnCategorias:
				SpinnerItemsCorreccion(position);
				// An exact, case-sensitive match with the name shown in the spinner.
				if (lstCategoriasNovOpe.get(position).equals("Mantenimiento")) id_cargar_archivo = "NOV";
				else id_cargar_archivo = "SR";
				break;
			
			default:
				break;
			}
			
			
			
		}
		
		
				
	    public void SeleccionarFuncionario(View v){
		    // The picker receives the list as a JSON string and is expected to answer with result
		    // code 2 and a "funcionario" JSON string extra.
		    Intent intent = new Intent(getApplicationContext(), Lista_funcionarios_simple.class);
		    intent.putExtra("funcionarios", operariosAsignar.toString());
			startActivityForResult(intent, 10);
		}
		
	    public void onNothingSelected(AdapterView<?> parent) {}

		
		private void takePhoto() {
			dispatchTakePictureIntent();
			
			
			
		}
		
	 /**
	  * Reads TRUCK_LIST and shows the "numero_interno" of the entry at SELECT_TRUCK (default 0); a
	  * JSON error is ignored.
	  */
	 public void cargarVehiculo() {
				
				try {
					listaVehiculos = new JSONArray(sharedpreferences.getString("TRUCK_LIST", "[]"));
					vehiculoSeleccionado = listaVehiculos.getJSONObject(sharedpreferences.getInt("SELECT_TRUCK", 0));
					numeroInternoVehiculo.setText(vehiculoSeleccionado.getString("numero_interno"));
				} catch (JSONException e) {
				
				}
			}
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request 10 is the worker picker; result 2 stores the chosen worker and shows their
			// name.
			if (requestCode == 10 ) {
				if(resultCode == 2){
					try {     
						funcionarioSeleccionado = new JSONObject(data.getStringExtra("funcionario"));
						txtAsignar.setText(funcionarioSeleccionado.getString("nombre"));
						
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			} else if (requestCode == 10 && resultCode == 4) {
				cargarOperarioSelect();
			}
			else if (requestCode == 10 && resultCode == 3) {
				cargarVehiculo();
			}else if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
				setPic();
				new UploadTask().execute(imagen);
			}else if (requestCode == 11 & resultCode == 4){					 
				int pos=sharedpreferences.getInt("SELECT_OPERATOR", 1000);
				buscar_operario(pos);
			 }
		 
		}
		/**
		 * Stores the name and id of the operator at pos in OPERATORS; an index past the end throws
		 * and is only logged.
		 */
		public void buscar_operario(int pos) {
			try {        
					operarios = new JSONArray(sharedpreferences.getString("OPERATORS", "[]"));
					nombre= operarios.getJSONObject(pos).getString("nombre");
					cedula= operarios.getJSONObject(pos).getString("cedula");
					Log.e("nombre_oper",nombre);
					Log.e("cedula_oper",cedula);
				
			} catch (Exception e) {
				Log.e("exc",e.toString());
				}
		}
				
		public void crearNombreImagen(){
			try{
				// The name is the current time in milliseconds plus ".jpg", so two calls in the
				// same millisecond give the same name.
				nombreImagen = System.currentTimeMillis() + ".jpg";
				urlUbicacionImagen = getResources().getString(R.string.urlRutaServidor);
				String ciudad = sharedpreferences.getString("CIUDAD" , "Pruebas");
				// Replaces "Pruebas" in the configured base path with the stored city; with no
				// CIUDAD the default "Pruebas" leaves the path unchanged.
				urlUbicacionImagen = urlUbicacionImagen.replace("Pruebas" , ciudad);
				// For example, a base ".../Pruebas/" with city X and category Mantenimiento
				// becomes ".../X/mtto/".
				if(id_cargar_archivo.equals("NOV")) urlUbicacionImagen += "mtto/";
				else urlUbicacionImagen += "supervision_sin_ruta/"; 
			}catch(Exception ex){ex.printStackTrace();}
		}

		
		/**
		 * Needs send_data_json already built, since it writes into its first object. It makes its
		 * own timestamp name rather than reusing the one from crearNombreImagen.
		 */
		private void sendPhoto() throws Exception{
			if (imagen!=null) {solotexto=false;
			nombreImagen = System.currentTimeMillis() + ".jpg";
			urlUbicacionImagen = getResources().getString(R.string.urlRutaServidor);
			String ciudad = sharedpreferences.getString("CIUDAD" , "Pruebas");
			urlUbicacionImagen = urlUbicacionImagen.replace("Pruebas" , ciudad);
			if(id_cargar_archivo.equals("NOV")) urlUbicacionImagen += "mtto/" ;
			else urlUbicacionImagen += "supervision_sin_ruta/"; 
			send_data_json.getJSONObject(0).put("nombre_imagen", nombreImagen );
			send_data_json.getJSONObject(0).put("url_imagen", urlUbicacionImagen );
			 Log.e("JSON:", send_data_json.toString());
			} else solotexto=true;}
			
		

		 @Override
		protected void onResume() {
			 
			 Log.i("onResume1: ", "yes");
			super.onResume();
		}
		 
	/////////////////////////////////////////////////////////// TOMANDO FOT0 ///////////////////////////////
	private void dispatchTakePictureIntent() {
		
		// If no app handles image capture, resolveActivity returns null and the method does
		// nothing, with no message.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		     // Create the File where the photo should go
	       File photoFile = null;
		    try {    	    	
		      // An IOException leaves photoFile null, which leads to the toast below.
		      photoFile = createImageFile();
		    } catch (IOException ex) {
		    }
		    // Continue only if the File was successfully created
		    if (photoFile == null) {
		    	
		    

		    	Toast.makeText(this, "El nombre de la imagen no puede estar repetido en toda la orden de trabajo.", Toast.LENGTH_SHORT).show();
		    }
		    else{
		   
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    if (photoFile != null) {
		    	
		    	takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    Uri photoURI = FileProvider.getUriForFile(this.getApplicationContext(),
		    getPackageName()+".provider", photoFile);
		    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
		    }}
		    else{
		    	
		    	 if (photoFile != null) {
		    		 // Before Android N a plain file URI can be handed to the camera app.
		    		 takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
		    	 }
		    }
		    }   }
		}
	
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    // A fixed folder on external storage; the result of mkdir is not checked.
	    String storageDir = Environment.getExternalStorageDirectory()+"/picupload";
	    File dir = new File(storageDir);
	    if (!dir.exists())
	        dir.mkdir();
	    File image = new File(storageDir + "/" + imageFileName + ".jpg");
	    
	    // Kept in a field because the camera returns asynchronously and setPic needs the path
	    // then.
	    mCurrentPhotoPath =image.getAbsolutePath();
	    Log.i(TAG, "photo path = " + mCurrentPhotoPath);
	    return image;
	    
	}
	private void setPic() {
	    int targetW=700;
	    int targetH=800;
	    
	/* There isn't enough memory to open up more than a few camera photos so pre-scale the target bitmap into which the file is decoded */
	    
	/* Get the size of the photo */
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    // A bounds-only decode fills outWidth/outHeight without allocating pixels.
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    
	/* Figure out which way needs to be reduced less */
	    int scaleFactor = 1;
	    // Integer division per side, smaller ratio wins. A 4000x3000 photo gives min(5, 3) = 3, so
	    // inSampleSize = 6. The decoder rounds that down to a power of two, 4, giving 1000x750. A
	    // photo smaller than 700x800 gives 0, which the decoder treats as 1.
	    scaleFactor =Math.min(photoW/targetW,photoH/targetH);
	    
	/* Set bitmap options to scale the image decode target */
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor << 1;
	    bmOptions.inPurgeable = true;
	    
	    /* Decode the JPEG file into a Bitmap */
	    Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

	    // Copy the bitmap through an identity matrix
	    Matrix mtx = new Matrix();
	    // createBitmap can return the source itself when no change is needed, hence the identity
	    // check before recycling.
	    Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
	         
	    // Recycling only a distinct source avoids freeing the bitmap that is about to be
	    // displayed.
	    if (rotatedBMP != bitmap)
	        bitmap.recycle();
	    
	    /* Associate the Bitmap to the ImageView */
	    mImageView.setImageBitmap(rotatedBMP);
	    // Kept for sendPhoto's null check; the same bitmap is passed to UploadTask.
	    imagen = rotatedBMP;
	}
	
	
	 /////////////////////////// METODO USADO PARA SUBIR IMAGENES; SIN INTERNET SE GUARDAN LOCALMENTE.
	
	 private class UploadTask extends AsyncTask<Bitmap, Void, Void> {
		
		 	@Override
		 	protected void onPreExecute(){
		 		crearNombreImagen();
		 		super.onPreExecute();
		 	}
			
		  @Override
		    protected Void doInBackground(Bitmap... params) {
			 // A null bitmap skips both the upload and the local save.
			 if (params[0] != null){	
				 	Bitmap bitmap = params[0];			 
		            ByteArrayOutputStream stream = new ByteArrayOutputStream();
		            // PNG is lossless and ignores the quality argument; the whole encoded image is
		            // held in memory before being wrapped as a stream.
		            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		            InputStream in = new ByteArrayInputStream(stream.toByteArray());			 
		            DefaultHttpClient httpclient = new DefaultHttpClient();
		            String url = getResources().getString(R.string.urlSubir);
		            HttpPost httppost = new HttpPost(url);
		            MultipartEntity reqEntity = new MultipartEntity();		 
		            // The multipart form sends the destination folder as "rutaRaiz" and the image
		            // bytes under "imagen" with nombreImagen as file name.
		            reqEntity.addPart("rutaRaiz",urlUbicacionImagen);
		            reqEntity.addPart("imagen", nombreImagen, in);
		 
		            // Upload happens only when Utilities reports a connection; otherwise the image
		            // goes to the local queue below.
		            if(Utilities.thereIsInternet(actividad)){
		            	httppost.setEntity(reqEntity);
		            	HttpResponse response = null;
		            	
		            	try {
		            		response = httpclient.execute(httppost);	
		            		HttpEntity resEntity = response.getEntity();
		            		is= resEntity.getContent();
		            		
		            		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		        	      	StringBuilder sb = new StringBuilder();
		        	    
		        	      	String line = null;
		        	      	// The first line is appended before the loop, so an empty body still
		        	      	// yields "null\n" as resultado.
		        	      	sb.append(reader.readLine() + "\n");
		        	      	
		        	      	while ((line = reader.readLine()) != null) {
		        	        	sb.append(line + "\n");
		        	      	}
		        	      	is.close();
		        	      	resultado = sb.toString();//RESPUESTA DEL SERVIDOR
		        	      	Log.e(TAG, "RESPUESTA SERVER::::" + resultado);
		            	} catch (ClientProtocolException e) {
		            		e.printStackTrace();
		            	 
		            	} catch (IOException e) {
		            		e.printStackTrace();
		            	}	 
		            	// response stays null when execute threw, so the status is logged only
		            	// after a completed request.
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
		            }else{
		            	// Offline: the image is written as JPEG to private storage and queued.
		            	// Each entry keeps the file name, its local path and the server folder
		            	// chosen now, so a later upload can use the same folder.
		            	String ruta = guardarImagen(actividad , nombreImagen , bitmap);
		            	SharedPreferences.Editor editor = sharedpreferencesImagenes.edit();
		            	JSONArray fotos_almacenadas;
		            	
		            	try {
		            		// The first queued photo starts a new array; later ones are appended
		            		// to the stored list.
		            		if(!sharedpreferencesImagenes.contains("FOTOS_ALMACENADAS"))
		            			fotos_almacenadas = new JSONArray();
		            		else fotos_almacenadas = new JSONArray(sharedpreferencesImagenes.getString("FOTOS_ALMACENADAS", "[]"));
		
			            	JSONObject datos_fotos = new JSONObject();
			            	datos_fotos.put("nombreImagen", nombreImagen);
			            	datos_fotos.put("rutaImagen", ruta);
			            	datos_fotos.put("rutaParaGuardar", urlUbicacionImagen);
			            	fotos_almacenadas.put(datos_fotos);	            			            
			            	editor.putString("FOTOS_ALMACENADAS", fotos_almacenadas.toString());
			            		            	
			            	// commit writes synchronously, which is acceptable here because this
			            	// runs off the UI thread.
			            	editor.commit();
		            	} catch (JSONException e) {
		            		e.printStackTrace();
		            	}		            	
		            }}			 
		            return null;
		 
		    }
		  
		  private String guardarImagen(Context context, String nombre , Bitmap imagen){
			 
			  // getDir creates the private directory if it does not exist yet.
			  File dirImages = new ContextWrapper(context).getDir("Imagenes", Context.MODE_PRIVATE); 
			  File myPath = new File(dirImages , nombre);
	          FileOutputStream fos = null;

	        try {           
	            fos = new FileOutputStream(myPath);

	       // Use the compress method on the BitMap object to write image to the OutputStream
	            imagen.compress(Bitmap.CompressFormat.JPEG,10, fos);
	            fos.flush();
	            fos.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {

	            e.printStackTrace();
	        	
	        }
			  
			  // The path is returned even if writing failed, so the queue entry may point to a
			  // missing or partial file.
			  return myPath.getAbsolutePath();
		  }
		  
		/**
		 * The toast shows after both the online and offline paths, whatever the server answered.
		 */
		protected void onPostExecute(Void unused) {
		            super.onPostExecute(unused);
		           Toast.makeText(getApplicationContext(), "Foto Almacenada", Toast.LENGTH_SHORT).show();
		        }

		  		 
		       
		}
	
	/**
	 * True only when an active network exists and reports itself both available and connected.
	 */
	private boolean hayInternet() {  
		   ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
		   return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());  
		}
	
	/**
	 * Asks for confirmation first; on confirm it builds a logout array with method 14 and the
	 * truck data and sends it through sendInformation, which also closes this screen.
	 */
	public void logOut(View v){AlertDialog.Builder adb = new AlertDialog.Builder(this);adb.setTitle(getResources().getString(R.string.logout_confirm));adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
		JSONObject auxobject = new JSONObject();try {JSONArray auxjson = new JSONArray(sharedpreferences.getString("TRUCK_INFO", null));send_data_json = new JSONArray();methodInt = "14";method = "cerrar_sesion";auxobject.put("fecha_hora_evento", Utilities.getDate2());auxobject.put("metodo", "cerrar_sesion");auxobject.put("usuario", sharedpreferences.getString("USER_ID", "00000000"));auxobject.put("id", methodInt);send_data_json.put(auxobject);send_data_json.put(auxjson.get(0));
		Toast.makeText(getApplicationContext(), "Cerrando sesi\u00f3n, espera unos segundos", Toast.LENGTH_LONG).show();sendInformation();} catch (JSONException e) {
		e.printStackTrace();} }}); adb.setNegativeButton(getResources().getString(R.string.confirm_button_2), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {dialog.dismiss();} }); adb.show();}
	
	/**
	 * Shows the toast and finishes right after Utilities.sendInformation returns, using methodInt,
	 * method and send_data_json set by the caller.
	 */
	public void enviarSupervisionTexto() {Utilities.sendInformation(methodInt, method, send_data_json.toString(),this ); Toast.makeText(getApplicationContext(), "Novedad Almacenada", Toast.LENGTH_SHORT).show(); finish();}
	
	/**
	 * Trims each element in place and returns the same list object; a null element would throw.
	 */
	public ArrayList<String> cleanEmptyCharacter(ArrayList<String> sourceList){
		for (int i = 0; i < sourceList.size(); i++)
			sourceList.set(i, sourceList.get(i).trim());

		return sourceList;
	}

}
