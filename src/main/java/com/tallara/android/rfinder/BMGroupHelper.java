/*
 * SQLite helper for a database with three tables: categories, groups and static groups, each keyed
 * by an autoincrement _id. onCreate builds all three on first open. onUpgrade runs when
 * DATABASE_VERSION is higher than the stored version, and it drops and rebuilds every table,
 * discarding all rows. initialize does the same reset on request for a database the caller passes
 * in.
 */
package com.tallara.android.rfinder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BMGroupHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "brandmeister.db";

    public static final String CAT_TABLE = "categories";
    public static final String CAT_PREFIX = "prefix";
    public static final String CAT_ID = "category_id";
    public static final String CAT_DESC = "description";

    public static final String GRP_TABLE = "groups";
    public static final String GRP_ID = "group_id";
    public static final String GRP_CATEGORY = "category";
    public static final String GRP_NAME = "group_name";

    public static final String BM_STATIC_GRP_TABLE = "bm_static_groups";
    public static final String STATIC_GRP_NUM = "bm_static_group_talkgroup";
    public static final String STATIC_GRP_DESCRIPTION = "bm_static_group_description";
    /**
     * The column name is spelled as it stands; queries must use this constant, not a corrected
     * spelling.
     */
    public static final String STATIC_GRP_TIMESLOT = "bm_satic_group_timeslot";
    public static final String STATIC_GRP_DMR_ID = "bm_static_group_dmr_id";

    public static final String ID = "_id";
    /**
     * Raising this number makes onUpgrade run on next open, which empties all three tables.
     */
    public static final int DATABASE_VERSION = 5;

    public BMGroupHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each categories row holds a prefix and a category id as integers, plus a text
        // description.
        db.execSQL("CREATE TABLE " + CAT_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CAT_PREFIX + " INTEGER, " + CAT_ID + " INTEGER, " + CAT_DESC + " TEXT);"
        );

        // group_id is the group's own number and category holds an integer, separate from the _id
        // row key.
        db.execSQL("CREATE TABLE " + GRP_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GRP_ID + " INTEGER, " + GRP_NAME + " TEXT, " + GRP_CATEGORY + " INTEGER);"
        );

        // Each static group row holds a talkgroup number, a description, a timeslot and a DMR id.
        db.execSQL("CREATE TABLE " + BM_STATIC_GRP_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                STATIC_GRP_NUM + " INTEGER, " + STATIC_GRP_DESCRIPTION + " TEXT, " + STATIC_GRP_TIMESLOT + " INTEGER, " + STATIC_GRP_DMR_ID + " INTEGER);"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the drop succeed even when a table is missing, so an upgrade from any
        // older version ends with the same schema.
        db.execSQL("DROP TABLE IF EXISTS " + CAT_TABLE);
        db.execSQL("CREATE TABLE " + CAT_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CAT_PREFIX + " INTEGER, " + CAT_ID + " INTEGER, " + CAT_DESC + " TEXT);"
        );

        db.execSQL("DROP TABLE IF EXISTS " + GRP_TABLE);
        db.execSQL("CREATE TABLE " + GRP_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GRP_ID + " INTEGER, " + GRP_NAME + " TEXT, " + GRP_CATEGORY + " INTEGER);"
        );

        db.execSQL("DROP TABLE IF EXISTS " + BM_STATIC_GRP_TABLE);
        db.execSQL("CREATE TABLE " + BM_STATIC_GRP_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                STATIC_GRP_NUM + " INTEGER, " + STATIC_GRP_DESCRIPTION + " TEXT, " + STATIC_GRP_TIMESLOT + " INTEGER, " + STATIC_GRP_DMR_ID + " INTEGER);"
        );

    }

    /**
     * Same statements as onUpgrade; the caller must pass a writable database, and every stored row
     * is lost.
     */
    public void initialize(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS " + CAT_TABLE);
        db.execSQL("CREATE TABLE " + CAT_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CAT_PREFIX + " INTEGER, " + CAT_ID + " INTEGER, " + CAT_DESC + " TEXT);"
        );

        db.execSQL("DROP TABLE IF EXISTS " + GRP_TABLE);
        db.execSQL("CREATE TABLE " + GRP_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                GRP_ID + " INTEGER, " + GRP_NAME + " TEXT, " + GRP_CATEGORY + " INTEGER);"
        );

        db.execSQL("DROP TABLE IF EXISTS " + BM_STATIC_GRP_TABLE);
        db.execSQL("CREATE TABLE " + BM_STATIC_GRP_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                STATIC_GRP_NUM + " INTEGER, " + STATIC_GRP_DESCRIPTION + " TEXT, " + STATIC_GRP_TIMESLOT + " INTEGER, " + STATIC_GRP_DMR_ID + " INTEGER);"
        );

    }
}
