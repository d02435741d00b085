/*
 * Shows, stores and restores the repeater search criteria (radius, units, band and mode flags,
 * VoIP-only, retain and simplex). It also hosts a navigation drawer, posts the device position to
 * APRS on a timer, and runs callsign lookups. Each onResume calls setPreferenceFields, which reads
 * the preferences, registration and auxsettings tables through the ListResults helpers into the
 * public static fields and the on-screen controls. When a registration row exists it sets
 * fieldsFilled, and only then does onPause turn the controls back into bit strings and write them
 * to both tables. The APRS runnable runs on a main-thread Handler, starts an aprsUpdateTask each
 * time, and reschedules itself every aprsFreq minutes; onDestroy removes it.
 */
package com.tallara.android.rfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class RFinder extends AppCompatActivity
{
    /**
     * Milliseconds: 1000 * 60 = 60000.
     */
    private static final int ONE_MINUTE = 1000 * 60;

	/**
	 * Toggle that links the drawer to the action bar home icon; it is synced in onPostCreate and
	 * receives configuration changes and menu presses.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerLinear;
    private ListView mDrawerList;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * The order of these titles is the order of positions that selectItem switches on: 0 main
     * screen, 1 location settings, 2 callsign lookup, 3 EchoLink.
     */
    private ArrayList<String> activityTitles = new ArrayList<String>();
	DrawerListAdapter mDrawerAdapter;

	// Preference fields
	public static String userEmail;
    public static String userPassword;
	public static String userCallsign;
	
	/**
	 * Kept as the raw text of the radius field; onPause copies it without parsing, so an empty
	 * field is stored as an empty string.
	 */
	public static String sRadius = "60";
	public static String sUnits = "Miles";
	/**
	 * One character per band checkbox, cb_1 to cb_6 in order, with '1' meaning checked; the
	 * default "001010" checks cb_3 and cb_5. setPreferenceFields reads six characters, so a
	 * shorter stored value throws.
	 */
	public static String sBands = "001010";
	/**
	 * One character per mode checkbox, cb_7 to cb_14 in order; the default "10101000" checks cb_7,
	 * cb_9 and cb_11. Eight characters are read back.
	 */
	public static String sModes = "10101000";
	/**
	 * Integer flags loaded from auxsettings; setPreferenceFields checks the matching box only when
	 * the value is exactly 1.
	 */
	public static int retainList = 0;
	public static int	voipOnly = 0;
	public static int simplex = DatabaseHelper.DEFAULT_SIMPLEX;
	public static int useLocation = 0;
	public static int socialRefresh = 0;
	public static int socialTimeout = 0;
	public static int aprsPost = 0;
	public static String opname = "";
	public static int aprsFreq = 0;
	/**
	 * Default until setPreferenceFields overwrites it from auxsettings; it goes into the APRS post
	 * URL as decimal text.
	 */
	public static int ssid = 15;
	public static int remotessid = 14;
    public static boolean wasOverridden;
    // Set once setPreferenceFields has filled the fields; onPause saves them only then.
    private boolean fieldsFilled = false;

	public static String RFinderPiAddress = "192.168.73.88";	// Address of the RFinderPi box

	public static String lastSort = "distance";
	
	public static long lastUpdateTime = 0; 
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds the content, so this call
        // has to stay first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.rfinder);

        // Initialize drawer items
		activityTitles.clear();
        activityTitles.add("Return to Main Screen");
        activityTitles.add(getString(R.string.drawer_locationsettings));
        activityTitles.add(getString(R.string.drawer_callsignlookup));
        activityTitles.add(getString(R.string.drawer_echolink));

        // Both titles start as the activity title; setTitle later changes only mTitle, so the open
        // drawer keeps showing the original title.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLinear = (LinearLayout) findViewById(R.id.left_drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerAdapter = new DrawerListAdapter(this, activityTitles);
		mDrawerList.setAdapter(mDrawerAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
                ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mTitle);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };
		
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Shows the home icon as the drawer toggle; onOptionsItemSelected passes its presses to
		// mDrawerToggle first.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
    
    
    @Override
    public void setTitle(CharSequence title) {
        // Keeps the title so onDrawerClosed can restore it after the drawer showed mDrawerTitle.
        mTitle = title.toString();
        getSupportActionBar().setTitle(mTitle);
    }
    
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rfinder, menu);
        return true;
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        
        // Handle action buttons
        switch(item.getItemId()) 
        {
		    case R.id.ic_register:
		        this.register();
		        return true;
	        case R.id.ic_rfpsettings:
		        this.openrfpsettings();
		        return true;
	        case R.id.ic_subinfo:
		        this.getsubinfo();
		        return true;
		    case R.id.ic_settings:
		        this.opensettings();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
        }
    }
    
    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }
    
    /**
     * Closes the drawer before acting on the choice: the main screen, the search location, the
     * callsign lookup or the EchoLink list.
     */
    private void selectItem(int position) {
        // Handle menu selection
        mDrawerLayout.closeDrawer(mDrawerLinear);
        	
        switch(position)
        {
        	case 0:
        		// Return to main screen
        		Intent listIntent = new Intent();
        		listIntent.setClass(RFinder.this, ListResults.class);
  				startActivity(listIntent);
        		break;
        	case 1:
        		locationsettings();
        		break;
        	case 2:
        		callsignLookup();
        		break;
        	case 3:
        		wwecholink();
        		break;
        }
    }

    private void wwcheckins()
    {
    	Intent checkinsIntent = new Intent();
    	checkinsIntent.setClass(RFinder.this, MapActivity2.class);
		startActivity(checkinsIntent);    	
    }
    
    private void repeaterlist()
    {
    	Intent checkinsIntent = new Intent();
    	checkinsIntent.setClass(RFinder.this, ListResults.class);
		startActivity(checkinsIntent);
    }
    
    private void wwecholink()
    {
    	Intent echolinkIntent = new Intent();
    	echolinkIntent.setClass(RFinder.this, EchoLinkWWList.class);
		startActivity(echolinkIntent);    	
    }
    
    private void locationsettings()
    {
    	Intent settingsIntent = new Intent();
    	settingsIntent.setClass(RFinder.this, LocationSettings.class);
		startActivity(settingsIntent);    	
    }
    
    /**
     * Runs on every pause, including the one that follows finish() in onSubmitClick, so leaving
     * the screen is what saves the criteria.
     */
    @Override
    @SuppressWarnings("deprecation")
	public void onPause()
    {
    	// Save all current search criteria to persistent storage
		// so no information is lost. A visit that never filled the fields keeps the stored ones.
    	if (!fieldsFilled) {
    		super.onPause();
    		return;
    	}
    	
		// Force the user interface field to accept a touch

    	final EditText rEditText = ( EditText ) findViewById(R.id.radiusEditText);
        rEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(!imm.isAcceptingText())
                {
                    String title = "";
                    String message = "If you see this, please reboot your device.";

                    final AlertDialog alertDialog = new AlertDialog.Builder(RFinder.this)
                        .setTitle(title)
                        .setMessage(message) 
                        .create();

                    alertDialog.show();
                    final Handler handler  = new Handler(); 
                    final Runnable runnable = new Runnable()
                    { 
                        @Override 
                        public void run()
                        { 
                            if(alertDialog.isShowing())
                                alertDialog.dismiss();
                        } 
                    };
                    // Dismissing the notice by hand removes the pending runnable, so the delayed
                    // dismiss never acts on an already closed dialog.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    { 
                        @Override 
                        public void onDismiss(DialogInterface dialog)
                        { 
                            handler.removeCallbacks(runnable); 
                        } 
                    });
                    handler.postDelayed(runnable, 20);
                }    
                rEditText.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
	    
	    RadioButton milesRadio = ( RadioButton ) findViewById(R.id.milesRadio);
	    CheckBox cb1 = ( CheckBox ) findViewById(R.id.cb_1);
	    CheckBox cb2 = ( CheckBox ) findViewById(R.id.cb_2);
	    CheckBox cb3 = ( CheckBox ) findViewById(R.id.cb_3);
	    CheckBox cb4 = ( CheckBox ) findViewById(R.id.cb_4);
	    CheckBox cb5 = ( CheckBox ) findViewById(R.id.cb_5);
	    CheckBox cb6 = ( CheckBox ) findViewById(R.id.cb_6);
	    CheckBox cb7 = ( CheckBox ) findViewById(R.id.cb_7);
	    CheckBox cb8 = ( CheckBox ) findViewById(R.id.cb_8);
	    CheckBox cb9 = ( CheckBox ) findViewById(R.id.cb_9);
	    CheckBox cb10 = ( CheckBox ) findViewById(R.id.cb_10);
	    CheckBox cb11 = ( CheckBox ) findViewById(R.id.cb_11);
	    CheckBox cb12 = ( CheckBox ) findViewById(R.id.cb_12);
	    CheckBox cb13 = ( CheckBox ) findViewById(R.id.cb_13);
	    CheckBox cb14 = ( CheckBox ) findViewById(R.id.cb_14);
	    EditText radiusEditText  = rEditText;
	    CheckBox cbvoip = ( CheckBox ) findViewById(R.id.cb_voip);
	    CheckBox cbretain = ( CheckBox ) findViewById(R.id.cb_retain);
	    CheckBox cbsimplex = ( CheckBox ) findViewById(R.id.cb_15);

		// Character i is '1' when box i+1 is checked; for example, with only cb_3 and cb_5 checked
		// the string is "001010".
		String strBands = (cb1.isChecked() ? "1" : "0");
		strBands += (cb2.isChecked() ? "1" : "0");
		strBands += (cb3.isChecked() ? "1" : "0");
		strBands += (cb4.isChecked() ? "1" : "0");
		strBands += (cb5.isChecked() ? "1" : "0");
		strBands += (cb6.isChecked() ? "1" : "0");

		// Same encoding for the eight mode boxes; only cb_7 and cb_8 checked gives "11000000".
		String strModes = (cb7.isChecked() ? "1" : "0");
		strModes += (cb8.isChecked() ? "1" : "0");
		strModes += (cb9.isChecked() ? "1" : "0");
		strModes += (cb10.isChecked() ? "1" : "0");
		strModes += (cb11.isChecked() ? "1" : "0");
		strModes += (cb12.isChecked() ? "1" : "0");
		strModes += (cb13.isChecked() ? "1" : "0");
		strModes += (cb14.isChecked() ? "1" : "0");

		// The static fields are updated before the writes, so other readers see the new values
		// even if a write does not take effect.
		sRadius = radiusEditText.getText().toString();
	    sUnits = (milesRadio.isChecked() ? "Miles" : "Km");
	    sBands = strBands;
	    sModes = strModes;

		// Save search criteria to storage
    	ContentValues values = new ContentValues();
    	values.put("searchradius", sRadius);
    	values.put("searchunits", sUnits);
    	values.put("searchbands", sBands);
    	// A null where-clause updates every row of the preferences table; the write does not
    	// insert a row if none exists.
    	ListResults.settingsHelper.getWritableDatabase().update("preferences", values, null, null);

    	// Save the remaining fields
    	values = new ContentValues();
    	values.put("voiponly", cbvoip.isChecked() ? 1 : 0); 
    	values.put("retain", cbretain.isChecked() ? 1 : 0); 
    	values.put("searchmodes", sModes);
    	values.put("simplex", cbsimplex.isChecked() ? 1 : 0);
    	// The auxsettings values go through databaseHelper, while radius, units and bands went
    	// through settingsHelper.
    	ListResults.databaseHelper.getWritableDatabase().update("auxsettings", values, null, null);
    	
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Reloading on every resume picks up changes made in the settings, registration or
        // location screens launched from here.
        super.onResume();
        
        // Set user interface fields based on current settings
        this.setPreferenceFields();
    }

    @Override
    public void onDestroy()
    {
    	// Removes any pending APRS run, so the handler stops posting for this activity after it is
    	// destroyed.
    	aprsTimerHandler.removeCallbacks(aprsTimerRunnable);

    	super.onDestroy();
    }
        
	private void opensettings()
	{
    	Intent settingsIntent = new Intent();
    	settingsIntent.setClass(RFinder.this, Settings.class);
		startActivity(settingsIntent);
	}

	private void openrfpsettings()
	{
    	Intent rfpsettingsIntent = new Intent();
    	rfpsettingsIntent.setClass(RFinder.this, RFPSettings.class);
		startActivity(rfpsettingsIntent);
	}
	
	private void getsubinfo()
	{
		Intent intent = new Intent();
    	intent.setClass(RFinder.this, SubInfo.class);
		startActivity(intent);
	}

    public void onSubmitClick ( View target )
    {
         // Finishing runs onPause, which stores the criteria once fieldsFilled is set.
         this.finish ();
    }
 
    private void setPreferenceFields()
    {
    	String[] columns =
    	{
    		"searchunits",
    		"searchradius",
    		"searchbands",
    		"override",
    		"search_lat",
    		"search_lon",
    		"init",
    	};

		String[] columns1 =
		{
			"callsign",
			"email",
			"password"
		};

    	String[] columns2 =
    	{
    		"refresh",
    		"timeout",
    		"uselocation",
    		"opname",
    		"ssid",
    		"postaprs",
    		"aprsfreq",
    		"remotessid",
    		"voiponly",
    		"retain",
    		"searchmodes",
    		"simplex",
    	};
    	
    	// Get units and band capabilities from preferences
    	Cursor cursor = ListResults.settingsHelper.getWritableDatabase().query("preferences", columns, null, null, null, null, null);
    	
    	// Expects the preferences table to hold at least one row; with none, reading the columns
    	// below fails.
    	cursor.moveToFirst();
    	
    	String sR = cursor.getString(cursor.getColumnIndex("searchradius"));
    	String sU = cursor.getString(cursor.getColumnIndex("searchunits"));
    	String sB = cursor.getString(cursor.getColumnIndex("searchbands"));
    	cursor.getString(cursor.getColumnIndex("override"));
    	cursor.getString(cursor.getColumnIndex("search_lat"));
    	cursor.getString(cursor.getColumnIndex("search_lon"));
    	cursor.getString(cursor.getColumnIndex("init"));
    	
    	cursor.close();   	  

		// Get register fields
		cursor = ListResults.settingsHelper.getWritableDatabase().query("registration", columns1, null, null, null, null, null);
		
		// With no registration row, the UI fields are not filled in (so onPause saves nothing) and
		// the APRS timer is not started.
		if(cursor.getCount() == 0)
		{
			// Registration has not been completed
			cursor.close();
			
			// Open the registration screen
	    	Intent registerIntent = new Intent();
	    	registerIntent.setClass(RFinder.this, Register.class);
			startActivity(registerIntent);
		}
		else
		{
			// Get registration settings
			cursor.moveToFirst();
	
			userCallsign = cursor.getString(cursor.getColumnIndex("callsign"));
			userEmail = cursor.getString(cursor.getColumnIndex("email"));
			userPassword = cursor.getString(cursor.getColumnIndex("password"));
			
			cursor.close();
			
			// Missing or empty credentials also open Register, but unlike the no-row case the
			// fields below are still filled and fieldsFilled is set.
			if( userEmail == null || userPassword == null || userEmail.equals("") || userPassword.equals("") )
			{
				// Open the registration screen
		    	Intent registerIntent = new Intent();
		    	registerIntent.setClass(RFinder.this, Register.class);
				startActivity(registerIntent);
			}
			
	    	// Initialize the components of the user interface
	    	
		    EditText radiusEditText  = ( EditText )	findViewById(R.id.radiusEditText);
		    RadioButton milesRadio = ( RadioButton ) findViewById(R.id.milesRadio);
		    RadioButton kmRadio = ( RadioButton ) findViewById(R.id.kmRadio);
		    CheckBox cb1 = ( CheckBox ) findViewById(R.id.cb_1);
		    CheckBox cb2 = ( CheckBox ) findViewById(R.id.cb_2);
		    CheckBox cb3 = ( CheckBox ) findViewById(R.id.cb_3);
		    CheckBox cb4 = ( CheckBox ) findViewById(R.id.cb_4);
		    CheckBox cb5 = ( CheckBox ) findViewById(R.id.cb_5);
		    CheckBox cb6 = ( CheckBox ) findViewById(R.id.cb_6);
			CheckBox cb7 = ( CheckBox ) findViewById(R.id.cb_7);
			CheckBox cb8 = ( CheckBox ) findViewById(R.id.cb_8);
			CheckBox cb9 = ( CheckBox ) findViewById(R.id.cb_9);
			CheckBox cb10 = ( CheckBox ) findViewById(R.id.cb_10);
			CheckBox cb11 = ( CheckBox ) findViewById(R.id.cb_11);
			CheckBox cb12 = ( CheckBox ) findViewById(R.id.cb_12);
			CheckBox cb13 = ( CheckBox ) findViewById(R.id.cb_13);
			CheckBox cb14 = ( CheckBox ) findViewById(R.id.cb_14);

		    // Set the search criteria for this session
		    radiusEditText.setText(sR);
		    
		    // Any stored unit other than exactly "Km", null excepted, selects miles.
		    if(sU.equals("Km"))
		    	kmRadio.setChecked(true);
		    else
		    	milesRadio.setChecked(true);
		    
		    // Each band box is set from its character, the reverse of the encoding in onPause, so
		    // a save followed by a load leaves the boxes unchanged.
		    if(sB.charAt(0) == '1')
		    	cb1.setChecked(true);
		    else
		    	cb1.setChecked(false);
		    if(sB.charAt(1) == '1')
		    	cb2.setChecked(true);
		    else
		    	cb2.setChecked(false);
		    if(sB.charAt(2) == '1')
		    	cb3.setChecked(true);
		    else
		    	cb3.setChecked(false);
		    if(sB.charAt(3) == '1')
		    	cb4.setChecked(true);
		    else
		    	cb4.setChecked(false);
		    if(sB.charAt(4) == '1')
		    	cb5.setChecked(true);
		    else
		    	cb5.setChecked(false);
		    if(sB.charAt(5) == '1')
		    	cb6.setChecked(true);
		    else
		    	cb6.setChecked(false);


			// The auxsettings row holds the APRS, social and filter settings; like preferences, it
			// must contain a row.
			cursor = ListResults.databaseHelper.getWritableDatabase().query("auxsettings", columns2, null, null, null, null, null);
	
			cursor.moveToFirst();
	
			// Save settings to global variables
			socialRefresh = cursor.getInt(cursor.getColumnIndex("refresh"));
			socialTimeout = cursor.getInt(cursor.getColumnIndex("timeout"));
			useLocation = cursor.getInt(cursor.getColumnIndex("uselocation"));
			opname = cursor.getString(cursor.getColumnIndex("opname"));
			ssid = cursor.getInt(cursor.getColumnIndex("ssid"));
			remotessid = cursor.getInt(cursor.getColumnIndex("remotessid"));
			aprsPost = cursor.getInt(cursor.getColumnIndex("postaprs"));
			aprsFreq = cursor.getInt(cursor.getColumnIndex("aprsfreq"));
			voipOnly = cursor.getInt(cursor.getColumnIndex("voiponly"));
			retainList = cursor.getInt(cursor.getColumnIndex("retain"));
			sModes = cursor.getString(cursor.getColumnIndex("searchmodes"));
			simplex = cursor.getInt(cursor.getColumnIndex("simplex"));
			
			cursor.close();
	
			// Initialize contents of this activity
			TextView namecaptionView = (TextView) findViewById(R.id.namecaption);
			TextView emailcaptionView = (TextView) findViewById(R.id.emailcaption);
			
			// The caption is the callsign, a space, then the operator name, e.g. a callsign with
			// an empty opname leaves a trailing space.
			namecaptionView.setText(userCallsign + " " + opname);
			emailcaptionView.setText(userEmail);
	
			// Other fields in the RFinder screen
			CheckBox cbvoip = ( CheckBox ) findViewById(R.id.cb_voip);
			
			if( RFinder.voipOnly == 1 )
				cbvoip.setChecked(true);
			else
				cbvoip.setChecked(false);
	
			CheckBox cbretain = ( CheckBox ) findViewById(R.id.cb_retain);
				
			if( RFinder.retainList == 1 )
				cbretain.setChecked(true);
			else
				cbretain.setChecked(false);
	
			CheckBox cbsimplex = ( CheckBox ) findViewById(R.id.cb_15);
				
			if( RFinder.simplex == 1 )
				cbsimplex.setChecked(true);
			else
				cbsimplex.setChecked(false);
	
			// Do modes checkboxes
			if(sModes.charAt(0) == '1')
				cb7.setChecked(true);
			else
				cb7.setChecked(false);
			if(sModes.charAt(1) == '1')
				cb8.setChecked(true);
			else
				cb8.setChecked(false);
			if(sModes.charAt(2) == '1')
				cb9.setChecked(true);
			else
				cb9.setChecked(false);
			if(sModes.charAt(3) == '1')
				cb10.setChecked(true);
			else
				cb10.setChecked(false);
			if(sModes.charAt(4) == '1')
				cb11.setChecked(true);
			else
				cb11.setChecked(false);
			if(sModes.charAt(5) == '1')
				cb12.setChecked(true);
			else
				cb12.setChecked(false);
			if(sModes.charAt(6) == '1')
				cb13.setChecked(true);
			else
				cb13.setChecked(false);
			if(sModes.charAt(7) == '1')
				cb14.setChecked(true);
			else
				cb14.setChecked(false);
	
			// Start APRS posting timer
			aprsTimerHandler.removeCallbacks(aprsTimerRunnable);
			// A zero delay queues the first post at once; the runnable itself handles later ones.
			if( aprsPost != 0 )
				aprsTimerHandler.postDelayed(aprsTimerRunnable, 0);

			fieldsFilled = true;
		}
    }
    
    /**
     * Background task that sends one position report; its result is not used afterwards.
     */
    private class aprsUpdateTask extends AsyncTask <Object, Integer, Long>
    {
        private static final long REQUEST_OK = 0;
        private static final long REQUEST_FAILED = -1;

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Long doInBackground(Object... args)
        {
        	String version = "RF";
        	
        	// With no current location, the task returns success without sending anything, and the
        	// timer keeps running.
        	Location currentLocation = ListResults.currentLocation;

        	// Post position to APRS
        	if(currentLocation == null)
        	{
        		return REQUEST_OK;
        	}            		            	
        	            	
        	Resources r = getResources();
        	
        	PackageManager packageManager = getPackageManager();
        	  
        	try
        	{
        		// The version tag is "RF" followed by the package version name, e.g. version name
        		// 2.1 gives "RF2.1". If the package lookup fails, it stays "RF".
        		PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        		version += packageInfo.versionName;
        	} 
        	catch (PackageManager.NameNotFoundException e)
        	{
        		
        	}
        	
        	// Six arguments fill the template in this order: latitude, longitude, callsign,
        	// operator name, ssid and version. Each is percent-encoded with Uri.encode.
        	String url = r.getString(R.string.template_aprspost,
            		Uri.encode(Double.valueOf(ListResults.currentLocation.getLatitude()).toString()),
            		Uri.encode(Double.valueOf(ListResults.currentLocation.getLongitude()).toString()),
            		Uri.encode(userCallsign),
            		Uri.encode(opname),
            		Uri.encode(Integer.valueOf(ssid).toString()),
            		Uri.encode(version));
            
            // Prepared before each request, because the task runs every time the timer fires.
            WebRequestHelper23.prepareUserAgent(RFinder.this);
            
            try
            {
            	// Issue the post REST request
                WebRequestHelper23.getUrlContent(url); 
                
            }
            catch (WebRequestHelper23.ApiException e)
            {
                // A failed request is not retried early; the next attempt comes with the next
                // timer run.
                return REQUEST_FAILED;
            }

            return REQUEST_OK;
        }

        @Override
        protected void onPostExecute(Long result)
        {
        	// We don't need to do anything
            return;
        }
    }
    
    private void register()
    {
    	Intent registerIntent = new Intent();
    	registerIntent.setClass(RFinder.this, Register.class);
		startActivity(registerIntent);
    }
    
    
    /**
     * Created during construction on the main thread, so the runnable and the task launches run on
     * the main looper.
     */
    public Handler aprsTimerHandler = new Handler();
    public Runnable aprsTimerRunnable = new Runnable()
    {
    	    @Override
    	    public void run()
    	    {
    	    	// A new task object is needed each time, because one AsyncTask instance can
    	    	// execute only once.
    	    	new aprsUpdateTask().execute();

    	    	// Reschedule while APRS posting is enabled
    	    	if (aprsPost != 0 & aprsFreq != 0)
    	    	{
     	    		// ONE_MINUTE is 60000 ms, so an aprsFreq of 3 reschedules after 180000 ms
     	    		// (three minutes). The int product stays in range only while aprsFreq is at most
     	    		// 35791.
     	    		aprsTimerHandler.postDelayed(this, aprsFreq * ONE_MINUTE);
    	    	}
    	    }
    	};
    	
	private void callsignLookup()
	{
		// Dialog that collects a callsign; its button starts the lookup and closes the dialog.
		final Dialog dialog = new Dialog(RFinder.this);
		dialog.setContentView(R.layout.dialog_cslookup);
		dialog.setTitle(getString(R.string.title_callsignlookup));

		Button callsignButton = (Button) dialog.findViewById(R.id.callsignButton);	// Callsign button
		
		dialog.show();
		
		// Callsign search button
		callsignButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
			public void onClick(View view)
			{
				EditText callsign = (EditText) dialog.findViewById(R.id.callsignEditText);
		      	// The text is read at click time and passed as the task's only parameter.
		      	new CallsignLookupTask().execute(callsign.getText().toString());
				dialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Fetches the lookup page for one callsign and reduces it to plain text lines. It returns
	 * COMPLETE, FAILED or EMPTY, and onPostExecute turns that into an alert or a toast.
	 */
	class CallsignLookupTask extends AsyncTask <String, Integer, Long>
    {
        public static final long COMPLETE = 0;
        public static final long FAILED = -1;
        public static final long EMPTY = -2;

        private ProgressDialog dialog;
        private String resultString = "";
        private String searchString = "";
        
        @Override
        protected void onPreExecute()
        {
            // Indeterminate progress shown on the main thread; every result path in onPostExecute
            // dismisses it first.
            dialog = ProgressDialog.show(RFinder.this, "", getString(R.string.callsignsearch), true);
        }

        @Override
        protected Long doInBackground(String... params)
        {
        	// Only the first parameter is used.
        	searchString = params[0];
        	
            String data = "";
            
           	// Build URL for callsign search
           	Resources r = getResources();

           	String url = r.getString(R.string.template_callsign_lookup,
               		Uri.encode(searchString));
    		
            WebRequestHelper23.prepareUserAgent(RFinder.this);
            
		    try
		    {
		    	// Post the search string
		        data = WebRequestHelper23.getUrlContent(url); 
		    }
		    catch (WebRequestHelper23.ApiException e)
		    {
		        return FAILED;
		    }
            
            // A "not found" page without a bold result means no match
            if(data.indexOf("was NOT found.") != -1 && data.indexOf("<b>") == -1)
            {
            	return EMPTY;
            }

        	// The span starts just after the first "<b>" and ends one character before "Grid:".
        	// For "<b>Name</b><br>City Grid:", beginIndex is 3 and endIndex 19, giving
        	// "Name</b><br>City". Without "Grid:", endIndex is -2.
        	int beginIndex = data.indexOf("<b>") + 3;
        	int endIndex = data.indexOf("Grid:") - 1;

		    // Rejects spans that are missing or reversed, which substring would otherwise throw
		    // on.
		    if(beginIndex > data.length() || endIndex < 0 || endIndex < beginIndex)
		    	return EMPTY;        	
        		        		
    		data = data.substring(beginIndex, endIndex);
    		// Get rid of HTML tags
    		String[] dataArray = data.split("<.*?>");
    		
    		if(dataArray.length == 0)
    			return EMPTY;
    		
    		// Pieces 0 to 4 are copied as separate lines, empty ones included. Piece 8 is labelled
    		// Class and piece 11 Codes, while pieces 5 to 7, 9 and 10 are dropped.
    		resultString = dataArray[0] + "\n";
    		
    		if(dataArray.length > 1)
    			resultString += dataArray[1] + "\n";
    		
    		if(dataArray.length > 2)
    			resultString += dataArray[2] + "\n";
    		
    		if(dataArray.length > 3)
    			resultString += dataArray[3] + "\n";

    		if(dataArray.length > 4)
    			resultString += dataArray[4] + "\n";
    			
    		// Class
    		if(dataArray.length > 8)
    			resultString += "Class: " + dataArray[8] + "\n";
    		
    		// Codes
    		if(dataArray.length > 11)
    			resultString += "Codes: " + dataArray[11] + "\n";
    		    		
            return COMPLETE;
        }

        @Override
        protected void onPostExecute(Long result)
        {
            dialog.dismiss();
                    
            // The Long result is unboxed for these comparisons, so exactly one of the three
            // branches runs.
            if(result == COMPLETE)
            {
            	AlertDialog ad = new AlertDialog.Builder(RFinder.this).create();
                ad.setTitle(getString(R.string.title_callsignlookup));
                ad.setMessage(resultString);
                ad.setButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
					public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                ad.setIcon(R.drawable.icon);
                ad.show();            	
            }
            
            // A request error shows the long lookup-error toast, while no match shows the shorter
            // not-found toast.
            if(result == FAILED)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.error_callsignlookup), Toast.LENGTH_LONG).show();
            }
            
            if(result == EMPTY)
            {
                Toast.makeText(getApplicationContext(), getString(R.string.error_callsignnotfound), Toast.LENGTH_SHORT).show();
            }
        }
    }	// CallsignLookupTask
	
}
