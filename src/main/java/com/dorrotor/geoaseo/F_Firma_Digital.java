/*
 * Collects a handwritten signature and hands its file name and server folder back to the caller.
 * Lienzo records finger strokes as Paths. guardarFirma checks that there is at least one stroke,
 * asks for confirmation, then starts UploadTask with a Bitmap rendered from those strokes.
 * UploadTask fixes the name and folder in onPreExecute on the UI thread, so doInBackground and
 * onPostExecute read the same values. It compresses the bitmap to PNG, posts it as multipart data
 * when Utilities reports a connection, and when it ends puts both values in the result intent and
 * finishes.
 */
package com.dorrotor.geoaseo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import recursos.MultipartEntity;
import recursos.Utilities;

/**
 * The person who hands over the residues of the request (extra "solicitud") signs on the screen.
 * Saving uploads the signature as a PNG image the way F_Lista_Embalajes uploads its photos and
 * returns result 6 with the image's name (nombreImagen) and server folder (urlubicacionimagen).
 */
public class F_Firma_Digital extends Activity {

    /**
     * Log tag for the upload's status code and its errors.
     */
    private static final String TAG = "upload";

    private SharedPreferences sharedpreferences;
    /**
     * The same Activity as this, kept so the inner task can pass it as a Context to
     * Utilities.thereIsInternet.
     */
    private Activity actividad;
    private Lienzo lienzoFirma;
    private TextView txtMigaFirma;
    /**
     * One dialog reused by UploadTask; it cannot be cancelled while the upload runs.
     */
    private ProgressDialog progress;
    /**
     * Request id from the launching intent; without that extra it is null, giving the text
     * "Solicitud: null" and names like "firma_null_5000.png".
     */
    private String solicitud;
    /**
     * Both stay null until crearNombreImagen runs in UploadTask.onPreExecute.
     */
    public String nombreImagen;
    private String urlUbicacionImagen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_firma_digital);
        inicializarComponentes();
    }

    /**
     * Must run after setContentView, because findViewById needs the inflated layout; the cast
     * requires the lienzoFirma view to be a Lienzo.
     */
    public void inicializarComponentes() {
        sharedpreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        actividad = this;
        progress = new ProgressDialog(this);
        solicitud = getIntent().getStringExtra("solicitud");
        lienzoFirma = (Lienzo) findViewById(R.id.lienzoFirma);
        txtMigaFirma = (TextView) findViewById(R.id.txtMigaFirma);
        txtMigaFirma.setText("Solicitud: " + solicitud);
    }

    public void guardarFirma(View view) {
        // An empty canvas never reaches the dialog, so every upload carries at least one stroke.
        if (!lienzoFirma.tieneFirma()) {
            Utilities.showAlert(this, "Debe registrar la firma");
            return;
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("¿Desea guardar la firma?");
        adb.setPositiveButton(getResources().getString(R.string.confirm_button_1), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The bitmap is rendered here on the UI thread, before the task starts, because it
                // reads the view's size and the stroke list that the touch handler changes.
                new UploadTask().execute(lienzoFirma.obtenerImagen());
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
     * The name is the request plus milliseconds. The folder is the server root resource with
     * "Pruebas" replaced by CIUDAD, as for the photos.
     */
    public void crearNombreImagen() {
        // For solicitud "123" at 5000 ms this gives "firma_123_5000.png"; the timestamp keeps
        // repeated signatures of one request from sharing a name.
        nombreImagen = "firma_" + solicitud + "_" + System.currentTimeMillis() + ".png";
        urlUbicacionImagen = getResources().getString(R.string.urlRutaServidor);
        String ciudad = sharedpreferences.getString("CIUDAD", "Pruebas");
        // With no CIUDAD stored, "Pruebas" replaces itself and the resource is unchanged; with
        // CIUDAD "Norte", every "Pruebas" in it becomes "Norte".
        urlUbicacionImagen = urlUbicacionImagen.replace("Pruebas", ciudad);
    }

    // Uploads the signature off the UI thread as F_Lista_Embalajes uploads its photos; the screen
    // then returns result 6.
    private class UploadTask extends AsyncTask<Bitmap, Void, Void> {

        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the name and folder exist before the
            // background thread reads them.
            crearNombreImagen();
            progress.setTitle("Guardando");
            progress.setMessage("Enviando la firma, espere un momento");
            progress.setCancelable(false);
            progress.show();
            super.onPreExecute();
        }

        protected Void doInBackground(Bitmap... bitmaps) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmaps[0].compress(CompressFormat.PNG, 100, stream);
            // Without a connection the POST is skipped, yet the task still returns and
            // onPostExecute still sends the name back.
            if (Utilities.thereIsInternet(actividad)) {
                try {
                    MultipartEntity reqEntity = new MultipartEntity();
                    // rutaRaiz carries the target folder; the imagen part carries the PNG bytes
                    // under nombreImagen.
                    reqEntity.addPart("rutaRaiz", urlUbicacionImagen);
                    reqEntity.addPart("imagen", nombreImagen, new ByteArrayInputStream(stream.toByteArray()));
                    HttpPost httppost = new HttpPost(getResources().getString(R.string.urlSubir));
                    httppost.setEntity(reqEntity);
                    HttpResponse response = new DefaultHttpClient().execute(httppost);
                    // The status code is only logged; it does not change the result the screen
                    // returns.
                    Log.e(TAG, "response " + response.getStatusLine().getStatusCode());
                    if (response.getEntity() != null) {
                        // Consuming the entity reads the response to its end, which lets the
                        // client release the connection.
                        response.getEntity().consumeContent();
                    }
                } catch (IOException e) {
                    // The exception is logged and swallowed, so control reaches onPostExecute just
                    // as after a successful upload.
                    Log.e(TAG, e.toString());
                }
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progress.dismiss();
            Intent intent = new Intent();
            intent.putExtra("nombreImagen", nombreImagen);
            intent.putExtra("urlubicacionimagen", urlUbicacionImagen);
            // The caller reads result code 6 and the extras nombreImagen and urlubicacionimagen.
            setResult(6, intent);
            finish();
        }
    }

    /**
     * The signing area: keeps the strokes drawn with the finger and paints them, on screen and
     * onto a white Bitmap for the upload.
     */
    public static class Lienzo extends View {

        /**
         * One Paint shared by onDraw and obtenerImagen, so the screen and the uploaded image draw
         * the strokes alike.
         */
        private final Paint pincel;
        /**
         * Every stroke since the view was created; the list is never cleared, so tieneFirma stays
         * true after the first touch.
         */
        private final ArrayList<Path> trazos = new ArrayList<Path>();
        /**
         * The stroke between ACTION_DOWN and ACTION_UP; null otherwise, so a MOVE without a
         * preceding DOWN is ignored.
         */
        private Path trazoActual;

        public Lienzo(Context context) {
            this(context, null);
        }

        public Lienzo(Context context, AttributeSet attrs) {
            super(context, attrs);
            pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
            pincel.setColor(Color.BLACK);
            pincel.setStyle(Paint.Style.STROKE);
            pincel.setStrokeJoin(Paint.Join.ROUND);
            pincel.setStrokeCap(Paint.Cap.ROUND);
            // 4 dp in pixels: a density of 3.0 gives a 12 px line.
            pincel.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps a scrolling parent from taking the stroke.
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    trazoActual = new Path();
                    trazoActual.moveTo(x, y);
                    // Added at DOWN so the stroke is drawn while it is still growing.
                    trazos.add(trazoActual);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (trazoActual != null) {
                        // The historical points batched since the last MOVE; without them a fast
                        // stroke would collapse into straight segments.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            trazoActual.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                        }
                        trazoActual.lineTo(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap leaves a dot.
                    if (trazoActual != null) {
                        trazoActual.lineTo(x, y);
                    }
                    trazoActual = null;
                    break;
                default:
                    // Other actions are not consumed and trigger no redraw.
                    return false;
            }
            // Schedules onDraw so the new segment appears.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Path trazo : trazos) {
                canvas.drawPath(trazo, pincel);
            }
        }

        public boolean tieneFirma() {
            return !trazos.isEmpty();
        }

        /** The signature as a Bitmap of the view's size: the strokes in black on white. */
        public Bitmap obtenerImagen() {
            // createBitmap rejects a zero size, so before layout, when getWidth() is 0, this
            // yields a 1×1 image.
            Bitmap imagen = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imagen);
            // An ARGB_8888 bitmap starts transparent and the view's background is not drawn here,
            // so white is painted first.
            canvas.drawColor(Color.WHITE);
            for (Path trazo : trazos) {
                canvas.drawPath(trazo, pincel);
            }
            return imagen;
        }
    }
}
