/*
 * onRegisterClick checks and normalises the three fields, then RegisterTask sends them on a
 * background thread and writes the settings row there. onPostExecute, back on the UI thread,
 * updates the ListResults user statics and closes the screen only after a complete registration.
 * Network errors and server refusals leave the screen open with a toast.
 */
package com.tallara.android.rfinder;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

/**
 * Registration screen: the callsign, e-mail and password are registered with the web service and
 * then kept as the one row of settings.db's registration table that the other screens read.
 */
public class Register extends AppCompatActivity {

    private EditText callsignText;
    private EditText emailText;
    private EditText passwordText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        callsignText = (EditText) findViewById(R.id.regCallsignEditText);
        emailText = (EditText) findViewById(R.id.regEmailEditText);
        passwordText = (EditText) findViewById(R.id.regPasswordEditText);

        // The fields are pre-filled from the ListResults statics; the password field is always
        // left empty.
        callsignText.setText(ListResults.userCallsign);
        emailText.setText(ListResults.userEmail);
    }

    public void onRegisterClick(View v) {
        // Locale.US keeps the upper-casing the same on every device locale; under a Turkish locale
        // an "i" would become a dotted capital.
        String callsign = callsignText.getText().toString().trim().toUpperCase(Locale.US);
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();

        // Callsign and e-mail are checked after trimming, but the password is not trimmed, so a
        // password of spaces passes.
        if (callsign.equals("") || email.equals("") || password.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.register_missing), Toast.LENGTH_LONG).show();
            return;
        }
        // Arguments go in the order callsign, e-mail, password; doInBackground and onPostExecute
        // read them by that index.
        new RegisterTask().execute(callsign, email, password);
    }

    /**
     * Sends the registration; a "/#SERVERMSG#/" reply is the service's refusal, shown as a toast.
     */
    private class RegisterTask extends AsyncTask<String, Integer, Long> {
        public static final long REG_COMPLETE = 0;
        public static final long REG_FAILED = -1;
        public static final long REG_BAD = -2;

        private String[] fields;
        private String serverMessage;

        @Override
        protected Long doInBackground(String... args) {
            // The arguments are kept so that onPostExecute can copy them into ListResults.
            fields = args;
            // Each value is URL-encoded, so characters such as '&' or spaces cannot break the
            // query string of the template.
            String url = getString(R.string.template_register, Uri.encode(args[0]), Uri.encode(args[1]),
                    Uri.encode(args[2]));
            WebRequestHelper23.prepareUserAgent(Register.this);
            String pageContent;
            try {
                pageContent = WebRequestHelper23.getUrlContent(url);
            } catch (WebRequestHelper23.ApiException e) {
                // A failed request stores nothing and reports REG_FAILED.
                return REG_FAILED;
            }
            if (pageContent.contains("/#SERVERMSG#/")) {
                // The + 13 skips the marker itself, which is 13 characters long.
                serverMessage = pageContent.substring(pageContent.indexOf("/#SERVERMSG#/") + 13);
                // The - 1 also drops the one character before the end marker. Example:
                // "/#SERVERMSG#/Bad call /#ENDMSG#/" gives "Bad call /#ENDMSG#/", whose marker is
                // at index 9, so the message becomes "Bad call".
                serverMessage = serverMessage.substring(0, serverMessage.indexOf("/#ENDMSG#/") - 1);
                return REG_BAD;
            }

            // One registration row: any earlier one is replaced.
            SQLiteDatabase db = ListResults.settingsHelper.getWritableDatabase();
            db.delete(SettingsHelper.REG_TABLE, null, null);
            ContentValues values = new ContentValues();
            values.put(SettingsHelper.REG_CALLSIGN, fields[0]);
            values.put(SettingsHelper.REG_EMAIL, fields[1]);
            values.put(SettingsHelper.REG_PASSWORD, fields[2]);
            db.insert(SettingsHelper.REG_TABLE, null, values);
            return REG_COMPLETE;
        }

        @Override
        protected void onPostExecute(Long result) {
            // The statics change only here, after the row has been written, and on the UI thread.
            if (result == REG_COMPLETE) {
                ListResults.userCallsign = fields[0];
                ListResults.userEmail = fields[1];
                ListResults.userPassword = fields[2];
                Toast.makeText(getApplicationContext(), getString(R.string.register_done), Toast.LENGTH_SHORT).show();
                finish();
            } else if (result == REG_FAILED) {
                Toast.makeText(getApplicationContext(), getString(R.string.register_neterror), Toast.LENGTH_LONG).show();
            } else {
                // REG_BAD is the only remaining code, and it is the only one that sets
                // serverMessage.
                Toast.makeText(getApplicationContext(), serverMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
