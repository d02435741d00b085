/*
 * Settings screen for three offsets (UHF, VHF, DMR), version information and a forced firmware
 * update. onCreate picks a layout by device model and then calls loadUI, which fills the fields
 * from shared preferences, showing each stored int times ten. okayClick divides the entered values
 * by ten, saves them, and starts UploadQRGOffset to post them to a server before closing the
 * screen. forcefirmwareClick starts ForceUpdateTask, which powers the radio off through the static
 * ListResults.radioOn flag it shares with other code, and only then asks the intercom to update
 * the firmware.
 */
package com.tallara.android.rfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.walkietalkie.IntercomNative.Intercom;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AdvancedSettings extends Activity {

    /**
     * Set in loadUI and read in okayClick, so okayClick depends on loadUI having run from
     * onCreate.
     */
    EditText vhf;
    EditText uhf;
    EditText dmr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String model = Build.MODEL;
        super.onCreate(savedInstanceState);
        try {
            // Three model names get the alternate layout and every other model gets the default
            // one.
            if (model.equals("RFinder-B1-plus") || model.equals("RFinder-B14") || model.equals("RFinder-B1-plus")) {
                setContentView(R.layout.radio_offset_b1plus);
            } else if (model.equals("RFinder-P7")) {
                setContentView(R.layout.radio_offset_b1plus);
            } else if (model.equals("RFinder-P10")) {
                setContentView(R.layout.radio_offset_b1plus);
            } else {
                setContentView(R.layout.radio_offset);
            }
        } catch (Exception e) {
            // A failed layout inflation is only logged, and loadUI still runs afterwards.
            Log.e("RFINDER_LAST_HEARD", e.getMessage());
        }

        loadUI();
    }

    private void loadUI() {
        Button forcefirmwareButton = (Button) findViewById(R.id.forcefirmwareUpdateButton);
        String moduleVersion = null;
        String osVersion = null;
        String buttonText = "";

        TextView osVersionTextView = (TextView) findViewById(R.id.osVersionTiltleAdvacned);
        uhf = (EditText) findViewById(R.id.uhfInputAdvanced);
        vhf = (EditText) findViewById(R.id.vhfInputAdvanced);
        dmr = (EditText)findViewById(R.id.dmrInputAdnvaced);

        // get preferences
        SharedPreferences settings = getSharedPreferences("runbo", Context.MODE_PRIVATE);
        // Stored values are in units of ten displayed units: a stored 14 shows as "140", and a
        // missing key shows "0".
        uhf.setText(settings.getInt("QRGuhf", 0)*10+"");
        vhf.setText(settings.getInt("QRGvhf", 0)*10+"");
        dmr.setText(settings.getInt("QRGdmr", 0)*10+"");

        // Get Module INfo
        if (ListResults.radioOn)
            moduleVersion = ListResults.mIntercom.getModuleSoftwareVersion();
        else {
            settings = getSharedPreferences("runbo", Context.MODE_PRIVATE);
            moduleVersion = settings.getString("module_version", null);
        }

        try {
            // SystemProperties is reached through reflection; on any failure osVersion stays null
            // and the OS text view keeps its layout text.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            osVersion = (String)get.invoke(null, "ro.custom.build.version");
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (moduleVersion != null)
            buttonText = getString(R.string.Radio_version)+" "+moduleVersion+" ";

        if (osVersion != null)
            osVersionTextView.setText(getString(R.string.custom_OS_version)+" "+osVersion);

        // Get the code version

        PackageManager manager = this.getPackageManager();
        try {
            String version = manager.getPackageInfo(this.getPackageName(), 0).versionName.toString();

            // For example, radio version 2.1 and app version 3.0 give "Radio version 2.1 \n App
            // Version: 3.0" before the label is prepended below.
            buttonText += "\n App Version: "+version;

        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, the version text view is cleared and buttonText keeps only the
            // radio part.
            TextView tv = (TextView) findViewById(R.id.versionText);
            tv.setText("");
        }
        // Prepended last so the update label is the first line of the button.
        buttonText = getString(R.string.force_firmware_update)+"\n"+buttonText;
        forcefirmwareButton.setText(buttonText);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);

    }

    public void okayClick (View v) {
        SharedPreferences settings = getSharedPreferences("runbo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        try {
            // The division truncates toward zero: "145" gives 14.5 and is stored as 14, so it
            // reappears as "140"; "-15" is stored as -1. A non-numeric or empty field throws
            // before apply, so none of the three values is saved.
            editor.putInt("QRGuhf", (int) ((double)Integer.parseInt(uhf.getText().toString())/10));
            editor.putInt("QRGvhf", (int) ((double)Integer.parseInt(vhf.getText().toString())/10));
            editor.putInt("QRGdmr", (int) ((double)Integer.parseInt(dmr.getText().toString())/10));

            editor.apply();
        } catch (NumberFormatException e) {
            // invalid input: keep the stored offsets
        }
        // apply has already updated the in-memory preferences, so the task reads the new values;
        // the upload starts even when parsing failed, and then it sends the old values.
        UploadQRGOffset task = new UploadQRGOffset();
        task.execute();
        // Closing the screen does not stop the background upload.
        finish();
    }

    public void cancelClick (View v) {
        finish();
    }

    public void forcefirmwareClick (View v) {

        ForceUpdateTask task = new ForceUpdateTask();
        task.execute();
    }

    private class ForceUpdateTask extends AsyncTask<Object, Integer, Long> {

        boolean powerStatus = false;
        Intercom intercom;
        public ForceUpdateTask() {
            // Uses the intercom held by RFinderApplication, while loadUI reads the version from
            // ListResults.mIntercom.
            intercom = RFinderApplication.mIntercom;
        }

        protected void onPreExecute() {
            // The toast appears only when the power-off loop in doInBackground will actually run.
            if (ListResults.radioOn) {

                Toast.makeText(getApplicationContext(), getString(R.string.radio_off), Toast.LENGTH_SHORT).show();

            }
        }

        protected Long doInBackground(Object...params) {

            // Polls every 200 ms until the module reports itself off.
            while (ListResults.radioOn) {
                intercom.intercomPowerOff();
                // A power status of 1 means still on; the loop has no limit, so the task keeps
                // retrying until the module reports another status.
                ListResults.radioOn = intercom.getPowerStatus() == 1;
                // For a runboVersion below 500, a power-off broadcast is also sent on each pass.
                if (ListResults.runboVersion < 500) {

                    Intent intent = new Intent("com.runbo.walkietalkie.action.POWER");
                    intent.putExtra("parameter_power", "power=off");
                    sendBroadcast(intent);
                }
                try {
                    Thread.sleep(200);
                }
                catch (Exception nothing){};
            };

            // The firmware update runs only after the radio is off; its return code is logged and
            // returned, and onPostExecute does nothing with it.
            int rc = intercom.forceUpdateFirmware(ListResults.runboVersion);
            Log.e("RFINDERHAM_FIRMWARE", "return value is "+rc+"\n");
            return (long)rc;
        }

        protected void onPostExecute(Long result) {
        }

    }

    private class UploadQRGOffset extends AsyncTask<Object, Integer, Long> {

        private static final long REQUEST_OK = 0;
        private static final long REQUEST_FAILED = -1;

        private Boolean nonet = false;
        private String toastMessage;
        private String dmrid;

        /**
         * Runs on the UI thread before doInBackground, so nonet is settled first; with no active
         * or connecting network, doInBackground returns at once without sending anything.
         */
        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)AdvancedSettings.this.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                nonet = true;
            }
        }

        protected Long doInBackground(Object...params) {
            // REQUEST_OK is returned on every path, including after an exception.
            long retval = REQUEST_OK;


            try {
                if (nonet)
                    return retval;
                OutputStreamWriter wr;

                // get preferences
                SharedPreferences settings = getSharedPreferences("runbo", Context.MODE_PRIVATE);
                // The form body looks like "imei=<android id>&mode=add&uhf=14&vhf=60&dmr=0", and
                // it carries the stored values, already divided by ten.
                String data  = "imei=" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                data += "&mode=add";
                data += "&uhf=" + settings.getInt("QRGuhf", 0);
                data += "&vhf=" + settings.getInt("QRGvhf", 0);
                data += "&dmr=" + settings.getInt("QRGdmr", 0);


                URL url = new URL(getString(R.string.url_offsetQRG));

                URLConnection conn = url.openConnection();

                // For an HTTP URL, enabling output turns the request into a POST that carries the
                // body written below.
                conn.setDoOutput(true);
                wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // Get the response
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                int httpStatusCode = ((HttpURLConnection) conn).getResponseCode();

                String line;

                StringBuilder sb = new StringBuilder();

                while ((line = rd.readLine()) != null) {
                    sb.append(line+"\n");
                }

                rd.close();
            } catch (Exception e){
                // Any failure, such as a bad URL or an unreachable server, only records its
                // message in toastMessage.
                toastMessage = e.getMessage();
            }
            return retval;
        }

        protected void onPostExecute(Long result) {
        }
    }

    /**
     * Sends the same request as UploadQRGOffset but with mode=get, and collects the reply into sb
     * within doInBackground.
     */
    private class DownloadQRGOffset extends AsyncTask<Object, Integer, Long> {

        private static final long REQUEST_OK = 0;
        private static final long REQUEST_FAILED = -1;

        private Boolean nonet = false;
        private String toastMessage;
        private String dmrid;

        protected void onPreExecute() {
            ConnectivityManager cm =
                    (ConnectivityManager)AdvancedSettings.this.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
                nonet = true;
            }
        }

        protected Long doInBackground(Object...params) {
            long retval = REQUEST_OK;


            try {
                if (nonet)
                    return retval;
                OutputStreamWriter wr;

                // get preferences
                SharedPreferences settings = getSharedPreferences("runbo", Context.MODE_PRIVATE);
                String data  = "imei=" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                data += "&mode=get";
                data += "&uhf=" + settings.getInt("QRGuhf", 0);
                data += "&vhf=" + settings.getInt("QRGvhf", 0);
                data += "&dmr=" + settings.getInt("QRGdmr", 0);


                URL url = new URL(getString(R.string.url_offsetQRG));

                URLConnection conn = url.openConnection();

                conn.setDoOutput(true);
                wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();

                // Get the response
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                int httpStatusCode = ((HttpURLConnection) conn).getResponseCode();

                String line;

                StringBuilder sb = new StringBuilder();

                while ((line = rd.readLine()) != null) {
                    sb.append(line+"\n");
                }

                rd.close();
            } catch (Exception e){
                toastMessage = e.getMessage();
            }
            return retval;
        }

        protected void onPostExecute(Long result) {
        }
    }
}
