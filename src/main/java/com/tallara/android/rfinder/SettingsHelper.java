/*
 * Opens the SQLite database "settings.db" at schema version 12 and defines two tables, preferences
 * and registration, along with column names and defaults as constants. Both onCreate and onUpgrade
 * drop and recreate both tables, so any version change erases stored preferences and registration
 * data instead of migrating them. The preferences table is seeded with one row holding the default
 * radius, units and band string, with init set to "F"; the registration table starts empty.
 */
package com.tallara.android.rfinder;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SettingsHelper extends SQLiteOpenHelper {

    // Database name and version
    public static final String DATABASE_NAME = "settings.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database with a
     * lower stored version, which wipes both tables.
     */
    public static final int DATABASE_VERSION = 12;
    public static final String SETTINGS_TABLE = "preferences";
    public static final String REG_TABLE = "registration";

    // Settings table columns
    public static final String ID = BaseColumns._ID;
    public static final String PREF_UNITS = "searchunits";
    public static final String DEFAULT_UNITS = "Miles";
    public static final String PREF_RADIUS = "searchradius";
    public static final String DEFAULT_RADIUS = "60";
    public static final String PREF_BANDS = "searchbands";
    public static final String PREF_OVERRIDE = "override";
    public static final String DEFAULT_BANDS = "001010";
    public static final String REG_CALLSIGN = "callsign";

    public static final String REG_EMAIL = "email";
    public static final String REG_PASSWORD = "password";
    public static final String SEARCH_LAT = "search_lat";
    public static final String SEARCH_LON = "search_lon";
    public static final String HOME_LAT = "home_lat";
    public static final String HOME_LON = "home_lon";
    /**
     * Holds INIT_TRUE or INIT_FALSE ("T" or "F"); the seeded row starts with "F".
     */
    public static final String INITIALIZED = "init";
    public static final String INIT_TRUE = "T";
    public static final String INIT_FALSE = "F";

    public SettingsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createPreferencesDoc(db);
        resetRegistration(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        createPreferencesDoc(db);
        resetRegistration(db);
    }

    /**
     * Public, so callers can also clear registration outside creation and upgrade. It drops the
     * table with all its rows and recreates it with an autoincrement id.
     */
    public void resetRegistration(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + REG_TABLE);
        db.execSQL("CREATE TABLE " + REG_TABLE +
                " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                REG_CALLSIGN + " TEXT, " +
                REG_EMAIL + " TEXT, " +
                REG_PASSWORD + " TEXT" +
                ");");
    }

    private void createPreferencesDoc(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
        db.execSQL("CREATE TABLE " + SETTINGS_TABLE +
                " (" +
                ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PREF_RADIUS + " TEXT, " +
                PREF_UNITS + " TEXT, " +
                PREF_BANDS + " TEXT, " +
                SEARCH_LAT + " TEXT, " +
                SEARCH_LON + " TEXT, " +
                HOME_LAT + " TEXT, " +
                HOME_LON + " TEXT, " +
                PREF_OVERRIDE + " TEXT, " +
                INITIALIZED + " TEXT" +
                ");");

        // Inserts exactly one default row. The search and home coordinates and the override column
        // stay null until they are written elsewhere.
        ContentValues values = new ContentValues();
        values.put(PREF_RADIUS, DEFAULT_RADIUS);
        values.put(PREF_UNITS, DEFAULT_UNITS);
        values.put(PREF_BANDS, DEFAULT_BANDS);
        values.put(INITIALIZED, INIT_FALSE);
        db.insert(SETTINGS_TABLE, null, values);
    }
}
