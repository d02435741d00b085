/*
 * Lets the user replace GPS tracking with a fixed search location, either by typing a latitude and
 * longitude, by geocoding a place name with FindTask, or by going back to tracking. All state is
 * shared through ListResults statics: tracking, currentLocation and two database helpers. onCreate
 * reads that state to choose which controls show. onResume loads the use-location checkbox from
 * the auxsettings table. onPause writes the checkbox back, plus an override flag and the 4-decimal
 * coordinates into the preferences table. A one-entry navigation drawer returns to ListResults,
 * and a callsign lookup task shows a parsed web result in an alert dialog.
 */
package com.tallara.android.rfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Screen for choosing between live tracking and a fixed location; it finishes itself once a choice
 * is made, and onPause stores the choice.
 */
public class LocationSettings extends android.support.v7.app.AppCompatActivity {
    private EditText findAutoComplete;
	private EditText latEditText;
	private EditText lonEditText;
	private TextView orText;
	private TextView overrideText;
	private TextView overrideTitle;
	private Button findButton;
	private Button setButton;
	private Button trackButton;
	private CheckBox useLocationCB;
	/**
	 * Set only by onSetClick, and only true when both typed values parsed and were in range.
	 */
	private boolean validlocation = false;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private DrawerLayout mDrawerLayout;
    private LinearLayout mDrawerLinear;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    DrawerListAdapter mDrawerAdapter;
    /**
     * Drawer entries; position 0 is the only one selectItem acts on.
     */
    private ArrayList<String> activityTitles = new ArrayList<String>();

    public void onLookupClick(View view) {
    	hideSoftKeyBoard();
    	// The lookup runs off the UI thread and, on success, only fills the two coordinate fields;
    	// the user must still press Set to apply them.
    	new FindTask().execute();
		hideSoftKeyBoard();
    }
    
    public void onTrackClick(View view){
    	// Switching back to tracking also makes onPause store the override flag as "F" when this
    	// activity finishes.
    	ListResults.tracking = true;
		finish();
		hideSoftKeyBoard();
    }

