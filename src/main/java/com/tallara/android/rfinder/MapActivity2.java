/*
 * Shows a searchable list of users fetched as JSON from a web service, refreshed on swipe and once
 * a minute, and lets a row hand its radio settings back to the calling activity. populateList runs
 * a LongRunningTask through a TaskRunner off the main thread. Its callback, on the main thread,
 * decodes the JSON into the static listArray, which is the very list the adapter displays. It then
 * trims that list to the current search query and fetches the GMT time of day. The search listener
 * filters by editing that shared list through the adapter, so a longer query narrows what is left
 * while a shorter one fetches afresh. Each row binds one MapsData and offers a callsign lookup
 * (CallsignLookupTask parses a web page into a dialog) and a set-radio action that returns the
 * row's fields through setResult.
 */
package com.tallara.android.rfinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.tallara.android.rfinder.roip.RoIPBackgroundFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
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

public class MapActivity2 extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static int StatusOnly;
    public static final int REQUEST_CODE = 3;
    /**
     * Static and shared with the adapter: onCreate hands this list object to MapListArrayAdapter,
     * and decodeJsonIntoAnalyticsObjectList refills it in place, so adapter clear/addAll calls
     * change this list itself.
     */
    public static ArrayList<MapsData> listArray;
    ListResults lr = new ListResults();

    private static MapsData[] mapsDataArray;

    private static MapListArrayAdapter arrayAdapter;

    private SwipeRefreshLayout swipeLayout;
    /**
     * Created during construction on the main thread, so it posts to the main looper; it drives
     * the once-a-minute refreshListRunnable.
     */
    private Handler handler = new Handler();
    public String CallTest;

    /**
     * Set by decodeJsonIntoAnalyticsObjectList to each row's Updated value in turn, so after a
     * decode it holds the last row's value.
     */
    public static String time;
    /**
     * Taken right after decoding, before the search filter trims listArray, so it counts every
     * decoded row.
     */
    private int userCount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stops any of lr's background tasks that are still set before this screen starts its own
        // fetch; cancel(true) also interrupts a running task thread.
        if (lr.updateTask != null) {
            lr.updateTask.cancel(true);
        }

        if (lr.VerifyRegistration != null) {
            lr.VerifyRegistration.cancel(true);
        }

        if (lr.ProgramRadio != null) {
            lr.ProgramRadio.cancel(true);
        }
        super.onCreate(savedInstanceState);


        setContentView(R.layout.wwcheckin_results2);

        SearchView searchbar = (SearchView) findViewById(R.id.searchView);

        listArray = new ArrayList<MapsData>();

        // ArrayAdapter works on the list object it is given, so this adapter and listArray stay
        // the same data from here on.
        arrayAdapter =
                new MapListArrayAdapter(this, listArray);

        ListView listview = (ListView) this.findViewById(R.id.mapListView);

        listview.setAdapter(arrayAdapter);

        // First fetch; the list appears only when the asynchronous callback fills listArray and
        // notifies the adapter.
        populateList();


        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.darkblue,
                R.color.lightblue,
                R.color.color_white,
                R.color.lightblue);

        // The runnable runs on the next turn of the main loop, so it fetches again at once and
        // loads the GMT time, then repeats every 60000 ms.
        handler.post(refreshListRunnable);

        searchbar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Remembers the previous query so the listener can tell a shortened query (widening)
            // from a lengthened one (narrowing).
            private String oldSearchText = "";

            @Override
            public boolean onQueryTextChange(String searchText) {

                ArrayList<MapsData> filteredList = new ArrayList<>();

                // An empty query refetches the whole list, and returning false leaves the
                // SearchView to do its default handling.
                if (searchText.isEmpty()) {
                    populateList();
                    oldSearchText = searchText;
                    return false;
                }
                // A shorter query can match rows that an earlier, longer query already removed
                // from listArray, so the full list is fetched again; e.g. going from "abc" back to
                // "ab" must bring back rows containing "ab" but not "abc".
                if (searchText.length() < oldSearchText.length()) {
                    populateList();
                    filteredList = new ArrayList<>();
                    // This filters whatever listArray holds right now. populateList only starts an
                    // asynchronous fetch; the complete list, when it arrives, is filtered by the
                    // query in the search box.
                    for (MapsData mapsarray : listArray) {
                        // Case-insensitive substring match: query "ab" keeps a callsign "xAbc"
                        // because both sides are lowercased first.
                        if (mapsarray.Callsign.toLowerCase().contains(searchText.toLowerCase())) {
                            filteredList.add(mapsarray);
                        }
                    }

                    // clear() empties listArray itself because the adapter shares it; filteredList
                    // is a separate list, so copying it back afterward still works.
                    arrayAdapter.clear();
                    arrayAdapter.addAll(filteredList);
                    arrayAdapter.notifyDataSetChanged();
                    oldSearchText = searchText;
                    return true;
                }


                // A query that is not shorter is matched against whatever listArray still holds;
                // when it extends the old query, e.g. "ab" to "abc", every row matching "abc" also
                // contains "ab", so nothing needed is missing.
                for (MapsData mapsarray : listArray) {
                    if (mapsarray.Callsign.toLowerCase().contains(searchText.toLowerCase())) {
                        filteredList.add(mapsarray);
                    }
                }
                arrayAdapter.clear();
                arrayAdapter.addAll(filteredList);
                arrayAdapter.notifyDataSetChanged();
                oldSearchText = searchText;
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Stops the repeating refresh; otherwise the handler would keep running populateList every
        // minute after the activity is gone.
        handler.removeCallbacks(refreshListRunnable);
        finish();
        super.onDestroy();
    }
    /**
     * Classifies each click by the time since the previous one; the first click is always single
     * because lastClickTime starts at 0.
     */
    public  abstract class DoubleClickListener implements View.OnClickListener {

        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            // Updated after both branches, so the gap is always measured from the most recent
            // click, whichever kind it was.
            lastClickTime = clickTime;
        }

        public abstract void onSingleClick(View v);
        public abstract void onDoubleClick(View v);

        private static final long DOUBLE_CLICK_TIME_DELTA = 20000;//milliseconds
    }
    public void onMapClick(View v) {
        // The map screen is opened only once lr.currentLocation is set; otherwise the user is told
        // to turn on location.
        if (lr.currentLocation != null) {
            Intent intent = new Intent();
            intent.setClass(this, MapActivityDisplay.class);
            startActivity(intent);
        }
        else
            Toast.makeText(getApplicationContext(), "Please activate Location Services before attempting to access the map!", Toast.LENGTH_LONG).show();
    }

    public void VideoClick(View v) {


        // The view intent is limited to one package with setPackage, so only that app can handle
        // the meeting link.
        Intent videocall = new Intent(Intent.ACTION_VIEW, Uri.parse("zoomus://zoom.us/join?confno=MEETING_ID&pwd=MEETING_PASSWORD"));
        videocall.setPackage("us.zoom.videomeetings");
        this.getPackageManager();
        // resolveActivity returns null when no installed activity matches, which leads to a dialog
        // offering the app's store page instead.
        if (videocall.resolveActivity(getPackageManager()) != null) {
            startActivity(videocall);
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Zoom Not Installed!");
            builder.setIcon(R.drawable.globe);
            builder.setMessage("\n" +"Zoom must be installed to enter the video conference." + "\n\n");
            builder.setCancelable(false);
            builder.setPositiveButton("Download Zoom", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=us.zoom.videomeetings"));
                    startActivity(download);
                    dialog.cancel();
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.show();
            // The message view exists only after show() builds the dialog, so it is looked up here
            // to center the text.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Downloads the current UTC time on an AsyncTask background thread and writes only its
     * time-of-day part into the given view on the main thread.
     */
    private void fetchGMTTimeAndSetToTextView(TextView GMTTime) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // This local shadows the static time field and stays empty if the request or the
                // JSON parsing fails.
                String time = "";
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("http://worldtimeapi.org/api/timezone/Etc/GMT");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    JSONObject jsonObject = new JSONObject(result.toString());
                    time = jsonObject.getString("utc_datetime");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                // Without a usable timestamp there is no time part to cut out
                int start = time.indexOf("T");
                int end = time.indexOf(".");
                // Example: a utc_datetime like "...T14:05:09.123+00:00" has its T before the first
                // dot, so the substring between them gives "14:05:09"; with no T, or no dot after
                // it, the result is empty.
                if (start == -1 || end <= start) {
                    return "";
                }
                time = time.substring(start + 1, end);
                return time;
            }

            @Override
            protected void onPostExecute(String time) {
                super.onPostExecute(time);
                // Runs on the main thread; an empty string from a failed fetch clears the view.
                GMTTime.setText(time);
            }
        }.execute();
    }
    public void PageClick(View v) {
        Toast.makeText(getApplicationContext(), "User to User Paging - Coming Soon!", Toast.LENGTH_LONG).show();
    }
    public void StatusButtonClick(View v) {
        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);
    }
    /**
     * Ends this activity with a result for its caller: RESULT_CANCELED with no data for a null
     * row, otherwise RESULT_OK with the row's radio fields under the keys below, which the caller
     * must read by the same names.
     */
    public void setRadioClick(MapsData mapsData){
        if (mapsData == null){
            setResult(RESULT_CANCELED, null);
            finish();
        }
        else{
            Intent intent = new Intent();

            intent.putExtra("returnKey1", "Swinging on a star.");
            // Each extra is the raw String stored in MapsData; nothing is parsed or checked here.
            intent.putExtra("Talkgroup", mapsData.Talkgroup);
            intent.putExtra("Freq", mapsData.Freq);
            intent.putExtra("DMRoIP", mapsData.DMRoIP);
            intent.putExtra("APRS", mapsData.APRS);
            intent.putExtra("SSID", mapsData.SSID);
            intent.putExtra("Mode", mapsData.Mode);
            intent.putExtra("FreqTX", mapsData.FreqTx);
            intent.putExtra("ColorCode", mapsData.ColorCode);
            intent.putExtra("Timeslot", mapsData.Timeslot);
            intent.putExtra("RxTcs", mapsData.RadioRxTcs);
            intent.putExtra("TxTcs", mapsData.RadioTxTcs);
            intent.putExtra("RxDcs", mapsData.RadioRxDcs);
            intent.putExtra("TxDcs", mapsData.RadioTxDcs);


            setResult(RESULT_OK, intent);
            finish();
        }
    }
    @Override
    public void onRefresh() {
        // Shows the spinner for the swipe; the TaskRunner callback turns it off in both its
        // success and failure branches.
        swipeLayout.setRefreshing(true);
        populateList();
    }

    private void populateList() {

        // Like onCreate, but it also stops lr.LocationLookup.
        if (lr.updateTask != null) {
            lr.updateTask.cancel(true);
        }

        if (lr.VerifyRegistration != null) {
            lr.VerifyRegistration.cancel(true);
        }

        if (lr.ProgramRadio != null) {
            lr.ProgramRadio.cancel(true);
        }

        if (lr.LocationLookup != null) {
            lr.LocationLookup.cancel(true);
        }



        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);


        // A new TaskRunner for each fetch, since executeAsync shuts down the runner's executor
        // after its one job.
        final TaskRunner taskRunner = new TaskRunner();
        final TaskRunner.Callback<String> callback = new TaskRunner.Callback<String>() {
            @Override
            public void onComplete(String myResult) {
                // Now we know about completion and we also know the result

                if (myResult.equals("-1")) {
                    Spannable spannable = new SpannableString("Could not establish a connection to: \n \n  Network Services");
                    // AlignmentSpan centers each line of the toast text.
                    spannable.setSpan(
                            new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            57,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    Toast.makeText(RFinderApplication.getAppContext(), spannable, Toast.LENGTH_LONG).show();

                    progressDialog.dismiss();
                    swipeLayout.setRefreshing(false);
                } else {
                    // Refills listArray in place; the adapter is told about the change further
                    // down, after the search trim.
                    decodeJsonIntoAnalyticsObjectList(myResult);
                    userCount = listArray.size();

                    TextView GMTTime = findViewById(R.id.GMTtime);

                    TextView spottedusers = findViewById(R.id.spottedusers);
                    spottedusers.setText(String.valueOf(userCount));

                    Log.d("Mapdata", "userCount = " +userCount);
                    // The list arriving keeps the filter of the query still in the search box.
                    String searchText = ((SearchView) findViewById(R.id.searchView)).getQuery().toString();
                    // Walks backwards so removing index i does not shift the rows not yet checked;
                    // an empty query keeps every row because every string contains "".
                    for (int i = listArray.size() - 1; i >= 0; i--) {
                        if (!listArray.get(i).Callsign.toLowerCase().contains(searchText.toLowerCase())) {
                            listArray.remove(i);
                        }
                    }
                    arrayAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                    swipeLayout.setRefreshing(false);
                    // The GMT time is fetched here only after a successful list load;
                    // refreshListRunnable also fetches it every minute.
                    fetchGMTTimeAndSetToTextView(GMTTime);
                }
            }
        };

        // LongRunningTask fetches this URL on the TaskRunner's thread and returns the body, or
        // "-1" on failure.
        taskRunner.executeAsync(
                new LongRunningTask("https://app.provider.example/rfota_query_json.php"),
                callback);

    }
    

    /**
     * Clears listArray and appends one MapsData per element of the "results" array, in array
     * order. getString throws JSONException for any missing key, which is caught below: rows
     * decoded before the bad element stay and the rest are dropped, and text that is not valid
     * JSON, or lacks "results", leaves the list empty.
     */
    public static void decodeJsonIntoAnalyticsObjectList(String jsonOBJECT){



        if (listArray != null) {
            listArray.clear();
        }

        try{

            JSONObject mapsObject = new JSONObject(jsonOBJECT);

            JSONArray mapsArray = mapsObject.getJSONArray("results");
            Log.d("MapData", "Mapdata = " + mapsArray);



            for (int i = 0; i < mapsArray.length(); i++) {

                JSONObject mapsObjectData = mapsArray.getJSONObject(i);

                MapsData data = new MapsData();
                data.Callsign = mapsObjectData.getString("Callsign");
                data.RFota = mapsObjectData.getString("RFota");
                data.CQ = mapsObjectData.getString("CQ");
                data.Updated = mapsObjectData.getString("Updated");
                time = mapsObjectData.getString("Updated");
                data.Talkgroup = mapsObjectData.getString("Talkgroup");
                data.Freq = mapsObjectData.getString("Freq");
                data.StatusReport = mapsObjectData.getString("StatusReport");
                data.Message = mapsObjectData.getString("Message");
                data.City = mapsObjectData.getString("City");
                data.State = mapsObjectData.getString("State");
                data.Country = mapsObjectData.getString("Country");
                data.DMRoIP = mapsObjectData.getString("DMRoIP");
                data.APRS = mapsObjectData.getString("APRS");
                data.SSID = mapsObjectData.getString("SSID");
                data.Lat = mapsObjectData.getString("Lat");
                data.Lon = mapsObjectData.getString("Lon");
                data.Model = mapsObjectData.getString("Model");
                data.MRXText = mapsObjectData.getString("MultiRX");
                data.Mode = mapsObjectData.getString("Mode");
                data.FreqTx = mapsObjectData.getString("FreqTX");
                data.ColorCode = mapsObjectData.getString("ColorCode");
                data.Timeslot = mapsObjectData.getString("Timeslot");
                data.RadioTxTcs = mapsObjectData.getString("RadioTxTcs");
                data.RadioRxTcs = mapsObjectData.getString("RadioRxTcs");
                data.RadioTxDcs = mapsObjectData.getString("RadioTxDcs");
                data.RadioRxDcs = mapsObjectData.getString("RadioRxDcs");


                // Appended without checking for duplicates, so a callsign that appears twice in
                // the response is listed twice.
                listArray.add(data);

            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a JSONObject into a HashMap, recursing into nested objects so they become maps too;
     * arrays and plain values are stored as they are, and a key that throws JSONException is left
     * out.
     */
    private static Map<String, Object> convertJSONObjectToHashMap(JSONObject object) {
        Map<String, Object> map = new HashMap<String, Object>();

        JSONArray keysArray = object.names();
        for (int i = 0; i < keysArray.length(); ++i) {

            String key;
            try {
                key = keysArray.getString(i);

                Object value = object.get(key);

                if (value instanceof JSONObject) {
                    value = convertJSONObjectToHashMap((JSONObject) value);
                }

                map.put(key, value);

            } catch (JSONException e) {}
        }

        return map;
    }



    //Create ArrayAdapter class for our mapData array list
    private class MapListArrayAdapter extends ArrayAdapter<MapsData> {

        private final Context context;
        /**
         * The same list passed to super, i.e. listArray here, so changes through either reference
         * are seen by both.
         */
        private final ArrayList<MapsData> values;

        public MapListArrayAdapter(Context context, ArrayList<MapsData> values) {
            super(context, R.layout.map_list_item2, values);
            this.context = context;
            this.values = values;
        }
        /**
         * Clears values before copying, so newList must be a different list object; passing values
         * itself would leave it empty.
         */
        public void setFilter(ArrayList<MapsData> newList) {
            this.values.clear();
            this.values.addAll(newList);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // A recycled convertView still shows the previous item, so every text, visibility and
            // listener below is set again for each position.
            View rowView;
            // inflate layout for row
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.map_list_item2, parent, false);
            }
            else {
                rowView = convertView;
            }

            //populate listview fields with data from this row:

            final TextView freqMapText =
                    (TextView) rowView.findViewById(R.id.freqMapText);
            final TextView callsignMapText =
                    (TextView) rowView.findViewById(R.id.callsignMapText);
            TextView statusMapText =
                    (TextView) rowView.findViewById(R.id.statusMapText);
            TextView MessageText =
                    (TextView) rowView.findViewById(R.id.MessageText);
            TextView talkgroupMapText =
                    (TextView) rowView.findViewById(R.id.talkgroupMapText);
            TextView MRXText =
                    (TextView) rowView.findViewById(R.id.MRXText);
            final TextView APRSText =
                    (TextView) rowView.findViewById(R.id.APRSText);
            TextView locationMapText =
                    (TextView) rowView.findViewById(R.id.locationMapText);
            TextView update =
                    (TextView) rowView.findViewById(R.id.textView23);
            TextView textView23 =
                    (TextView) rowView.findViewById(R.id.textView23);
            final TextView cqText =
                    (TextView) rowView.findViewById(R.id.textView37);

            MapsData listMapData = arrayAdapter.getItem(position);

            if (listMapData.DMRoIP.equals("1")) {
                freqMapText.setText("DMRoIP");
            }
            else {
                // Freq must parse as a double unless DMRoIP is "1"; "146.52" shows as "146.5200",
                // and String.format uses the default locale, so the separator may be a comma.
                freqMapText.setText(String.format("%.4f", Double.parseDouble(listMapData.Freq)));
            }
            // Only the exact string "1" counts as on, here and for the APRS and DMRoIP flags.
            if (listMapData.CQ.equals("1")) {
                cqText.setVisibility(View.VISIBLE);
            }
            else {
                cqText.setVisibility(View.GONE);
            }
            // Example: Callsign "X" with SSID "9" shows "X-9", and a click opens webviewAPRSfi
            // with the same "X-9".
            if (listMapData.APRS.equals("1")) {
                    APRSText.setText(listMapData.Callsign + "-" + listMapData.SSID);
                    update.setText("(Click to View on APRS.fi)");
                    APRSText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Toast.makeText(getApplicationContext(), "Going to " + callsignMapText.getText().toString() + "'s APRS.fi page", Toast.LENGTH_SHORT).show();

                            //Open the activity
                            Intent intent = new Intent(MapActivity2.this, webviewAPRSfi.class);
                            //Specify any data to pass to the activity
                            intent.putExtra("callsign", callsignMapText.getText().toString() + "-" + listMapData.SSID);

                            startActivity(intent);
                        }
                    });
                }
                else {
                    APRSText.setText("Not Enabled");
                    update.setText("");
            }
            // "0" and "1" are status codes shown as text; any other value is shown as it is.
            if (listMapData.MRXText.equals("0")) {
                MRXText.setText("Not Enabled");
            }
            else if (listMapData.MRXText.equals("1")) {
                MRXText.setText("Not Available");
            } else {
                MRXText.setText(listMapData.MRXText);
            }
            CallTest = callsignMapText.getText().toString();
            callsignMapText.setText(listMapData.Callsign);
            // The lookup reads the callsign text at click time, so a recycled row looks up the
            // item it currently shows.
            callsignMapText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    new CallsignLookupTask().execute(callsignMapText.getText().toString());
                }
            });
            textView23.setText(listMapData.Updated);
            statusMapText.setText(listMapData.StatusReport);
            MessageText.setText(listMapData.Message);
            // Only Mode exactly "DMR", case-sensitive, shows a talkgroup; every other mode is
            // shown as "FM".
            if (listMapData.Mode.equals("DMR")) {
                talkgroupMapText.setText("DMR | TG: " + listMapData.Talkgroup);
            }
            else {
                talkgroupMapText.setText("FM");
            }
            String location = "";
            if (!listMapData.City.isEmpty()) {
                // A non-empty city is followed by ", ", and so is a non-empty state.
                location += listMapData.City + ", ";
            }
            if (!listMapData.State.isEmpty()) {
                location += listMapData.State + ", ";
            }
            if (!listMapData.State.isEmpty()) {
                location += listMapData.Country;
            }
            locationMapText.setText(location);

            Button setRadio = (Button) rowView.findViewById(R.id.button9);

            setRadio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Setting the radio from a row needs runboVersion 500 or higher and Multi-RX
                    // mode off. The toast tells the Multi-RX case apart from the unsupported-device
                    // case.
                    if (lr.runboVersion >= 500 && !RoIPBackgroundFragment.roipMultiRxEnabled) {
                        setRadioClick(listMapData);
                    } else {
                        if (lr.runboVersion >= 500) {
                            Toast.makeText(getApplicationContext(), "You must exit Multi-RX mode before setting your radio to match this user's parameters.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Current device does not support this feature", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            });

            return rowView;
        }
    }
    /**
     * Plain holder filled by decodeJsonIntoAnalyticsObjectList; every field is the raw String from
     * the JSON, with flags such as CQ, APRS and DMRoIP using "1" for on.
     */
    public static class MapsData
    {

        public MapsData(){

        }

        public String Callsign;
        public String RFota;
        public String CQ;
        public String Updated;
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
        public String RadioTxDcs;
        public String RadioRxDcs;
        public String RadioTxTcs;
        public String RadioRxTcs;



    }

    /**
     * Looks up a callsign on a web page in the background, parses the response text into a few
     * lines and shows them in a dialog, or a toast for the FAILED and EMPTY codes.
     */
    class CallsignLookupTask extends AsyncTask<String, Integer, Long> {

        /**
         * The codes are primitive longs, so == against the Long result compares values after
         * unboxing.
         */
        public static final long FAILED=-1;
        public static final long COMPLETE=0;
        public static final long EMPTY=-2;

        private ProgressDialog myDialog;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterward on
         * the main thread.
         */
        private String resultString = "";
        private String searchString = "";
        private String Callsign = "";

        @Override
        protected void onPreExecute() {
            myDialog = new ProgressDialog(MapActivity2.this);
            myDialog.setMessage(getString(R.string.callsignsearch));
            myDialog.setCancelable(false);
            // Cancel only dismisses the progress dialog; the lookup keeps running and
            // onPostExecute still shows its result.
            myDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            myDialog.show();
        }

        @Override
        protected Long doInBackground(String... param) {
            searchString = param[0];
            // The request URL comes from a string resource template, with the callsign URI-encoded
            // into it.
            final String url = getResources().getString(R.string.template_callsign_lookup, Uri.encode(searchString));

            String xml;
            WebRequestHelper23.prepareUserAgent(MapActivity2.this);
            try {
                xml = WebRequestHelper23.getUrlContent(url);
            } catch (WebRequestHelper23.ApiException e) {
                Log.i("CatchError", "Error 283 ="+e);
                return FAILED;
            }
            Log.d("CallsignLookupTask", "URL: " + xml);

            // Treated as no match only when the "not found" text is present and no "<b>" tag is.
            Boolean isEmpty = ((xml.indexOf("was NOT found.") != -1) & (xml.indexOf("<b>") == -1));
            if (isEmpty)
                return EMPTY;

            // Adding 3 skips the "<b>" tag itself; the end is one character before "Grid:", and a
            // missing "Grid:" makes it negative.
            int callsignStart = xml.indexOf("<b>")+3;
            int callsignEnd = xml.indexOf("Grid:")-1;
            // Returns EMPTY when the bounds cannot form a substring, so substring below never gets
            // an inverted or negative range.
            if ((callsignStart > xml.length()) | (callsignEnd < 0) | (callsignEnd < callsignStart))
                return EMPTY;
            // Splits on every tag, lazily matched; e.g. "X<br>Y<br>Z" gives [X, Y, Z], and empty
            // pieces at the end are dropped.
            String[] results = xml.substring(callsignStart, callsignEnd).split("<.*?>");

            if (results.length == 0)
                return EMPTY;
            else {
                // The first five pieces become lines and piece 8 becomes the "Class:" line; pieces
                // 5 to 7 are not shown.
                resultString = results[0] + "\n";

                Callsign = results[0];

                if (results.length > 1)
                    resultString += results[1] + "\n";

                if (results.length > 2)
                    resultString += results[2] + "\n";

                if (results.length > 3)
                    resultString += results[3] + "\n";

                if (results.length > 4)
                    resultString += results[4] + "\n";

                if (results.length > 8)
                    resultString += "Class: " + results[8] + "\n";
            }

            return COMPLETE;
        }

        @Override
        protected void onPostExecute(Long result) {
            myDialog.dismiss();
            // Exactly one of the three codes is returned, so exactly one branch below runs.
            if (result == COMPLETE) {
                final Dialog dialog = new Dialog(MapActivity2.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final Window window = dialog.getWindow();
                window.setAttributes(window.getAttributes());
                dialog.setContentView(R.layout.lookupinfo);
                Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
                okButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button qrzButton = (Button) dialog.findViewById(R.id.btn_QRZ);
                qrzButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Toast.makeText(getApplicationContext(), "Going to " + Callsign + "'s QRZ page", Toast.LENGTH_SHORT).show();

                        String callsign = Callsign;

                        //Open the activity
                        Intent intent = new Intent(MapActivity2.this, webviewQRZRN.class);
                        //Specify any data to pass to the activity
                        intent.putExtra("callsign", callsign);

                        startActivity(intent);
                    }
                });
                Button moreButton = (Button) dialog.findViewById(R.id.Button16);
                // The lookup dialog layout has a third button that this screen hides.
                moreButton.setVisibility(View.GONE);
                TextView lbl = (TextView) dialog.findViewById(R.id.text_dialog);
                lbl.setText(resultString);
                dialog.show();
            }

            if (result == FAILED) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_callsignlookup), Toast.LENGTH_LONG).show();
            }

            if (result == EMPTY) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_callsignnotfound), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void populatefilteredlist() {

    }

    /**
     * Runs one Callable on a background thread and delivers its result to a Callback on the main
     * thread; each instance serves a single executeAsync call.
     */
    public static class TaskRunner {

        /**
         * Milliseconds that the waiting job allows for the result; setTimeout changes it.
         */
        private int TIMEOUT = 8000;

        /**
         * Bound to the main looper, so onComplete runs on the UI thread whatever thread called
         * executeAsync.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One thread, so the callable and the waiting job run one after the other in the order
         * they were submitted.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        public interface Callback<R> {
            void onComplete(R result);
        }

        public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
            // Run the callable in the background and wait for it on a second job

            final Future<R> futureResult = executor.submit(callable);
            // The waiting job is queued behind the callable on the same thread and posts the
            // result once get returns.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // wait with timeout
                        R result = futureResult.get(TIMEOUT, TimeUnit.MILLISECONDS);
                        // the callback runs on the UI thread
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reached only when get succeeds; on any exception the callback is
                                // never called.
                                callback.onComplete(result);
                            }
                        });
                    } catch (Exception e) {
                        // Timeout, InterruptedException or other error
                        e.printStackTrace();
                    }
                }
            });
            // shutdown lets both queued jobs finish but rejects new ones, so a second executeAsync
            // on this instance throws RejectedExecutionException.
            executor.shutdown();
        }

        /**
         * Must be called before executeAsync, since the waiting job reads TIMEOUT when it runs.
         */
        public void setTimeout(int msec) {
            this.TIMEOUT = msec;

        }
    }

    /**
     * Fetches the body of the URL given as input for TaskRunner.
     */
    static class LongRunningTask implements Callable<String> {

        private final String input;

        public LongRunningTask(String input) {
            this.input = input;
        }

        @Override
        public String call() {

            // Stays "-1" when the request throws ApiException; populateList's callback checks for
            // this value.
            String urlRequestResult = "-1";

            // Uses the application context, so the task holds no reference to the activity.
            WebRequestHelper23.prepareUserAgent(RFinderApplication.getAppContext());

            try {
                urlRequestResult = WebRequestHelper23.getUrlContent(input);
            } catch (WebRequestHelper23.ApiException e) {
                // "-1" signals the failed request to the callback
            }

            return urlRequestResult;
        }
    }

    /**
     * Reloads the list and the GMT time, then posts itself again for 60000 ms later; onDestroy
     * removes it to end the loop.
     */
    private Runnable refreshListRunnable = new Runnable() {
        @Override
        public void run() {
            populateList();
            TextView GMTTime = findViewById(R.id.GMTtime);
            fetchGMTTimeAndSetToTextView(GMTTime);
            handler.postDelayed(this, 60000);
        }
    };
}
