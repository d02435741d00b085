/*
 * Shows a community message board that is fetched as JSON from a web endpoint and rendered in a
 * swipe-to-refresh list. onCreate creates a static list and an adapter that wraps that same list
 * instance, then calls populateList. populateList runs LongRunningTask through a one-shot
 * TaskRunner, and the callback runs on the main thread. That callback either toasts a connection
 * error or decodes the JSON into the shared list in place and notifies the adapter. The remaining
 * click handlers open informational dialogs, launch the map, or switch the screen between the
 * community view and the private view.
 */
package com.tallara.android.rfinder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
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

public class SecureMessage extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeLayout;
    public static final int REQUEST_CODE = 3;
    /**
     * These fields are static, so the decoder can reach them without an instance; they refer to
     * whichever activity instance ran onCreate most recently.
     */
    private static MapListArrayAdapter arrayAdapter;
    private static MapsData[] mapsDataArray;
    public static ArrayList<MapsData> listArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.securemessages);

        // The adapter keeps a reference to this exact list, so the decoder must clear and refill
        // it in place rather than replace it, or the list view would stop seeing updates.
        listArray = new ArrayList<MapsData>();
        final ListView mapListView = (ListView) findViewById(R.id.mapListView);
        arrayAdapter = new MapListArrayAdapter(this, listArray);

        mapListView.setAdapter(arrayAdapter);
        // This is called before swipeLayout is assigned just below. That is fine because the
        // callback is posted to the main looper, which cannot run it until onCreate has returned.
        populateList();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.darkblue, R.color.lightblue, R.color.color_white, R.color.lightblue);

    }


    @Override
    public void onDestroy() {

        finish();
        super.onDestroy();
    }


    public void onMapClick(View view){

        // The map is opened only once a location is known; otherwise the user gets a toast asking
        // them to enable location services.
        if (ListResults.currentLocation != null) {

            Intent myintent = new Intent();
            myintent.setClass(this, MapActivityDisplay.class);
            startActivity(myintent);

        } else {
            Toast.makeText(getApplicationContext(), "Please activate Location Services before attempting to access the map!", Toast.LENGTH_LONG).show();
        }
    }

    public void PageClick(View view) {  //user to user paging
        Toast thetoast = Toast.makeText(this.getApplicationContext(), "User to User Paging - Coming to RFinder 13!", Toast.LENGTH_LONG);
        thetoast.show();
    }

    @Override
    public void onRefresh() {
        // Both branches of the callback in populateList turn the spinner off again.
        swipeLayout.setRefreshing(true);
        populateList();
    }


   private void populateList() {

       final ProgressDialog progressDialog = new ProgressDialog(SecureMessage.this);
       progressDialog.setCancelable(false);

       final TaskRunner runner = new TaskRunner();
       TaskRunner.Callback<String> callback = new TaskRunner.Callback<String>() {
           @Override
           public void onComplete(String result) {
               // "-1" is the value LongRunningTask returns when the web request throws
               // ApiException.
               if (result.equals("-1")) {
                   //Collecting the message data has failed!
                   String text = "Could not establish a connection to: \n \n RFinder Network Services";
                   Spannable centeredText = new SpannableString(text);
                   // The AlignmentSpan centres each line of the multi-line toast text.
                   centeredText.setSpan(
                           new AlignmentSpan.Standard(
                                   Layout.Alignment.ALIGN_CENTER),
                           0, text.length() - 1,
                           Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                   Toast.makeText(RFinderApplication.getAppContext(), centeredText, Toast.LENGTH_LONG).show();
                   progressDialog.dismiss();
                   swipeLayout.setRefreshing(false);
               } else {
                   // This runs on the main thread, which matters because the decoder may show a
                   // toast and the adapter must be notified on the UI thread.
                   SecureMessage.decodeJsonIntoAnalyticsObjectList(result);

                   SecureMessage.arrayAdapter.notifyDataSetChanged();

                   progressDialog.dismiss();
                   swipeLayout.setRefreshing(false);
               }
           }
       };

       // A new TaskRunner is created for every refresh, because each runner shuts its executor
       // down after a single executeAsync call.
       runner.executeAsync(new SecureMessage.LongRunningTask("https://messages.example/message_query_json.php"), callback);
   }



 /**
  * Clears listArray and refills it from an object of the form
  * {"results":[{"URL","Date","Sender","Message"},...]}. Each of the four keys is read with
  * getString, so a missing key throws JSONException; that stops the loop and shows a toast.
  * Entries added before the failure are kept. For example, with three results where the second
  * lacks "Sender", the list ends with one entry.
  */
 public static void decodeJsonIntoAnalyticsObjectList(String rfstring) {

        if (listArray != null) {
            listArray.clear();
        }
       try {

            JSONObject jsonMap = new JSONObject(rfstring);

            JSONArray jArray = jsonMap.getJSONArray("results");

            for (int i=0; i < jArray.length(); i++)
            {

                JSONObject oneObject = jArray.getJSONObject(i);


                //Pulling items from the array
                MapsData mData = new MapsData();
                mData.URL = oneObject.getString("URL");
                mData.Date = oneObject.getString("Date");
                mData.Sender = oneObject.getString("Sender");
                mData.Message = oneObject.getString("Message");

                listArray.add(mData);

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(RFinderApplication.getAppContext(), "Issue formatting remote data", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Recursively converts a JSONObject into a map. Nested objects become nested maps, while other
     * values, including JSONArray, are stored as they are. A key whose lookup throws JSONException
     * is skipped silently.
     */
    private static Map<String, Object> convertJSONObjectToHashMap(JSONObject object) {
        Map<String, Object> hashMap = new HashMap<String, Object>();

        JSONArray keys = object.names();

        for (int i = 0; i < keys.length (); ++i) {

            try {

                String key = keys.getString(i);

                Object value = object.get(key);

                if (value instanceof JSONObject) {
                    value = convertJSONObjectToHashMap((JSONObject) value);
                }

                hashMap.put(key, value);

            } catch(JSONException e){}

        }

        return hashMap;
    }


    /**
     * In this file the decoder fills only URL, Date, Sender and Message; every other field stays
     * null.
     */
    public static class MapsData {
        public String URL;
        public String Date;
        public String Sender;
        public String Message;
        public String Mode;
        public String DMRoIP;
        public String StatusReport;
        public String Freq;
        public String FreqTx;
        public String Talkgroup;
        public String ColorCode;
        public String Timeslot;
        public String Model;
        public String Country;
        public String Lat;
        public String Lon;


    }


    /**
     * Builds an HTML body with a mailto link and passes it through Html.fromHtml, so the tags
     * render as line breaks and a link instead of literal text.
     */
    public void SendmessageClick(View view) {

        AlertDialog.Builder myPopDialog = new AlertDialog.Builder(this);

        myPopDialog.setTitle("Community Messages");

        myPopDialog.setIcon(R.drawable.globe);
        String mystring = "";
        mystring = mystring + "To Post a Secure Message to the RFinder Users Community Message board, please send the message to:<br>";
        mystring = mystring + "<br>";
        mystring = mystring + "<a href=mailto:support@messages.example>support@messages.example</a><br>";
        mystring = mystring + "<br>";
        mystring = mystring + "It will be reviewed and if approved, posted within 24 hours.<br><br>";
        mystring = mystring + "";

        myPopDialog.setMessage(Html.fromHtml(mystring));



        myPopDialog.setCancelable(false);
        myPopDialog.setPositiveButton("Close Message",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = myPopDialog.show();
        // The message TextView exists only after show() has inflated the dialog, so it is looked
        // up and centred afterwards.
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);

    }

    /**
     * This is the plain-text counterpart of SendmessageClick. The leading and trailing "\n" pad
     * the centred message vertically.
     */
    public void sendmessageClick(View view) {

        AlertDialog.Builder myPopDialog = new AlertDialog.Builder(this);

        myPopDialog.setTitle("\nPrivate Messages");

        myPopDialog.setIcon(R.drawable.globe);
        String mystring = "";
        mystring = mystring + "\n";
        mystring = mystring + "Sending Private Messages are Coming Soon";
        mystring = mystring + "\n";

        myPopDialog.setMessage(mystring);

        myPopDialog.setCancelable(false);
        myPopDialog.setPositiveButton("Close Message",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = myPopDialog.show();
        // As in SendmessageClick, centring has to wait until show() has created the view.
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);

    }

    /**
     * Shows the community list container and buttons button7 and button8, and hides the private
     * container. PrivatemessageClick applies the exact opposite visibility.
     */
    public void CommunitymessageClick(View view) {
        TextView textView = (TextView) findViewById(R.id.textView19);
        textView.setText("Community Message Board");

        (findViewById(R.id.button7)).setVisibility(View.VISIBLE);
        (findViewById(R.id.button8)).setVisibility(View.VISIBLE);
            ((SwipeRefreshLayout) findViewById(R.id.swipe_container)).setVisibility(View.VISIBLE);
            ((SwipeRefreshLayout) findViewById(R.id.swipe_container1)).setVisibility(View.GONE);
    }

    public void PrivatemessageClick(View view) {
        TextView textView = (TextView) findViewById(R.id.textView19);
        textView.setText("Private Messages");

        (findViewById(R.id.button7)).setVisibility(View.GONE);
        (findViewById(R.id.button8)).setVisibility(View.GONE);
        ((SwipeRefreshLayout) findViewById(R.id.swipe_container)).setVisibility(View.GONE);
        ((SwipeRefreshLayout) findViewById(R.id.swipe_container1)).setVisibility(View.VISIBLE);

    }

    // Runs a task on a background thread and posts its result back on the main thread.
    public static class TaskRunner {

        /**
         * Holds the wait limit in milliseconds for the result; it is read when the waiting task
         * runs.
         */
        private int TIMEOUT = 8000;
        /**
         * Both the callable and the waiting runnable run on this single thread. The waiter
         * therefore starts only after the callable has returned or thrown.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * Bound to the main looper, so callbacks run on the UI thread and can touch views.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public <R> void executeAsync(final Callable<R> callable, final Callback<R> callback) {
            final Future<R> futureResult = executor.submit(callable);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the callable threw, or the wait exceeds TIMEOUT, the exception is
                        // printed and the callback is never invoked.
                        final R result = futureResult.get(TIMEOUT, TimeUnit.MILLISECONDS);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onComplete(result);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // shutdown still lets both queued tasks finish but rejects any later submissions, so
            // each runner handles only one executeAsync call.
            executor.shutdown();
        }

        public void setTimeout(int timeout) {
            TIMEOUT = timeout;
        }

        public interface Callback<R> {
            void onComplete(R result);
        }
    }

    static class LongRunningTask implements Callable<String> {

        private final String input;

        public LongRunningTask(String input) {
            this.input = input;
        }

        @Override
        public String call() {
            // "-1" is the sentinel the callback checks for; it survives only when getUrlContent
            // throws ApiException. Other exceptions propagate out of call() instead.
            String mystring = "-1";
            // Prepare the user agent.
            WebRequestHelper23.prepareUserAgent(RFinderApplication.getAppContext());

            try {
                mystring = WebRequestHelper23.getUrlContent(input);

            } catch (WebRequestHelper23.ApiException e) {

            }
            return mystring;
        }



    }



    private class MapListArrayAdapter extends ArrayAdapter<MapsData> {

        private final Context context;
        private final ArrayList<MapsData> values;

        public MapListArrayAdapter(Context context, ArrayList<MapsData> values) {
            super(context, R.layout.secmessage_list_item, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and only new rows are inflated. Every field,
            // including the button listener, is therefore reset on each bind so a recycled row
            // does not show stale data.
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.secmessage_list_item,
                        parent, false);
            }

            TextView dateView = (TextView) rowView.findViewById(R.id.date);
            TextView senderView = (TextView) rowView.findViewById(R.id.sender);
            TextView messView =  (TextView) rowView.findViewById(R.id.message);
            TextView urlView =  (TextView) rowView.findViewById(R.id.url);

            // The item is read through the static arrayAdapter, which is the same adapter instance
            // this view belongs to after onCreate.
            MapsData entry = arrayAdapter.getItem(position);

            String dateinfo;
            String senderinfo;
            String messinfo;
            String urlinfo;

            dateinfo = entry.Date;
            senderinfo = entry.Sender;
            messinfo = entry.Message;
            urlinfo = entry.URL;

            dateView.setText(dateinfo);
            senderView.setText(senderinfo);
            messView.setText(messinfo);
            urlView.setText(urlinfo);

            Button myButton = (Button) rowView.findViewById(R.id.button9);
            myButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Only devices with runboVersion below 500 get a response, a toast that
                    // depends on whether multi-RX mode is on. For other versions the click does
                    // nothing here.
                    if (ListResults.runboVersion < 500) {

                        if (RoIPBackgroundFragment.roipMultiRxEnabled) {

                            Toast.makeText(getApplicationContext(), "You must exit Multi-RX mode before setting your radio to match this user's parameters.", Toast.LENGTH_LONG).show();

                        } else {

                            Toast.makeText(getApplicationContext(), "Current device does not support this feature", Toast.LENGTH_LONG).show();

                        }

                        return;

                    }

                }
            });


            return rowView;
        }

    }




}
