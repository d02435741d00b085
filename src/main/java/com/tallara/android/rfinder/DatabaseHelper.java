/*
 * Stores amateur-radio repeater listings and app settings in a local SQLite database, and
 * bulk-loads pipe-delimited repeater lines into it on background threads. The constructor opens
 * the database, which runs onCreate or onUpgrade. It then uses a SharedPreferences flag to run a
 * one-time upgrade that adds the repeaterID column. repeaterInsert fills the repeaters table
 * through RepeaterInsertTask, and backloadInsert fills the backload table through
 * BackloadInsertTask. Both set the shared repeaterDB field before starting their task, and each
 * task parses every line, binds fields to a reused compiled statement, and inserts all rows in one
 * transaction.
 */
package com.tallara.android.rfinder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Array;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "repeaters.db";
	/**
	 * The version given to SQLiteOpenHelper; when an existing database has any other version,
	 * onUpgrade takes its drop-and-recreate path.
	 */
	public static final int DATABASE_VERSION = 47;

	/**
	 * Never passed to SQLiteOpenHelper, so the stored SQLite version stays 47; it is only the
	 * newVersion for the constructor's manual onUpgrade call and the value saved in preferences.
	 */
	public static final int DATABASE_VERSION_RID = 48;

	public static final String DATA_TABLE = "repeaters";

	public static final String ID = "_id";
	public static final String TRUSTEE = "trustee";	
	public static final String OUTFREQUENCY = "output_freq";
	public static final String RANGE = "range";
	public static final String CLUB = "club";

	public static final String DESCRIPTION = "descr";
	public static final String NOTES = "notes";
	public static final String LONGITUDE = "lng";
	public static final String LATITUDE = "lat";

	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String COUNTRY = "country";
	public static final String REPEATERTYPE = "rpt_type";
	
	public static final String OFFSETSIGN = "offset_sign";
	public static final String OFFSETFREQ = "offset_freq";
	public static final String PL = "pl";
	public static final String DCS = "dcs";

	public static final String DSTAR = "dstar";
	public static final String BAND = "band";
	public static final String IRLP = "irlp";
	public static final String ECHOLINK = "echolink";

	public static final String DISTANCE = "distance";
	public static final String UNITS = "units";

	/**
	 * Declared UNIQUE in both repeater tables, so with INSERT OR REPLACE a line whose document ID
	 * already exists replaces that row instead of adding a second one.
	 */
	public static final String DOC_ID = "docid";

    public static final String ALLSTAR = "allstar";
	public static final String CONNECTED = "connected";
	
	public static final String MAPLINK = "maplink";
	public static final String HAAT = "haat";
	public static final String GAIN = "gain";
	public static final String POWER = "power";
	public static final String SOURCE = "source";
    public static final String COLORCODE = "colorcode";
    /**
     * Added to tables built before this column existed by the ALTER statements in onUpgrade;
     * tables built by onCreate already have it.
     */
    public static final String REP_ID = "repeaterID";


	public static final String AUX_TABLE = "auxsettings";
	public static final String REFRESH = "refresh";
	public static final String TIMEOUT = "timeout";
	public static final String APRSFREQ = "aprsfreq";
	public static final String APRSPOST = "postaprs";
	public static final String USELOCATION = "uselocation";
	public static final String OPNAME = "opname";
	public static final String SSID = "ssid";
	public static final String REMOTESSID = "remotessid";
	public static final String IPADDRESSPI = "ipaddresspi";
	public static final String VOIP_ONLY = "voiponly";
	public static final String SHOWNAVTIP = "shownavtip";
	public static final String RETAIN = "retain";
	public static final String FBPOST = "fbpost";
	public static final String PREF_MODES = "searchmodes";
	public static final String SIMPLEX = "simplex";
	
	/**
	 * These defaults are written only once, into the single settings row that onCreate inserts.
	 */
	public static final Integer DEFAULT_REFRESH = 5;
	public static final Integer DEFAULT_TIMEOUT = 45;
	public static final Integer DEFAULT_APRSFREQ = 0;
	public static final Integer DEFAULT_APRSPOST = 1;
	public static final Integer DEFAULT_USELOCATION = 1;
	public static final String DEFAULT_OPNAME = "";
	public static final Integer DEFAULT_SSID = 15;
	public static final Integer DEFAULT_REMOTESSID = 14;
	public static final String DEFAULT_IPADDRESSPI = "192.168.73.88";
	public static final Integer DEFAULT_SHOWNAVTIP = 1;
	public static final Integer DEFAULT_RETAIN = 0;             // Default is NO
	public static final Integer DEFAULT_FBPOST = 1;

	public static final String DEFAULT_MODES = "10101000";
	public static final Integer DEFAULT_SIMPLEX = 0;
	
	/**
	 * Settings table; VOIP_ONLY gets no default in onCreate, so it starts as NULL.
	 */
	private static final String AUX_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + AUX_TABLE + " (" +
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					REFRESH + " INTEGER, " +
					TIMEOUT + " INTEGER, " +
					APRSFREQ + " INTEGER, " +
					APRSPOST + " INTEGER, " +
					USELOCATION + " INTEGER, " +
					OPNAME + " TEXT, " +
					SSID + " INTEGER, " +
					REMOTESSID + " INTEGER, " +
					IPADDRESSPI + " TEXT, " +
					VOIP_ONLY + " INTEGER, " +
					SHOWNAVTIP + " INTEGER, " +
					RETAIN + " INTEGER, " +
					FBPOST + " INTEGER, " +
					PREF_MODES + " TEXT, " +
					SIMPLEX + " INTEGER" +
					")";

	private static final String AUX_TABLE_DELETE = "DROP TABLE IF EXISTS " + AUX_TABLE;
	
	private static final String DATA_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + DATA_TABLE + " (" +
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					TRUSTEE + " TEXT, " +
					OUTFREQUENCY + " REAL, " +
					CLUB + " TEXT, " +
					DESCRIPTION + " TEXT, " +
					NOTES + " TEXT, " +
					LONGITUDE + " REAL, " +
					LATITUDE + " REAL, " +
					CITY + " TEXT, " +
					STATE + " TEXT, " +
					COUNTRY + " TEXT, " +
					REPEATERTYPE + " TEXT, " +
					OFFSETSIGN + " TEXT, " +
					OFFSETFREQ + " REAL, " +
					RANGE + " REAL, " +
					PL + " REAL, " +
					DCS + " INTEGER, " +
					DSTAR + " TEXT, " +
					BAND + " TEXT, " +
					IRLP + " INTEGER, " +
					ECHOLINK + " INTEGER, " +
					DISTANCE + " REAL, " +
					UNITS + " TEXT, " +
					DOC_ID + " TEXT UNIQUE, " +
					ALLSTAR + " INTEGER, " +
					CONNECTED + " TEXT, " +
					MAPLINK + " TEXT, " +
					HAAT + " INTEGER, " +
					GAIN + " REAL, " +
					POWER + " REAL, " +
					SOURCE + " TEXT, " +
					COLORCODE + " INTEGER, " +
					REP_ID + " INTEGER" +
					")";

	private static final String DATA_TABLE_DELETE =	"DROP TABLE IF EXISTS " + DATA_TABLE;

    public static final String BACK_TABLE = "backload";
	/**
	 * Same columns as the repeaters table, so both insert statements can list the same columns in
	 * the same order.
	 */
	private static final String BACK_TABLE_CREATE =
			"CREATE TABLE IF NOT EXISTS " + BACK_TABLE + " (" +
					ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					TRUSTEE + " TEXT, " +
					OUTFREQUENCY + " REAL, " +
					CLUB + " TEXT, " +
					DESCRIPTION + " TEXT, " +
					NOTES + " TEXT, " +
					LONGITUDE + " REAL, " +
					LATITUDE + " REAL, " +
					CITY + " TEXT, " +
					STATE + " TEXT, " +
					COUNTRY + " TEXT, " +
					REPEATERTYPE + " TEXT, " +
					OFFSETSIGN + " TEXT, " +
					OFFSETFREQ + " REAL, " +
					RANGE + " REAL, " +
					PL + " REAL, " +
					DCS + " INTEGER, " +
					DSTAR + " TEXT, " +
					BAND + " TEXT, " +
					IRLP + " INTEGER, " +
					ECHOLINK + " INTEGER, " +
					DISTANCE + " REAL, " +
					UNITS + " TEXT, " +
					DOC_ID + " TEXT UNIQUE, " +
					ALLSTAR + " INTEGER, " +
					CONNECTED + " TEXT, " +
					MAPLINK + " TEXT, " +
					HAAT + " INTEGER, " +
					GAIN + " REAL, " +
					POWER + " REAL, " +
					SOURCE + " TEXT, " +
					COLORCODE + " INTEGER, " +
					REP_ID + " INTEGER" +
					")";
    private static final String BACK_TABLE_DELETE = "DROP TABLE IF EXISTS " + BACK_TABLE;
    /**
     * Parameter n binds the nth listed column, for example 1 trustee, 14 pl, 15 dcs, 26 docid, 29
     * dstar and 30 repeaterID; the tasks rely on this order.
     */
    private static final String BACK_TABLE_INSERT =
		"INSERT OR REPLACE INTO " + BACK_TABLE +
		" (" + TRUSTEE + ", " + OUTFREQUENCY + ", " + CITY + ", " +
		STATE + ", " + COUNTRY + ", " + LATITUDE + ", " +
		LONGITUDE +	", " + CLUB + ", " + DESCRIPTION + ", " + NOTES +
		", " + RANGE + ", " +	OFFSETSIGN + ", " +
		OFFSETFREQ + ", " + PL + ", " + DCS + ", " +
		REPEATERTYPE + ", " + BAND + ", " + IRLP + ", " +
		ECHOLINK + ", " + MAPLINK + ", " + HAAT + ", " + GAIN + ", " + POWER + ", " + SOURCE + ", " + COLORCODE + ", " +
        DOC_ID + ", " +	CONNECTED + ", " + ALLSTAR + ", " + DSTAR + ", " + REP_ID +
		") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Same column and parameter order as BACK_TABLE_INSERT, aimed at the repeaters table.
     */
    private static final String DATA_TABLE_INSERT =
            "INSERT OR REPLACE INTO " + DATA_TABLE +
            " (" + TRUSTEE + ", " + OUTFREQUENCY + ", " + CITY + ", " +
            STATE + ", " + COUNTRY + ", " + LATITUDE + ", " +
            LONGITUDE +	", " + CLUB + ", " + DESCRIPTION + ", " + NOTES +
            ", " + RANGE + ", " +	OFFSETSIGN + ", " +
            OFFSETFREQ + ", " + PL + ", " + DCS + ", " +
            REPEATERTYPE + ", " + BAND + ", " + IRLP + ", " +
            ECHOLINK + ", " + MAPLINK + ", " + HAAT + ", " + GAIN + ", " + POWER + ", " + SOURCE + ", " + COLORCODE + ", " +
            DOC_ID + ", " +	CONNECTED + ", " + ALLSTAR + ", " + DSTAR + ", " + REP_ID +
            ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Inserts lines of at least 29 pipe-separated fields into the repeaters table; repeaterDB must
     * be set before execute, as repeaterInsert does.
     */
    class RepeaterInsertTask extends AsyncTask<String[], Integer, Long> {
        /**
         * Returned on every completed run; doInBackground has no other result.
         */
        private static final long UPDATE_COMPLETE = 0;

		/**
		 * Initialized when the task is constructed, so the helper's context must be an Activity or
		 * the cast throws; a layout without this view leaves it null, which both callbacks check.
		 */
		ProgressBar progressCalc =
				(ProgressBar) ((Activity)c).findViewById(R.id.progressCalc);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressCalc != null) {
				progressCalc.setVisibility(View.VISIBLE);
			}
        }

		@Override
		protected Long doInBackground(String[]... sArray) {
			String[] lineArray = sArray[0];

            // Compiled once and reused for every line, so each line must reset its bindings first.
            SQLiteStatement stmt = repeaterDB.compileStatement(insertRepeaterTable);

			ContentValues values = new ContentValues();

			// All lines go into one transaction, so their rows are committed together at the end.
			repeaterDB.beginTransaction();

			for (String thisLine : lineArray) {

				// The -1 limit keeps trailing empty fields, so "a|b||" gives 4 items instead of 2,
				// and lines ending in blank fields still pass the length check.
				String[] items = thisLine.split("\\|", -1);
				// Fields up to 28 are read below, so a shorter (e.g. truncated) line is skipped.
				if (Array.getLength(items) < 29) {
					continue;
				}

				// Resets every parameter to NULL, so a field skipped on this line does not keep
				// the previous line's value.
				stmt.clearBindings();

				try {
					// Field 0 becomes repeaterID; non-numeric text such as an empty string leaves
					// it NULL.
					stmt.bindLong(30, Long.valueOf(items[0]));
				} catch (NumberFormatException nfe) {
				}


				stmt.bindString(1, items[1]);		// CALLSIGN
				// The parsed value is thrown away and the parse only checks the text; valid text
				// is bound as a string and stored as a number through the column's REAL affinity,
				// while text such as "" or "abc" leaves the column NULL.
				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[2]);
					stmt.bindString(2, items[2]);   // OUTPUT FREQUENCY
				} catch (NumberFormatException nfe) {
				}

				stmt.bindString(3, items[3]);		// CITY
                stmt.bindString(4, items[4]);       // STATE
                stmt.bindString(5, items[5]);		// COUNTRY
				// Latitude and longitude are bound without a numeric check, so non-numeric text is
				// kept as text.
				stmt.bindString(6, items[6]);		// LATITUDE
				stmt.bindString(7, items[7]);		// LONGITUDE
				stmt.bindString(8, items[8]);		// CLUBNAME
				stmt.bindString(9, items[9]);		// DESCRIPTION
				stmt.bindString(10, items[10]);		// NOTES
				
				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[11]);
					stmt.bindString(11, items[11]);	// RANGE
				} catch (NumberFormatException nfe) { 
				}
				
				stmt.bindString(12, items[12]);		// OFFSET SIGN
				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[13]);
					stmt.bindString(13, items[13]);	// OFFSET FREQUENCY
				} catch (NumberFormatException nfe) { 
				}
				
				// PL and DCS are bound below, only for non-DSTAR repeaters
				
				stmt.bindString(16, items[16]);		// REPEATER TYPE
				
				stmt.bindString(17, items[17]);		// BAND

				try {
					@SuppressWarnings("unused")
					Integer itemp = Integer.valueOf(items[18]);
					stmt.bindString(18, items[18]);    // IRLP
				} catch (NumberFormatException nfe) { 
				}

				try {
					@SuppressWarnings("unused")
					Integer itemp = Integer.valueOf(items[19]);
					stmt.bindString(19, items[19]);    // ECHOLINK
				} catch (NumberFormatException nfe) { 
				}

				stmt.bindString(20, items[20]);		// MAPLINK
				
				try {
					@SuppressWarnings("unused")
					Integer itemp = Integer.valueOf(items[21]);
					stmt.bindString(21, items[21]);    // HAAT
				} catch (NumberFormatException nfe) { 
				}
					
				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[22]);
					stmt.bindString(22, items[22]);	// GAIN
				} catch (NumberFormatException nfe) { 
				}
				
				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[23]);
					stmt.bindString(23, items[23]);	// POWER
				} catch (NumberFormatException nfe) { 
				}
				
				// Field 24 is skipped here, so from this point on the parameter number is one less
				// than the field index: source 25→24, color code 26→25, document ID 27→26,
				// connected 28→27.
				stmt.bindString(24, items[25]);		// SOURCE

				try {
					@SuppressWarnings("unused")
					Integer itemp = Integer.valueOf(items[26]);
					stmt.bindString(25, items[26]);	// ColorCode
				} catch (NumberFormatException nfe) {
				}

				// Two lines with the same document ID give one row, holding the later line's
				// values.
				stmt.bindString(26, items[27]);		// Document ID

				// Whitespace-only text trims to empty and binds ""; other text is bound untrimmed,
				// so " X " is stored with its spaces.
				String connectedStr = items[28].trim();					// CONNECTED value
				if (!connectedStr.equalsIgnoreCase("")) {
					stmt.bindString(27, items[28]);
				} else {
					stmt.bindString(27, "");
				}

				// Derives the AllStar node from the notes: for notes "AllStar: 2345", substring
				// from index 9 gives "2345".
				String toDisplay = "*";
				connectedStr = items[10].toString();
				if (!connectedStr.equals("")) {
					if(connectedStr.indexOf("AllStar:") >= 0) {
						toDisplay = connectedStr.substring(9, connectedStr.length());
					}
				}
				// The default "*" never parses, so AllStar stays NULL unless the notes held a
				// whole number after the prefix.
				try {
					@SuppressWarnings("unused")
					int aDupInt = Integer.valueOf(toDisplay).intValue();
					stmt.bindString(28, toDisplay);
				} catch (NumberFormatException nfe) {
				}

				// Notes containing "(DSTAR)" mark the row "DSTAR" and leave PL and DCS NULL; all
				// other rows get an empty dstar value and checked PL/DCS values.
				if (items[10].toString().indexOf("(DSTAR)") >= 0) {
					stmt.bindString(29, "DSTAR");
				} else {
				    // PL Tone and DCS code values only for non-DSTAR repeaters
				    try {
					    @SuppressWarnings("unused")
					    Double ftemp = Double.valueOf(items[14]);
					    stmt.bindString(14, items[14]);	// PL Tone
                    } catch (NumberFormatException nfe) {
					}

					try {
						@SuppressWarnings("unused")
						Double ftemp = Double.valueOf(items[15]);
						stmt.bindString(15, items[15]);	// DCS Code
                    } catch (NumberFormatException nfe) {
                    }

					stmt.bindString(29, "");
				}

                // With OR REPLACE, a duplicate document ID deletes the old row and inserts a new
                // one rather than failing.
                stmt.executeInsert();
			}
            // Marking success before endTransaction commits every inserted line; endTransaction
            // without it would roll them all back.
            repeaterDB.setTransactionSuccessful();
            repeaterDB.endTransaction();

			return UPDATE_COMPLETE;
		}

        @Override
        protected void onPostExecute(Long result) {

            // Runs on the UI thread after the commit, so listeners of the broadcast see the
            // finished table.
            super.onPostExecute(result);

			if (progressCalc != null) {
				progressCalc.setVisibility(View.GONE);
			}

			LocalBroadcastManager.getInstance(c).sendBroadcast(new
					Intent("com.tallara.rfinder.repeaterUpdateDone"));
        }
	}   // End RepeaterInsertTask


    /**
     * Inserts lines of at least 27 pipe-separated fields into the backload table, showing a modal
     * progress dialog; repeaterDB must be set before execute, as backloadInsert does.
     */
    class BackloadInsertTask extends AsyncTask<String[], Integer, Long> {
        private Context theContext;
        ProgressDialog pb;

        private static final long UPDATE_COMPLETE = 0;
        BackloadInsertTask() {
            theContext = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable and uses a maximum of 100 until the first progress update replaces it
            // with the line count.
            pb = new ProgressDialog(c);
            pb.setMessage(c.getString(R.string.loading_continent));
            pb.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pb.setIndeterminate(false);
            pb.setCancelable(false);
            pb.setMax(100);
            pb.setProgress(0);
            pb.show();
        }

        @Override
        protected Long doInBackground(String[]... sArray) {
            String[] lineArray = sArray[0];

            // Compiled once and reused per line, with bindings cleared for each line.
            SQLiteStatement stmt = repeaterDB.compileStatement(insertBackloadTable);

            repeaterDB.beginTransaction();

            // Publish progress roughly every 5% of the lines
            double updateNumber = (double) lineArray.length * 0.05;
            // Line index of the last progress report; reports are made from the insert loop only.
            double first = 0;
            for (int i = 0;  i < lineArray.length; i++) {
                String[] items = lineArray[i].split("\\|", -1);

                // Fields up to 26 are read below, so a shorter (e.g. truncated) line is skipped.
                if (Array.getLength(items) < 27) {
					continue;
				}
                stmt.clearBindings();

                try {
                    // Field 0 becomes repeaterID; non-numeric text leaves it NULL.
                    long rid = Long.valueOf(items[0]).longValue();
                    stmt.bindLong(30, rid);
                } catch (NumberFormatException nfe) {
                }

                stmt.bindString(1, items[1]);		// CALLSIGN
				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[2]);
					stmt.bindString(2, items[2]);   // OUTPUT FREQUENCY
                } catch (NumberFormatException nfe) {
                }

                stmt.bindString(3, items[3]);       // CITY
				stmt.bindString(4, items[4]);       // STATE
                stmt.bindString(5, items[5]);		// COUNTRY
                stmt.bindString(6, items[6]);		// LATITUDE
                stmt.bindString(7, items[7]);		// LONGITUDE
                stmt.bindString(8, items[8]);		// CLUBNAME
                stmt.bindString(9, items[9]);		   // DESCRIPTION
                stmt.bindString(10, items[10]);		// NOTES

				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[11]);
					stmt.bindString(11, items[11]);	// RANGE
                } catch (NumberFormatException nfe) {
                }

				stmt.bindString(12, items[12]);		// OFFSET SIGN
				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[13]);
					stmt.bindString(13, items[13]);	// OFFSET FREQUENCY
                } catch (NumberFormatException nfe) {
                }

                // PL and DCS are bound below, only for non-DSTAR repeaters

                stmt.bindString(16, items[16]);		    // REPEATER TYPE
                stmt.bindString(17, items[17]);		// BAND
				try {
					@SuppressWarnings("unused")
					Integer itemp = Integer.valueOf(items[18]);
					stmt.bindString(18, items[18]);    // IRLP
                } catch (NumberFormatException nfe) {
                }
				try {
					@SuppressWarnings("unused")
					Integer itemp = Integer.valueOf(items[19]);
					stmt.bindString(19, items[19]);    // ECHOLINK
                } catch (NumberFormatException nfe) {
                }
                stmt.bindString(20, items[20]);		// MAPLINK

                try {
					@SuppressWarnings("unused")
					Integer itemp = Integer.valueOf(items[21]);
					stmt.bindString(21, items[21]);    // HAAT
                } catch (NumberFormatException nfe) {
                }

				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[22]);
					stmt.bindString(22, items[22]);	// GAIN
                } catch (NumberFormatException nfe) {
                }

				try {
					@SuppressWarnings("unused")
					Double ftemp = Double.valueOf(items[23]);
					stmt.bindString(23, items[23]);	// POWER
				} catch (NumberFormatException nfe) {
				}

                // In this format the document ID is field 26 and no color code is read, so that
                // column stays NULL and CONNECTED is always empty.
                stmt.bindString(24, items[25]);		// SOURCE
                stmt.bindString(26, items[26]);		// Document ID
				stmt.bindString(27, "");		    // CONNECTED

				String toDisplay = "*";
                String connected = items[10].toString();
				if (!connected.equals("")) {
					if(connected.indexOf("AllStar:") >= 0) {
						toDisplay = connected.substring(9, connected.length());
					}
				}
                try {
					@SuppressWarnings("unused")
					int aDupInt = Integer.valueOf(toDisplay).intValue();
                    stmt.bindString(28, toDisplay);
                } catch (NumberFormatException nfe) {
				}
		
                // Same DSTAR rule as the repeaters task: "(DSTAR)" in the notes skips PL and DCS.
                connected = items[10].toString();
				if (connected.indexOf("(DSTAR)") >= 0) {
					stmt.bindString(29, "DSTAR");
				} else {
					            
				    // PL Tone and DCS code values only for non-DSTAR repeaters
				    try {
					    @SuppressWarnings("unused")
					    Double ftemp = Double.valueOf(items[14]);
					    stmt.bindString(14, items[14]);	// PL Tone
                    } catch (NumberFormatException nfe) {
					}

					try {
						@SuppressWarnings("unused")
						Double ftemp = Double.valueOf(items[15]);
						stmt.bindString(15, items[15]);	// DCS Code
                    } catch (NumberFormatException nfe) {
                    }

					stmt.bindString(29, "");
				}
		
				stmt.executeInsert();

                // Reports after roughly every 5% of lines: with 1000 lines the step is 50, so
                // reports come at i = 51, 102, 153 and so on; the last lines may not be reported.
                if ((double) i > first + updateNumber) {
                    publishProgress(i, lineArray.length);
                    first = i;
                }
			}
           repeaterDB.setTransactionSuccessful();
           repeaterDB.endTransaction();

            return UPDATE_COMPLETE;
        }

        @Override
        protected void onProgressUpdate(Integer... result) {
            super.onProgressUpdate(result);

            // Shows, for example, "51 out of 1000 inserted"; the progress value is set before the
            // maximum is raised to the line count.
            pb.setMessage(result[0] + " out of " + result[1] + " inserted");
            pb.setProgress(result[0]);
            pb.setMax(result[1]);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            // The dialog closes only after the transaction has committed; the toast uses the
            // application context.
            pb.dismiss();

            CharSequence text = c.getString(R.string.backload_done_toast);
            Toast.makeText(c.getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }   // End BackloadInsertTask

    /**
     * Assigned by repeaterInsert and backloadInsert just before a task starts, and read by that
     * task's background thread.
     */
    private SQLiteDatabase repeaterDB;
    Context c;
    /**
     * Set in the constructor to the insert SQL that each task compiles.
     */
    private String insertRepeaterTable;
    private String insertBackloadTable;

	/**
	 * Opens the database, then runs the one-time repeaterID upgrade that is tracked in the
	 * "Database" preferences.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		this.c = context;           // Save the context to make available to inner classes
		insertRepeaterTable = DATA_TABLE_INSERT;
		insertBackloadTable = BACK_TABLE_INSERT;

		// A local variable, so the repeaterDB field stays unset here; opening the database runs
		// onCreate for a new file or onUpgrade when its version is not 47.
		SQLiteDatabase repeaterDB = getWritableDatabase();


        SharedPreferences versionPrefs = context.getSharedPreferences("Database", Context.MODE_PRIVATE);
        SharedPreferences.Editor dbPrefsEditor = versionPrefs.edit();

        int dbVersion = repeaterDB.getVersion();
        // Overwrites the SQLite version read above, so only the saved preference decides whether
        // the upgrade runs.
        dbVersion = versionPrefs.getInt("version", 0);

        // Because 0 never equals 48, this amounts to dbVersion == 0, which is true only until the
        // preference is saved; for example, the first run after install saves 48 and later runs
        // skip this block.
        if (dbVersion == 0 && dbVersion != DATABASE_VERSION_RID) {
            // Takes the ALTER path of onUpgrade; on a freshly created database the column already
            // exists, so the ALTER throws and is only logged.
            this.onUpgrade(repeaterDB, DATABASE_VERSION, DATABASE_VERSION_RID);
            dbPrefsEditor.putInt("version", DATABASE_VERSION_RID);
            dbPrefsEditor.apply();
        }

	}
	
	/**
	 * Creates all three tables and seeds the settings table with one row of defaults.
	 */
	@Override
	public void onCreate(SQLiteDatabase repeaterDB) {
		repeaterDB.execSQL(DATA_TABLE_CREATE);
		repeaterDB.execSQL(BACK_TABLE_CREATE);
		repeaterDB.execSQL(AUX_TABLE_CREATE);

		ContentValues aValues = new ContentValues();
		aValues.put(REFRESH, DEFAULT_REFRESH);
		aValues.put(TIMEOUT, DEFAULT_TIMEOUT);
		aValues.put(USELOCATION, DEFAULT_USELOCATION);
		aValues.put(APRSFREQ, DEFAULT_APRSFREQ);
		aValues.put(APRSPOST, DEFAULT_APRSPOST);
		aValues.put(OPNAME, DEFAULT_OPNAME);
		aValues.put(SSID, DEFAULT_SSID);
		aValues.put(REMOTESSID, DEFAULT_REMOTESSID);
		aValues.put(IPADDRESSPI, DEFAULT_IPADDRESSPI);
		aValues.put(SHOWNAVTIP, DEFAULT_SHOWNAVTIP);
		aValues.put(RETAIN, DEFAULT_RETAIN);
		aValues.put(FBPOST, DEFAULT_FBPOST);
		aValues.put(PREF_MODES, DEFAULT_MODES);
		aValues.put(SIMPLEX, DEFAULT_SIMPLEX);
		
	    // The only row in the settings table, since no other code here inserts into it.
	    repeaterDB.insert(AUX_TABLE, null, aValues);
	}
	
	/**
	 * Adds the repeaterID columns only when newVersion is 48; any other call drops and recreates
	 * all three tables, losing repeaters and resetting settings to defaults.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both ALTERs are in one try block, so if the first throws, the second is not attempted.
        if (newVersion == DATABASE_VERSION_RID) {
            try {
                db.execSQL("ALTER TABLE repeaters ADD COLUMN repeaterID INTEGER");
                db.execSQL("ALTER TABLE backload ADD COLUMN repeaterID INTEGER");
            } catch (Exception ce) {
                Log.d("RFINDER_DB","column already there");
            }
        } else {
            db.execSQL(DATA_TABLE_DELETE);
            db.execSQL(AUX_TABLE_DELETE);
            db.execSQL(BACK_TABLE_DELETE);
            onCreate(db);
        }
	}

    /**
     * Empties the backload table by dropping and recreating it; a null database does nothing.
     */
    public void backload_initialize(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL(BACK_TABLE_DELETE);
            db.execSQL(BACK_TABLE_CREATE);
        }
    }

    /**
     * Empties the repeaters table by dropping and recreating it; a null database does nothing.
     */
    public void initialize(SQLiteDatabase db) {
        if (db != null) {
            db.execSQL(DATA_TABLE_DELETE);
            db.execSQL(DATA_TABLE_CREATE);
        }
    }

    /**
     * Returns true at once, before any row is written; completion is signalled by the local
     * broadcast, and, as with any AsyncTask, this must be called on the main thread.
     */
    public boolean repeaterInsert(String[] lineArray) {
	    
	    repeaterDB = this.getWritableDatabase();

        new RepeaterInsertTask().execute(lineArray);

		return true;
	}

    /**
     * Returns true at once; the inserts finish later in the background, and the dialog and toast
     * report progress and completion.
     */
    public boolean backloadInsert(String[] lineArray) {

        repeaterDB = this.getWritableDatabase();

        new BackloadInsertTask().execute(lineArray);

        return true;
    }

}         // End of DatabaseHelper
