/*
 * Shows a pull-to-refresh list of station entries fetched as JSON from a remote query, and returns
 * a chosen entry's radio settings to the activity that started it. onCreate and onRefresh both go
 * through populateList, which cancels the shared background tasks held in ListResults and runs
 * LongRunningTask through a TaskRunner. On the main thread the callback either shows a connection
 * toast for "-1" or refills the static listArray through decodeJsonIntoAnalyticsObjectList and
 * notifies the adapter. MapListArrayAdapter renders each MapsData row and wires its buttons,
 * including 'Set Radio', which ends the activity through setRadioClick with the entry's settings.
 */
package com.tallara.android.rfinder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tallara.android.rfinder.roip.RoIPBackgroundFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the entries the adapter displays; the adapter wraps this same instance, so clear and
     * add in the JSON decoder become visible after notifyDataSetChanged.
     */
    public static ArrayList<MapsData> listArray;
    public static final int REQUEST_CODE = 3;
    public static String CallTest;

    private static int StatusOnly =0;

    // Adapter backing the ListView, wraps listArray
    private static MapListArrayAdapter arrayAdapter;
    // Array of MapsData objects
    private static MapsData[] mapsDataArray;

    ListResults listResults = new ListResults();


    private SwipeRefreshLayout swipeLayout;

    /**
     * Treats a click as a double click when it comes within DOUBLE_CLICK_TIME_DELTA of the
     * previous click, whatever kind the previous click was.
     */
    public abstract class DoubleClickListener implements View.OnClickListener {

        // The time in which the second tap should be done in order to qualify as
        // a double click
        private static final long DOUBLE_CLICK_TIME_DELTA = 20000;//milliseconds

        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            // Example: the first click compares against 0 and counts as single; clicks at t,
            // t+5000 and t+10000 make the last two double clicks, because lastClickTime moves
            // forward on every click.
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            lastClickTime = clickTime;
        }

        public abstract void onSingleClick(View v);
        public abstract void onDoubleClick(View v);
    }


    public void onCreate(Bundle savedInstanceState) {
        // Stops any running ListResults tasks before this screen builds its own list.
        if (!(ListResults.updateTask == null))
        { ListResults.updateTask.cancel(true); }
        if (!(ListResults.VerifyRegistration == null))
        { ListResults.VerifyRegistration.cancel(true); }
        if (!(ListResults.ProgramRadio == null))
        { ListResults.ProgramRadio.cancel(true); }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wwcheckin_results);

        // Initialize arrayAdapter and empty listArray
        listArray = new ArrayList<MapsData>();
        // The adapter and listArray are replaced on each onCreate, so a recreated activity starts
        // with an empty list until the fetch completes.
        arrayAdapter = new MapListArrayAdapter(this, listArray);

        // Store ListView in variable
        final ListView tempList = (ListView) findViewById(R.id.mapListView);

        // Sets tempList's adapter to arrayAdapter
        tempList.setAdapter(arrayAdapter);

        // Populate listView
        populateList();

        // The refresh listener leads to onRefresh, which starts populateList again; the spinner is
        // stopped in its callback.
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.darkblue,
                R.color.lightblue,
                R.color.color_white,
                R.color.lightblue);
    }

    public void onDestroy() {
        finish();
        super.onDestroy();
    }

    /**
     * Starts MapActivityDisplay if user clicks the Map button
     *
     */
    public void onMapClick(View v) {
        // The map screen is only opened once ListResults has a current location; otherwise a toast
        // asks for location services.
        if (ListResults.currentLocation != null) {
            Intent intent = new Intent();
            intent.setClass(MapActivity.this, MapActivityDisplay.class);
            MapActivity.this.startActivity(intent);
        }
        else
        {
            Toast toasty = Toast.makeText(getApplicationContext(), "Please activate Location Services before attempting to access the map!", Toast.LENGTH_LONG);
            toasty.show();
        }
    }

    public void VideoClick(View v) {
        // Deep link that a conference app installed on the device can handle; resolveActivity
        // decides between launching it and showing the download dialog.
        String jitsiLinkShort = "org.jitsi.meet://meet.jit.si/RFinder#Intent;scheme=org.jitsi.meet;package=org.jitsi.meet;end";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jitsiLinkShort));
        getPackageManager();

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Title
            dialog.setTitle("Jitsi Meet Not Installed!");
            // Icon
            dialog.setIcon(R.drawable.globe);
            // Message
            dialog.setMessage("\n" + "Jitsi Meet must be installed to enter the video conference." + "\n\n");

            dialog.setCancelable(false);
            // The only button opens the app's store page and closes the dialog; because the dialog
            // is not cancelable, this is its sole exit.
            dialog.setPositiveButton("Download Jitsi Meet", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // If Yes button is clicked, send the user to the Google App Store (Google Play) for Jitsi Meet
                    String urlStringPlay = "https://play.google.com/store/apps/details?id=org.jitsi.meet";
                    Intent getJitsi = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStringPlay));
                    startActivity(getJitsi);
                    dialog.cancel();
                }
            });

            AlertDialog alert = dialog.show();
            // The message view exists only after show(), so its gravity is centered after the
            // dialog is displayed.
            TextView messageText = (TextView) alert.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    public void PageClick(View v) {

        Toast toasty = Toast.makeText(getApplicationContext(), "User to User Paging - Coming Soon!", Toast.LENGTH_LONG);
        toasty.show();
    }

    public void StatusButtonClick(View v) {
        ToggleButton tb1 = (ToggleButton) findViewById(R.id.toggleButton);
    }

    // Values passed into setRadioClick come from the arrayAdapter
    // When a 'Set Radio' button is clicked, setRadioClick is called
    // The variables passed in correspond to the current 'entry' in arrayAdapter
    public void setRadioClick(MapsData entry) {
        // Parameter entry represents users data at the current position of the arrayAdapter when the ...
        // ... corresponding 'Set Radio' button is clicked

        if (entry == null) {
            // A null entry ends the screen with RESULT_CANCELED and no data.
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }
        // The result extras carry the entry's string fields; some keys differ from field names,
        // for example FreqTx goes under "FreqTX" and RadioRxTcs under "RxTcs", so a receiver must
        // read these keys.
        Intent intent = new Intent();
        // Send a return value back in the intent
        intent.putExtra("returnKey1", "Swinging on a star.");

        // Pass radio parameters selected by the 'user' to set radio, back to the home screen
        intent.putExtra("Talkgroup", entry.Talkgroup);
        intent.putExtra("Freq", entry.Freq);

        intent.putExtra("DMRoIP", entry.DMRoIP);
        intent.putExtra("APRS", entry.APRS);
        intent.putExtra("SSID", entry.SSID);

        intent.putExtra("Mode", entry.Mode);
        intent.putExtra("FreqTX", entry.FreqTx);

        intent.putExtra("ColorCode", entry.ColorCode);
        intent.putExtra("Timeslot", entry.Timeslot);

        intent.putExtra("RxTcs", entry.RadioRxTcs);
        intent.putExtra("TxTcs", entry.RadioTxTcs);
        intent.putExtra("RxDcs", entry.RadioRxDcs);
        intent.putExtra("TxDcs", entry.RadioTxDcs);

        // RESULT_OK with the intent hands the settings to whoever started this activity for a
        // result, and finish closes the list.
        setResult(RESULT_OK, intent);
        finish();
    }

    // support react to refresh action
    @Override
    public void onRefresh() {
        // Shows the spinner at once; both branches of the populateList callback turn it off.
        swipeLayout.setRefreshing(true);
        populateList();
    }

    private void populateList() {
        // Cancels every background task ListResults keeps, including the location lookup, so no
        // earlier task keeps running alongside this fetch.
        if (!(ListResults.updateTask == null))
        { ListResults.updateTask.cancel(true); }
        if (!(ListResults.VerifyRegistration == null)) {
            ListResults.VerifyRegistration.cancel(true);
        }
        if (!(ListResults.ProgramRadio == null)) {
            ListResults.ProgramRadio.cancel(true);
        }
        if (!(ListResults.LocationLookup == null))
        {
            ListResults.LocationLookup.cancel(true);
        }
        final android.app.ProgressDialog progressDialog;
        // The dialog is made non-cancelable and dismissed in the callback.
        progressDialog = new android.app.ProgressDialog(MapActivity.this);
        progressDialog.setCancelable(false);

        TaskRunner taskRunner = new TaskRunner();
        TaskRunner.Callback<String> callback = new TaskRunner.Callback<String>() {
            @Override
            public void onComplete(String result) {
                // "-1" is the value LongRunningTask returns when the web request throws its
                // ApiException, so it marks a failed connection.
                if (result.equals("-1")){
                    SpannableString centeredToast = new SpannableString("Could not establish a connection to: \n \n RFinder Network Services");
                    // Centers the toast text through an alignment span over the message.
                    centeredToast.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            64,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    final Toast mToast = Toast.makeText(RFinderApplication.getAppContext(), centeredToast, Toast.LENGTH_LONG);
                    mToast.show();
                    progressDialog.dismiss();
                    swipeLayout.setRefreshing(false);
                }
                else
                {
                    // Runs on the main thread because TaskRunner posts the callback through a
                    // main-looper Handler, so the list and adapter change on the UI thread.
                    decodeJsonIntoAnalyticsObjectList(result); // Unpack JSON API result into listArray
                    arrayAdapter.notifyDataSetChanged();

                    progressDialog.dismiss();
                    swipeLayout.setRefreshing(false);
                }
            }
        };
        // Start long running operation in a background thread
        taskRunner.executeAsync(new LongRunningTask("https://rfinder.example/analytics_query_json.php"), callback);
    }

    /**
     * Runs one Callable on a single background thread and delivers its result to the main thread.
     */
    public static class TaskRunner {
        /**
         * Bound to the main looper so onComplete always runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Read when the waiting task runs, so setTimeout must be called before executeAsync to
         * apply.
         */
        private int TIMEOUT = 8000; // Timeout of tasks, in milliseconds

        public interface Callback<R> {
            void onComplete(R result);
        }

        public <R> void executeAsync(Callable<R> callable, final Callback<R> callback) {
            // Execute task
            final Future<R> futureResult = executor.submit(callable);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If get throws, for example on timeout or when the callable fails, the
                        // exception is printed and the callback is never called.
                        final R result = futureResult.get(TIMEOUT, TimeUnit.MILLISECONDS);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(result);
                            }
                        });
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            // shutdown lets both queued tasks finish but refuses further submissions, so each
            // TaskRunner serves a single executeAsync call.
            executor.shutdown();
        }

        // Set timeout option
        public void setTimeout(int time) {
            TIMEOUT = time;
        }
    }

    /**
     * Fetches the content of the URL given at construction and returns it as a string.
     */
    static class LongRunningTask implements Callable<String> {
        private final String input;

        public LongRunningTask(String input) {
            this.input = input;
        }

        @Override
        public String call() {
            WebRequestHelper23.prepareUserAgent(RFinderApplication.getAppContext());
            // Starts as "-1" and keeps that value when the request throws ApiException, which the
            // populateList callback treats as a connection failure.
            String pageContent = "-1";

            try {
                pageContent = WebRequestHelper23.getUrlContent(input);
            } catch (WebRequestHelper23.ApiException apie) {  }
            return pageContent;
        }
    }


    /**
     * Assigns data from result to a list of MapsData objects
     *
     * @param result    A String returned from analytics_query_json
     * @return void
     */
    public static void decodeJsonIntoAnalyticsObjectList(String result) {
        // Clear existing listArray if not null
        if (!(listArray == null)) {
            // Clearing first means each decode replaces the list rather than appending to it.
            listArray.clear();
        }

        // JSON variables
        JSONObject mainObject;
        JSONArray resultsArray;
        JSONObject jsonData;

        try {
            // String turned to json object
            mainObject = new JSONObject(result);
            // Access results of api to JSONArray
            resultsArray = mainObject.getJSONArray("results");

            // Iterate over each JSONObject from api
            for (int i = 0; i < resultsArray.length(); ++i) {
                // Store one reading at a time
                jsonData = resultsArray.getJSONObject(i);

                // Intermediate object between deviceData and arrayAdapter
                MapsData tempMapsDataObject = new MapsData();

                // Collect information from resultsJsonObject and assign to MapsData
                tempMapsDataObject.Callsign = jsonData.getString("Callsign");
                tempMapsDataObject.Talkgroup = jsonData.getString("Talkgroup");
                tempMapsDataObject.Freq = jsonData.getString("Freq");
                tempMapsDataObject.StatusReport = jsonData.getString("StatusReport");
                tempMapsDataObject.Message = jsonData.getString("Message");
                tempMapsDataObject.City = jsonData.getString("City");
                tempMapsDataObject.State = jsonData.getString("State");
                tempMapsDataObject.Country = jsonData.getString("Country");
                tempMapsDataObject.DMRoIP = jsonData.getString("DMRoIP");
                tempMapsDataObject.APRS = jsonData.getString("APRS");
                tempMapsDataObject.SSID = jsonData.getString("SSID");
                tempMapsDataObject.Lat = jsonData.getString("Lat");
                tempMapsDataObject.Lon = jsonData.getString("Lon");
                tempMapsDataObject.Model = jsonData.getString("Model");
                // The JSON key "MultiRX" is stored in the MRXText field.
                tempMapsDataObject.MRXText = jsonData.getString("MultiRX");
                tempMapsDataObject.Mode = jsonData.getString("Mode");
                tempMapsDataObject.FreqTx = jsonData.getString("FreqTX");
                tempMapsDataObject.ColorCode = jsonData.getString("ColorCode");
                tempMapsDataObject.Timeslot = jsonData.getString("Timeslot");
                tempMapsDataObject.RadioTxTcs = jsonData.getString("RadioTxTcs");
                tempMapsDataObject.RadioRxTcs = jsonData.getString("RadioRxTcs");
                tempMapsDataObject.RadioTxDcs = jsonData.getString("RadioTxDcs");
                tempMapsDataObject.RadioRxDcs = jsonData.getString("RadioRxDcs");

                // Entries are added one by one, so when element 3 of 5 lacks a key, entries 1 and
                // 2 stay in the list and the toast below is shown.
                listArray.add(tempMapsDataObject);

            }
        } catch (JSONException e) { // issue formatting remote data
            e.printStackTrace();
            // issue formatting remote data
            final Toast mToast = Toast.makeText(RFinderApplication.getAppContext(), "Issue formatting remote data", Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Builds a map of the object's keys, turning nested JSONObjects into nested maps by recursion;
     * other values, JSONArrays included, are stored as they are.
     */
    private static Map<String, Object> convertJSONObjectToHashMap(JSONObject jsonObject) {
        Map<String, Object> hashMap = new HashMap<>();
        JSONArray keys = jsonObject.names();
        for (int i = 0; i < keys.length(); ++i) {
            String key = null;
            try {
                key = keys.getString(i);
                Object object = jsonObject.get(key);

                if (object instanceof  JSONObject) {
                    object = convertJSONObjectToHashMap((JSONObject) object);
                }
                hashMap.put(key, object);
            } catch (JSONException e){ }
        }
        return hashMap;
    }

    /**
     * Holds one result row as strings exactly as the server sent them; numeric and flag values
     * such as Freq, DMRoIP and APRS are parsed or compared only when a row is shown.
     */
    public static class MapsData {
        public String Callsign;
        public String Talkgroup;
        public String Freq;
        public String StatusReport;
        public String Message;
        public String City;
        public String State;
        public String Country;
        public String DMRoIP;
        public String APRS;
        public String SSID;
        public String Lat;
        public String Lon;
        public String Model;
        public String MRXText;
        public String Mode;
        public String FreqTx;
        public String ColorCode;
        public String Timeslot;
        public String RadioTxTcs;
        public String RadioRxTcs;
        public String RadioTxDcs;
        public String RadioRxDcs;

    }

    /**
     * Renders MapsData rows into map_list_item views and wires each row's callsign, APRS and 'Set
     * Radio' actions.
     */
    private class MapListArrayAdapter extends ArrayAdapter<MapsData> {
        private final Context context;
        private final ArrayList<MapsData> values;

        public MapListArrayAdapter(Context context, ArrayList<MapsData> values) {
            super(context, R.layout.map_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // Reuses the recycled view when one is given and inflates map_list_item only
            // otherwise.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.map_list_item, parent, false);
            }

            final TextView freqText = (TextView) rowView.findViewById(R.id.freqMapText);
            final TextView callsignText = (TextView) rowView.findViewById(R.id.callsignMapText);
            final TextView statusText = (TextView) rowView.findViewById(R.id.statusMapText);
            final TextView messageText = (TextView) rowView.findViewById(R.id.MessageText);
            final TextView talkgroupText = (TextView) rowView.findViewById(R.id.talkgroupMapText);
            final TextView mrxText = (TextView) rowView.findViewById(R.id.MRXText);
            final TextView aprsText = (TextView) rowView.findViewById(R.id.APRSText);
            final TextView locationText = (TextView) rowView.findViewById(R.id.locationMapText);
            final TextView aprsInstructions = (TextView) rowView.findViewById(R.id.textView23);

            //Get the object at the corresponding position in the arrayAdapter
            final MapsData entry = arrayAdapter.getItem(position);
            // If statements to check if Freqency is DMRoIP or not - if it is, we will present "DMRoIP" instead of 0.0000

            if (entry.DMRoIP.equals("1")) {
                freqText.setText("DMRoIP");
            }
            else {
                double frequency = Double.parseDouble(entry.Freq);
                freqText.setText(String.format("%.4f", frequency));
            }
            // If statements to check if User is using APRS or not.
            if (entry.APRS.equals("1")) {
                aprsText.setText(entry.Callsign + "-" + entry.SSID);
                aprsInstructions.setText("(Click to View on APRS.fi)");

                aprsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the callsign view's text when clicked, so it uses the callsign the
                        // row shows at that moment.
                        Toast toasty = Toast.makeText(getApplicationContext(), "Going to " + callsignText.getText().toString() + "'s APRS.fi page", Toast.LENGTH_SHORT);
                        toasty.show();
                        Intent aprsIntent = new Intent(MapActivity.this, webviewAPRSfi.class);
                        aprsIntent.putExtra("callsign", callsignText.getText().toString() + "-" + entry.SSID);
                        startActivity(aprsIntent);
                    }
                });
            }
            else {
                aprsText.setText("Not Enabled");
                aprsInstructions.setText("");
            }

            // "0" and "1" map to fixed labels; any other value is shown as it came.
            if (entry.MRXText.equals("0")) {
                mrxText.setText("Not Enabled");
            }
            else if (entry.MRXText.equals("1")) {
                mrxText.setText("Not Available");
            }
            else {
                mrxText.setText(entry.MRXText);
            }

            // Formatting and setting callsign onClick
            CallTest = callsignText.getText().toString();

            callsignText.setText(entry.Callsign);

            callsignText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Reads the displayed callsign when clicked and passes it to the QRZ web view
                    // screen.
                    final Toast toasty = Toast.makeText(getApplicationContext(), "Going to " + callsignText.getText().toString() + "'s QRZ page", Toast.LENGTH_SHORT);
                    toasty.show();
                    Intent qrzIntent = new Intent(MapActivity.this, webviewQRZRN.class);
                    qrzIntent.putExtra("callsign", callsignText.getText().toString());
                    startActivity(qrzIntent);
                }
            });

            statusText.setText(entry.StatusReport);
            messageText.setText(entry.Message);

            // Only the exact mode "DMR" shows a talkgroup, for example Talkgroup "91" gives "DMR |
            // TG: 91"; every other mode shows "FM".
            if (entry.Mode.equals("DMR")) {
                String strTalkGroup = "";
                strTalkGroup = ("DMR | TG: " + entry.Talkgroup);
                talkgroupText.setText(strTalkGroup);
            }
            else {
                talkgroupText.setText("FM");
            }

            // Set location text
            String strLocation = "";
            // Empty fields are skipped, so a row with only City and State shows "City, State, "
            // followed by the country text.
            if (!entry.City.isEmpty()) {
                strLocation = entry.City + ", ";
            }
            if (!entry.State.isEmpty()) {
                strLocation += entry.State + ", ";
            }
            if (!entry.State.isEmpty()) {
                strLocation += entry.Country;
            }
            locationText.setText(strLocation);

            //        When 'Set Radio' is clicked, set the appropriate parameters on the home screen
            Button setRadioClick = (Button) rowView.findViewById(R.id.button9);
            setRadioClick.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Versions below 500 can't set the radio at all; on 500 and above Multi-RX mode
                    // must be left first.
                    if (ListResults.runboVersion >= 500 && !RoIPBackgroundFragment.roipMultiRxEnabled) {
                        //                  parameter entry represents the data of the clicked row in the adapter
                        setRadioClick(entry);
                    }
                    else if (ListResults.runboVersion >= 500) {
                        final Toast toasty = Toast.makeText(getApplicationContext(), "You must exit Multi-RX mode before setting your radio to match this user's parameters.", Toast.LENGTH_LONG);
                        toasty.show();
                    }
                    else {
                        final Toast toasty = Toast.makeText(getApplicationContext(), "Current device does not support this feature", Toast.LENGTH_LONG);
                        toasty.show();}
                }
            });
            return rowView;
        }
    }

}
