/*
 * Keeps events that could not be sent in a local SQLite table, so they can be counted, read back
 * oldest first and deleted one by one or all at once. open() sets the database that every other
 * method uses, so it must be called first; close() releases the helper. saveEvent writes the rows,
 * and read() returns them as JSON objects with id_register, event and info_json, with info_json
 * parsed into an array.
 */
package recursos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline store of events that could not reach the server. Each row keeps the event as
 * "<method id>;<method name>" and its JSON payload, and rows are read back in the order they
 * were stored.
 */
public class BackUpDataSource {

    private static final String TABLE = "backup";
    private final BackUpHelper helper;
    /**
     * This is null until open() is called; every query and write below goes through it.
     */
    private SQLiteDatabase database;

    public BackUpDataSource(Context context) {
        helper = new BackUpHelper(context);
    }

    public void open() {
        database = helper.getWritableDatabase();
    }

    /** Closes what open() opened, once its owner is done with the store. */
    public void close() {
        helper.close();
    }

    public void saveEvent(String methodInt, String method, String json) {
        ContentValues values = new ContentValues();
        // The two parts are joined with ';', so "60" and "jsoncargargps" give "60;jsoncargargps",
        // which getAllRoutesBackup splits again.
        values.put("event", methodInt + ";" + method);
        values.put("info_json", json);
        database.insert(TABLE, null, values);
    }

    public int countRegister() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            // COUNT(*) always yields exactly one row, so moveToFirst is enough; an empty table
            // gives 0.
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Gives an array holding only the oldest row, or an empty array when the table is empty.
     */
    public JSONArray getFisrtRegister() {
        return read("SELECT id_register, event, info_json FROM " + TABLE + " ORDER BY id_register LIMIT 1");
    }

    public JSONArray getAllRoutes() {
        return read("SELECT id_register, event, info_json FROM " + TABLE + " ORDER BY id_register");
    }

    /** One row {elemento} a stored event, the element being the event's method name. */
    public JSONArray getAllRoutesBackup() {
        JSONArray rows = getAllRoutes();
        JSONArray elements = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            try {
                String[] event = rows.getJSONObject(i).getString("event").split(";");
                // The last piece after ';' is taken, so "60;jsoncargargps" yields "jsoncargargps";
                // an event with no ';' is kept whole.
                elements.put(new JSONObject().put("elemento", event[event.length - 1]));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    public void deleteRegister(String idRegister) {
        database.delete(TABLE, "id_register = ?", new String[]{idRegister});
    }

    public void deleteRoutes() {
        database.delete(TABLE, null, null);
    }

    private JSONArray read(String sql) {
        JSONArray rows = new JSONArray();
        Cursor cursor = database.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("id_register", cursor.getString(0));
                row.put("event", cursor.getString(1));
                try {
                    // info_json is stored as text; text that does not parse as a JSON array comes
                    // back as an empty array, and the row is still returned.
                    row.put("info_json", new JSONArray(cursor.getString(2)));
                } catch (JSONException e) {
                    row.put("info_json", new JSONArray());
                }
                rows.put(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static class BackUpHelper extends SQLiteOpenHelper {

        BackUpHelper(Context context) {
            super(context, "backup.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids rising and never reuses a deleted one, so ordering by
            // id_register gives insertion order.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id_register INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "event TEXT NOT NULL, info_json TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
