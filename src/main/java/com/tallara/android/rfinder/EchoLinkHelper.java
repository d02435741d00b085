/*
 * Creates and resets the SQLite database echocheckins.db, which holds a single table whose column
 * names are the constants here. SQLiteOpenHelper calls onCreate when the file is new and onUpgrade
 * when DATABASE_VERSION differs from the stored version. onUpgrade drops the table and rebuilds
 * it, so every stored row is lost on a version change. initialize does the same drop and rebuild
 * on a database the caller has already opened.
 */
package com.tallara.android.rfinder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EchoLinkHelper extends SQLiteOpenHelper {

  /**
   * Declared TEXT UNIQUE, so no two rows may share a docid.
   */
  public static final String DOC_ID="docid";

  public static final String COUNTRY="country";

  public static final String STATE="state";

  public static final String CITY="city";

  public static final String BAND="band";

  public static final String LONGITUDE="lng";

  public static final String LATITUDE="lat";

  public static final String REPEATERTYPE="rpt_type";

  public static final String ECHOLINK="echolink";

  public static final String DISTANCE="distance";

  public static final String UNITS="units";

  public static final String OFFSETSIGN="offset";

  public static final String OFFSETFREQ="offset_freq";

  public static final String OUTFREQUENCY="output_freq";

  public static final String RANGE="range";

  public static final String DESCRIPTION="descr";

  public static final String PL="pl";

  public static final String DCS="dcs";

  public static final String DSTAR="dstar";

  public static final String IRLP="irlp";

  public static final String NOTES="notes";

  public static final String TRUSTEE="trustee";

  public static final String CLUB="club";

  public static final String ALLSTAR="allstar";

  public static final String CONNECTED="connected";

  /**
   * Integer primary key with AUTOINCREMENT, named _id as Android's CursorAdapter requires of a
   * cursor.
   */
  public static final String ID = "_id";

  public static final String DATABASE_NAME = "echocheckins.db";

  public static final String DATA_TABLE = "echocheckins";

  /**
   * Raising this makes onUpgrade run on the next open, which discards all rows.
   */
  public static final int DATABASE_VERSION = 5;

  public EchoLinkHelper(Context ctxt) {

    super(ctxt, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public void onCreate(SQLiteDatabase db) {

    // Must list the same columns and types as the statement in initialize, since either one may
    // have built the table.
    String cmd = "CREATE TABLE " + DATA_TABLE +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+TRUSTEE+" TEXT, "
        +OUTFREQUENCY+" REAL, "+CLUB+" TEXT, "+DESCRIPTION+" TEXT, "+NOTES+" TEXT, "
        + LONGITUDE + " REAL, " + LATITUDE + " REAL, "+CITY+" TEXT, "
        +STATE+" TEXT, "+COUNTRY+" TEXT, "+REPEATERTYPE+" TEXT, "
        +OFFSETSIGN+" TEXT, "+OFFSETFREQ+" REAL, "
        +RANGE+" REAL, "+PL+" REAL, "+DCS+" INTEGER, "
        +DSTAR+" TEXT, "+BAND+" TEXT, "+IRLP+" INTEGER, "
        +ECHOLINK+" INTEGER, "+DISTANCE+" REAL, "
        +UNITS+" TEXT, "+DOC_ID+" TEXT UNIQUE, " + ALLSTAR + " INTEGER, "
        +CONNECTED+" TEXT);";
    db.execSQL(cmd);

  }

  public void onUpgrade(SQLiteDatabase db,int old, int newV) {
    db.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE);
    onCreate(db);
  }

  /**
   * Empties the table by dropping and recreating it; unlike onUpgrade, this runs whenever it is
   * called, regardless of version.
   */
  public void initialize(SQLiteDatabase db) {
    String cmd = "DROP TABLE IF EXISTS " + DATA_TABLE;
    db.execSQL(cmd);
    cmd = "CREATE TABLE " + DATA_TABLE +
        " ("+ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+TRUSTEE+" TEXT, "
        +OUTFREQUENCY+" REAL, "+CLUB+" TEXT, "+DESCRIPTION+" TEXT, "+NOTES+" TEXT, "
        + LONGITUDE + " REAL, " + LATITUDE + " REAL, "+CITY+" TEXT, "
        +STATE+" TEXT, "+COUNTRY+" TEXT, "+REPEATERTYPE+" TEXT, "
        +OFFSETSIGN+" TEXT, "+OFFSETFREQ+" REAL, "
        +RANGE+" REAL, "+PL+" REAL, "+DCS+" INTEGER, "
        +DSTAR+" TEXT, "+BAND+" TEXT, "+IRLP+" INTEGER, "
        +ECHOLINK+" INTEGER, "+DISTANCE+" REAL, "
        +UNITS+" TEXT, "+DOC_ID+" TEXT UNIQUE, " + ALLSTAR + " INTEGER, "
        +CONNECTED+" TEXT);";
    db.execSQL(cmd);

  }

}
