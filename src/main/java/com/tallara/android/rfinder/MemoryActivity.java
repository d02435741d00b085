/*
 * Lists the memory channels stored in a local SQLite database, one zone at a time, and lets the
 * user pick, delete, rename or back up and restore them. A zone spinner and a memory list are
 * filled from the "zones" and "memories" tables. Each refresh reruns a zone=? query and swaps the
 * new cursor into customAdapter. Tapping a row copies its columns into a RadioInfo and, depending
 * on the ListResults flags, runs S700SendTask or the chain RunboSendTask then RunboSendParamsTask.
 * These turn frequencies and tones into table indices, write them into the static ListResults
 * radio fields and program the module. The current zone and the radio fields are read from, and
 * written back to, the "runbo" preferences.
 */
package com.tallara.android.rfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallara.android.rfinder.roip.RoIPBackgroundFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class MemoryActivity extends Activity {

    // Memory / Database Variables
    private MemoryDBHelper memoryDBHelper;
    /**
     * Holds the memories rows of the current zone. It is replaced after every zone change, delete
     * and restore, and each new cursor is handed to customAdapter.changeCursor.
     */
    private Cursor mCursor;
    MemCursorAdapter customAdapter;
    /**
     * The _id of the selected zone row. It is the argument for every zone=? memory query and the
     * key for renaming and deleting a zone. It is mirrored into ListResults.memCurrentZone.
     */
    private int memZoneID;
    private RadioInfo broadcastInfo;
    /**
     * The spinner position of memZoneID within zonelistIDs. It stays 0 when that id is not found
     * in the zone list.
     */
    private int memZonePos;
    /**
     * The memname of the last tapped row. The send tasks use it to build the
     * ListResults.radioRepeater label.
     */
    private String memoryName;

    // Layout stuff
    private ListView listView;
    private Spinner zoneSpinner;
    ArrayAdapter<String> zonelistAdapter;
    /**
     * These two arrays run in parallel, filled from the same zone row at the same index. Spinner
     * position p therefore maps to zone id zonelistIDs[p] and name zonelistNames[p].
     */
    int[] zonelistIDs;
    String[] zonelistNames;
    String IMEI;
    /**
     * A correction added to every frequency sent to the Runbo module. tuneradjustments picks it
     * from the current receive frequency.
     */
    int Tuneradj = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // loadSharedSettings must run before loadUI, because loadUI starts from
        // ListResults.memCurrentZone, which the preferences restore. The helper must exist before
        // loadUI runs its first query.
        setContentView(R.layout.activity_memory);
        loadSharedSettings();
        memoryDBHelper = new MemoryDBHelper(this);
        loadUI();
        super.onCreate(savedInstanceState);

    }
    /**
     * Stores the value from TelephonyManager.getImei in the IMEI field and logs it.
     * tuneradjustments calls it before choosing the correction.
     */
    public void getIMEI(){
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        IMEI = telephonyManager.getImei();
        Log.d("IMEI", "IMEI=" + IMEI);
        Log.d("IMEI", "IMEI="+IMEI);
    }
    /**
     * Chooses Tuneradj from ListResults.radioRxFreq. For example, 44000000 is at least 40000000,
     * so it takes UHFTuning, while 14000000 takes VHFTuning. Because it reads radioRxFreq, it has
     * to run after that field is set to the new frequency, as RunboSendParamsTask does.
     */
    private void tuneradjustments() {
        getIMEI();
        if (ListResults.radioRxFreq >= 40000000) {
            Tuneradj = ListResults.UHFTuning;
        } else {
            Tuneradj = ListResults.VHFTuning;
        }
    }

    private void loadUI() {
        listView = findViewById(R.id.memorylist);

        // Starts on the zone saved in ListResults. memZonePos falls back to 0 when the loop below
        // does not find that id.
        memZoneID = ListResults.memCurrentZone;
        memZonePos = 0;
        zoneSpinner = findViewById(R.id.zoneSpinner);
        String[] zoneProjection = {
                "_id",
                "zonename"
        };
        // Reads every zone with no ORDER BY, so the spinner follows the order the database
        // returns.
        Cursor zoneCursor = memoryDBHelper.getWritableDatabase().query("zones", zoneProjection, null, null, null, null, null);
        zonelistNames = new String[zoneCursor.getCount()];
        zonelistIDs = new int[zoneCursor.getCount()];
        int i = 0;
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and both arrays stay empty.
        zoneCursor.moveToFirst();
        while (!zoneCursor.isAfterLast()) {
            zonelistNames[i] = zoneCursor.getString(
                    zoneCursor.getColumnIndex("zonename"));
            zonelistIDs[i] = zoneCursor.getInt(
                    zoneCursor.getColumnIndex("_id"));
            // Remembers where the saved zone sits so that the spinner can reopen on it.
            if (zonelistIDs[i] == memZoneID) {
                memZonePos = i;
            }
            i++;
            zoneCursor.moveToNext();
        }
        zoneCursor.close();
        zonelistAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zonelistNames);
        zonelistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(zonelistAdapter);

        // Each selection sets memZoneID, memZonePos and ListResults.memCurrentZone together. It
        // then requeries only that zone's memories, so those three values and the list always
        // describe the same zone.
        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                memZoneID = zonelistIDs[position];
                memZonePos = position;
                ListResults.memCurrentZone = memZoneID;
                String[] projection = {
                        "_id",
                        "zone",
                        "memname",
                        "trustee",
                        "output_freq",
                        "rpt_type",
                        "offset",
                        "offset_freq",
                        "pl",
                        "dcs",
                        "rpl",
                        "rdcs",
                        "colorcode",
                        "groupcall",
                        "timeslot"
                };
                mCursor = memoryDBHelper.getReadableDatabase().query("memories", projection,
                        "zone=?",
                        new String[]{memZoneID + ""}, null, null, null);
                // Nothing is loaded into the list until this swap. mCursor now refers to the new
                // zone's query.
                customAdapter.changeCursor(mCursor);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Puts the spinner on the saved zone's position. The selection listener above then loads
        // memories for whatever zone it reports.
        zoneSpinner.setSelection(memZonePos);

        String[] memoryProjection = {
                "_id",
                "zone",
                "memname",
                "trustee",
                "output_freq",
                "rpt_type",
                "offset",
                "offset_freq",
                "pl",
                "dcs",
                "rpl",
                "rdcs",
                "colorcode",
                "groupcall",
                "timeslot"
        };

        // The initial memory cursor for the current zone. It is given to the adapter when the
        // posted runnable below creates it.
        mCursor = memoryDBHelper.getReadableDatabase().query("memories", memoryProjection,
                "zone=?", new String[]{memZoneID + ""}, null, null, null);

        // Copies the tapped row into a new RadioInfo and starts the send path for each radio flag
        // that is set.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                // Reads from the adapter's cursor, moved to the tapped position. All columns are
                // read by name, so the column order in the projection does not matter.
                Cursor cursor = (Cursor) customAdapter.getItem(i);
                cursor.moveToPosition(i);
                String trustee = cursor.getString(
                        cursor.getColumnIndex("trustee"));
                memoryName = cursor.getString(
                        cursor.getColumnIndex("memname"));
                // String.format uses the default locale, so 145.5 becomes "145.50000" or, in some
                // locales, "145,50000". This is why both send tasks replace ',' with '.' before
                // parsing.
                String freq = String.format("%.5f", cursor.getDouble(
                        cursor.getColumnIndex("output_freq")));
                String offset = cursor.getString(cursor.getColumnIndex("offset"));
                // The offset is given three decimals, e.g. 0.6 becomes "0.600". It is only used
                // when offset is "+" or "-".
                String offsetFreq = String.format("%.3f", cursor.getDouble(
                        cursor.getColumnIndex("offset_freq")));
                String mode = cursor.getString(cursor.getColumnIndex("rpt_type"));
                String colorcode = cursor.getString(cursor.getColumnIndex("colorcode"));
                int groupcall = cursor.getInt(cursor.getColumnIndex("groupcall"));
                int timeslot = cursor.getInt(cursor.getColumnIndex("timeslot"));

                // A tone of 100 becomes "100.000", and a missing tone becomes "0.000". That parses
                // back to 0, which the send tasks treat as "no CTCSS".
                String pl = String.format("%.3f", cursor.getDouble(
                        cursor.getColumnIndex("pl")));
                String dcs = cursor.getString(cursor.getColumnIndex("dcs"));
                Log.d("RFINDER_MEMLOAD",cursor.getColumnNames().toString());

                // A fresh RadioInfo on each tap starts with sent == false, so every tap can send
                // again.
                broadcastInfo = new RadioInfo();
                broadcastInfo.freq = freq;
                broadcastInfo.pl = pl;
                broadcastInfo.dcs = dcs;
                broadcastInfo.offset = offset;
                broadcastInfo.offsetfreq = offsetFreq;
                broadcastInfo.colorcode = colorcode;
                broadcastInfo.mode = mode;
                broadcastInfo.timeslot = timeslot;
                broadcastInfo.groupcall = groupcall;
                // The receive tones stay numeric, and only RunboSendParamsTask reads them.
                broadcastInfo.rpl = cursor.getDouble(cursor.getColumnIndex("rpl"));
                broadcastInfo.rdcs = cursor.getInt(cursor.getColumnIndex("rdcs"));

                // The two flags are checked independently; if both are set, both send paths run
                // for the same tap.
                if (ListResults.onS700) {
                    sendToS700();
                }
                if (ListResults.onRunbo) {
                    sendToRunbo();
                    // Blocks the main thread for 300 ms after the Runbo chain has been started.
                    try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
                }
            }
        });

        // A long press asks for confirmation; the row is removed only when Yes is pressed.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                AlertDialog alertDialog = new AlertDialog.Builder(MemoryActivity.this).create();
                alertDialog.setTitle(getString(R.string.delete_memory_title));
                alertDialog.setMessage(getString(R.string.delete_memory_message));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // position was captured as final when the long press happened, so
                                // the row removed is the one that was pressed.
                                Cursor cursor = (Cursor) customAdapter.getItem(position);
                                cursor.moveToPosition(position);
                                // The row's _id is read as text and passed as the single _id=?
                                // argument, so exactly one memory row is targeted.
                                String index = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                                SQLiteDatabase db = memoryDBHelper.getWritableDatabase();
                                String selection = "_id=?";
                                String[] selectionArgs = {index};
                                db.delete("memories", selection, selectionArgs);
                                cursor.close();

                                // rdcs and rpl are listed in the opposite order from the other
                                // projections. This has no effect because every reader looks
                                // columns up by name.
                                String[] projection2 = {
                                        "_id",
                                        "zone",
                                        "memname",
                                        "trustee",
                                        "output_freq",
                                        "rpt_type",
                                        "offset",
                                        "offset_freq",
                                        "pl",
                                        "dcs",
                                        "rdcs",
                                        "rpl",
                                        "colorcode",
                                        "groupcall",
                                        "timeslot"
                                };
                                // Requeries the same zone so the list no longer shows the deleted
                                // row.
                                mCursor = memoryDBHelper.getReadableDatabase().query("memories", projection2,
                                        "zone=?", new String[]{memZoneID + ""}, null, null, null);
                                customAdapter.changeCursor(mCursor);

                                dialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

                // Returning true consumes the long press, so the normal item click handler does
                // not also fire.
                return true;
            }
        });

        // The adapter is created in a later message on the main thread's queue, after loadUI has
        // returned. The listeners above read customAdapter only when they fire, not when they are
        // registered.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                customAdapter = new MemCursorAdapter(MemoryActivity.this, mCursor, 0);
                listView.setAdapter(customAdapter);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_memory);
        loadUI();
    }

    @Override
    public void onPause() {
        saveSharedSettings();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The helper is closed here, and onResume recreates it only if the field has become null.
        if (memoryDBHelper != null) {
            memoryDBHelper.close();
        }
        mCursor.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (memoryDBHelper == null) {
            memoryDBHelper = new MemoryDBHelper(this);
        }
        super.onResume();
    }

    /**
     * Shows a dialog with one text field and writes the entered name onto the current zone. The
     * margins are 5 dp at the sides and 10 dp at top and bottom, converted to pixels; at density 2
     * that gives 10 px and 20 px.
     */
    public void onRenameClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.zone_rename));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
        int margin10 = margin5 * 2;
        params.setMargins(margin5, margin10, margin5, margin10);
        input.setLayoutParams(params);
        container.addView(input);
        alertDialog.setView(container);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is taken as typed; an empty or duplicate name is written as it
                        // is.
                        String zonename = input.getText().toString();

                        ContentValues values = new ContentValues();
                        values.put("zonename", zonename);
                        String selection = "_id=?";
                        // Only the zone row whose _id equals memZoneID is renamed.
                        String[] selectionArgs = {memZoneID + ""};
                        memoryDBHelper.getWritableDatabase().update(
                                "zones", values, selection, selectionArgs);

                        // The old ArrayAdapter holds the old name array, so the lists are rebuilt
                        // from the database and a new adapter is set.
                        String[] zoneProjection2 = {
                                "_id",
                                "zonename"
                        };
                        Cursor zoneCursor2 = memoryDBHelper.getWritableDatabase().query("zones", zoneProjection2, null, null, null, null, null);
                        zonelistNames = new String[zoneCursor2.getCount()];
                        zonelistIDs = new int[zoneCursor2.getCount()];
                        int i = 0;
                        zoneCursor2.moveToFirst();
                        while (!zoneCursor2.isAfterLast()) {
                            zonelistNames[i] = zoneCursor2.getString(
                                    zoneCursor2.getColumnIndex("zonename"));
                            zonelistIDs[i] = zoneCursor2.getInt(
                                    zoneCursor2.getColumnIndex("_id"));
                            // The id has not changed, so the current zone is found again and its
                            // position is reapplied to the new adapter.
                            if (zonelistIDs[i] == memZoneID) {
                                memZonePos = i;
                            }
                            i++;
                            zoneCursor2.moveToNext();
                        }
                        zoneCursor2.close();
                        zonelistAdapter = new ArrayAdapter<String>(MemoryActivity.this, android.R.layout.simple_spinner_item, zonelistNames);
                        zonelistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        zoneSpinner.setAdapter(zonelistAdapter);
                        zoneSpinner.setSelection(memZonePos);

                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Shows a confirmation dialog with an empty container. After OK, it removes the current zone
     * through memoryDBHelper.deleteZone and rebuilds the spinner from the remaining zones.
     */
    public void onDeleteClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.zone_delete));
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());
        int margin10 = margin5 * 2;
        params.setMargins(margin5, margin10, margin5, margin10);
        alertDialog.setView(container);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The helper is given memZoneID; the zone list below is read only after
                        // this call returns.
                        memoryDBHelper.deleteZone(memZoneID);
                        String[] zoneProjection2 = {
                                "_id",
                                "zonename"
                        };
                        Cursor zoneCursor2 = memoryDBHelper.getWritableDatabase().query("zones", zoneProjection2, null, null, null, null, null);
                        zonelistNames = new String[zoneCursor2.getCount()];
                        zonelistIDs = new int[zoneCursor2.getCount()];
                        // the deleted zone is not in the list any more: show the first one
                        memZonePos = 0;
                        int i = 0;
                        zoneCursor2.moveToFirst();
                        while (!zoneCursor2.isAfterLast()) {
                            zonelistNames[i] = zoneCursor2.getString(
                                    zoneCursor2.getColumnIndex("zonename"));
                            zonelistIDs[i] = zoneCursor2.getInt(
                                    zoneCursor2.getColumnIndex("_id"));
                            if (zonelistIDs[i] == memZoneID) {
                                memZonePos = i;
                            }
                            i++;
                            zoneCursor2.moveToNext();
                        }
                        zoneCursor2.close();
                        zonelistAdapter = new ArrayAdapter<String>(MemoryActivity.this, android.R.layout.simple_spinner_item, zonelistNames);
                        zonelistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // A new adapter replaces the old one because the old array still contains
                        // the deleted name.
                        zoneSpinner.setAdapter(zonelistAdapter);
                        zoneSpinner.setSelection(memZonePos);
                        if (zonelistIDs.length == 0) {
                            // no zone left to select: no memories to show either
                            customAdapter.changeCursor(null);
                        }

                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * The whole upload runs off the main thread in MemSaveTask; the progress dialog covers the
     * screen until it finishes.
     */
    public void onSaveClick(View v) {
        new MemSaveTask().execute();
    }

    /**
     * Concatenates every line with the line breaks removed, so "OK\n" becomes "OK" and "A\nB"
     * becomes "AB". It reads with the platform default charset and closes the stream before
     * returning.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    /**
     * Restoring writes into the local database, so the task starts only after OK is pressed.
     */
    public void onRestoreClick(View v) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.memory_cloud_restore));
        alertDialog.setMessage(getString(R.string.memory_restore_confirm));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new MemRestoreTask().execute();
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Uploads the whole memory database. It returns COMPLETE only when the server body is exactly
     * "OK"; any other body, or an IOException, returns FAILED with a message kept in resultString.
     */
    class MemSaveTask extends AsyncTask<String, Integer, Long> {
        public static final long COMPLETE = 0;
        public static final long FAILED = -1;
        private ProgressDialog dialog;
        private String resultString = "";
        URL url;
        String thepost;
        String json;
        InputStream inputStream;
        int reasonCode;
        String reasonPhrase;

        protected void onPreExecute() {
            // Indeterminate and tied to this activity. It is always dismissed in onPostExecute.
            dialog = ProgressDialog.show(MemoryActivity.this, "", getString(R.string.memory_saving), true);
        }

        protected Long doInBackground(String... params) {

            inputStream = null;
            // This preset text is what the failure toast shows if no body is read.
            resultString = "Did not work!";
            try {
                // The user's email is URL-encoded before being inserted into the template.
                url = new URL(getString(R.string.template_memsave, Uri.encode(ListResults.userEmail)));
                // The helper turns the whole database into text; it is sent as the memories form
                // field.
                json = memoryDBHelper.textEncode(memoryDBHelper.getReadableDatabase());
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                // Both values are URL-encoded, so an '&' or '=' inside the password or the data
                // cannot split the form fields.
                out.write("password=" + Uri.encode(ListResults.userPassword) + "&memories=" + Uri.encode(json));
                out.close();

                // HttpURLConnection throws an IOException from getInputStream for an error status,
                // which lands in the catch below.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                inputStream = in;
                if (inputStream != null) {
                    resultString = convertInputStreamToString(inputStream);
                }
                urlConnection.disconnect();
                // Any body other than exactly "OK" counts as failure. That body becomes
                // resultString and is shown in the toast.
                if (!resultString.equals("OK")) {
                    return FAILED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Replaces resultString, so the toast shows this connection message and not the
                // preset one.
                resultString = "ERROR: Could not connect to Cloud. Check network availability & settings.";
                return FAILED;
            }
            return COMPLETE;
        }

        /**
         * The Long result is unboxed and compared with the long constants, so exactly one of the
         * two toasts appears.
         */
        protected void onPostExecute(Long result) {
            dialog.dismiss();
            if (result == COMPLETE) {
                Toast.makeText(getApplicationContext(), getString(R.string.memory_cloud_saved), Toast.LENGTH_LONG).show();
            }
            if (result == FAILED) {
                Toast.makeText(getApplicationContext(), getString(R.string.memory_save_error) + " - " + resultString, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads a backup as text. On success onPostExecute hands it to memoryDBHelper.textRestore
     * and reloads the spinner and list from the restored data.
     */
    class MemRestoreTask extends AsyncTask<String, Integer, Long> {
        public static final long COMPLETE = 0;
        public static final long FAILED = -1;
        private ProgressDialog dialog;
        // Web-Related variables.
        private String resultString = "";
        String pageURL;

        protected void onPreExecute() {
            dialog = ProgressDialog.show(MemoryActivity.this, "", getString(R.string.memory_loading), true);
        }

        protected Long doInBackground(String... params) {
            Resources resources = MemoryActivity.this.getResources();
            try {
                // The user's email is URL-encoded into the restore template; the password goes as
                // a form value in the next call.
                pageURL = resources.getString(R.string.template_memrestore, Uri.encode(ListResults.userEmail));
                // Prepares WebRequestHelper23 with this context before the request is made.
                WebRequestHelper23.prepareUserAgent(MemoryActivity.this);
                resultString = WebRequestHelper23.getUrlContent(pageURL, "password=" + Uri.encode(ListResults.userPassword));
            } catch (WebRequestHelper23.ApiException e) {
                // Only ApiException is caught here; it produces the generic load error toast.
                return FAILED;
            }
            return COMPLETE;
        }

        protected void onPostExecute(Long result) {
            dialog.dismiss();
            if (result == COMPLETE) {
                // A blank or whitespace-only response means no backup exists; the database is not
                // touched.
                if (resultString.trim().equals("")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_memories_found), Toast.LENGTH_LONG).show();
                } else if (!memoryDBHelper.textRestore(resultString, memoryDBHelper.getWritableDatabase())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.memory_load_error), Toast.LENGTH_LONG).show();
                } else {
                    // Zone ids after a restore need not match the old ones, so the lists are
                    // rebuilt without looking for the previous zone.
                    String[] zoneProjection2 = {
                            "_id",
                            "zonename"
                    };
                    Cursor zoneCursor2 = memoryDBHelper.getWritableDatabase().query("zones", zoneProjection2, null, null, null, null, null);
                    zonelistNames = new String[zoneCursor2.getCount()];
                    zonelistIDs = new int[zoneCursor2.getCount()];
                    int i = 0;
                    zoneCursor2.moveToFirst();
                    while (!zoneCursor2.isAfterLast()) {
                        zonelistNames[i] = zoneCursor2.getString(
                                zoneCursor2.getColumnIndex("zonename"));
                        zonelistIDs[i] = zoneCursor2.getInt(
                                zoneCursor2.getColumnIndex("_id"));
                        i++;
                        zoneCursor2.moveToNext();
                    }
                    zoneCursor2.close();
                    memZonePos = 0;
                    memZoneID = zonelistIDs.length > 0 ? zonelistIDs[memZonePos] : 0;   // a backup may hold no zone
                    zonelistAdapter = new ArrayAdapter<String>(MemoryActivity.this, android.R.layout.simple_spinner_item, zonelistNames);
                    zonelistAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    zoneSpinner.setAdapter(zonelistAdapter);
                    zoneSpinner.setSelection(memZonePos);
                    String[] projection = {
                            "_id",
                            "zone",
                            "memname",
                            "trustee",
                            "output_freq",
                            "rpt_type",
                            "offset",
                            "offset_freq",
                            "pl",
                            "dcs",
                            "rpl",
                            "rdcs",
                            "colorcode",
                            "groupcall",
                            "timeslot"
                    };
                    // Loads the memories of the first restored zone, or of zone id 0 when there
                    // are no zones.
                    mCursor = memoryDBHelper.getReadableDatabase().query("memories", projection,
                            "zone=?", new String[]{memZoneID + ""}, null, null, null);
                    customAdapter.changeCursor(mCursor);
                    Toast.makeText(getApplicationContext(), getString(R.string.memory_cloud_loaded), Toast.LENGTH_LONG).show();
                }
            }
            if (result == FAILED) {
                Toast.makeText(getApplicationContext(), getString(R.string.memory_load_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes the screen without saving anything beyond what onPause stores.
     */
    public void onCancelClick(View v) {
        finish();
    }

    // Radio parameters of the selected memory, sent to the radio module.
    private class RadioInfo {
        /**
         * These defaults decode as no tone, zero offset and analog mode. The tap handler
         * overwrites all but sent.
         */
        String freq = "0.0";
        String pl = "0.0";
        String dcs = "0";
        String offset = "";
        String offsetfreq = "0.0";
        String mode = "";
        String colorcode = "0";
        int timeslot = 0;
        int groupcall = 0;
        double rpl = 0;
        int rdcs = 0;
        /**
         * Set to true by a send task after the parameters are written. Both send methods skip a
         * RadioInfo whose flag is already true.
         */
        boolean sent = false;
    }

    /**
     * Starts S700SendTask only when the module is on and, for a mode containing "DMR", a DMR id
     * has been set. Otherwise a toast explains why, and the screen stays open.
     */
    private void sendToS700() {
        if (!broadcastInfo.sent) {
            Log.d("S700","send to  S700 Memory Activity");
            // contains matches any mode text that includes "DMR". radioDMRId 0 means no id has
            // been entered.
            if (broadcastInfo.mode.contains("DMR") & (ListResults.radioDMRId == 0)) {
                Toast.makeText(getApplicationContext(), "Go to Radio Setup in the RFinder menu, enter your DMR ID and Initialize your radio.", Toast.LENGTH_LONG).show();
            } else {
                if (ListResults.radioOn) {
                    new S700SendTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "You must turn on your RF module before senidng a programming a memory channel.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies the same checks as sendToS700, but each refusal also closes the screen with
     * finish().
     */
    private void sendToRunbo() {
        if (!broadcastInfo.sent) {
            if (broadcastInfo.mode.contains("DMR") & (ListResults.radioDMRId == 0)) {
                Toast.makeText(getApplicationContext(), "Go to Radio Setup in the RFinder menu, enter your DMR ID and Initialize your radio.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                if (ListResults.radioOn) {
                    // The task is started from a new thread that first prepares a Looper.
                    // executeOnExecutor runs onPreExecute on that thread and doInBackground on the
                    // shared thread pool.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            new RunboSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }).start();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "You must first power on your RF module before changing to a memory channel.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }


    /**
     * Converts the tapped memory into ListResults radio fields for the S700 path. It then sends a
     * local broadcast so that a receiver can load them. Every result is shown as a toast, and the
     * screen then closes.
     */
    private class S700SendTask extends AsyncTask<Object, Integer, Long> {
        private static final long REQUEST_OK = 0;
        private static final long REQUEST_FAILED = -1;
        private ProgressDialog dialog;
        private String message;

        protected void onPreExecute() {
            // The repeater label here is just the memory name, without the zone prefix the Runbo
            // path adds.
            ListResults.radioRepeater = memoryName;
            dialog = ProgressDialog.show(MemoryActivity.this, "", getString(R.string.radio_sending), true);
        }

        protected Long doInBackground(Object... params) {

            int rxfreq, txfreq;
            // Contact type 1 is set for the S700 path; RunboSendParamsTask sets 0.
            ListResults.radioContactType = 1;

            try {
                // Transmit is receive plus or minus the offset frequency. For example, "+" adds
                // offsetfreq to freq. Any other offset text, such as "", gives a simplex channel
                // with txfreq equal to rxfreq.
                rxfreq = ListResults.stringFreqToInt(broadcastInfo.freq.replace(',', '.'));
                if (broadcastInfo.offset.equals("+")) {
                    txfreq = ListResults.stringFreqToInt(broadcastInfo.freq.replace(',', '.')) +
                            ListResults.stringFreqToInt(broadcastInfo.offsetfreq.replace(',', '.'));
                } else if (broadcastInfo.offset.equals("-")) {
                    txfreq = ListResults.stringFreqToInt(broadcastInfo.freq.replace(',', '.')) -
                            ListResults.stringFreqToInt(broadcastInfo.offsetfreq.replace(',', '.'));
                } else {
                    txfreq = rxfreq;
                }
            } catch (java.lang.Exception e) {
                message = "Error: Invalid Frequency Data.";
                return REQUEST_FAILED;
            }

            double pl;
            int dcs;
            try {
                pl = Double.parseDouble(broadcastInfo.pl.replace(',', '.'));
                // A null or non-numeric dcs makes parseInt throw, which is reported as invalid
                // CTCSS data.
                dcs = Integer.parseInt(broadcastInfo.dcs);
            } catch (java.lang.Exception e) {
                message = "Error: Invalid CTCSS Data.";
                return REQUEST_FAILED;
            }

            // CTS_LOOKUP holds CTCSS values at indices 1 to CTS_BOUNDARY and DCS values from
            // CTS_BOUNDARY+1 to DCS_BOUNDARY. The first exact match wins and stops the loop, and
            // no match leaves the index at 0. A non-zero pl is looked up first, so dcs is ignored
            // whenever a CTCSS tone is set.
            int tctsindex = 0;
            if (pl != 0) {
                for (int x = 1; (tctsindex == 0) & (x <= ListResults.CTS_BOUNDARY); x++) {
                    if (ListResults.CTS_LOOKUP[x] == pl) {
                        tctsindex = x;
                    }
                }
                // Tone mode 0 is set for CTCSS and for no tone, and 1 for DCS.
                ListResults.radioTcsMode = 0;
            } else if (dcs != 0) {
                for (int x = ListResults.CTS_BOUNDARY + 1; (tctsindex == 0) & (x <= ListResults.DCS_BOUNDARY); x++) {
                    if (ListResults.CTS_LOOKUP[x] == dcs) {
                        tctsindex = x;
                    }
                }
                ListResults.radioTcsMode = 1;
            } else {
                ListResults.radioTcsMode = 0;
            }
            // Only the transmit tone is set on this path; radioRxTcs keeps its previous value.
            int txtcsindex = tctsindex;

            // radioTalkOut is reset only when the receive frequency changes, so retuning the same
            // channel keeps its setting.
            if (rxfreq != ListResults.radioRxFreq) {
                ListResults.radioTalkOut = 0;
            }
            ListResults.radioRxFreq = rxfreq;
            ListResults.radioTxFreq = txfreq;
            ListResults.radioTxTcs = txtcsindex;
            // Any mode containing "DMR" gives radioMode 0; every other mode gives 1.
            if (broadcastInfo.mode.contains("DMR")) {
                ListResults.radioMode = 0;
            } else {
                ListResults.radioMode = 1;
            }
            // Timeslot, color code and group ids are written only for DMR; analog memories leave
            // the previous DMR values in place.
            if (ListResults.radioMode == 0) {
                ListResults.radioTimeslot = broadcastInfo.timeslot;
                try {
                    ListResults.radioColorCode = Integer.parseInt(broadcastInfo.colorcode);
                } catch (java.lang.Exception e) {
                    message = "Error: Invalid Color Code.";
                    return REQUEST_FAILED;
                }
                ListResults.radioGroupCall = broadcastInfo.groupcall;
                ListResults.radioGroupReceive = broadcastInfo.groupcall;//Get group receive from memory

            }
            Log.d("RFINDER_PARAMS","7Radio Mode:"+ListResults.radioMode+
                            " \n TX:"+ListResults.radioTxFreq+
                            " \n RX:"+ListResults.radioRxFreq+
                            " \n TxTCS:"+ListResults.radioTxTcs+
                            " \n RxTcs:"+ListResults.radioRxTcs+
                            " \n Squelch:"+ListResults.radioSquelch+
                            " \n Wide Band:"+ListResults.radioWideBand+
                            " \n Radio Power:"+ListResults.radioPower+
                            " \n Time Slot:"+ListResults.radioTimeslot+
                            " \n Color Code:"+ListResults.radioColorCode+
                            " \n Group Call:"+ListResults.radioGroupCall+
                            " \n Radio Mode:"+ListResults.radioMode+" \n "
            );
            message = "Device parameters set.";
            // The sent flag is set only on success, so a failed send can be retried by tapping
            // again.
            ListResults.radioPromiscuous = 0;
            broadcastInfo.sent = true;

            // The local broadcast is sent only while the module is on, telling listeners the new
            // ListResults values are ready.
            if (ListResults.radioOn){
                Intent intent = new Intent("com.tallara.rfinder.s700memoryload");
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            }



            return REQUEST_OK;
        }

        /**
         * Both success and failure close the screen after the toast.
         */
        protected void onPostExecute(Long result) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Cancels ListResults.updateTask, powers the module on when needed, and then hands off to
     * RunboSendParamsTask.
     */
    private class RunboSendTask extends AsyncTask<Object, Integer, Long> {
        private static final long REQUEST_OK = 0;
        private static final long REQUEST_FAILED = -1;
        private ProgressDialog dialog;

        protected void onPreExecute() {
            // The running update task is cancelled first, so it does not work with the module
            // while the new parameters are being set.
            if (ListResults.updateTask != null) {
                ListResults.updateTask.cancel(true);
            }
            // The dialog exists only when the power-on sequence will run, which is why
            // onPostExecute checks for null.
            if (!ListResults.radioOn) {
                String loadingMessage = getString(R.string.radio_on);
                dialog = ProgressDialog.show(MemoryActivity.this, "", loadingMessage, true);
            }
        }

        protected Long doInBackground(Object... params) {
            if (!ListResults.radioOn) {

                // Power-on order: confirm the module version, power on, wait 4 s, mark radioOn,
                // announce "power=on" with a global broadcast, then restore the module's previous
                // settings.
                ListResults.mIntercom.confirmModuleVersion(ListResults.runboVersion);
                ListResults.mIntercom.intercomPowerOn();


                try { Thread.sleep(4000); } catch (Exception e) { }
                ListResults.radioOn = true;
                Intent intentpowerset = new Intent("com.runbo.walkietalkie.action.POWER");
                String powerset = "power=on";
                intentpowerset.putExtra("parameter_power", powerset);
                sendBroadcast(intentpowerset);

                ListResults.mIntercom.resumeIntercomSetting();
            }
            return REQUEST_OK;
        }

        /**
         * Always chains to the parameter task on the thread pool, then waits 300 ms on the thread
         * running this callback.
         */
        protected void onPostExecute(Long result) {
            if (dialog != null) dialog.dismiss();
            new RunboSendParamsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            try {Thread.sleep(300); } catch (InterruptedException e) {e.printStackTrace();}
        }
    }

    /**
     * Converts the tapped memory into transmit and receive frequencies and tone indices, and
     * stores them in ListResults. It then writes them to the Runbo module with the call set that
     * matches ListResults.runboVersion and saves the result to preferences.
     */
    private class RunboSendParamsTask extends AsyncTask<Object, Integer, Long> {
        private static final long REQUEST_OK = 0;
        private static final long REQUEST_FAILED = -1;
        private ProgressDialog dialog;
        private String message;

        protected void onPreExecute() {
            // Builds a label with the zone name in brackets; for example, zone "Home" and memory
            // "Repeater A" give "[Home] Repeater A".
            ListResults.radioRepeater = "["+ memoryDBHelper.zoneName(memZoneID) + "]" + " " + memoryName;
            dialog = ProgressDialog.show(MemoryActivity.this, "", getString(R.string.radio_sending), true);
        }

        protected Long doInBackground(Object... params) {

            int rxfreq, txfreq;
            ListResults.radioContactType = 0;
            try {
                rxfreq = ListResults.stringFreqToInt(broadcastInfo.freq.replace(',', '.'));
                if (broadcastInfo.offset.equals("+")) {
                    txfreq = ListResults.stringFreqToInt(broadcastInfo.freq.replace(',', '.')) +
                            ListResults.stringFreqToInt(broadcastInfo.offsetfreq.replace(',', '.'));
                } else if (broadcastInfo.offset.equals("-")) {
                    txfreq = ListResults.stringFreqToInt(broadcastInfo.freq.replace(',', '.')) -
                            ListResults.stringFreqToInt(broadcastInfo.offsetfreq.replace(',', '.'));
                } else {
                    txfreq = rxfreq;
                }
            } catch (java.lang.Exception e) {
                message = "Error: Invalid Frequency Data.";
                return REQUEST_FAILED;
            }

            double pl, rpl;
            int dcs, rdcs;
            try {
                pl = Double.parseDouble(broadcastInfo.pl.replace(',', '.'));
                dcs = Integer.parseInt(broadcastInfo.dcs);
                // rdcs and rpl are already numeric, so only pl and dcs can fail to parse here.
                rdcs = broadcastInfo.rdcs;
                rpl = broadcastInfo.rpl;
            } catch (java.lang.Exception e) {
                message = "Error: Invalid CTCSS Data.";
                return REQUEST_FAILED;
            }

            int tctsindex = 0;
            if (pl != 0) {
                for (int x = 1; (tctsindex == 0) & (x <= ListResults.CTS_BOUNDARY); x++) {
                    if (ListResults.CTS_LOOKUP[x] == pl) {
                        tctsindex = x;
                    }
                }
                ListResults.radioTcsMode = 0;
            } else if (dcs != 0) {
                for (int x = ListResults.CTS_BOUNDARY + 1; (tctsindex == 0) & (x <= ListResults.DCS_BOUNDARY); x++) {
                    if (ListResults.CTS_LOOKUP[x] == dcs) {
                        tctsindex = x;
                    }
                }
                ListResults.radioTcsMode = 1;
            } else {
                ListResults.radioTcsMode = 0;
            }
            int txtcsindex = tctsindex;
            // The receive tone is looked up the same way from rpl and rdcs. Its branch sets
            // radioTcsMode last, so the final mode follows the receive tone. For example, a
            // transmit CTCSS tone with a receive DCS code ends with mode 1.
            int rtctsindex = 0;
            if (rpl != 0) {
                for (int y = 1; (rtctsindex == 0) & (y <= ListResults.CTS_BOUNDARY); y++) {
                    if (ListResults.CTS_LOOKUP[y] == rpl) {
                        rtctsindex = y;
                    }
                }
                ListResults.radioTcsMode = 0;
            } else if (rdcs != 0) {
                for (int y = ListResults.CTS_BOUNDARY + 1; (rtctsindex == 0) & (y <= ListResults.DCS_BOUNDARY); y++) {
                    if (ListResults.CTS_LOOKUP[y] == rdcs) {
                        rtctsindex = y;
                    }
                }
                ListResults.radioTcsMode = 1;
            } else {
                ListResults.radioTcsMode = 0;

            }
            int rxtcsindex = rtctsindex;
            if (rxfreq != ListResults.radioRxFreq) {
                ListResults.radioTalkOut = 0;
            }

            // radioRxFreq must hold the new frequency before tuneradjustments reads it to choose
            // Tuneradj.
            ListResults.radioRxFreq = rxfreq;
            tuneradjustments();

            ListResults.radioTxFreq = txfreq;
            // All four tone fields are cleared first, so values from the previous memory never
            // carry over.
            ListResults.radioTxDcs = 0;
            ListResults.radioRxDcs = 0;
            ListResults.radioTxTcs = 0;
            ListResults.radioRxTcs = 0;
            if (dcs != 0) {
                // DCS fields are stored relative to the DCS part of the table. For example, index
                // CTS_BOUNDARY+3 is stored as 3, while CTCSS indices are stored unchanged.
                ListResults.radioTxDcs = txtcsindex - ListResults.CTS_BOUNDARY;
            } else {
                ListResults.radioTxTcs = txtcsindex;
            }
            if (rpl != 0) {
                ListResults.radioRxTcs = rxtcsindex;
            }
            if (rdcs != 0) {
                ListResults.radioRxDcs = rxtcsindex - ListResults.CTS_BOUNDARY;
            }

            if (broadcastInfo.mode.contains("DMR")) {
                ListResults.radioMode = 0;
            } else {
                ListResults.radioMode = 1;
                // For analog modes, a mode containing "FMN" sets radioWideBand to 1 and any other
                // mode sets 0.
                if (broadcastInfo.mode.contains("FMN")) {
                    ListResults.radioWideBand = 1;
                } else {
                    ListResults.radioWideBand = 0;
                }
            }

            // DMRCounter decides how many times this block runs. For a DMR memory a counter of 0
            // becomes 1 and the loop repeats. On the second pass 1 becomes 2 and the loop ends.
            // After that the counter stays at 2, so later DMR memories run once. An analog memory
            // resets it to 0, so the next DMR memory again runs twice.
            do {
                if (ListResults.radioMode == 0) {
                    if (ListResults.DMRCounter == 1) {
                        ListResults.DMRCounter++;
                    } else if (ListResults.DMRCounter == 0) {
                        ListResults.DMRCounter++;
                    }

                    ListResults.radioTimeslot = broadcastInfo.timeslot;
                    try {
                        ListResults.radioColorCode = Integer.parseInt(broadcastInfo.colorcode);
                    } catch (java.lang.Exception e) {
                        message = "Error: Invalid Color Code.";
                        return REQUEST_FAILED;
                    }
                    ListResults.radioGroupCall = broadcastInfo.groupcall;


                    // Modules below version 300 get the call type and group id in a separate call
                    // before the user id.
                    if (ListResults.runboVersion < 300) {
                        ListResults.mIntercom.setCallTypeAndID(2, ListResults.radioGroupCall);
                        try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                    }

                    ListResults.mIntercom.setUserID(ListResults.radioDMRId);
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}

                    ListResults.radioGroupReceive = broadcastInfo.groupcall;
                    // Group receive ids are always group 1 plus the memory's group. Both are sent
                    // with the color code.
                    int[] gids = {1, ListResults.radioGroupReceive};
                    ListResults.mIntercom.setGroupIDColorCode(gids, ListResults.radioColorCode);//Group receive
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}

                } else {
                    ListResults.DMRCounter = 0;
                }


                // Version 100 to 199 gets one setter per parameter with 200 ms pauses. Version 200
                // to 299 gets a single setTRXparameters call. Everything else, including versions
                // below 100, takes the last branch.
                if (ListResults.runboVersion < 200 & ListResults.runboVersion >= 100) {
                    ListResults.mIntercom.setPowerLevel(ListResults.radioPower);
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                    // With radioTalkOut set to 1, the module transmits on the receive frequency.
                    // Both frequencies get QRGOffset plus Tuneradj; for example, 145000000 with
                    // QRGOffset 100 and Tuneradj -50 is sent as 145000050.
                    if (ListResults.radioTalkOut == 1) {
                        ListResults.mIntercom.setTXFrequency(ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj);
                    } else {
                        ListResults.mIntercom.setTXFrequency(ListResults.radioTxFreq +ListResults.QRGOffset+Tuneradj);
                    }
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                    ListResults.mIntercom.setRXFrequency(ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj);
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                    // The bandwidth argument is the inverse of radioWideBand: 0 sends 1 and 1
                    // sends 0.
                    if (ListResults.radioWideBand == 0) {
                        ListResults.mIntercom.setBandwidth(1);
                    } else {
                        ListResults.mIntercom.setBandwidth(0);
                    }
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                    ListResults.mIntercom.setCtcss(ListResults.radioRxTcs);
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                    ListResults.mIntercom.setTxCtcss(ListResults.radioTxTcs);
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                    ListResults.mIntercom.setSq(ListResults.radioSquelch);
                } else if (ListResults.runboVersion < 300 & ListResults.runboVersion >= 200) {

                    if (ListResults.radioTalkOut == 1) {
                        ListResults.mIntercom.setTRXparameters(
                                ListResults.radioMode, ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj, ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj,
                                ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch,
                                ListResults.radioWideBand, ListResults.radioPower, ListResults.radioTimeslot);
                    } else {
                        ListResults.mIntercom.setTRXparameters(
                                ListResults.radioMode, ListResults.radioTxFreq +ListResults.QRGOffset+Tuneradj, ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj,
                                ListResults.radioTxTcs, ListResults.radioRxTcs, ListResults.radioSquelch,
                                ListResults.radioWideBand, ListResults.radioPower, ListResults.radioTimeslot);
                    }
                } else {

                    // Transmit limiting is set to 1 only for a DMR memory whose transmit and
                    // receive frequencies differ and that does not use talk-out.
                    if ((ListResults.radioMode == 0) & (ListResults.radioTxFreq != ListResults.radioRxFreq) & (ListResults.radioTalkOut == 0)) {
                        ListResults.txLimitMode = 1;
                    } else {
                        ListResults.txLimitMode = 0;
                    }

                    ListResults.mIntercom.setTxLimitMode(ListResults.txLimitMode);
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}

                    // While RoIP mode is enabled, the module keeps its current channel and only
                    // the ListResults fields above change.
                    if (ListResults.fragmentROIP != null && RoIPBackgroundFragment.roipModeEnabled) {
                        Log.d("ActMemoryROIP","RoIP mode enabled, ignore new new memory params");
                    } else {
                        Log.d("ActMemoryROIP","RoIP mode not enabled, setting radio to new memory params");
                        if (ListResults.radioTalkOut == 1) {
                            // This branch passes the raw lookup indices txtcsindex and rxtcsindex,
                            // not the split CTCSS and DCS fields, along with the color code twice
                            // and a fixed 1.
                            ListResults.mIntercom.setRunboTRXparameters(
                                    ListResults.radioMode, ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj, ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj, txtcsindex,rxtcsindex, ListResults.radioSquelch,
                                    ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode,
                                    ListResults.radioColorCode, 1, ListResults.radioGroupCall,ListResults.radioTimeslot);
                        } else {
                            ListResults.mIntercom.setRunboTRXparameters(
                                    ListResults.radioMode, ListResults.radioTxFreq +ListResults.QRGOffset+Tuneradj, ListResults.radioRxFreq +ListResults.QRGOffset+Tuneradj,txtcsindex,rxtcsindex, ListResults.radioSquelch,
                                    ListResults.radioWideBand, ListResults.radioPower, ListResults.radioColorCode,
                                    ListResults.radioColorCode, 1, ListResults.radioGroupCall,ListResults.radioTimeslot);
                        }
                    }

                }

            } while (ListResults.DMRCounter == 1);
            // When RoIP is enabled without multi-receive, the RoIP fragment is moved to the
            // memory's group call id.
            if (ListResults.fragmentROIP != null) {
                if (RoIPBackgroundFragment.roipModeEnabled && !RoIPBackgroundFragment.roipMultiRxEnabled) {
                    Log.d("ActMemoryROIP","Calling changeGroup from ListResults on RoIPBackgroundFragment");
                    ListResults.fragmentROIP.changeGroup(Integer.toString(ListResults.radioGroupCall), false);
                }
            }

            Log.d("RFINDER_PARAMS","7Radio Mode:"+ListResults.radioMode+
                    " \n TX:"+ListResults.radioTxFreq+
                    " \n RX:"+ListResults.radioRxFreq+
                    " \n TxTCS:"+ListResults.radioTxTcs+
                    " \n RxTcs:"+ListResults.radioRxTcs+
                    " \n Squelch:"+ListResults.radioSquelch+
                    " \n Wide Band:"+ListResults.radioWideBand+
                    " \n Radio Power:"+ListResults.radioPower+
                    " \n Time Slot:"+ListResults.radioTimeslot+
                    " \n Color Code:"+ListResults.radioColorCode+
                    " \n Group Call:"+ListResults.radioGroupCall+
                    " \n Radio Mode:"+ListResults.radioMode+" \n "
            );

            message = "Device parameters set.";
            ListResults.radioPromiscuous = 0;
            broadcastInfo.sent = true;
            // The new channel is stored in the "runbo" preferences right away, not only when the
            // screen pauses.
            saveSharedSettings();
            return REQUEST_OK;
        }

        /**
         * The dialog was always shown in onPreExecute, and both results close the screen after the
         * toast.
         */
        protected void onPostExecute(Long result) {
            dialog.dismiss();
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Writes nothing unless ListResults.onRunbo is set. The keys match those read by
     * loadSharedSettings, and apply() writes them asynchronously.
     */
    void saveSharedSettings() {
        if (ListResults.onRunbo) {
            SharedPreferences settings = getSharedPreferences("runbo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("mode", ListResults.radioMode);
            editor.putInt("volume", ListResults.radioVolume);
            editor.putInt("squelch", ListResults.radioSquelch);
            editor.putInt("txFreq", ListResults.radioTxFreq);
            editor.putInt("rxFreq", ListResults.radioRxFreq);
            editor.putInt("txTCS", ListResults.radioTxTcs);
            editor.putInt("rxTCS", ListResults.radioRxTcs);
            editor.putInt("rxDCS", ListResults.radioRxDcs);
            editor.putInt("txDCS", ListResults.radioTxDcs);
            editor.putInt("power", ListResults.radioPower);
            editor.putInt("wideband", ListResults.radioWideBand);
            editor.putInt("tcsMode", ListResults.radioTcsMode);
            editor.putInt("radioId", ListResults.radioDMRId);
            editor.putInt("timeslot", ListResults.radioTimeslot);
            editor.putInt("colorCode", ListResults.radioColorCode);
            editor.putInt("groupCall", ListResults.radioGroupCall);
            editor.putInt("groupReceive", ListResults.radioGroupReceive);
            editor.putString("tunedRepeater", ListResults.radioRepeater);
            editor.putInt("QRG", ListResults.QRGOffset);
            editor.putInt("currentMemZone", memZoneID);
            editor.apply();
        }
    }

    /**
     * Reads the "runbo" preferences only when onRunbo is set; otherwise ListResults keeps its
     * current values, including memCurrentZone. When a key is missing, squelch, timeslot, color
     * code, group call, group receive and memory zone default to 1, and the other numbers default
     * to 0.
     */
    void loadSharedSettings() {

        if (ListResults.onRunbo) {
            SharedPreferences settings = getSharedPreferences("runbo", Context.MODE_PRIVATE);
            ListResults.radioMode = settings.getInt("mode", 1);//analog
            ListResults.radioVolume = settings.getInt("volume", 00);
            ListResults.radioSquelch = settings.getInt("squelch", 1);
            ListResults.radioTxFreq = settings.getInt("txFreq", 0);
            ListResults.radioRxFreq = settings.getInt("rxFreq", 0);
            ListResults.radioTxTcs = settings.getInt("txTCS", 0);
            ListResults.radioRxTcs = settings.getInt("rxTCS", 0);
            ListResults.radioTxDcs = settings.getInt("txDCS", 0);
            ListResults.radioRxDcs = settings.getInt("rxDCS", 0);
            ListResults.radioPower = settings.getInt("power", 0);
            ListResults.radioWideBand = settings.getInt("wideband", 0);
            ListResults.radioTcsMode = settings.getInt("tcsMode", 0);
            ListResults.radioDMRId = settings.getInt("radioId", 0);
            ListResults.radioTimeslot = settings.getInt("timeslot", 1);
            ListResults.radioColorCode = settings.getInt("colorCode", 1);
            ListResults.radioGroupCall = settings.getInt("groupCall", 1);
            ListResults.radioGroupReceive = settings.getInt("groupReceive", 1);
            ListResults.radioRepeater = settings.getString("tunedRepeater", "");
            ListResults.QRGOffset = settings.getInt("QRG", 0);
            ListResults.memCurrentZone = settings.getInt("currentMemZone", 1);
        }
    }

}
