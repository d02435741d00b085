package com.tallara.android.rfinder.roip.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tallara.android.rfinder.roip.RoIPOptionsActivity;

import java.util.Set;

/**
 * An implementation of SQLiteOpenHelper that creates the Server DB on the device.
 */
public class BMServerDbHelper extends SQLiteOpenHelper {
 
    /**
     * Raising this version runs onUpgrade, which drops the table and reloads it from the csv, so
     * every learned rank is reset to 0.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "ROIP_Servers.db";
 
    /**
     * Table name constants as well as column headings.
     */
    public static final String TABLE_NAME = "masters";

    public static final String COLUMN_NAME_SERVER_NAME = "server_name";
    public static final String COLUMN_NAME_IP = "ip_address";
    public static final String COLUMN_NAME_PASSWORD = "password";
    public static final String COLUMN_NAME_PORT = "port";
    public static final String COLUMN_NAME_NUMBER = "number";
    public static final String COLUMN_NAME_ODT = "odt";
    public static final String COLUMN_NAME_ID = "master_id";
    public static final String COLUMN_NAME_RANK = "rank";
    public static final String COLUMN_NAME_POSITION = "position";
 
    /**
     * Held for the helper's lifetime because onCreate needs a Context to read the csv, and
     * onCreate can run on any later open.
     */
    Context ctx;
    
