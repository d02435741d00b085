/*
 * Keeps downloaded satellites in one SQLite table and serves them to the satellite picker.
 * downloadSatellites walks every category through DataExtractor on a background thread and inserts
 * or updates each row with saveSatellite. getSatellites rebuilds the picker's entry list to map a
 * spinner position to a query, and updateSatellite and selectSatellite write computed passes and
 * the favourite mark. Rows are keyed by NORAD id and category, so a satellite listed in two
 * categories has two rows, and the per-satellite writes reach all of them through norad_id alone.
 */
package com.tallara.android.rfinder.satellite.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.model.Satellite;
import com.tallara.android.rfinder.satellite.utils.JsonUtil;
import com.tallara.android.rfinder.satellite.utils.SatConstants;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The satellites table: one row per satellite and category, with its TLE, its radios and its
 * passes (both lists as JSON text written and read by JsonUtil). Rows are filled from the web by
 * downloadSatellites.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    private static final String TAG = "[0xNull][SATDB]";

    public static final String DATABASE_NAME = "satellites.db";
    public static final int DATABASE_VERSION = 1;
    public static final String SAT_TABLE = "satellites";

    /**
     * Column order matters, because readSatellites reads each value by its index in this list.
     */
    private static final String COLUMNS = "id, norad_id, name, tle, radio_info, pass_info, type, selected, lat_long, "
            + "last_update, last_pass_update, no_pass_detected";

    // Spinner entries of SelectSatelliteView that are not a SatConstants category
    private static final int FM_TRANSPONDER = -1;
    private static final int FAVORITES = -2;

    /**
     * Static, so one download runs at a time across every helper instance.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * Each new helper also refreshes the shared SatConstants.timezone from preferences, falling
     * back to UTC.
     */
    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Pass times are shown in the zone of the "timezone" setting, as the satellite list does
        SatConstants.timezone = context.getSharedPreferences("runbo", Context.MODE_PRIVATE).getString("timezone", "UTC");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE (norad_id, type) lets saveSatellite find a row by both keys; AUTOINCREMENT ids
        // are only read back and never written.
        db.execSQL("CREATE TABLE " + SAT_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, norad_id INTEGER, name TEXT, "
                + "tle TEXT, radio_info TEXT, pass_info TEXT, type INTEGER, selected INTEGER, lat_long TEXT, "
                + "last_update INTEGER, last_pass_update INTEGER, no_pass_detected INTEGER, UNIQUE (norad_id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getQuantityOfSatellites(int type) {
        return count("SELECT COUNT(*) FROM " + SAT_TABLE + " WHERE type = ?", String.valueOf(type));
    }

    public int getQuantityOfFavorites() {
        // DISTINCT norad_id counts a favourite once even when it sits in several categories.
        return count("SELECT COUNT(DISTINCT norad_id) FROM " + SAT_TABLE + " WHERE selected = ?", "1");
    }

    /**
     * @param position the entry of SelectSatelliteView's spinner: "FM TRANSPONDER" first, then
     *                 "FAVORITES" when there are any, then each category that has satellites.
     */
    public ArrayList<Satellite> getSatellites(int position) throws JSONException {
        // Rebuilds the spinner's entries in the order the spinner shows them. Example: if
        // favourites exist and only categories 0 and 3 have satellites, entries is [-1, -2, 0, 3]
        // and position 3 selects category 3; a position past the end throws
        // IndexOutOfBoundsException.
        ArrayList<Integer> entries = new ArrayList<>();
        entries.add(FM_TRANSPONDER);
        if (getQuantityOfFavorites() > 0) entries.add(FAVORITES);
        for (int type = 0; type < SatConstants.NUM_SATELLITE_TYPES; type++) {
            if (getQuantityOfSatellites(type) > 0) entries.add(type);
        }
        int entry = entries.get(position);
        String query = "SELECT " + COLUMNS + " FROM " + SAT_TABLE;
        // Categories are 0 and up, so any non-negative entry is a type filter.
        if (entry >= 0) {
            return readSatellites(query + " WHERE type = ? ORDER BY name", String.valueOf(entry));
        }
        if (entry == FAVORITES) {
            // GROUP BY norad_id keeps one row per satellite, and SQLite fills the other columns
            // from one row of the group.
            return readSatellites(query + " WHERE selected = ? GROUP BY norad_id ORDER BY name", "1");
        }
        ArrayList<Satellite> transponders = new ArrayList<>();
        // FM TRANSPONDER scans every satellite once and keeps those with at least one matching
        // radio; break stops at the first match so none is added twice.
        for (Satellite satellite : readSatellites(query + " GROUP BY norad_id ORDER BY name")) {
            for (Radio radio : satellite.getRadio_info()) {
                // an FM repeater: alive, with both an uplink and a downlink
                if (Objects.equals(radio.getMode(), "FM") && radio.getAlive() == 1
                        && radio.getUplink_low().signum() > 0 && radio.getDownlink_low().signum() > 0) {
                    transponders.add(satellite);
                    break;
                }
            }
        }
        return transponders;
    }

    /**
     * Stores the TLE and the computed passes of a satellite (every category it is listed in).
     */
    public boolean updateSatellite(Satellite satellite) {
        // Radios, name and the favourite mark are left as stored.
        ContentValues values = new ContentValues();
        values.put("tle", satellite.getTle());
        values.put("pass_info", JsonUtil.convertArrayListToJsonArray(new ArrayList<Object>(satellite.getPass_info())));
        values.put("lat_long", satellite.getLat_long());
        values.put("last_pass_update", satellite.getLast_pass_update());
        values.put("no_pass_detected", satellite.getNo_pass_detected());
        // Matches on norad_id alone, so every category row of the satellite gets the same passes;
        // it returns true when at least one row changed and false when none is stored.
        return getWritableDatabase().update(SAT_TABLE, values, "norad_id = ?",
                new String[]{String.valueOf(satellite.getNorad_id())}) > 0;
    }

    public boolean selectSatellite(Satellite satellite, int selected) {
        ContentValues values = new ContentValues();
        values.put("selected", selected);
        // Also matches on norad_id alone, so marking a satellite in one category marks it in all.
        return getWritableDatabase().update(SAT_TABLE, values, "norad_id = ?",
                new String[]{String.valueOf(satellite.getNorad_id())}) > 0;
    }

    /**
     * Adds a downloaded satellite, or refreshes its TLE and radios. A new TLE drops the stored
     * passes, so they are computed again; the favourite mark stays.
     */
    public void saveSatellite(Satellite satellite) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tle", satellite.getTle());
        values.put("radio_info", JsonUtil.convertArrayListToJsonArray(new ArrayList<Object>(satellite.getRadio_info())));
        values.put("last_update", satellite.getLast_update());
        String[] key = {String.valueOf(satellite.getNorad_id()), String.valueOf(satellite.getType())};
        // Looks up the row for this NORAD id and category, both to choose between insert and
        // update and to compare TLEs.
        Cursor cursor = db.query(SAT_TABLE, new String[]{"tle"}, "norad_id = ? AND type = ?", key, null, null, null);
        boolean stored = cursor.moveToFirst();
        // newTle is true only for an existing row whose stored TLE differs, so a new row keeps the
        // passes it came with.
        boolean newTle = stored && !satellite.getTle().equals(cursor.getString(0));
        cursor.close();
        // Only a new row gets its name, category, mark and pass fields, so an update never touches
        // the name or the mark.
        if (!stored) {
            values.put("norad_id", satellite.getNorad_id());
            values.put("name", satellite.getName());
            values.put("type", satellite.getType());
            values.put("selected", satellite.getSelected());
            values.put("pass_info", JsonUtil.convertArrayListToJsonArray(new ArrayList<Object>(satellite.getPass_info())));
            values.put("lat_long", satellite.getLat_long());
            values.put("last_pass_update", satellite.getLast_pass_update());
            values.put("no_pass_detected", satellite.getNo_pass_detected());
            db.insert(SAT_TABLE, null, values);
            return;
        }
        if (newTle) {
            values.put("pass_info", "[]");
            values.put("last_pass_update", 0);
            values.put("no_pass_detected", 0);
        }
        db.update(SAT_TABLE, values, "norad_id = ? AND type = ?", key);
    }

    /**
     * Downloads every category with its TLEs and each satellite's radios in the background, and
     * stores them. Only one download runs at a time.
     */
    public void downloadSatellites() {
        // compareAndSet lets the first caller in and returns at once for any call made while a
        // download runs.
        if (!downloading.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataExtractor dataExtractor = new DataExtractor();
                    for (int type = 0; type < SatConstants.NUM_SATELLITE_TYPES; type++) {
                        for (Satellite satellite : dataExtractor.getDataFromCelestrak(type)) {
                            ArrayList<Radio> radios = new ArrayList<>();
                            try {
                                // Each satellite is a separate radio request; a failure there is
                                // logged and the satellite is still saved, with an empty radio
                                // list.
                                for (Object radio : dataExtractor.extractRadioInfo(satellite.getNorad_id())) {
                                    radios.add((Radio) radio);
                                }
                            } catch (Exception e) {
                                System.out.println(TAG + " radios of " + satellite.getNorad_id() + ": " + e);
                            }
                            satellite.setRadio_info(radios);
                            saveSatellite(satellite);
                        }
                    }
                } finally {
                    // finally frees the guard even when a category or a save throws, so later
                    // calls can start again.
                    downloading.set(false);
                }
            }
        }).start();
    }

    private int count(String sql, String arg) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{arg});
        // No result row gives 0.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    private ArrayList<Satellite> readSatellites(String sql, String... args) throws JSONException {
        ArrayList<Satellite> satellites = new ArrayList<>();
        // Each row is rebuilt with its radio and pass JSON parsed back into objects, and the
        // cursor is closed in finally even when that parsing throws.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                ArrayList<Radio> radios = new ArrayList<>();
                for (Object radio : JsonUtil.convertJsonArrayToArrayList(cursor.getString(4), SatConstants.OBJECT_RADIO)) {
                    radios.add((Radio) radio);
                }
                ArrayList<Pass> passes = new ArrayList<>();
                for (Object pass : JsonUtil.convertJsonArrayToArrayList(cursor.getString(5), SatConstants.OBJECT_PASS)) {
                    passes.add((Pass) pass);
                }
                satellites.add(new Satellite(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                        radios, passes, cursor.getInt(6), cursor.getInt(7), cursor.getString(8), cursor.getLong(9),
                        cursor.getLong(10), cursor.getInt(11)));
            }
        } finally {
            cursor.close();
        }
        return satellites;
    }
}
