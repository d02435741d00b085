/*
 * Provides the options screen for logging a DMR ID into a networked radio server. It fills the ID,
 * password, server and multi-RX fields from ListResults and the "ROIP" preferences, and lets the
 * user pick a server loaded from an asset CSV. Login and logout go to a RoIPBackgroundFragment
 * that exists only while MainService is running, and that fragment reports progress back through
 * the RoIPCallbacks methods, which switch buttons, field enablement and the status indicator.
 * Passwords are saved as they are typed, while the multi-RX list is checked and applied only when
 * the activity is destroyed, after which the settings are also sent to a web endpoint. A separate
 * task downloads category and group data into a local database.
 */
package com.tallara.android.rfinder.roip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.WebRequestHelper23;
import com.tallara.android.rfinder.roip.service.MainService;
import com.tallara.android.rfinder.roip.service.ServiceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

public class RoIPOptionsActivity extends AppCompatActivity implements RoIPBackgroundFragment.RoIPCallbacks
{
    /**
     * Tag used to find an already attached background fragment before a new one is added.
     */
    static final String TAG_TASK_FRAGMENT = "RoIP_Task";

    /**
     * Static connection settings that outlive this instance and are shared with the static
     * helpers; onCreate, the login handler, the text watchers and onDestroy all overwrite them
     * from the fields.
     */
    public static String roipBMHost, roipBMPassword, roipTGIFPassword,roipTGIFHost, DMRuserID, BMPassword;
    /**
     * Spinner position of the chosen server, boxed so that null means no choice has been made yet
     * in this process; onCreate then loads it from preferences.
     */
    public static Integer BM_SELECT;
    ArrayAdapter<String> _Spinneradapter;

    /**
     * Servers parsed from the CSV, kept both by name for the spinner lookup and in file order for
     * lookup by position.
     */
    public static HashMap<String, Server> BM_Servers = new HashMap<String, Server>();
    public static ArrayList<Server> BM_Server_List = new ArrayList<Server>();
    public static Set<Integer> FailedLoginServerSet = new HashSet<Integer>();

    /**
     * Trimmed group IDs for multi-RX listening; null means no valid list is set.
     */
    public static ArrayList<String> multiRxGroupList = null;

    Spinner spinnerBMServers = null;

    TextInputEditText  txtPassword = null;
    TextInputEditText  txtTGIFPassword = null;
    EditText txtServerURL = null;
    EditText txtUserID = null;
    EditText txtMultiRx = null;
    Button BtnLogin = null;
    Button BtnBMLogOut = null;
    Button secButton;
    Button BtnRefreshGroups = null;
    EditText callGroupID = null;

    /**
     * Status label whose text and background colour follow the login and radio state reported by
     * the callbacks.
     */
    TextView txtViewIndicator = null;

