/*
 * Defines the SQLite schema for two tables, contacts and smslog, stored in sms.db at version 8 and
 * opened through SQLiteOpenHelper. The constructor fills the SQL templates with the table names
 * once, and onCreate, onUpgrade, onDowngrade and initialize all reuse those prepared strings. Any
 * version change, up or down, drops both tables and recreates them empty.
 */
package com.tallara.android.rfinder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SMSDBHelper manages the SQLite database holding the SMS contacts
 * and the message log tables.
 */
public class SMSDBHelper extends SQLiteOpenHelper {

	/**
	 * The templates below spell these column names out literally instead of using the constants,
	 * so a rename has to be made in both places.
	 */
	public static final String ID 				= "_id";
	public static final String CONTACT_CALLSIGN = "callsign";
	public static final String CONTACT_NAME 	= "name";
	public static final String CONTACT_ID 		= "radio_id";
	public static final String LOG_MESSAGETEXT 	= "message_text";
	public static final String LOG_MESSAGETIME 	= "message_time";
	public static final String LOG_CONTACTID 	= "contact_id";
	
	/**
	 * %1$s is the table-name slot that String.format fills in the constructor; with CONTACT_TABLE
	 * this yields CREATE TABLE IF NOT EXISTS contacts (...).
	 */
	private static final String CONTACT_TABLE_CREATE 	= "CREATE TABLE IF NOT EXISTS %1$s (_id INTEGER PRIMARY KEY AUTOINCREMENT, callsign TEXT, name TEXT, radio_id INTEGER)";
	private static final String CONTACT_TABLE_INSERT 	= "INSERT OR REPLACE INTO %1$s ( callsign, name, radio_id) VALUES (?,?,?)";

	private static final String LOG_TABLE_CREATE 		= "CREATE TABLE IF NOT EXISTS %1$s (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_text TEXT, message_time DATETIME, contact_id INTEGER)";
	private static final String LOG_TABLE_INSERT 		= "INSERT OR REPLACE INTO %1$s ( message_text, message_time, contact_id) VALUES (?,?,?)";

	private static final String TABLE_DELETE 	= "DROP TABLE IF EXISTS %1$s";
	

	
	public static final String DATABASE_NAME 	= "sms.db";
	public static final String CONTACT_TABLE = "contacts";
	public static final String LOG_TABLE = "smslog";
	/**
	 * Raising or lowering this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the
	 * next open, which erases every stored row.
	 */
	public static final int DATABASE_VERSION = 8;
	
	private String createContactTable;
	private String insertContactTable;
	private String deleteContactTable;
	private String createLogTable;
	private String insertLogTable;
	private String deleteLogTable;

	private SQLiteDatabase dmrDB;
	Context context;
	
	public SMSDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		createContactTable 	= String.format(CONTACT_TABLE_CREATE, CONTACT_TABLE);
		insertContactTable	= String.format(CONTACT_TABLE_INSERT, CONTACT_TABLE);
		deleteContactTable	= String.format(TABLE_DELETE, CONTACT_TABLE);
		createLogTable 		= String.format(LOG_TABLE_CREATE, LOG_TABLE);
		insertLogTable		= String.format(LOG_TABLE_INSERT, LOG_TABLE);
		deleteLogTable		= String.format(TABLE_DELETE, LOG_TABLE);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createContactTable);
		db.execSQL(createLogTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drops must come first: because the CREATE statements use IF NOT EXISTS, they would
		// otherwise leave the old tables and their schema untouched.
		db.execSQL(deleteContactTable);
		db.execSQL(deleteLogTable);
		db.execSQL(createContactTable);
		db.execSQL(createLogTable);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Downgrades get the same wipe-and-recreate, so opening a database stored at a higher
		// version resets it instead of failing.
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Performs the same reset as onUpgrade on whatever open database is passed in, discarding all
	 * contacts and log rows.
	 */
	public void initialize(SQLiteDatabase db) {
		db.execSQL(deleteContactTable);
		db.execSQL(deleteLogTable);
		db.execSQL(createContactTable);
		db.execSQL(createLogTable);
	}

}
