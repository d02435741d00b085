/*
 * Pushes a DMR group taken from the launching intent's data to the radio through Intercom, then
 * closes. onCreate parses the group, makes it both the call and the receive group, and starts
 * RunboSendTask, which powers the radio up if ListResults.radioOn is false. That task's
 * onPostExecute starts RunboSendParamsTask, which sends the settings in the background, saves them
 * and finishes. Settings load from the "runbo" SharedPreferences, and the radio ID and both groups
 * are written back there. When ListResults.onRunbo is false, nothing is sent.
 */
package com.tallara.android.rfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.walkietalkie.IntercomNative.Intercom;

import java.io.File;

public class Hoseline extends Activity {

  // runbo-specific
  private boolean onRunbo;
  /**
   * Copied from RFinderApplication when the activity is constructed.
   */
  private Intercom mIntercom = RFinderApplication.mIntercom ;  // radio API
  private int runboMode;  // 0 = DMR
  private int runboSquelch;
  private int runboTxFreq;
  private int runboRxFreq;
  private int runboTxTcs;
  private int runboRxTcs;
  private int runboPower;
  private int runboWideBand;
  private int runboRadioId;  // DMR radio ID (1-16776415)
  private int runboTimeslot;
  private int runboColorCode;
  private int runboGroupCall;  // group call for DMR
  private int runboGroupReceive;  // group to receive in DMR
  private int runboVersion;
  /**
   * Added to both frequencies passed to setRunboTRXparameters.
   */
  private int QRGOffset;  // Global QRG Offset
  private int UriCallGroup;

  private TextView messageView;
  String message;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Read first because loadSharedSettings and saveSharedSettings do nothing when it is false.
    onRunbo=ListResults.onRunbo;

    loadSharedSettings();

    /* Parse the call group from the intent data */

    String dataString = getIntent().getDataString();
    try {
       // Everything after the first 15 characters must be a plain integer; anything else finishes
       // the activity before any layout is shown.
       UriCallGroup = Integer.parseInt(dataString.substring(15));  // data part of dataString
    } catch (NumberFormatException nfe) {
      finish();                                                 // invalid arguments
      return;
    }
    // Overrides the stored groups, and because saveSharedSettings writes them back, this group
    // becomes the stored one.
    runboGroupCall = UriCallGroup;
    runboGroupReceive = UriCallGroup;

    setContentView(R.layout.dialog_hoseactivity);
    setFinishOnTouchOutside(false);

    messageView=(TextView)findViewById(R.id.textView1);