    /**
     * Stays null when MainService isn't running, which turns the login, logout and service-status
     * calls into no-ops.
     */
    RoIPBackgroundFragment fragmentROIP = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.roip_options_detail);

        txtUserID = (EditText) this.findViewById(R.id.txtROIPUserDMRID);
        txtServerURL = (EditText) this.findViewById(R.id.txtRoIPServerIP);
        txtPassword = (TextInputEditText) this.findViewById(R.id.txtRoIPBMPassword);

        txtTGIFPassword = (TextInputEditText) this.findViewById(R.id.TGIFPassword);
        // A fixed reply text in ListResults.BMPass is replaced by a built-in default; any other
        // value is used as the BM password as it stands.
        if (ListResults.BMPass.equals("User does not existRecords inserted successfully.1")){
            BMPassword = "passw0rd";
        } else {
            BMPassword = ListResults.BMPass;
        }
        txtTGIFPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each password or multi-RX field forces the soft keyboard on click. When no input
                // connection is accepting text, a short message dialog is shown first; the posted
                // runnable dismisses it after 20 ms, and the dismiss listener removes that
                // runnable if the dialog closes sooner.
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!imm.isAcceptingText()) {
                    final AlertDialog alert = new AlertDialog.Builder(RoIPOptionsActivity.this)
                            .setTitle("")
                            .setMessage("If you see this, please reboot your device.")
                            .create();

                    alert.show();

                    final android.os.Handler handler = new android.os.Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (alert.isShowing()) {
                                alert.dismiss();
                            }
                        }
                    };
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            handler.removeCallbacks(runnable);
                        }
                    });
                    handler.postDelayed(runnable, 20L);
                }
                // Focus is requested before the toggle so the keyboard opens for this field.
                txtTGIFPassword.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);            }
        });

        txtPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same keyboard handling as the TGIF password field above.
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!imm.isAcceptingText()) {
                    final AlertDialog alert = new AlertDialog.Builder(RoIPOptionsActivity.this)
                            .setTitle("")
                            .setMessage("If you see this, please reboot your device.")
                            .create();

                    alert.show();

                    final android.os.Handler handler = new android.os.Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (alert.isShowing()) {
                                alert.dismiss();
                            }
                        }
                    };
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            handler.removeCallbacks(runnable);
                        }
                    });
                    handler.postDelayed(runnable, 20L);
                }
                txtPassword.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);            }        });

        txtMultiRx = (EditText) this.findViewById(R.id.txtRoIPMultiRX);
        txtMultiRx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same keyboard handling as the two password fields.
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (!imm.isAcceptingText()) {
                    final AlertDialog alert = new AlertDialog.Builder(RoIPOptionsActivity.this)
                            .setTitle("")
                            .setMessage("If you see this, please reboot your device.")
                            .create();

                    alert.show();

                    final android.os.Handler handler = new android.os.Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (alert.isShowing()) {
                                alert.dismiss();
                            }
                        }
                    };
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            handler.removeCallbacks(runnable);
                        }
                    });
                    handler.postDelayed(runnable, 20L);
                }
                txtMultiRx.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);            }        });

        BtnLogin = (Button) this.findViewById(R.id.BtnRoIPLogin);
        secButton = (Button) this.findViewById(R.id.SecChange);
        BtnBMLogOut = (Button) this.findViewById(R.id.BtnRoIPLogout);
        BtnRefreshGroups = (Button) this.findViewById(R.id.btnUpdateGroups);
        txtViewIndicator = (TextView) this.findViewById(R.id.imageBtnTestState);

        FragmentManager fm = getSupportFragmentManager();

        // The fragment is attached only while MainService runs, and one already found by tag is
        // reused so a recreated activity doesn't add a second. Without the service, login and
        // logout stay disabled for the life of this screen.
        if(ServiceUtils.isServiceRunning(MainService.class.getName(), this))
        {
            Log.d("ActDetailROIP", "Main Service Started");
            fragmentROIP = (RoIPBackgroundFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

            if (fragmentROIP == null)
            {
                fragmentROIP = new RoIPBackgroundFragment();
                fm.beginTransaction().add(fragmentROIP, TAG_TASK_FRAGMENT).commit();
            }
        }
        else
        {
            BtnLogin.setEnabled(false);
            BtnBMLogOut.setEnabled(false);
            Log.d("ActDetailROIP", "Main Service failed to start, IP mode not available");
        }

        getIntent().getIntExtra("Group", 1);

        // A list already held in memory wins over the saved one; readSavedMultiRxGroupList also
        // fills the static list as a side effect.
        if (multiRxGroupList != null){
            String saveListString = getMultiRxGroupList();
            txtMultiRx.setText(saveListString);
        } else {
            String theLastSavedList = readSavedMultiRxGroupList(this);
            txtMultiRx.setText(theLastSavedList);
        }

        // The DMR ID is always taken from ListResults.radioDMRId, so the preference keys read just
        // below use that ID.
        DMRuserID = Integer.toString(ListResults.radioDMRId);
        txtUserID.setText(DMRuserID);

        roipBMPassword = getLastSavedPassword(this, DMRuserID);
        roipTGIFPassword = getTGIFSavedPassword(this, DMRuserID);
        // These assignments replace the values just read from preferences, so the fields show
        // ListResults.TGIFPass and the BMPassword chosen above.
        roipTGIFPassword = ListResults.TGIFPass;
        roipBMPassword = BMPassword;
        txtPassword.setText(roipBMPassword);
        txtTGIFPassword.setText(roipTGIFPassword);

        secButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the security-settings URL from resources in whatever app handles
                // ACTION_VIEW.
                String url = getString(R.string.template_setsecurity);
                Intent RegIntent = new Intent(Intent.ACTION_VIEW);
                RegIntent.setData(Uri.parse(url));
                startActivity(RegIntent);
            }
        });

        BtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login needs the background fragment, and so a running MainService.
                if (fragmentROIP != null) {
                    String BM_RadioID;
                    String BM_GroupID;
                    String BM_password;
                    String BM_TGIFpassword;

                    // The group joined at login is the radio's group call from ListResults, not a
                    // field on this screen.
                    BM_GroupID = Integer.toString(ListResults.radioGroupCall);
                    BM_RadioID = txtUserID.getText().toString();
                    BM_password = txtPassword.getText().toString();
                    BM_TGIFpassword = txtTGIFPassword.getText().toString();

                    // Host and port come from the server field, which the spinner fills as
                    // "IP:port".
                    roipBMHost = txtServerURL.getText().toString();
                    roipTGIFHost = "tgif.network:54006";

                    String hotspotHost = roipBMHost;

                    // A blank DMR ID or blank BM password stops login with a toast; the TGIF
                    // password isn't checked here.
                    if (BM_RadioID.trim().isEmpty()){
                        Log.d("ActDetailROIP", "DMR ID blank");
                        Toast.makeText(getApplicationContext(), "DMR ID cannot be left blank. \n Use the DMR Radio Details on the main screen to use the DMR ID automatically", Toast.LENGTH_LONG).show();
                    } else if (BM_password.trim().isEmpty()){
                        Log.d("ActDetailROIP", "BM Password blank");
                        Toast.makeText(getApplicationContext(), "Login cannot proceed without setting the BM Password", Toast.LENGTH_LONG).show();
                    } else {
                        // The statics are updated only after both checks pass.
                        DMRuserID = BM_RadioID;
                        roipBMPassword = BM_password;
                        roipTGIFPassword = BM_TGIFpassword;
                        Log.d("ActDetailROIP", "Options loggin in with Host: " + roipBMHost + ", ID: " + DMRuserID);

                        // Position 0 logs in with the TGIF password, every other server with the BM password
                        if (BM_SELECT == 0){
                            fragmentROIP.login(BM_SELECT, roipBMHost, BM_TGIFpassword, BM_RadioID, BM_GroupID);
                        } else {
                            fragmentROIP.login(BM_SELECT, roipBMHost, BM_password, BM_RadioID, BM_GroupID);
                        }
                    }
                }
            }
        });

        BtnBMLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentROIP != null) {
                    fragmentROIP.logout();
                }
            }
        });

        txtTGIFPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that leaves text saves the TGIF password at once under the current
                // DMRuserID; an edit that empties the field only shows a toast and keeps the
                // previously saved value.
                String BM_password;
                BM_password = s.toString();


                if (BM_password.trim().isEmpty()){
                    Log.d("ActDetailROIP", "TGIF Password blank");
                    Toast.makeText(getApplicationContext(), "Do not leave TGIF Password blank!", Toast.LENGTH_LONG).show();
                } else {
                    roipTGIFPassword = BM_password;
                    saveTGIFPassword(getApplication().getApplicationContext(), roipTGIFPassword, DMRuserID);
                    Log.d("ServiceACT", "TGIF Password updated");
                }
            }
        });

        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same immediate save as the TGIF watcher, under the BM password key for the
                // current DMRuserID.
                String BM_password;
                BM_password = s.toString();


                if (BM_password.trim().isEmpty()){
                    Log.d("ActDetailROIP", "BM Password blank");
                    Toast.makeText(getApplicationContext(), "Do not leave BM Password blank!", Toast.LENGTH_LONG).show();
                } else {
                    roipBMPassword = BM_password;
                    saveLastPassword(getApplication().getApplicationContext(), roipBMPassword, DMRuserID);
                    Log.d("ServiceACT", "BM Password updated");
                }
            }
        });

        txtMultiRx.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only logs whether the text parses; the list itself is stored and applied in
                // onDestroy.
                String inputList;
                inputList = s.toString();

                String[] groupCheck = isMultiRxInputValid(inputList);

                if (groupCheck != null){
                    Log.d("ActDetailROIP", "Multi-RX list updated to: " + inputList);
                } else {
                    Log.d("ActDetailROIP", "Multi-RX list input not properly formatted");
                }
            }
        });

        BtnRefreshGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("ActDetailROIP", "BM Refresh Groups Clicked");
                // A new task is created per click because an AsyncTask instance can be executed
                // only once.
                RoIPOptionsActivity.BMGroupLoadTask t = new RoIPOptionsActivity.BMGroupLoadTask();
                t.execute();
            }
        });

        secButton = (Button) findViewById(R.id.SecChange);
        spinnerBMServers = (Spinner) findViewById(R.id.Spinner_BM_Server);
        // The spinner shows names in CSV order, so on a first load a spinner position equals the
        // matching index in BM_Server_List.
        List<String> BMlist = readBMcsv(this);
        _Spinneradapter = new ArrayAdapter<String>(this,R.layout.spinner_item, BMlist);
        spinnerBMServers.setAdapter(_Spinneradapter);

        spinnerBMServers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // The chosen name is looked up in BM_Servers, its IP and port are joined as
                // "IP:port" into the server field and roipBMHost, and both position and host are
                // saved so the choice survives restarts.
                String serverName = parentView.getItemAtPosition(position).toString();

                Server thisServer = BM_Servers.get(serverName);
                String BMServerAddress = thisServer.getIP() + ":" + thisServer.getPort();
                txtServerURL.setText(BMServerAddress);
                roipBMHost = BMServerAddress;
                BM_SELECT = position;
                saveLastMaster(BM_SELECT,roipBMHost);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // An earlier choice in this process wins; otherwise the saved position is used, defaulting
        // to 1. Setting the selection leads to onItemSelected, which refreshes the server field
        // and host.
        if (BM_SELECT != null){
            spinnerBMServers.setSelection(BM_SELECT);
        } else {
            BM_SELECT =  getLastMasterPos(this);
            spinnerBMServers.setSelection(BM_SELECT);
        }
    }

    /**
     * Splits on commas and requires every trimmed piece to parse as an int, returning the
     * untrimmed pieces or null. Example: " 91, 3100" passes as [" 91", " 3100"]; "" fails because
     * it splits to one empty piece; "91," passes as ["91"] since split drops trailing empty
     * strings; "91,x" fails.
     */
    private String[] isMultiRxInputValid(String userInput) {
        String[] generatedArray = userInput.split(",");


        try {
            for(String s: generatedArray) {
                Integer.parseInt(s.trim());
            }
            return generatedArray;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores the spinner position and the "IP:port" host in the "ROIP" preferences, the file all
     * helpers here share.
     */
    private void saveLastMaster(int position,String serverNamed){
        SharedPreferences settings = this.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();

        prefs.putInt("LAST_BM_MASTER_POS", position);
        prefs.putString("LAST_BM_MASTER", serverNamed);
        prefs.commit();
    }

    /**
     * Also sets the static BM_SELECT; returns 1 when no position has been saved.
     */
    public static int getLastMasterPos(Context context){
        SharedPreferences settings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        BM_SELECT = settings.getInt("LAST_BM_MASTER_POS",1);
        return BM_SELECT;
    }

    /**
     * Also sets the static roipBMHost; returns null when no host has been saved.
     */
    public static String getLastMaster(Context context){
        SharedPreferences settings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        roipBMHost = settings.getString("LAST_BM_MASTER",null);
        return roipBMHost;
    }

    /**
     * Static variant where the position is optional: it is written only when at least one value is
     * passed, so callers can update the host alone.
     */
    public static void saveLastMaster(Context context, String serverNamed,Integer... position){
        SharedPreferences settings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();

        if (position != null && position.length != 0){
            prefs.putInt("LAST_BM_MASTER_POS", position[0]);
        }

        prefs.putString("LAST_BM_MASTER", serverNamed);
        prefs.commit();
    }

    /**
     * Passwords are keyed per radio ID, e.g. ID 123 uses key ROIP_BM_PASSWORD_123, so each ID
     * keeps its own password.
     */
    public static void saveLastPassword(Context context, String password,String radioID){

        String roipID = "ROIP_BM_PASSWORD_" + radioID;
        SharedPreferences settings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();

        prefs.putString(roipID, password);
        prefs.commit();
    }

    /**
     * TGIF counterpart of saveLastPassword, using the ROIP_TGIF_PASSWORD_ prefix.
     */
    public static void saveTGIFPassword(Context context, String password,String radioID){

        String roipID = "ROIP_TGIF_PASSWORD_" + radioID;
        SharedPreferences settings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();

        prefs.putString(roipID, password);
        prefs.commit();
    }

    /**
     * Also overwrites the static roipBMPassword; returns null when nothing is stored for that ID.
     */
    public static String getLastSavedPassword(Context context, String radioID){
        String roipID = "ROIP_BM_PASSWORD_" + radioID;
        SharedPreferences roipIDsettings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        roipBMPassword = roipIDsettings.getString(roipID,null);
        return roipBMPassword;
    }

    /**
     * Also overwrites the static roipTGIFPassword; returns null when nothing is stored for that
     * ID.
     */
    public static String getTGIFSavedPassword(Context context, String radioID){
        String roipID = "ROIP_TGIF_PASSWORD_" + radioID;
        SharedPreferences roipIDsettings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        roipTGIFPassword = roipIDsettings.getString(roipID,null);
        return roipTGIFPassword;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Each start asks the fragment to re-check the service, but only when a fragment was
        // attached in onCreate.
        if (fragmentROIP != null){
            fragmentROIP.checkServiceStatus();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * Persists the screen on the way out: passwords under the ID in the field, then the multi-RX
     * list, then an online save. A changed list reaches the fragment only when an earlier list
     * existed, the new one differs, and both multi-RX and RoIP mode are enabled.
     */
    @Override
    public void onDestroy() {

        Log.d("ActDetailROIP", "Ending Options Activity");

        // Field values go into the statics first because SaveSharedData reads the statics after
        // this method has returned.
        roipBMHost = txtServerURL.getText().toString();
        roipTGIFHost = "tgif.network:54006";
        DMRuserID = txtUserID.getText().toString();
        roipBMPassword = txtPassword.getText().toString();
        roipTGIFPassword = txtTGIFPassword.getText().toString();
        saveLastPassword(this, roipBMPassword, DMRuserID);
        saveTGIFPassword(this, roipTGIFPassword, DMRuserID);

        // The text must parse before anything is stored.
        String multiRxCheck[] = isMultiRxInputValid(txtMultiRx.getText().toString());
        ArrayList<String> testGroupList = null;

        if (multiRxCheck != null) {
            Log.d("ActDetailROIP", "multi-RX list TextEdit has valid list");
            // Copy of the old list, taken before setMultiRxGroupList replaces it, for the
            // comparison below; with no earlier list the new one is saved but the fragment isn't
            // told.
            if (multiRxGroupList != null){
                testGroupList = new ArrayList<>(multiRxGroupList);
            }
            setMultiRxGroupList(multiRxCheck);
            saveMultiRxGroupList(this);
            if (fragmentROIP != null && testGroupList != null) {
                if (multiRxGroupList != null){
                    // ArrayList.equals compares element by element in order, and
                    // setMultiRxGroupList trims entries, so "91, 3100" equals an old [91, 3100]
                    // while "3100,91" counts as altered.
                    if(multiRxGroupList.equals(testGroupList)) {
                        Log.d("ActDetailROIP", "Current multi-RX list is the same as the previous one");
                    } else {
                        Log.d("ActDetailROIP", "Current multi-RX list has been altered");
                        if (RoIPBackgroundFragment.roipMultiRxEnabled && RoIPBackgroundFragment.roipModeEnabled) {
                            // Receives the untrimmed pieces as typed, not the trimmed static list.
                            fragmentROIP.changeGroupMulti(multiRxCheck);
                            Toast.makeText(getApplicationContext(), "Listening to new talkgroup list...",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Log.d("ActDetailROIP", "Multi-RX list not previously set");
                }

            } else {
                Log.d("ActDetailROIP", "Multi-RX list not previously set");
            }
        } else {
            Log.d("ActDetailROIP", "multi-RX list TextEdot is invalid");
            // An invalid list is dropped: the field is cleared and the static list set to null,
            // while the saved preference is left as it was.
            txtMultiRx.setText("");
            multiRxGroupList = null;
        }

        // Runs on the thread pool so it doesn't queue behind other AsyncTasks on the default
        // serial executor.
        new SaveSharedData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        super.onDestroy();
    }

    @Override
    public void onRoIPReady()
    {
        Log.d("ActDetailROIP", "RoIPOptionsActivity recieved onReady callback");

        Toast.makeText(getApplicationContext(), "BM Ready to Connect",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRoIPLoggedIn(String masterName)
    {
        Log.d("ActDetailROIP", "RoIPOptionsActivity recieved onLoggedIn callback");

        Toast.makeText(getApplicationContext(), "DMRoIP Logged In",
                Toast.LENGTH_LONG).show();

        // Server and BM password are locked while logged in; the TGIF password field stays
        // editable.
        BtnLogin.setEnabled(false);
        BtnBMLogOut.setEnabled(true);

        txtServerURL.setEnabled(false);
        txtPassword.setEnabled(false);

        txtViewIndicator.setText("Logged In");
        txtViewIndicator.setBackgroundColor(Color.GREEN);

        // Shared flag that onDestroy and checkForRoIPmodeOn consult.
        RoIPBackgroundFragment.roipModeEnabled = true;

    }

    @Override
    public void onRoIPConnecting()
    {
        Log.d("ActDetailROIP", "RoIPOptionsActivity recieved onConnecting callback");

        // While connecting, login is re-enabled and logout disabled.
        BtnLogin.setEnabled(true);
        BtnBMLogOut.setEnabled(false);
    }

    @Override
    public void onRoIPLoggedOut(boolean reconnect)
    {
        Log.d("ActDetailROIP", "RoIPOptionsActivity recieved onLoggedOut callback");

        // Restores the logged-out controls and turns the indicator red.
        BtnBMLogOut.setEnabled(false);
        txtServerURL.setEnabled(true);
        txtPassword.setEnabled(true);

        BtnLogin.setEnabled(true);

        txtViewIndicator.setText("Logged Out");
        txtViewIndicator.setBackgroundColor(Color.RED);

    }

    @Override
    public void onRoIPLastHeard(String callsign, String group)
    {
        Log.d("ActDetailROIP", "RoIPOptionsActivity recieved onLastHeard callback: " + callsign);

        // Only the text changes; the colour set by the last action stays.
        txtViewIndicator.setText(callsign);
    }

    @Override
    public void onRoIPAction(RoIPBackgroundFragment.RadioAction action)
    {
        Log.d("ActDetailROIP", "RoIPOptionsActivity recieved onRadioAction callback: " + action.name());

        switch (action)
        {
            case ROIP_IDLE:
                txtViewIndicator.setText("Idle");
                txtViewIndicator.setBackgroundColor(Color.GREEN);
                break;
            case ROIP_RX:
                // RX keeps whatever text is shown, such as a callsign from onRoIPLastHeard, and
                // only turns the label yellow.
                txtViewIndicator.setBackgroundColor(Color.YELLOW);
                break;
            case ROIP_TX:
                txtViewIndicator.setText("TX");
                txtViewIndicator.setBackgroundColor(Color.CYAN);
                break;
        }
    }

    @Override
    public void onRoIPLoginFail(boolean loginReady, int... remainingSeconds) {
        // When the fragment can retry, only login is re-enabled; otherwise RoIP mode is turned off
        // and the screen closes, which runs onDestroy and its saving.
        if (loginReady){
            Log.d("ActDetailROIP", "Main Activity recieved onRoIPLoginFail, loginReady true");
            BtnLogin.setEnabled(true);
        } else {
            Log.d("ActDetailROIP", "Main Activity recieved onRoIPLoginFail, loginReady false");
            RoIPBackgroundFragment.roipModeEnabled = false;
            BtnLogin.setEnabled(false);
            BtnBMLogOut.setEnabled(false);
            this.finish();
        }
    }

    /**
     * Shows the shared mode flag as a toast and, when the mode is off, restores the logged-out
     * controls.
     */
    private void checkForRoIPmodeOn(){
        if (RoIPBackgroundFragment.roipModeEnabled){
            Toast.makeText(getApplication().getApplicationContext(), "RoIP Mode On", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplication().getApplicationContext(), "RoIP Mode Off", Toast.LENGTH_LONG).show();
            BtnLogin.setEnabled(true);
            BtnBMLogOut.setEnabled(false);
            txtServerURL.setEnabled(true);
            txtPassword.setEnabled(true);
        }
    }

    /**
     * Static way to switch servers by index into BM_Server_List; it sets BM_SELECT and the
     * "IP:port" host but saves neither to preferences.
     */
    public static void setNewBMServerByPos(int master_number){
        BM_SELECT = master_number;
        if (BM_Server_List != null ){
            Server thisServer = BM_Server_List.get(BM_SELECT);
            roipBMHost = thisServer.getIP() + ":" + thisServer.getPort();
        }


    }

    /**
     * Falls back to index 1, the same default as getLastMasterPos, when no server has been chosen.
     */
    public static String getBMServerName(){
        if (BM_Server_List != null ){
            if (BM_SELECT == null){
                BM_SELECT = 1;
            }
            Server thisServer = BM_Server_List.get(BM_SELECT);
            return thisServer.getName();
        }else {
            return null;
        }
    }

    /**
     * Reads the asset line by line: columns 0, 1, 2, 3 and 5 become name, number, IP, PW and port,
     * and column 4 is skipped. The row whose name is "Name" is parsed but left out of the names,
     * map and list. An IOException is printed and the names read so far are returned.
     */
    public static List<String> readBMcsv(Context context) {

        ArrayList<String> serverNames = new ArrayList<String>();


        try {
            InputStream is = context.getAssets().open("BM_servers.csv");

            Scanner scanner = new Scanner(is);
            int insert = 0;

            while (scanner.hasNextLine())
            {
                Server server = new Server();
                String line[] = scanner.nextLine().split(",");

                server.setName(line[0]);
                server.setNum(line[1]);
                server.setIP(line[2]);
                server.setPW(line[3]);
                server.setPort(line[5]);
                server.setPosition(insert);

                if (!line[0].equals("Name")) {
                    serverNames.add(line[0]);

                    RoIPOptionsActivity.BM_Servers.put(line[0], server);
                    RoIPOptionsActivity.BM_Server_List.add(server);
                    // counts listed servers only, so a position stays the index in BM_Server_List
                    insert++;
                }
                Log.d("CSV", line[0] + line[1] + "etc...");
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }

        return serverNames;
    }

    /**
     * Plain holder for one CSV server row; position is its index among the listed servers.
     */
    public static class Server
    {
        private String Name;
        private String Num;
        private String IP;
        private String PW;
        /**
         * Not filled by readBMcsv.
         */
        private int ODT;
        private String Port;
        private int position;

        public String getName()
        {
            return Name;
        }

        public String getNum()
        {
            return Num;
        }

        public String getIP()
        {
            return IP;
        }

        public String getPW()
        {
            return PW;
        }

        public int getODT() { return ODT; }

        public String getPort() { return Port;}

        public int getPosition() { return position;}

        public void setName(String name)
        {
            this.Name = name;
        }

        public void setNum(String num) { this.Num = num;
        }

        public void setIP(String IP)
        {
            this.IP = IP;
        }

        public void setPW(String PW)
        {
            this.PW = PW;
        }

        public void setODT(int ODT) {this.ODT = ODT;}

        public void setPort(String Port) {this.Port = Port;}

        public void setPosition(int position) {this.position = position;}

    }

    /**
     * Downloads category and group data and writes it into ListResults.bmHelper's database while a
     * progress dialog is shown.
     */
    private class BMGroupLoadTask extends AsyncTask<Object, Integer, Long>
    {
        Integer[] indexes;
        String[] choices;
        private int grpSelected, catSelected;
        private ProgressDialog dialog;
        /**
         * Results of doInBackground; onPostExecute dismisses the dialog whichever one comes back.
         */
        private static final long REQUEST_OK = 0;
        private static final long REQUEST_FAILED = -1;

        /**
         * Raw reply text, or "Error: " plus the exception message when the request throws.
         */
        private String message;

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute()
        {
            String progMessage = RoIPOptionsActivity.this.getString(R.string.bm_loading);
            // Indeterminate dialog that onPostExecute dismisses.
            dialog = ProgressDialog.show(RoIPOptionsActivity.this, "", progMessage, true);
        }

        @Override
        protected Long doInBackground(Object... args)
        {
            String[] columns = new String[] { "category_id", "prefix", "description" };

            SQLiteDatabase db = ListResults.bmHelper.getWritableDatabase();
            db.query(
                    "categories",   // The table to query
                    columns,        // The columns to return
                    null,           // The columns for the WHERE clause
                    null,           // The values for the WHERE clause
                    null,           // don't group the rows
                    null,           // don't filter by row groups
                    "description"   // The sort order
            );

            // The reply is plain text: category lines, a "###" line, then group lines, each with
            // fields split by "|".
            Resources resources = getResources();
            String pageURL = resources.getString(R.string.url_bmgroups);

            String[] pairs;
            boolean gotData;

            WebRequestHelper23.prepareUserAgent(RoIPOptionsActivity.this);
            try
            {
                String data = WebRequestHelper23.getUrlContent(pageURL);
                message = data;

                // An empty reply fails the task; a non-empty one is split into lines.
                gotData = (!data.equals(""));
                if (gotData)
                {
                    pairs = data.split("\n");
                    gotData = ((pairs != null) && (Array.getLength(pairs) > 0));
                }
                else
                {
                    pairs = null;
                }

            } catch (WebRequestHelper23.ApiException e)
            {
                message = "Error: " + e.getMessage();
                return REQUEST_FAILED;
            }

            // A reply without any "|" is rejected before the database is touched.
            if (!message.contains("|"))
            {
                return REQUEST_FAILED;
            }
            else if (gotData == false)
            {
                return REQUEST_FAILED;
            }


            // initialize runs only after the reply passed both checks, so a failed download never
            // reaches it.
            ListResults.bmHelper.initialize(ListResults.bmHelper.getWritableDatabase());
            boolean groups = false;  // false = categories; true = groups

            for (String entry: pairs)
            {
                // Every line after the "###" separator is read as a group.
                if (entry.equals("###"))
                {
                    groups = true;
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so "7|4||" gives four fields and
                // "7|4|" three; lines with fewer than three fields are skipped.
                String fields[] = entry.split("\\|", -1);

                if (Array.getLength(fields) >= 3)
                {
                    if (groups == false)
                    {
                        ContentValues values = new ContentValues();

                        try
                        {
                            // Example: "12|310|North America" stores category_id 12, prefix 310
                            // and description "North America"; a non-numeric ID or prefix is
                            // stored as NULL instead of dropping the row.
                            values.put("category_id", Integer.valueOf(fields[0]));
                        } catch (NumberFormatException nfe)
                        {
                            values.putNull("category_id");
                        }
                        try
                        {

                            values.put("prefix", Integer.valueOf(fields[1]));
                        } catch (NumberFormatException nfe)
                        {
                            values.putNull("prefix");

                        }
                        values.put("description", fields[2]);

                        db = ListResults.bmHelper.getWritableDatabase();
                        db.insert("categories", null, values);
                    }
                    else
                    {
                        ContentValues values = new ContentValues();
                        try
                        {
                            // Group line is id|name|category, e.g. "91|Worldwide|1" gives group_id
                            // 91, group_name "Worldwide", category 1; non-numeric numbers become
                            // NULL.
                            values.put("group_id", Integer.valueOf(fields[0]));
                        } catch (NumberFormatException nfe)
                        {
                            values.putNull("group_id");

                        }
                        values.put("group_name", fields[1]);
                        try
                        {
                            values.put("category", Integer.valueOf(fields[2]));
                        } catch (NumberFormatException nfe)
                        {
                            values.putNull("category");
                        }

                        db = ListResults.bmHelper.getWritableDatabase();
                        db.insert("groups", null, values);
                    }
                }
            }

            return REQUEST_OK;
        }


        @Override
        protected void onPostExecute(Long resultCode)
        {
            // Runs for success and failure alike.
            dialog.dismiss();
        }
    }

    /**
     * Replaces the static list with a new one holding the trimmed entries in input order,
     * duplicates included.
     */
    public static void setMultiRxGroupList(String[] groupList){
        RoIPOptionsActivity.multiRxGroupList = new ArrayList<String>();

        for (String s: groupList){
            RoIPOptionsActivity.multiRxGroupList.add(s.trim());
            Log.d("ActDetailROIP", "Multi-RX list now set to contain group: " + s);
        }
    }

    /**
     * Joins with commas and no spaces, e.g. [91, 3100] gives "91,3100"; an empty list gives "" and
     * a null list null.
     */
    public static String getMultiRxGroupList(){
        if (multiRxGroupList == null){
            return null;
        } else {
            String outputList = "";
            for (int i=0;i<multiRxGroupList.size();i++){
                String thisGroup = multiRxGroupList.get(i);
                outputList += thisGroup;
                if (i < multiRxGroupList.size() - 1){
                    outputList += ",";
                }
            }

            return outputList;
        }
    }

    /**
     * Saves the joined form under MULTI_RX_GROUP_LIST.
     */
    public void saveMultiRxGroupList(Context context){
        String inputList = getMultiRxGroupList();
        Log.d("ActDetailROIP", "Multi-RX Preferences Save: " + inputList);
        SharedPreferences settings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = settings.edit();

        prefs.putString("MULTI_RX_GROUP_LIST", inputList);
        prefs.commit();
    }

    /**
     * Falls back to ListResults.MultiRXList when nothing was saved. The text is split on commas
     * into the static list without a number check, so " 91, 3100" sets [91, 3100] and returns
     * "91,3100".
     */
    public static String readSavedMultiRxGroupList(Context context){
        Log.d("ActDetailROIP", "Multi-RX Preferences get Multi-RX list");
        SharedPreferences settings = context.getSharedPreferences("ROIP", Context.MODE_PRIVATE);
        String lastList = settings.getString("MULTI_RX_GROUP_LIST",null);
        if (lastList == null){
            lastList = ListResults.MultiRXList;
        }

        if (lastList == null){
            return null;
        } else {

            String[] lastGroupSet = lastList.split(",");

            RoIPOptionsActivity.setMultiRxGroupList(lastGroupSet);

            return RoIPOptionsActivity.getMultiRxGroupList();
        }
    }

    static class CustomArrayAdapter<T> extends ArrayAdapter<T> {

        public CustomArrayAdapter(Context context, T[] objects) {
            super(context, android.R.layout.simple_spinner_item, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // Drop-down rows reuse the closed-spinner view from getView, then get white text.
            View view = super.getView(position, convertView, parent);

            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            tv.setTextColor(Color.WHITE);

            return view;
        }
    }

    // Save settings online in task
    class SaveSharedData extends AsyncTask<String, Integer, Long>
    {
        // return constants
        public static final long COMPLETE = 0;
        /**
         * doInBackground returns FAILED only when the request throws ApiException; the reply text
         * is kept but not examined.
         */
        public static final long FAILED = -1;

        private String resultString = "";


        String pageURL;
        String thepost;
        URL url;
        InputStream inputStream;
        String json;
        int reasonCode;
        String reasonPhrase;

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Long doInBackground(String... params)
        {

            Resources resources = getResources();
            String listOfTgToSend = RoIPOptionsActivity.getMultiRxGroupList();



            try
            {
                WebRequestHelper23.prepareUserAgent(RoIPOptionsActivity.this);
                // Email, callsign, both passwords and the multi-RX list are URL-encoded into the
                // template; the list passes through String.valueOf, so a null list is sent as
                // "null".
                pageURL = resources.getString(R.string.template_sharedsettings, Uri.encode(ListResults.userEmail), Uri.encode(ListResults.userCallsign), Uri.encode(roipBMPassword), Uri.encode(roipTGIFPassword), Uri.encode(String.valueOf(listOfTgToSend)));
                resultString = WebRequestHelper23.getUrlContent(pageURL);


            } catch (WebRequestHelper23.ApiException e)
            {
                return FAILED;
            }

            return COMPLETE;

        }

        @Override
        protected void onPostExecute(Long resultCode)
        {

            if (resultCode == COMPLETE)
            {

            }
            else if (resultCode == FAILED)
            {

            }

        }

    }

    public void onCancelClick(View v){
        // Finishing runs onDestroy, which saves the fields and sends them online.
        RoIPOptionsActivity.this.finish();
    }

}