    public BMServerDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }
 
    /**
     * All lookups and updates key on position, the server's index in BM_Server_List, not on
     * master_id. odt is never written by onCreate, so it stays NULL.
     */
    private static final String SQL_CREATE_ENTRIES =
        "CREATE TABLE " + TABLE_NAME + " (" +
        COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
    	COLUMN_NAME_IP + " TEXT," +
        COLUMN_NAME_PORT + " TEXT," +
        COLUMN_NAME_SERVER_NAME + " TEXT," +
        COLUMN_NAME_NUMBER + " TEXT," +
        COLUMN_NAME_PASSWORD + " TEXT," +
        COLUMN_NAME_ODT + " INTEGER," +
        COLUMN_NAME_RANK + " INTEGER," +
        COLUMN_NAME_POSITION + " INTEGER)";
 
    private static final String SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS " + TABLE_NAME;
 
    
    /**
     * Create the table if it doesn't exist, and load it with master list from csv.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    
        // load the server list from csv
        RoIPOptionsActivity.readBMcsv(ctx);
        
        // One row per entry in BM_Server_List. If the list is empty the table stays empty, and
        // findNextMasterPos then fails on its modulo.
        for (RoIPOptionsActivity.Server s : RoIPOptionsActivity.BM_Server_List) {
        	
        	ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_SERVER_NAME, s.getName());
            values.put(COLUMN_NAME_IP, s.getIP());
            values.put(COLUMN_NAME_PASSWORD, s.getPW());
            values.put(COLUMN_NAME_PORT, s.getPort());
            values.put(COLUMN_NAME_NUMBER, s.getNum());
            values.put(COLUMN_NAME_POSITION, s.getPosition());
            // Every server starts at rank 0, so until ranks diverge the rank DESC order among ties
            // is left to SQLite.
            values.put(COLUMN_NAME_RANK, 0);
            
            // Insert the new row, returning the primary key value of the new row
            db.insert(TABLE_NAME, null, values);
            
            Log.d("BMServerDB", "Inserting " + s.getName() + ", at position " + s.getPosition());
        }
        
        
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }
    
    /** Finds and return next Master to attempt after master in CurrMasterPos fails.
     * 
     * @param CurrMasterPos position of the master that failed
     * @param failedMasters positions that must not be selected
     * @return position of the next master to try
     */
    public int findNextMasterPos(int CurrMasterPos, Set<Integer> failedMasters){
    	
    	
		/** try to get current master's rank **/ 
		/** Gets the data repository in write mode **/
        SQLiteDatabase db = this.getWritableDatabase();
		        
    	// If no row matches CurrMasterPos, oldRank stays 0 and the update below changes no rows.
    	int oldRank = 0;
    	        	
    	String[] projection = { COLUMN_NAME_POSITION, COLUMN_NAME_RANK };
    	        
    	// Filter results for current master
    	String selection = COLUMN_NAME_POSITION + " = ?";
    	String[] selectionArgs = { Integer.toString(CurrMasterPos) };        
    	        
    	// Not really needed, as there should be exactly one row that match the query.
    	// if for some reason there isn't, we want to get the highest ranked matching.
    	String sortOrder = COLUMN_NAME_RANK + " DESC";
    	        
    	Cursor c = db.query(
    			TABLE_NAME,  // The table to query
    			projection,                               // The columns to return
    			selection,                                // The columns for the WHERE clause
    			selectionArgs,                            // The values for the WHERE clause
    			null,                                     // don't group the rows
       	        null,                                     // don't filter by row groups
       	        sortOrder                                 // The sort order
       	        );
		    	        
       	while (c.moveToNext()) {
       		int masterPos = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_POSITION));
       		int rank = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_RANK));
       		
       		Log.d("BMServerDB", "Searching for last failed attempt..." +
       				"Master in position: " + masterPos +
       				", has rank: " + rank);
       		
       		if ( masterPos == CurrMasterPos ) {
       			oldRank = rank;
       			
       			Log.d("BMServerDB", "Previous Master of failure in position: " + masterPos +
       	       				", has rank: " + oldRank);
       			break;
       		}
       	}
       	c.close();
		    
       	// Set the old entry's rank to 1 less than last
       	ContentValues values = new ContentValues();
       	// A failure lowers rank by one, e.g. 2 becomes 1. Rank has no floor, so repeated failures
       	// push it negative.
       	values.put(COLUMN_NAME_RANK, oldRank - 1);
		
       		
		// Which row to update, based on the position
		String whereClause = COLUMN_NAME_POSITION + " = ?";
		String[] whereArgs = { Integer.toString(CurrMasterPos) };
		
		// Updates every row with this position, so duplicate positions all drop together.
		db.update(
		    TABLE_NAME,
		    values,
		    whereClause,
		    whereArgs);
    			    			       		
    	        
       	// ***** Following find the next master, based on rank *******
       	c = db.query(
       			TABLE_NAME,  // The table to query
    			projection,                               // The columns to return
       			null,                                     // The columns for the WHERE clause
       			null,                                     // The values for the WHERE clause
       			null,                                     // don't group the rows
       			null,                                     // don't filter by row groups
       			sortOrder                                 // The sort order
       			);
    			    	        
       	// cursor to get the next master in the list.
       	// NOTE: this assumes that the position column has values coming from
       	// 0 - size -1, and represents the position in the arrayList
       	int nextMaster = (CurrMasterPos + 1) % c.getCount();
    			
       	// Rows arrive highest rank first, so the first row not in failedMasters is chosen. If
       	// every row is failed, the result is the next position by index: position 4 of 5 rows
       	// gives (4+1)%5 = 0. The table must hold at least one row, or the modulo throws.
       	while (c.moveToNext()) {
       		int masterPos = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_POSITION));
       		int rank = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_RANK));
   	        
       		// Get next master based on rank.
       		Log.d("BMServerDB", "Searching for next..." +
       				"Master in position: " + masterPos +
       				", has rank: " + rank);
       		
       		// set nextMaster only if not in failedMasters set.
       		if( !failedMasters.contains(masterPos) ) {
       			nextMaster = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_POSITION));
       			Log.d("BMServerDB", "selected next position by rank: " + nextMaster);
				    			   		
       			break;
   	        }
       	}
    
       	c.close();            			
       	db.close();
    	        
    	Log.d("BMServerDB", "returning position: " + nextMaster);
    	
    	return nextMaster;
    }
    
    
	/**
	 * Counterpart of the demotion in findNextMasterPos: a success raises rank by one, moving the
	 * server earlier in the rank DESC order.
	 */
	public void increaseRankOnSuccess(int currMaster){
		// increase by 1 the rank for current master. Rank is used to order the
		// next master list, and weights more successful server connect attempts
		// higher than less successful or failed connections
		Log.d("BMServerDB", "Increase rank called on master in position: " + currMaster);
		
		// Gets the data repository in write mode
		SQLiteDatabase db = this.getWritableDatabase();
		        
    	// If no row matches currMaster, newRank becomes 1 but the update changes no rows.
    	int oldRank = 0;
    	        	
    	// query Databse and get current Rank.
       	Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME +
       			                                  " WHERE " + COLUMN_NAME_POSITION + " = " + currMaster +
       			                                  " ORDER BY " + COLUMN_NAME_RANK + " DESC"  ,
       			null);
		    	        
       	while (c.moveToNext()) {
       		int masterPos = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_POSITION));
       		int rank = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_RANK));
       		
       		Log.d("BMServerDB", "Master in position: " + masterPos +
       				", has rank: " + rank);
       		
       		if ( masterPos == currMaster ) {
       			oldRank = c.getInt(c.getColumnIndexOrThrow(COLUMN_NAME_RANK));
       			Log.d("BMServerDB", "previous rank of successful server: " + oldRank);
       			break;
       		}
       	}
       	c.close();
		
       	int newRank = oldRank+1;
       	
		// Which row to update, based on the position
		String whereClause = COLUMN_NAME_POSITION + " = ?";
		String[] whereArgs = { Integer.toString(currMaster) };
		
		// Set the old entry's rank to 1 more than last
       	ContentValues values = new ContentValues();
       	values.put(COLUMN_NAME_RANK, newRank);
		
		db.update(
	    TABLE_NAME,
	    values,
	    whereClause,
	    whereArgs);
		
		db.close();
	
	}
	
}
