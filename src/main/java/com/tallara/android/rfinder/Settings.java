/*
 * Lets the user edit APRS posting options, the operator name, the SSID and a battery saver toggle.
 * It reads one row from the "auxsettings" table through ListResults.databaseHelper and writes the
 * chosen values back when Save is clicked. onCreate binds the views and mirrors static flags held
 * in ListResults. onStart fills the spinners, loads the stored row and turns stored values into
 * spinner positions, and the spinner listeners keep the choices in fields that onSubmitClick
 * persists before reopening ListResults and finishing. A dialog and an AsyncTask also run a
 * callsign lookup that scrapes an HTML page and shows selected fields in an alert.
 */
package com.tallara.android.rfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * Both the spinner listeners and onStart write the int fields below, so whichever runs last
 * decides what onSubmitClick saves.
 */
public class Settings extends AppCompatActivity {

    // List adapter
    DrawerListAdapter mDrawerAdapter;

    // Drawer layout
    private DrawerLayout mDrawerLayout;
    // Drawer linear layout
    private LinearLayout mDrawerLinear;
    // List view
    private ListView mDrawerList;

    private CheckBox aprsPostCB;
    private CheckBox aprsPostCB1;
    private EditText opnameText;

    private Spinner aprsFreqSpinner;
    private Spinner remoteSSIDSpinner;
    private Button joinbetaButton;
    private Spinner socialTimeoutSpinner;
    private Spinner socialRefreshSpinner;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    private String opname;
    /**
     * Minutes between APRS posts, with 0 meaning SmartAPRS. The listener and the stored column
     * both use this scale (0, 1, 2, 5, 10, 30), not the spinner position.
     */
    private int aprsFreq;
    private int remotessid;

    private int socialTimeout;
    private int socialRefresh;
    private int joinBETACB;

    /**
     * Spinner positions derived in onStart from the stored refresh and timeout values; the switch
     * statements there define the mapping.
     */
    private int socialRefreshIndex;
    private int socialTimeoutIndex;

    private ActionBarDrawerToggle mDrawerToggle;

    private ArrayList<String> activityTitles = new ArrayList<String>();

    ListResults listResults = new ListResults();

    private CheckBox useLocationCB;
    private int aprsPost;

    private Spinner ssidSpinner;
    /**
     * Position in aprsFreqSpinner that matches aprsFreq; for example, a stored 10 minutes gives
     * position 4.
     */
    private int aprsFreqIndex;
    private int ssid;
    private int FBPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        final ToggleButton battButton = (ToggleButton) findViewById(R.id.BattSaver);
        final ToggleButton updateButton = (ToggleButton) findViewById(R.id.updatenotify);
        aprsPostCB = (CheckBox) findViewById(R.id.aprsPostCB);
        joinbetaButton = (Button) findViewById(R.id.joinbeta);

        // Timeout spinner
        socialTimeoutSpinner = (Spinner) findViewById(R.id.timeoutSpinner);

        // Refresh spinner
        socialRefreshSpinner = (Spinner) findViewById(R.id.refreshSpinner);

        // aprs frequency
        aprsFreqSpinner = (Spinner) findViewById(R.id.aprsFreqSpinner);

        // ssid
        ssidSpinner = (Spinner) findViewById(R.id.ssidSpinner);

        // remotessid
        remoteSSIDSpinner = (Spinner) findViewById(R.id.remotessidSpinner);

        // opname
        opnameText = (EditText) findViewById(R.id.opnameText);

        // Toggle states come from static flags shared with ListResults, so the screen shows what
        // the rest of the app last used, not a value stored by this activity.
        if (ListResults.batterySaver == 1) {
            battButton.setChecked(true);
        }

        if (ListResults.UpdateNotification == 1) {
            updateButton.setChecked(true);
        } else {
            updateButton.setChecked(false);
        }

