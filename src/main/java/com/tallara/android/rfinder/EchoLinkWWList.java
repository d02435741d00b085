package com.tallara.android.rfinder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * World-wide EchoLink list: the EchoLink nodes checked in on the network. Each visit fetches
 * them (url_echolink) into echocheckins.db (EchoLinkHelper) and the list shows that table, so the
 * last list fetched stays when the network can't be reached.
 */
public class EchoLinkWWList extends AppCompatActivity {

    // columns the list reads; the reply's keys are these column names
    private static final String[] COLUMNS = {EchoLinkHelper.TRUSTEE, EchoLinkHelper.OUTFREQUENCY,
            EchoLinkHelper.ECHOLINK, EchoLinkHelper.CITY, EchoLinkHelper.STATE,
            EchoLinkHelper.COUNTRY, EchoLinkHelper.CONNECTED};

    private EchoLinkHelper echoLinkHelper;
    private ArrayAdapter<ContentValues> listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.echolink_results);

        echoLinkHelper = new EchoLinkHelper(this);
        listAdapter = new EchoLinkAdapter();
        ListView listView = (ListView) findViewById(R.id.echolinkListView);
        listView.setEmptyView(findViewById(R.id.echolinkEmpty));
        listView.setAdapter(listAdapter);

        showList();
        new UpdateTask().execute();
    }

    @Override
    protected void onDestroy() {
        echoLinkHelper.close();
        super.onDestroy();
    }

    private void showList() {
        listAdapter.clear();
        Cursor cursor = echoLinkHelper.getReadableDatabase().query(EchoLinkHelper.DATA_TABLE,
                COLUMNS, null, null, null, null, EchoLinkHelper.TRUSTEE);
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            for (int i = 0; i < COLUMNS.length; i++) {
                row.put(COLUMNS[i], cursor.getString(i));
            }
            listAdapter.add(row);
        }
        cursor.close();
    }

    /**
     * Replaces the stored nodes with the ones the server lists. A failed request or a reply that
     * is not the list keeps the stored ones.
     */
    private class UpdateTask extends AsyncTask<Object, Integer, Long> {
        protected Long doInBackground(Object... params) {
            WebRequestHelper23.prepareUserAgent(EchoLinkWWList.this);
            try {
                JSONArray results = new JSONObject(WebRequestHelper23.getUrlContent(
                        getString(R.string.url_echolink))).getJSONArray("results");
                SQLiteDatabase db = echoLinkHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    echoLinkHelper.initialize(db);
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject node = results.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        for (String column : COLUMNS) {
                            values.put(column, node.optString(column));
                        }
                        db.insert(EchoLinkHelper.DATA_TABLE, null, values);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (WebRequestHelper23.ApiException | JSONException e) {
                return -1L;
            }
            return 0L;
        }

        protected void onPostExecute(Long result) {
            if (result == -1) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_echolink), Toast.LENGTH_LONG).show();
            }
            showList();
        }
    }

    private class EchoLinkAdapter extends ArrayAdapter<ContentValues> {
        EchoLinkAdapter() {
            super(EchoLinkWWList.this, R.layout.echolink_list_item, new ArrayList<ContentValues>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.echolink_list_item, parent, false);
            }
            ContentValues node = getItem(position);
            ((TextView) row.findViewById(R.id.echoTrustee)).setText(node.getAsString(EchoLinkHelper.TRUSTEE));
            ((TextView) row.findViewById(R.id.echoFreq)).setText(getString(R.string.echolink_freq,
                    node.getAsString(EchoLinkHelper.OUTFREQUENCY)));
            ((TextView) row.findViewById(R.id.echoNode)).setText(getString(R.string.echolink_node,
                    node.getAsString(EchoLinkHelper.ECHOLINK)));
            ((TextView) row.findViewById(R.id.echoLocation)).setText(getString(R.string.echolink_location,
                    node.getAsString(EchoLinkHelper.CITY), node.getAsString(EchoLinkHelper.STATE),
                    node.getAsString(EchoLinkHelper.COUNTRY)));
            ((TextView) row.findViewById(R.id.echoConnected)).setText(getString(R.string.echolink_connected,
                    node.getAsString(EchoLinkHelper.CONNECTED)));
            return row;
        }
    }
}