    public void onSetClick(View view){
    	
		String latstring = latEditText.getText().toString();
		String lonstring = lonEditText.getText().toString();

		Double lat = null;
		Double lon = null;
		// If the latitude fails to parse, the longitude is never parsed, so either failure leaves
		// at least one value null and the location invalid.
		try { 
			lat = Double.valueOf(latstring); 
			lon = Double.valueOf(lonstring);
		} catch(NumberFormatException nfe) { ; }

		validlocation = false;
		if ((lat != null) & (lon != null)) {
			// Bounds are inclusive, so 90 and -180 pass. "45.5" and "-200" fail on longitude, and
			// "NaN" parses but fails every comparison.
			if ((lat <= 90) & (lat >= -90) & (lon <= 180) & (lon >= -180)) {
				validlocation = true;
			}
		}
		if (validlocation) {
			// Once tracking is off, currentLocation becomes the fixed search point, and onPause
			// saves it with override "T".
			ListResults.tracking = false;
			Location loc = new Location((String) null);
			loc.setLatitude(Double.valueOf(latstring));
			loc.setLongitude(Double.valueOf(lonstring));
			loc.setAccuracy(5000);  //  Need to give this some kind of value
			ListResults.currentLocation = loc;
			finish();
		}
		else {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.invalidlocation).toString(), Toast.LENGTH_LONG);
			toast.show();
			// Bad input clears both fields rather than leaving the rejected text for editing.
			latEditText.setText("");
			lonEditText.setText("");
		}
		hideSoftKeyBoard();
    }
    
    private void hideSoftKeyBoard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Skips the hide request when no input method is accepting text.
        if(imm.isAcceptingText()) { // verify if the soft keyboard is open 
        	imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        	}
    }


    public void onCancelClick(View view){
    	hideSoftKeyBoard();
		finish();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSoftKeyBoard();
    	setContentView(R.layout.locationsettings);
    	
    	latEditText = (EditText)findViewById(R.id.latEditText);
    	lonEditText = (EditText)findViewById(R.id.lonEditText);
    	findButton = (Button)findViewById(R.id.findButton);
    	orText = (TextView)findViewById(R.id.orText);
    	overrideText = (TextView)findViewById(R.id.overrideMessage);
    	overrideTitle = (TextView)findViewById(R.id.overrideTitle);
    	setButton = (Button)findViewById(R.id.setButton);
    	trackButton = (Button)findViewById(R.id.trackButton);
    	useLocationCB = (CheckBox)findViewById(R.id.useLocationCB);
    	findAutoComplete = (EditText)findViewById(R.id.findEditText);
    	
    	// In override mode, currentLocation must already be set, because its coordinates prefill
    	// the fields. The find and set controls are hidden, leaving the track button as the way
    	// back to GPS.
    	if (!ListResults.tracking) {
        	latEditText.setText(Double.toString(ListResults.currentLocation.getLatitude()));
        	lonEditText.setText(Double.toString(ListResults.currentLocation.getLongitude()));
        	findAutoComplete.setVisibility(View.GONE);
        	findButton.setVisibility(View.GONE);
        	orText.setVisibility(View.GONE);
        	overrideTitle.setVisibility(View.GONE);
        	overrideText.setVisibility(View.VISIBLE);
        	setButton.setVisibility(View.GONE);
        	trackButton.setVisibility(View.VISIBLE);
    		hideSoftKeyBoard();
    	}

    	activityTitles.clear();
        activityTitles.add("Return to Main Screen");
        // Both titles start as the activity title; the drawer toggle swaps the action bar between
        // them as the drawer closes and opens.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLinear = (LinearLayout) findViewById(R.id.left_drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // The adapter holds the single "Return to Main Screen" entry added above.
        mDrawerAdapter = new DrawerListAdapter(this, activityTitles);

        // Set the adapter for the list view
        mDrawerList.setAdapter(mDrawerAdapter);
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

    	// Lookup the DrawerLayout control from the *.xml definition
    	mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    	
    	// Create and bind the ActionBarDrawerToggle to the drawer layout
    	mDrawerToggle = new ActionBarDrawerToggle(
    			this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                // Restores the screen title once the drawer is fully closed.
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mTitle);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Shows the drawer title while the drawer is fully open.
                getSupportActionBar().setTitle(mDrawerTitle);
            }
    		
    	};
    	
        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Together with the toggle, these let the action bar home icon open and close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        hideSoftKeyBoard();
    }
    
    
    /**
     * Keeps mTitle in step so the drawer-closed callback restores the latest title rather than the
     * one captured in onCreate.
     */
    public void setTitle(CharSequence title) {
        mTitle = title.toString();
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState has to run here so the toggle icon matches the drawer state restored after
        // creation.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          // The toggle consumed the home icon tap by opening or closing the drawer.
          return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /** Closes the drawer and opens the chosen activity */
    private void selectItem(int position) {
        // The drawer closes first for every position; only position 0 then starts an activity.
        mDrawerLayout.closeDrawer(mDrawerLinear);
        
        // Now display chosen activity
        if (position == 0) {
        	// Starts ListResults as a new activity on top of this one rather than finishing this
        	// screen.
        	Intent intent = new Intent();
    		intent.setClass(this, ListResults.class);
    		startActivity(intent);
        }
    }

    private void wwcheckins() {
    	Intent intent = new Intent();
		intent.setClass(this, MapActivity2.class);
		startActivity(intent);
    }
 
    private void opensettings() {
    	Intent intent = new Intent();
		intent.setClass(this, Settings.class);
		startActivity(intent);
    }
 
    private void wwecholist() {
    	Intent intent = new Intent();
		intent.setClass(this, EchoLinkWWList.class);
		startActivity(intent);
    }
 
    private void openfilter() {
    	Intent intent = new Intent();
		intent.setClass(this, RFinder.class);
		startActivity(intent);
    }
    
    private void openrfpsettings() {
    	Intent intent = new Intent();
		intent.setClass(this, RFPSettings.class);
		startActivity(intent);
    }
    
    private void register() {
    	Intent intent = new Intent();
		intent.setClass(this, Register.class);
		startActivity(intent);
    }
    
    private void getsubinfo() {
    	Intent intent = new Intent();
		intent.setClass(this, SubInfo.class);
		startActivity(intent);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	String[] columns = {"uselocation"};
    	// Expects auxsettings to hold at least one row. Only the first row's uselocation is read:
    	// 1 checks the box and any other value clears it.
    	SQLiteDatabase db = ListResults.databaseHelper.getWritableDatabase();
    	Cursor c = db.query("auxsettings", columns, null, null, null, null, null);
    	c.moveToFirst();
    	int uselocation = c.getInt(c.getColumnIndex("uselocation"));
    	if (uselocation == 1)
    		useLocationCB.setChecked(true);
    	else
    		useLocationCB.setChecked(false);
    	// Header captions in the drawer show the user's callsign and name and their email from
    	// ListResults.
    	TextView tv = (TextView) findViewById(R.id.namecaption);
    	TextView subtv = (TextView) findViewById(R.id.emailcaption);
		tv.setText(ListResults.userCallsign + " " + ListResults.opname);
		subtv.setText(ListResults.userEmail);
    	c.close();
    	// Hides the keyboard regardless of its state, using the find field's window token.
    	InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findAutoComplete.getWindowToken(), 0);
    }
    
    public void onPause() {
    	ContentValues values = new ContentValues();
		// Stored as 1 or 0 to match the read in onResume.
		if (useLocationCB.isChecked())
			values.put("uselocation", 1);
		else
			values.put("uselocation", 0);
		SQLiteDatabase db = ListResults.databaseHelper.getWritableDatabase();
		// A null where clause updates every row of auxsettings.
		db.update("auxsettings", values, null, null);
    	// A fresh ContentValues keeps uselocation out of the preferences update.
    	values = new ContentValues();
    	if (ListResults.tracking)
    		values.put("override", "F");
    	else
    		values.put("override", "T");
    	// With no current location, only the override flag is written and the stored coordinates
    	// stay as they were.
    	if (ListResults.currentLocation != null) {
    		double latdbl = ListResults.currentLocation.getLatitude();
    		double londbl = ListResults.currentLocation.getLongitude();
    		// Coordinates are stored as text to four decimals, e.g. 51.477928 becomes "51.4779".
    		String latstr = String.format("%.4f", Double.valueOf(latdbl));
    		String lonstr = String.format("%.4f", Double.valueOf(londbl));
    		values.put("search_lat", latstr);
			values.put("search_lon", lonstr);
    	}
    	SQLiteDatabase wdb = ListResults.settingsHelper.getWritableDatabase();
    	wdb.update("preferences", values, null, null);
    	hideSoftKeyBoard();
    	super.onPause();
    }
    
    /**
     * Geocodes the text from the find field and yields latitude and longitude strings, or empty
     * strings on any failure.
     */
    private class FindTask extends AsyncTask<Object,Integer,Long> {
    	  private String latResult = "";
    	  private String lonResult = "";
    	  private String searchString = "";
    	  
    	    /** progress dialog shown while the lookup runs. */
    	    private ProgressDialog pd;
    	    /**
    	     * Result codes: complete fills the fields, failed shows an unknown-location message
    	     * and clears them, and incomplete (a request error) leaves them untouched.
    	     */
    	    public final static long FIND_COMPLETE = 0;
    	    public final static long FIND_FAILED = -1;
    	    public final static long FIND_INCOMPLETE = -2;
    	 
    	    protected void onPreExecute() {
    	      // Read on the UI thread before doInBackground starts, so the background work never
    	      // touches the view.
    	      searchString = findAutoComplete.getText().toString();
    	      pd = new ProgressDialog(LocationSettings.this);
    	      pd.setMessage(getString(R.string.pleasewait));
    	      pd.show();
    	      hideSoftKeyBoard();
    	    }
    	 
    	    @Override
    	    protected Long doInBackground(Object... args) {
    	    	  String latTag = "<lat>";
    	    	  String latEndTag = "</lat>";
    	    	  String lonTag = "<lng>";
    	    	  String lonEndTag = "</lng>";
    	    	  String locationTag = "<location>";
    	    	  int startLat = 0;
    	    	  int endLat = 0;
    	    	  int startLon = 0;
    	    	  int endLon = 0;
    	    	  // The search text is URI-encoded into the resource URL template.
    	    	  String url = getResources().getString(R.string.template_url_find, Uri.encode(searchString));
    	    	  try {
					String html = "";
					WebRequestHelper23.prepareUserAgent(LocationSettings.this);
					html = WebRequestHelper23.getUrlContent(url);
									
					String[] fullstring;
					// Splitting on the location tag and taking piece 1 narrows parsing to the text
					// after its first occurrence. A response without the tag gives one piece and
					// fails.
					fullstring = html.split(locationTag);
					
					if (Array.getLength(fullstring) > 1) {
						
						html = fullstring[1];
									
						startLat = html.indexOf(latTag);
	    				if (startLat == -1) {
	    					latResult = "";
	    					lonResult = "";
	    					return FIND_FAILED;
	    				}
	    				// Skips the five characters of "<lat>". For "<lat>40.7128</lat>" the
	    				// substring starts at "40.7128" and ends at the closing tag.
	    				startLat += 5;
	    				endLat = html.indexOf(latEndTag);
	    				if (endLat == -1) {
	    					latResult = "";
	    					lonResult = "";
	    					return FIND_FAILED;
	    				}
	    				// The text between the tags is not checked as a number here; onSetClick
	    				// validates it when the user presses Set.
	    				latResult = html.substring(startLat, endLat);
	    				startLon = html.indexOf(lonTag);
	    				if (startLon == -1) {
	    					latResult = "";
	    					lonResult = "";
	    					return FIND_FAILED;
	    				}
	    				// "<lng>" is also five characters long.
	    				startLon += 5;
	    				endLon = html.indexOf(lonEndTag);
	    				if (endLon == -1) {
	    					latResult = "";
	    					lonResult = "";
	    					return FIND_FAILED;
	    				}
	    				lonResult = html.substring(startLon, endLon);
	    				return FIND_COMPLETE;
					}
					else {
						latResult = "";
    					lonResult = "";
    					return FIND_FAILED;
					}
					
    	    	    } catch (WebRequestHelper23.ApiException e) {
    	    	      latResult = "";
				      lonResult = "";
				      return FIND_INCOMPLETE;
    	    	    }
    	 
    	    }
    	 
    	    protected void onPostExecute(Long result) {
    	      // The progress dialog is dismissed before the result is handled, whatever the
    	      // result.
    	      pd.dismiss();
    	      if (result == FIND_COMPLETE) {
    	    	  
    	    	  // These locals look up the same views as the activity fields and shadow them.
    	    	  final EditText latEditText = (EditText) findViewById(R.id.latEditText);
    	    	  latEditText.setText(latResult);
    	    	  final EditText lonEditText = (EditText) findViewById(R.id.lonEditText);
    	    	  lonEditText.setText(lonResult);
    	      }
    	      if (result == FIND_FAILED) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unknownlocation).toString(), Toast.LENGTH_LONG);
                toast.show();
                final EditText latEditText = (EditText) findViewById(R.id.latEditText);
                latEditText.setText("");
                final EditText lonEditText = (EditText) findViewById(R.id.lonEditText);
                lonEditText.setText("");
              }
    	      hideSoftKeyBoard();
              
    	    }
    	  }

   /**
    * Collects a callsign in a small dialog and hands it to CallsignLookupTask; the dialog closes
    * as soon as the search starts.
    */
   private void callsignLookup() {
     final Dialog dialog = new Dialog(this);
     dialog.setContentView(R.layout.dialog_cslookup);
     dialog.setTitle(getString(R.string.title_callsignlookup));
     Button rightOkButton = (Button) dialog.findViewById(R.id.callsignButton);
     dialog.show();
     rightOkButton.setOnClickListener(new Button.OnClickListener() {
       @Override
       public void onClick(View v) 
        {
         EditText callsign = (EditText) dialog.findViewById(R.id.callsignEditText);
         new CallsignLookupTask().execute(callsign.getText().toString());
         dialog.dismiss();
        }
      });
    }

   /**
    * Fetches a callsign lookup page and reduces the bold section before "Grid:" to a few lines of
    * text for an alert dialog.
    */
   class CallsignLookupTask extends AsyncTask<String,Integer,Long> {
     private String resultString = "";
     private String searchString = "";
     private ProgressDialog dialog;
     public final static long COMPLETE = 0;
     public final static long FAILED = -1;
     /**
      * Empty means the page had no usable entry, as distinct from a failed request.
      */
     public final static long EMPTY = -2;

      @Override
      protected void onPreExecute() {
        dialog = ProgressDialog.show(LocationSettings.this, "", 
                       getString(R.string.callsignsearch), true);
        hideSoftKeyBoard();
      }

      @Override
      protected Long doInBackground(String... args) {
        searchString = args[0];
        String url = getResources().getString(R.string.template_callsign_lookup, Uri.encode(searchString));
        try {
          String html = "";
          WebRequestHelper23.prepareUserAgent(LocationSettings.this);
          html = WebRequestHelper23.getUrlContent(url);
          // Only a "was NOT found." page without any bold tag is treated as empty at this point.
          if ((html.indexOf("was NOT found.") != -1)
              & (html.indexOf("<b>") == -1))
            return EMPTY;
          
          int startpos = 0;
          int endpos = 0;
          String tmp = "";
          startpos = html.indexOf("<b>");
          endpos = html.indexOf("Grid:");
          // These checks keep substring in bounds: the start must lie within the page, and "Grid:"
          // must sit at least one character past the bold tag's end.
          if (((startpos + 3) > html.length())
              | (endpos - 1 < 0) 
              | (endpos - 1 < startpos + 3))
            return EMPTY;
          tmp = html.substring(startpos + 3, endpos - 1);
          // Splitting on each tag turns the fragment into pieces, and adjacent tags leave empty
          // pieces that still take an index. For example, "W1AW</b><br>NAME" gives "W1AW", "",
          // "NAME".
          String[] all = tmp.split("<.*?>");
          if (all.length == 0)
              return EMPTY;
          // Pieces 0 to 4 become separate lines; piece 8 is labelled as the class and piece 11 as
          // the codes when present.
          resultString = all[0] + "\n";
          if (all.length > 1)
              resultString = resultString + all[1] + "\n";
          if (all.length > 2)
              resultString = resultString + all[2] + "\n";
          if (all.length > 3)
              resultString = resultString + all[3] + "\n";
          if (all.length > 4)
              resultString = resultString + all[4] + "\n";
          if (all.length > 8)
              resultString = resultString + "Class: " + all[8] + "\n";
          if (all.length > 11)
          	resultString = resultString + "Codes: " + all[11] + "\n";

          return COMPLETE;
        }
        catch (WebRequestHelper23.ApiException apie) {
          // A request error reports a lookup failure rather than not-found.
          return FAILED;
        }
      }

      @Override
      protected void onPostExecute(Long result) {
        // The progress dialog closes before any result message appears.
        dialog.dismiss();
        
        if (result == COMPLETE) {
          AlertDialog dlg = new AlertDialog.Builder(LocationSettings.this).create();
          dlg.setTitle(getString(R.string.title_callsignlookup));
          dlg.setMessage(resultString);
          // The OK button only dismisses the dialog.
          dlg.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          dlg.setIcon(R.drawable.icon);
          dlg.show();
        }
        if (result == FAILED) {
          Toast.makeText(getApplicationContext(), getString(R.string.error_callsignlookup), Toast.LENGTH_LONG).show();
        }
        // Not-found uses a short toast, while request failures use a long one.
        if (result == EMPTY) {
          Toast.makeText(getApplicationContext(), getString(R.string.error_callsignnotfound), Toast.LENGTH_SHORT).show();
        }
      }
    }
}
