package com.tallara.android.rfinder;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the memories and zones tables. Schema changes are tracked by a "version" value in
 * SharedPreferences and applied in the constructor, because onUpgrade is empty.
 */
public class MemoryDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "memories.db";
    public static final int    DATABASE_VERSION = 11;

    // The two tables we have
    public static final String MEM_TABLE = "memories";
    public static final String ZONE_TABLE = "zones";

    // The column names we use
    public static final String ID = "_id";
    public static final String MEMORYZONE = "zone";
    public static final String MEMORYNAME = "memname";
    public static final String TRUSTEE = "trustee";
    public static final String REPEATERTYPE = "rpt_type";
    public static final String OFFSETSIGN = "offset";
    public static final String OFFSETFREQ = "offset_freq";
    public static final String OUTFREQUENCY = "output_freq";
    public static final String PL = "pl";
    public static final String DCS = "dcs";
    public static final String RPL = "rpl";
    public static final String RDCS = "rdcs";
    public static final String COLORCODE = "colorcode";
    public static final String GROUP = "groupcall";
    public static final String TIMESLOT = "timeslot";
    public static final String POWER = "power";

    public static final String ARES = "ARES";
    public static final String RACES = "RACES";
    public static final String SKYWARN = "Skywarn";

    public static final String DEFAULT_ZONENAME = "Local Zone 1";
    public static final String ZONENAME = "zonename";


    public MemoryDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Getting the writable database runs onCreate on first use, before the version check
        // below.
        SQLiteDatabase db = this.getWritableDatabase();

        // first, check if we did any updates
        SharedPreferences pref = context.getSharedPreferences("Mem_Database", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = pref.edit();

        // if we changed anything, we'll force an upgrade
        if (pref.getInt("version", 9) != DATABASE_VERSION) {
            // execute any update SQL...
            try {
                // Both ALTERs share one try, so if the first fails the second is skipped.
                db.execSQL("ALTER TABLE memories ADD COLUMN rpl REAL"); // reverse PL code
                db.execSQL("AlTER TABLE memories ADD COLUMN rdcs INTEGER"); // reverse DCS code
            } catch (Exception e) {
                Log.d("RFINDER_DB", "column already there");
            }

            // set the current version
            prefEdit.putInt("version", DATABASE_VERSION);
            prefEdit.apply();
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column list must match the one in textRestore, which rebuilds the table itself.
        String createMemoryTable =
                "CREATE TABLE " + MEM_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        MEMORYZONE + " INTEGER, " +
                        MEMORYNAME + " TEXT, " +
                        TRUSTEE + " TEXT, " +
                        OUTFREQUENCY + " REAL, " +
                        REPEATERTYPE + " TEXT, " +
                        OFFSETSIGN + " TEXT, " +
                        OFFSETFREQ + " REAL, " +
                        PL + " REAL, " +
                        DCS + " INTEGER, " +
                        COLORCODE + " INTEGER, " +
                        GROUP + " INTEGER, " +
                        TIMESLOT + " INTEGER, " +
                        RPL + " REAL, " +
                        RDCS + " INTEGER);";

        String createZoneTable =
                "CREATE TABLE " + ZONE_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ZONENAME + " TEXT);";

        // create the two tables
        db.execSQL(createMemoryTable);
        db.execSQL(createZoneTable);

        // In the newly created table, the default zone gets _id 1.
        ContentValues values = new ContentValues();
        values.put(ZONENAME, DEFAULT_ZONENAME);
        // Now insert the default Zone 1
        db.insert(ZONE_TABLE, null, values);
    }

    // This deletes all existing memory zones and locations and creates blank ones
    public void initialize(SQLiteDatabase db) {
        String dropZoneTable = "DROP TABLE IF EXISTS " + ZONE_TABLE;
        String dropMemTable = "DROP TABLE IF EXISTS " + MEM_TABLE;

        // Memories are dropped before zones, and onCreate then rebuilds both tables with only the
        // default zone.
        db.execSQL(dropMemTable);
        db.execSQL(dropZoneTable);

        onCreate(db);
    }

    /**
     * No migration runs here. Raising DATABASE_VERSION only triggers the preference-based ALTERs
     * in the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Export all memories into a JSON text format
    public String textEncode(SQLiteDatabase db) {

        // first build the zones into jobject format
        String[] zoneparts = {ID, ZONENAME};

        // The export shape is {"zones":[{_id,zonename}], "memories":[{...}],
        // "qrgoffset":[{"qrg":...}]}, with values written as strings.
        Cursor cursor = db.query(ZONE_TABLE, zoneparts, null, null, null, null, null);

        // We'll make an outer level array list for our zones
        JSONArray zonelist = new JSONArray();
        // On an empty table isAfterLast is true right away, so the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // We make a HashMap for each zone
            Map zone = new HashMap();
            zone.put(ID, cursor.getString(cursor.getColumnIndex(ID)));
            zone.put(ZONENAME, cursor.getString(cursor.getColumnIndex(ZONENAME)));
            zonelist.put(new JSONObject(zone));
            cursor.moveToNext();
        }
        cursor.close();     // close the cursor, don't need it for zones anymore

        // Now split out all the memories...
        String[] memoryparts = {ID, MEMORYZONE, MEMORYNAME, TRUSTEE, OUTFREQUENCY, REPEATERTYPE,
            OFFSETSIGN, OFFSETFREQ, PL, DCS, COLORCODE, GROUP, TIMESLOT, RPL, RDCS};

        cursor = db.query(MEM_TABLE, memoryparts, null, null, null, null, null);

        // We make a qrg offset object
        JSONArray qrgobjectlist = new JSONArray();

        Map qrg = new HashMap();
        // The offset is written as a string, and textRestore reads it back with getInt, which
        // converts a numeric string.
        qrg.put("qrg", String.valueOf(ListResults.QRGOffset));
        qrgobjectlist.put(new JSONObject(qrg));

        // We'll make an outer level array list for our memories
        JSONArray memorylist = new JSONArray();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // We make a HashMap for each memory
            Map memory = new HashMap();
            // Gives at least one and at most five decimals, e.g. 147 -> "147.0", 146.52 ->
            // "146.52", 146.123456 -> "146.12346", with a decimal point in every locale.
            DecimalFormat dform = new DecimalFormat("##0.0####", DecimalFormatSymbols.getInstance(Locale.US));
            memory.put(ID, cursor.getString(cursor.getColumnIndex(ID)));
            memory.put(MEMORYZONE, cursor.getString(cursor.getColumnIndex(MEMORYZONE)));
            memory.put(MEMORYNAME, cursor.getString(cursor.getColumnIndex(MEMORYNAME)));
            memory.put(TRUSTEE, cursor.getString(cursor.getColumnIndex(TRUSTEE)));
            memory.put(OUTFREQUENCY, dform.format(cursor.getDouble(cursor.getColumnIndex(OUTFREQUENCY))));
            memory.put(REPEATERTYPE, cursor.getString(cursor.getColumnIndex(REPEATERTYPE)));
            memory.put(OFFSETSIGN, cursor.getString(cursor.getColumnIndex(OFFSETSIGN)));
            memory.put(OFFSETFREQ, cursor.getString(cursor.getColumnIndex(OFFSETFREQ)));
            memory.put(PL, cursor.getString(cursor.getColumnIndex(PL)));
            memory.put(DCS, cursor.getString(cursor.getColumnIndex(DCS)));
            // If this fails, the entry is written without rpl and rdcs instead of ending the
            // export.
            try {
                memory.put(RPL, cursor.getString(cursor.getColumnIndex(RPL)));
                memory.put(RDCS, cursor.getString(cursor.getColumnIndex(RDCS)));
            } catch (Exception e) {
                Log.d("RFINDER_MEM", "NOT upgraded memory");
            }
            memory.put(COLORCODE, cursor.getString(cursor.getColumnIndex(COLORCODE)));
            memory.put(GROUP, cursor.getString(cursor.getColumnIndex(GROUP)));
            memory.put(TIMESLOT, cursor.getString(cursor.getColumnIndex(TIMESLOT)));
            memorylist.put(new JSONObject(memory));
            cursor.moveToNext();
        }

        cursor.close();

        // The outer level is a HashMap, not a JSONArray
        Map amaps = new HashMap();
        amaps.put("zones", zonelist);
        amaps.put("memories", memorylist);
        amaps.put("qrgoffset", qrgobjectlist);

        // return the jumble of it all in JSON format
        return new JSONObject(amaps).toString();
    }

    /**
     * Replaces both tables with the JSON content. Exported _id values are kept, so each memory's
     * zone number still matches its zone row. Returns false, with the old tables kept, when the
     * content can't be restored whole.
     */
    public boolean textRestore(String jsonmemories, SQLiteDatabase db) {

        // Delete the old tables, in one transaction with the restore
        db.beginTransaction();
        String dropZoneTable = "DROP TABLE IF EXISTS " + ZONE_TABLE;
        String dropMemTable = "DROP TABLE IF EXISTS " + MEM_TABLE;

        db.execSQL(dropMemTable);
        db.execSQL(dropZoneTable);

        // Create the new tables
        String createMemoryTable =
                "CREATE TABLE " + MEM_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        MEMORYZONE + " INTEGER, " +
                        MEMORYNAME + " TEXT, " +
                        TRUSTEE + " TEXT, " +
                        OUTFREQUENCY + " REAL, " +
                        REPEATERTYPE + " TEXT, " +
                        OFFSETSIGN + " TEXT, " +
                        OFFSETFREQ + " REAL, " +
                        PL + " REAL, " +
                        DCS + " INTEGER, " +
                        COLORCODE + " INTEGER, " +
                        GROUP + " INTEGER, " +
                        TIMESLOT + " INTEGER, " +
                        RPL + " REAL, " +
                        RDCS + " INTEGER);";

        String createZoneTable =
                "CREATE TABLE " + ZONE_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ZONENAME + " TEXT);";

        //Now go about restoring the content of the zones and memory tables
        try {
            JSONObject jsonObject = new JSONObject(jsonmemories);

            // create the two tables
            db.execSQL(createMemoryTable);
            db.execSQL(createZoneTable);

            try {
                // If there is no saved offset, ListResults.QRGOffset keeps its current value.
                ListResults.QRGOffset = jsonObject.getJSONArray("qrgoffset").getJSONObject(0).getInt("qrg");
            } catch (org.json.JSONException e) {
                Log.d("RFINDER_MEMORY", "No QRG Offset Saved");
            }

            // Deal with the zones...
            JSONArray zonesetArray = jsonObject.getJSONArray("zones");
            ContentValues values;
            for (int i = 0; i < zonesetArray.length(); i++) {
                JSONObject zoneObject = zonesetArray.getJSONObject(i);
                // We have what we need to rebuild the zone, the _id value and the description
                values = new ContentValues();
                // Keeping the exported _id keeps the memories' zone references valid.
                values.put(ID, zoneObject.getString(ID));
                values.put(ZONENAME, zoneObject.getString(ZONENAME));
                db.insert(ZONE_TABLE, null, values);  // insert into the zones table db
            }

            // Now deal with the memories
            JSONArray memoriesArray = jsonObject.getJSONArray("memories");
            // A JSONException on any entry, such as a missing key, ends the restore there and
            // rolls it back.
            for (int i=0; i<memoriesArray.length(); i++) {
                JSONObject memoryObject = memoriesArray.getJSONObject(i);
                // We have to fill in the entire set of values as there are numeric types
                values = new ContentValues();
                values.put(ID, memoryObject.getInt(ID));
                values.put(MEMORYZONE, memoryObject.getInt(MEMORYZONE));
                values.put(MEMORYNAME, memoryObject.getString(MEMORYNAME));
                values.put(TRUSTEE, memoryObject.getString(TRUSTEE));
                values.put(OUTFREQUENCY, memoryObject.getDouble(OUTFREQUENCY));
                values.put(REPEATERTYPE, memoryObject.getString(REPEATERTYPE));
                values.put(OFFSETSIGN, memoryObject.getString(OFFSETSIGN));
                values.put(OFFSETFREQ, memoryObject.getDouble(OFFSETFREQ));
                values.put(PL, memoryObject.getDouble(PL));
                values.put(DCS, memoryObject.getInt(DCS));
                // Exports without rpl or rdcs restore with those columns left null.
                try {
                    values.put(RPL, memoryObject.getDouble(RPL));
                    values.put(RDCS, memoryObject.getInt(RDCS));
                } catch (Exception e) {
                    Log.d("RFINDER_MEM","NOT upgraded memory");
                }
                values.put(COLORCODE, memoryObject.getInt(COLORCODE));
                values.put(GROUP, memoryObject.getInt(GROUP));
                values.put(TIMESLOT, memoryObject.getInt(TIMESLOT));

                db.insert(MEM_TABLE, null, values); // create the memory at the end of our list
            }
            db.setTransactionSuccessful();
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // returns an array of repeaters in the current zone
    public RepeaterData[] getCurrentZone() {
        RepeaterData[] repeaters = null;
        SQLiteDatabase db;
        // Bound as text, but the INTEGER affinity of the zone column makes "3" match 3.
        String zoneNumber = ListResults.memCurrentZone + "";

        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM memories WHERE zone = ?", new String[]{zoneNumber});
            // An empty zone gives an empty array. Null is returned only when the query throws
            // SQLException.
            int ncount = cursor.getCount();
            repeaters = new RepeaterData[ncount];  // create an array of RepeaterData
            for (int i=0; i < ncount; i++) {
                cursor.moveToPosition(i);
                repeaters[i] = new RepeaterData();
                repeaters[i].TRUSTEE = cursor.getString(cursor.getColumnIndex(TRUSTEE));
                repeaters[i].DESCRIPTION = cursor.getString(cursor.getColumnIndex(MEMORYNAME));
                repeaters[i].OUTFREQUENCY = cursor.getDouble(cursor.getColumnIndex(OUTFREQUENCY));
                repeaters[i].OFFSETSIGN = cursor.getString(cursor.getColumnIndex(OFFSETSIGN));
                // A null offset sign becomes "" so callers can compare it without a null check.
                if (repeaters[i].OFFSETSIGN == null) {
                    repeaters[i].OFFSETSIGN = "";
                }
                repeaters[i].OFFSETFREQ = cursor.getDouble(cursor.getColumnIndex(OFFSETFREQ));
                repeaters[i].REPEATERTYPE = cursor.getString(cursor.getColumnIndex(REPEATERTYPE));
                repeaters[i].COLORCODE = cursor.getInt(cursor.getColumnIndex(COLORCODE));
                repeaters[i].GROUP_ID = cursor.getInt(cursor.getColumnIndex(GROUP));
                repeaters[i].TIMESLOT = cursor.getInt(cursor.getColumnIndex(TIMESLOT));
                repeaters[i].PL = cursor.getDouble(cursor.getColumnIndex(PL));
                repeaters[i].DCS = cursor.getInt(cursor.getColumnIndex(DCS));
                // NULL rpl or rdcs values from older rows are read as 0.
                repeaters[i].RPL = cursor.getDouble(cursor.getColumnIndex(RPL));
                repeaters[i].RDCS = cursor.getInt(cursor.getColumnIndex(RDCS));
            }

        } catch (SQLException e) {
            Log.d("RFINDER_MEMORIES", e.getMessage());
        }

        return repeaters;
    }

    // returns the name of the requested zone
    public String zoneName(int requestedzone) {
        String currZone = requestedzone + "";
        String zone = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM zones WHERE _id  = ?", new String[]{currZone});

            // _id is unique, so at most one row matches. The result is null when no zone has that
            // id.
            for (int i=0;i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                zone = cursor.getString(cursor.getColumnIndex(ZONENAME));
            }
        } catch (SQLException e) {
            Log.d("RFINDER_MEMORIES", e.getMessage());
        }

        return zone;
    }

    /**
     * Removes the zone row and every memory in that zone. The id is an int, so only digits go into
     * the SQL.
     */
    public void deleteZone(int id_requested) {
        String delStmt = "DELETE FROM memories WHERE zone = " + id_requested;
        String delZoneStmt = " DELETE FROM zones WHERE _id = " + id_requested;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.execSQL(delZoneStmt);
            db.execSQL(delStmt);
        } catch (SQLException e) {
            Log.d("RFINDER_SQL", e.getMessage());
        }

    }

}