    if (onRunbo)
      sendToRunbo();
    else
      finish();
  }

  @Override
  public void onPause() {

    // Persists the radio ID and groups whenever the activity leaves the foreground.
    saveSharedSettings();
    super.onPause();
  }

  private void sendToRunbo() {

    // Mode 0 with radio ID 0, the stored default, means no ID is known yet, so one is asked for
    // before anything is sent.
    if ((runboMode == 0) & (runboRadioId == 0)) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(getString(R.string.radio_send));
      dialog.setMessage(getString(R.string.enter_radioid));
      final EditText input = new EditText(this);
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      dialog.setView(input);
      dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          int radioId;
          try {
            // Empty or non-numeric input becomes 0, which the range check then rejects.
            radioId = Integer.parseInt(input.getText().toString());
          } catch (Exception e) {
            radioId = 0;
          }

          // Out-of-range IDs such as 0 or 16776416 show a toast and send nothing.
          if ((radioId < 1) | (radioId > 16776415)) {
            Toast.makeText(getApplicationContext(),getString(R.string.invalid_radioid),Toast.LENGTH_SHORT).show();
            return;
          } else {
            runboRadioId = radioId;
            new RunboSendTask().execute();
          }
        }
      });
      dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Toast.makeText(getApplicationContext(),getString(R.string.invalid_radioid),Toast.LENGTH_LONG).show();
        }
      });
      dialog.show();
    }
    else new RunboSendTask().execute();
  }

  // Save radio ID and group settings
  void saveSharedSettings() {

    if (onRunbo) {
      SharedPreferences prefs = getSharedPreferences("runbo", Context.MODE_PRIVATE);
      SharedPreferences.Editor ed = prefs.edit();
      ed.putInt("radioId", runboRadioId);
      ed.putInt("groupCall", runboGroupCall);
      ed.putInt("groupReceive", runboGroupReceive);
      ed.apply();
    }
  }

  // Load radio settings
  void loadSharedSettings() {
    if (onRunbo) {
      SharedPreferences prefs = getSharedPreferences("runbo", Context.MODE_PRIVATE);
      // The default mode 1 is not DMR, so with nothing stored the params task changes no group and
      // reports that instead.
      runboMode = prefs.getInt("mode", 1);
      runboSquelch = prefs.getInt("squelch", 3);
      runboTxFreq = prefs.getInt("txFreq", 0);
      runboRxFreq = prefs.getInt("rxFreq", 0);
      runboTxTcs = prefs.getInt("txTCS", 0);
      runboRxTcs = prefs.getInt("rxTCS", 0);
      runboPower = prefs.getInt("power", 0);
      runboWideBand = prefs.getInt("wideband", 0);
      runboRadioId = prefs.getInt("radioId", 0);
      runboTimeslot = prefs.getInt("timeslot", 1);
      runboColorCode = prefs.getInt("colorCode", 1);
      runboGroupCall = prefs.getInt("groupCall", 1);
      runboGroupReceive = prefs.getInt("groupReceive", 1);
      QRGOffset = prefs.getInt("QRG", 0);
      runboVersion = prefs.getInt("runboVersion", 0);
    }
  }

  public class RunboSendTask extends AsyncTask<Object, Integer, Long> {

    private static final long REQUEST_OK = 0;
    private static final long REQUEST_FAILED = -1;

    protected void onPreExecute() {

      // The power-up message appears only when doInBackground will actually power up.
      if (!ListResults.radioOn)
        messageView.setText(getString(R.string.radio_on));
    }

    protected Long doInBackground(Object... params) {

      // radioOn is shared, so later runs skip this power-up; the flag is set only after the 5 s
      // wait.
      if (!ListResults.radioOn) {
        mIntercom.confirmModuleVersion(runboVersion);
        mIntercom.intercomPowerOn();
        try {
          Thread.sleep(5000);
        } catch (Exception e) {/* ignore */}
        ListResults.radioOn = true;
        ListResults.mIntercom.resumeIntercomSetting();
        Intent pwr = new Intent("com.runbo.walkietalkie.action.POWER");
        pwr.putExtra("parameter_power", "power=on");
        sendBroadcast(pwr);
      }

      return REQUEST_OK;
    }

    protected void onPostExecute(Long result) {  // <run with changed params>

      // Runs on the UI thread after power-up finishes, so settings never reach the radio before
      // the power-up step is done.
      new RunboSendParamsTask().execute();

    }
  }

  private class RunboSendParamsTask  extends AsyncTask<Object, Integer, Long> {

    private static final long REQUEST_OK = 0;
    private static final long REQUEST_FAILED = -1;
    private ProgressDialog dialog;
    /**
     * Shadows the activity's message field; onPostExecute reads this one, which stays null on the
     * DMR path.
     */
    private String message;
    protected void onPreExecute() {

      messageView.setText(getString(R.string.radio_sending));
    }

    protected Long doInBackground(Object... params) {

      // Reset on every run, so below version 300 rc is 2, and from 300 on rc is 1.
      ListResults.radioContactType=0;

      // Only mode 0 (DMR) talks to the radio; other modes just set message.
      if (runboMode == 0) {
        int rc;
        // Below version 300, call type and group go through setCallTypeAndID; from 300 on they are
        // passed to setRunboTRXparameters with the rest.
        if (runboVersion < 300) {
          if (ListResults.radioContactType == 1) rc = 1;
          else rc = 2;
          mIntercom.setCallTypeAndID(rc, runboGroupCall);
          try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        mIntercom.setUserID(runboRadioId);
        try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
        // The receive list is always group 1 plus the chosen group, e.g. {1, 3100} for group 3100.
        int[] groupIds = new int[]{1, runboGroupReceive};
        mIntercom.setGroupIDColorCode(groupIds, runboColorCode);
        try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
        if (runboVersion >= 300) {
          if (ListResults.radioContactType==1) rc=2;
          else rc=1;
          // With radioTalkOut 1, both frequency arguments are runboRxFreq + QRGOffset instead of
          // using runboTxFreq for the first.
          if (ListResults.radioTalkOut == 1)
            mIntercom.setRunboTRXparameters(runboMode, runboRxFreq + QRGOffset,
              runboRxFreq + QRGOffset, runboTxTcs, runboRxTcs, runboSquelch, runboWideBand, runboPower,
              runboColorCode, runboColorCode, rc, runboGroupCall, runboTimeslot);
          else
            mIntercom.setRunboTRXparameters(runboMode, runboTxFreq + QRGOffset,
                runboRxFreq + QRGOffset, runboTxTcs, runboRxTcs, runboSquelch, runboWideBand, runboPower,
                runboColorCode, runboColorCode, rc, runboGroupCall, runboTimeslot);

         }
        ListResults.radioPromiscuous = 0;
      }
      else
        message="Group not changed. Radio not tuned to DMR node.";

      return REQUEST_OK;
    }

    protected void onPostExecute(Long result) {

      if (message != null)  // only the not-DMR case has something to say
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
      // Saved before finish, so the onPause that follows writes the same values again.
      saveSharedSettings();
      finish();
    }
  }
}
