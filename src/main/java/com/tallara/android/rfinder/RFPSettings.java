/*
 * The screen loads the stored RFinderPi address in onResume, shows it for editing, and onSaveClick
 * writes the edited address back. The first aux row's ipaddresspi wins over the static
 * RFinder.RFinderPiAddress on every resume. A null column leaves the static value as it was.
 * Saving updates the database first, then the static field, then closes the screen.
 */
package com.tallara.android.rfinder;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * RFinderPi settings: the address of the RFinderPi box, kept in auxsettings.ipaddresspi and in
 * RFinder.RFinderPiAddress.
 */
public class RFPSettings extends AppCompatActivity {

    private EditText addressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rfpsettings);
        // The field is filled in onResume rather than here, so returning to the screen re-reads
        // the stored value.
        addressText = (EditText) findViewById(R.id.piAddressEditText);
    }

    @Override
    public void onResume() {
        super.onResume();
        Cursor cursor = ListResults.databaseHelper.getWritableDatabase().query(DatabaseHelper.AUX_TABLE,
                new String[]{DatabaseHelper.IPADDRESSPI}, null, null, null, null, null);
        // An empty table or a null column keeps whatever RFinder.RFinderPiAddress already holds.
        if (cursor.moveToFirst() && cursor.getString(0) != null) {
            RFinder.RFinderPiAddress = cursor.getString(0);
        }
        cursor.close();
        addressText.setText(RFinder.RFinderPiAddress);
    }

    public void onSaveClick(View v) {
        String address = addressText.getText().toString().trim();
        // Whitespace-only input trims to "" and is refused with a toast; nothing is written and
        // the screen stays open.
        if (address.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.rfpsettings_empty), Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.IPADDRESSPI, address);
        // A null where clause updates every row of the aux table; if the table has no rows,
        // nothing is stored, but the static address still changes.
        ListResults.databaseHelper.getWritableDatabase().update(DatabaseHelper.AUX_TABLE, values, null, null);
        RFinder.RFinderPiAddress = address;
        finish();
    }
}