        // Changing the checkbox updates the shared APRS flags at once, before Save. changeAPRS
        // records the direction, 1 for on and 2 for off. The listener is registered here, before
        // onStart runs, so the setChecked(true) call in onStart also fires it.
        aprsPostCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (buttonView.isChecked()) {
                    ListResults.aprson = 1;
                    ListResults.changeAPRS = 1;
                } else {
                    ListResults.aprson = 0;
                    ListResults.changeAPRS = 2;
                }
            }
        });

        // The title list is cleared before the entry is added, so repeated onCreate calls don't
        // duplicate it.
        activityTitles.clear();
        activityTitles.add("Return to Main Screen");
    }

    /**
     * Each helper below launches one screen with an explicit Intent and no extras. opensettings
     * starts a new instance of this same activity on top of the current one.
     */
    private void wwcheckins() {

        Intent intent = new Intent();
        intent.setClass(this, MapActivity2.class);
        startActivity(intent);
    }

    private void wwecholist() {

        Intent intent = new Intent();
        intent.setClass(this, EchoLinkWWList.class);
        startActivity(intent);

    }

    private void locationsettings() {

        Intent intent = new Intent();
        intent.setClass(this, LocationSettings.class);
        startActivity(intent);

    }

    private void opensettings() {

        Intent intent = new Intent();
        intent.setClass(this, Settings.class);
        startActivity(intent);

    }

    private void openfilter() {

        Intent intent = new Intent();
        intent.setClass(this, RFinder.class);
        startActivity(intent);

    }

    private void openrfpsettings() {

        Intent rfpsettings = new Intent();
        rfpsettings.setClass(this, RFPSettings.class);
        startActivity(rfpsettings);

    }

    private void register() {

        Intent reg = new Intent();
        reg.setClass(this, Register.class);
        startActivity(reg);

    }

    private void getsubinfo() {

        Intent intent = new Intent();
        intent.setClass(this, SubInfo.class);
        startActivity(intent);
    }

    /**
     * Runs each time the activity becomes visible. It rebuilds the adapters and re-reads the
     * database, so spinner choices not yet saved are replaced by the stored values when the user
     * returns from another screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        // aprs frequency
        String aprsfreqNames[] = {"SmartAPRS", "1 Minute", "2 Minutes", "5 Minutes", "10 Minutes", "30 Minutes"};

        ArrayAdapter<String> aprsfreqAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, aprsfreqNames);
        aprsfreqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aprsFreqSpinner.setAdapter(aprsfreqAdapter);

        // aprs frequency listsnener
        aprsFreqSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            // Maps spinner position to minutes: position 3 gives 5 and position 5 gives 30, and
            // any other position falls back to 0 (SmartAPRS). The setSelection call in onStart
            // also triggers this, so aprsFreq ends up matching the loaded position.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {

                    case 0:
                        aprsFreq = 0;
                        break;

                    case 1:
                        aprsFreq = 1;
                        break;

                    case 2:
                        aprsFreq = 2;
                        break;

                    case 3:
                        aprsFreq = 5;
                        break;

                    case 4:
                        aprsFreq = 10;
                        break;

                    case 5:
                        aprsFreq = 30;
                        break;

                    default:
                        aprsFreq = 0;
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // ssid
        String ssidlistNames[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
                "13", "14", "15"};

        ArrayAdapter<String> ssidAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, ssidlistNames);
        ssidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ssidSpinner.setAdapter(ssidAdapter);

        // ssid listsnener

        ssidSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The list runs "0" to "15" in order, so the position is the SSID itself.
                ssid = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });


        // remote ssid
        String remotelistNames[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
                "12", "13", "14", "15"};

        ArrayAdapter<String> remoteAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, remotelistNames);
        remoteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        remoteSSIDSpinner.setAdapter(remoteAdapter);

        // remote ssid listsnener

        remoteSSIDSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Same as the SSID list: the position equals the remote SSID value.
                remotessid = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Only the first row is read and the query has no selection. The table must hold at least
        // one row, because the result of moveToFirst is not checked and reading from an empty
        // cursor throws.
        String timeoutcolumns[] = {"refresh", "timeout", "uselocation", "postaprs", "aprsfreq", "opname", "ssid", "remotessid", "fbpost"};
        Cursor c = ListResults.databaseHelper.getWritableDatabase().query("auxsettings", timeoutcolumns, null, null, null,
                null, null);
        // startManagingCursor hands the cursor's lifecycle to the activity, which is why it is not
        // closed here.
        startManagingCursor(c);
        c.moveToFirst();

        socialRefresh = c.getInt(c.getColumnIndex("refresh"));
        socialTimeout = c.getInt(c.getColumnIndex("timeout"));
        aprsPost = c.getInt(c.getColumnIndex("postaprs"));
        aprsFreq = c.getInt(c.getColumnIndex("aprsfreq"));
        opname = c.getString(c.getColumnIndex("opname"));
        ssid = c.getInt(c.getColumnIndex("ssid"));
        remotessid = c.getInt(c.getColumnIndex("remotessid"));
        FBPost = c.getInt(c.getColumnIndex("fbpost"));

        // set refresh spinner
        switch (socialRefresh) {

            // Refresh minutes map to positions as 2→0, 5→1, 10→2, 15→3 and 0→4. An unrecognised
            // value such as 7 selects position 1.
            case 0:
                socialRefreshIndex = 4;
                break;

            case 2:
                socialRefreshIndex = 0;
                break;

            case 5:
                socialRefreshIndex = 1;
                break;

            case 10:
                socialRefreshIndex = 2;
                break;

            case 15:
                socialRefreshIndex = 3;
                break;

            default:
                socialRefreshIndex = 1;
                break;
        }

        // set timeout spinner
        switch (socialTimeout) {
            // Timeout minutes map to positions as 15→0, 30→1, 45→2, 60→3, 120→4 and 0→5. Any other
            // value selects position 2.
            case 0:
                socialTimeoutIndex = 5;
                break;

            case 15:
                socialTimeoutIndex = 0;
                break;

            case 30:
                socialTimeoutIndex = 1;
                break;

            case 45:
                socialTimeoutIndex = 2;
                break;

            case 60:
                socialTimeoutIndex = 3;
                break;

            case 120:
                socialTimeoutIndex = 4;
                break;

            default:
                socialTimeoutIndex = 2;
                break;
        }

        // set aprs frequency spinner
        switch (aprsFreq) {

            // Inverse of the listener's mapping, so the spinner shows the stored interval. An
            // unknown value such as 3 shows SmartAPRS (position 0).
            case 0:
                aprsFreqIndex = 0;
                break;

            case 1:
                aprsFreqIndex = 1;
                break;

            case 2:
                aprsFreqIndex = 2;
                break;

            case 5:
                aprsFreqIndex = 3;
                break;

            case 10:
                aprsFreqIndex = 4;
                break;

            case 30:
                aprsFreqIndex = 5;
                break;

            default:
                aprsFreqIndex = 0;
                break;

        }

        // Requires a non-null opname in the row, because toString is called on it.
        opnameText.setText(opname.toString());
        // Stored ssid and remotessid are used directly as positions, so they must lie within 0–15.
        ssidSpinner.setSelection(ssid);
        remoteSSIDSpinner.setSelection(remotessid);
        aprsFreqSpinner.setSelection(aprsFreqIndex);
        socialRefreshSpinner.setSelection(socialRefreshIndex);
        socialTimeoutSpinner.setSelection(socialTimeoutIndex);

        // The checkbox follows ListResults.aprsPost, not the postaprs column just read. Checking
        // it here also fires the listener set in onCreate.
        if (ListResults.aprsPost == 1) {
            aprsPostCB.setChecked(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Captions are refreshed on every resume, so a callsign, name or email changed on another
        // screen appears when the user comes back.
        final TextView namecaption = (TextView) findViewById(R.id.namecaption);
        final TextView emailcaption = (TextView) findViewById(R.id.emailcaption);

        namecaption.setText(ListResults.userCallsign + " " + ListResults.opname);
        emailcaption.setText(ListResults.userEmail);

    }

    public void onBetaClick(View v) {

        // The launch is delayed 100 ms on a Handler bound to the calling thread. launchbeta is set
        // just before ListResults starts, so that activity can see the request.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                ListResults.launchbeta = 1;
                Intent listintent = new Intent(Settings.this, ListResults.class);
                startActivity(listintent);

            }
        }, 100);

    }

    public void onSaverClick(View v) {

        // Only informs the user; the toggle's state is read later in onSubmitClick. The span
        // covers all but the last character and centres the toast text.
        String spanText = "Bandwidth / Battery Saver Toggle Change. \n \n Change will go into effect when clicking SAVE at the bottom of the screen.";
        Spannable span = new SpannableString(spanText);
        span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spanText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Toast.makeText(RFinderApplication.getAppContext(), span, Toast.LENGTH_LONG).show();
    }

    /**
     * Saves the operator name, interval, SSID and posting flag, shows an APRS confirmation, sets
     * the shared battery saver flag, reopens ListResults and finishes this activity.
     */
    public void onSubmitClick(View v) {

        final ToggleButton battButton = (ToggleButton)findViewById(R.id.BattSaver);
        ContentValues values = new ContentValues();
        values.put("opname", opnameText.getText().toString());

        // With the battery saver on, the longest interval, 30 minutes, is stored whatever the
        // spinner shows.
        if (battButton.isChecked()) {
            values.put("aprsfreq", 30);
        } else {
            values.put("aprsfreq", aprsFreq);
        }

        values.put("ssid", ssid);

        if (aprsPostCB.isChecked()) {
            values.put("postaprs", 1);
        } else {
            values.put("postaprs", 0);
        }

        // The where clause is null, so every row in auxsettings receives these values.
        ListResults.databaseHelper.getWritableDatabase().update("auxsettings", values, null, null);

        // A confirmation appears only when posting is enabled. For example, aprsFreq 5 produces
        // "every 5 Minutes", while 0 describes SmartAPRS.
        if (aprsPostCB.isChecked()) {

            // 0 selects SmartAPRS
            if (aprsFreq == 0) {

                String spanText = "APRS Enabled!\n\nData will be posted using our SmartAPRS Algorithm which updates based upon location movement.\n";
                Spannable span = new SpannableString(spanText);
                span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spanText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                Toast.makeText(RFinderApplication.getAppContext(), span, Toast.LENGTH_LONG).show();
            } else {

                String spanText = "APRS Enabled!\n\nData will be posted every " + aprsFreq + " Minutes when signed into the RFinder Network.\n";
                Spannable span = new SpannableString(spanText);
                span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spanText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                Toast.makeText(RFinderApplication.getAppContext(), span, Toast.LENGTH_LONG).show();

            }
        }

        // Both branches start ListResults and differ only in the flag. The flag is set first, so
        // the new activity reads the updated value.
        if (battButton.isChecked()) {

            ListResults.batterySaver = 1;
            Intent listintent = new Intent(Settings.this, ListResults.class);
            startActivity(listintent);

        } else {

            ListResults.batterySaver = 0;
            Intent listintent = new Intent(Settings.this, ListResults.class);
            startActivity(listintent);

        }

        // Kill the activity
        finish();

    }

    /**
     * Leaves without writing to the database. The checkbox listener may already have changed
     * ListResults.aprson and changeAPRS.
     */
    public void onCancelClick(View v) {

        finish();

    }

    private void callsignLookup() {
        // The callsign text is read when the button is clicked. The dialog is dismissed right
        // after the task starts, and the task shows its own progress dialog.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_cslookup);
        dialog.setTitle(getString(R.string.title_callsignlookup));

        Button callsignButton = (Button) dialog.findViewById(R.id.callsignButton);
        dialog.show();
        callsignButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText csedit = (EditText) dialog.findViewById(R.id.callsignEditText);
                new CallsignLookupTask().execute(csedit.getText().toString());
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns COMPLETE to show the parsed text in an alert, FAILED to show a request error toast,
     * or EMPTY to show a not-found toast. resultString is filled on the background thread and read
     * in onPostExecute, which AsyncTask runs after doInBackground returns.
     */
    class CallsignLookupTask extends AsyncTask<String, Integer, Long> {
        private ProgressDialog dialog;

        public static final long EMPTY = -2;
        public static final long FAILED = -1;
        public static final long COMPLETE = 0;

        private String resultString = "";
        private String searchString = "";

        @Override
        protected void onPreExecute() {
            // Indeterminate progress dialog, dismissed first thing in onPostExecute.
            dialog = ProgressDialog.show(Settings.this, "", getString(R.string.callsignsearch), true);
        }

        @Override
        protected Long doInBackground(final String... args) {
            // Only the first argument is used. The callsign is URL-encoded before it is
            // substituted into the lookup template.
            searchString = args[0];
            String url = getResources().getString(R.string.template_callsign_lookup, Uri.encode(searchString));
            WebRequestHelper23.prepareUserAgent(Settings.this);
            String content = null;
            try {
                // A WebRequestHelper23.ApiException is reported as FAILED.
                content = WebRequestHelper23.getUrlContent(url);
            } catch (WebRequestHelper23.ApiException e) {
                return FAILED;
            }

            // Counts as not found only when the phrase is present and there is no "<b>" tag, so a
            // page with bold text is still parsed.
            boolean notFound = content.indexOf("was NOT found.") != -1;
            notFound &= (content.indexOf("<b>") == -1);
            if (notFound) {
                return EMPTY;
            }

            // The record is the text between the first "<b>" and the first "Grid:". For example,
            // "<b>" at index 10 and "Grid:" at index 50 give substring(13, 49). The check returns
            // EMPTY when "Grid:" is absent (index -1 gives -2) or comes before the text after
            // "<b>".
            int boldIndex = content.indexOf("<b>");
            int gridIndex = content.indexOf("Grid:");
            /*
             * boldIndex points to '<' of '<b>'; exit early if the bounds are invalid
             */
            if (((boldIndex + 3) > content.length()) | ((gridIndex - 1) < 0) | ((gridIndex - 1) < (boldIndex + 3))) {
                return EMPTY;
            }
            String txt = content.substring(boldIndex + 3, gridIndex - 1);
            // The lazy regex treats each tag as a separator: "A<br>B<br>C" gives A, B, C. Adjacent
            // tags produce empty items and split drops trailing empties, so item positions count
            // tag gaps as well as text.
            String[] items = txt.split("<.*?>");
            if (items.length == 0) {
                return EMPTY;
            }
            // Items 0 to 4 are copied line by line as they are. Items 8 and 11 are added with
            // "Class:" and "Codes:" labels when present, and the rest are ignored.
            resultString = items[0] + "\n";
            if (items.length > 1) {
                resultString += items[1] + "\n";
            }
            if (items.length > 2) {
                resultString += items[2] + "\n";
            }
            if (items.length > 3) {
                resultString += items[3] + "\n";
            }
            if (items.length > 4) {
                resultString += items[4] + "\n";
            }
            if (items.length > 8) {
                resultString += "Class: " + items[8] + "\n";
            }
            if (items.length > 11) {
                resultString += "Codes: " + items[11] + "\n";
            }

            return COMPLETE;
        }

        @Override
        protected void onPostExecute(final Long result) {

            // The progress dialog is closed before any result is shown, whichever code is
            // returned.
            dialog.dismiss();

            // The boxed Long is unboxed to compare against the long constants.
            if (result == COMPLETE) {
                AlertDialog alertDialog = new AlertDialog.Builder(Settings.this).create();
                alertDialog.setTitle(getString(R.string.title_callsignlookup));
                alertDialog.setMessage(resultString);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                alertDialog.setIcon(R.drawable.icon);
                alertDialog.show();
            }

            if (result == FAILED) {
                Toast error = Toast.makeText(getApplicationContext(), getString(R.string.error_callsignlookup), Toast.LENGTH_LONG);
                error.show();
            }
            if (result == EMPTY) {
                Toast error = Toast.makeText(getApplicationContext(), getString(R.string.error_callsignnotfound), Toast.LENGTH_SHORT);
                error.show();
            }
        }
    }
}
