package com.tallara.android.rfinder.satellite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.adapter.RadioAdapter;
import com.tallara.android.rfinder.satellite.bluetooth.SerialListener;
import com.tallara.android.rfinder.satellite.bluetooth.SerialService;
import com.tallara.android.rfinder.satellite.bluetooth.SerialSocketLE;
import com.tallara.android.rfinder.satellite.engineTLE.Geomagnetism;
import com.tallara.android.rfinder.satellite.engineTLE.TlePredictionEngine;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.model.Satellite;
import com.tallara.android.rfinder.satellite.utils.RadarCanva;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.Polyline;

/**
 * Serves as its own SerialListener, handed to SerialService.attach in onStart, so the connect,
 * read and error callbacks below arrive here and move the rotator state through ONLINE,
 * isSimulating, isTracking and PORTAZEL_ONLINE.
 */
public class SatelliteCompassView extends AppCompatActivity implements ServiceConnection, SerialListener {
    public final String TAG = "[0xNull][SATCOMPASSVIEW]";
    /**
     * Deserialized from the intent extra "satellite"; every TLE use splits getTle() on "\n" and
     * reads elements 0 and 1, so the string must contain at least two lines.
     */
    Satellite satellite;
    CompassThread compassThread;
    RadarCanva radarCanva;
    /**
     * Receive buffer for onSerialRead: chunks are appended as they arrive, and after a complete
     * reply only the text following the last "\r" is kept.
     */
    StringBuilder sb = new StringBuilder();
    RadioAdapter radioAdapter;
    /**
     * The pass at pass_pos in the satellite's pass list; its start and end times, in Unix seconds,
     * drive the countdown, the track button's expiry check and the time range of tracking and
     * simulation.
     */
    Pass pass;
    /**
     * Loop condition for CompassThread and the map refresh thread; cleared by onPause, onDestroy
     * and by CompassThread itself once the pass has ended, and set again by onResume.
     */
    boolean view_is_active = true;
    int pass_pos;
    /**
     * Set by send() to the command text without its line ending.
     */
    private String last_command;

    /**
     * True while the map card replaces the radar; action_map flips it, and clearing it also ends
     * the map refresh loop.
     */
    boolean showing_map;

    TextView radar_satellite_name ;
    TextView radar_aos;
    TextView radar_los;
    TextView radar_max_elevation;

    /**
     * These four readout views are looked up on every CompassThread tick, so they stay null until
     * its first tick has run on the UI thread.
     */
    TextView elevation_txt;
    TextView azimuth_txt;
    TextView altitude_txt;
    TextView distance_txt;
    private double latitude;
    private double longitude;
    private double altitude;

    /**
     * Serial link to the rotator; all writes go through send(), onStart attaches this activity to
     * it, and onDestroy detaches and disconnects it.
     */
    private SerialService service;
    /**
     * True once a complete reply has been parsed after setup; while it is false, the next complete
     * reply in onSerialRead starts a run. The simulate and track buttons clear it to make that
     * happen again over an existing link.
     */
    private Boolean ONLINE = false;
    Button simulate_button;
    Button track_button;
    CardView map_card;
    TextView radar_mag;
    TextView radar_mag_txt;
    /**
     * Radius in km used only by getFootprintCircle; getAzElAl and distanceBetweenPositions use
     * 6371 instead.
     */
    double EARTH_RADIUS = 6378.137;
    /**
     * Latest complete rotator reply, trailing "\r" included, as published by onSerialRead; the
     * waiting loops poll it with contains() checks.
     */
    private String LAST_RESPONSE;
    /**
     * Keeps the Doppler refresh thread started in onStart running; only onDestroy clears it.
     */
    boolean VIEW_IS_VISIBLE = true;
    /**
     * Set as soon as a run is requested, before the link is up, and cleared by moveToEnd or an
     * error; while it is true the simulate and track buttons do nothing on click.
     */
    private Boolean isSimulating = false;
    /**
     * Chooses the real-time tracking thread over the stepped simulation in PortAzEl, and decides
     * which button moveToEnd restores.
     */
    private Boolean isTracking = false;
    /**
     * Set when the menu's connect dialog starts a link, and cleared by connect() on failure and by
     * the watchdog timeout.
     */
    private Boolean isConnectedToPortazel = false;
    /**
     * Address of the paired device picked in a dialog; connect() resolves it with getRemoteDevice.
     */
    private String deviceAddress;
    /**
     * True while PortAzEl's run is in progress; cleared by moveToEnd and by both error callbacks.
     */
    private Boolean PORTAZEL_ONLINE = false;
    /**
     * Saved by onCreateOptionsMenu; the serial callbacks and the radio list use it to retitle the
     * connect item and recolor the radio icon, so they rely on the menu having been created.
     */
    Menu menu_global;
    /**
     * Keeps the connect menu from opening another device dialog from onSerialConnect until
     * PortAzEl, a timeout or an error clears it.
     */
    boolean connecting_portazel = false;

    /**
     * Holds the observer's six-character locator, built once in onCreate and shown before the
     * satellite name.
     */
    StringBuffer stringBuffer = new StringBuffer();
    /**
     * Unix second at which initial_portazel_setup ran; nothing else updates it, so the watchdog
     * measures how long setup has gone without a first complete reply.
     */
    private long time_of_last_command_sended;
    // Read in a busy loop by the watchdog thread: volatile, so it sees the main thread clear it.
    private volatile Boolean CHECKING_CONNECTION = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.satellite_compass_view);

        // Fixes the orientation the activity was created in, so turning the device later does not
        // switch between portrait and landscape layouts.
        if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Definir el servicio de la clase
        service = new SerialService();

        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(R.drawable.ic_delete);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.background));

        this.setTitle("00:00:00");
        // Index into satellite.getPass_info(); defaults to the first pass when the extra is
        // absent.
        pass_pos = getIntent().getIntExtra("pass_pos", 0);
        satellite = (Satellite) getIntent().getSerializableExtra("satellite");
        // Observer position from the intent, each defaulting to 0 when missing; these three fields
        // feed the locator, declination, radar, radio list, getAzElAl and the map.
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        altitude = getIntent().getDoubleExtra("altitude", 0);

        // Calcula el localizador Maidenhead del observador
        double lon = longitude + 180;
        double lat = latitude + 90;
        // Worked example for longitude 10.3, latitude 50.5: lon becomes 190.3 and lat 140.5;
        // 190/20 = 9 gives 'J' and leaves 10.3; 140/10 = 14 gives 'O' and leaves 0.5; the digits
        // are 5 (10.3/2) and 0; the remainders 0.3 and 0.5 give (int)3.6 = 3, 'd', and (int)12 =
        // 12, 'm', so the locator is "JO50dm". The int casts truncate, and the +180 and +90 shifts
        // keep valid coordinates non-negative, so truncation acts as flooring.
        int a = (int)lon/20;
        lon = lon - (a*20);
        stringBuffer.append((char) (65 + a));
        a = ((int)lat/10);
        lat = lat - (a*10);
        stringBuffer.append((char) (65 + a));
        stringBuffer.append((int)(lon/2));
        stringBuffer.append((int)lat);
        lon = lon - ((int)(lon/2)*2);
        lat = lat - ((int)lat);
        stringBuffer.append((char)((int)(lon*12) + 97));
        stringBuffer.append((char)((int)(lat*24) + 97));
        // Geomagnetism takes longitude before latitude, here and in calculate().
        Geomagnetism geomagnetism = new Geomagnetism(longitude, latitude);

        // Obtener el valor de la declinación
        System.out.printf("Declination: %f\n", geomagnetism.getDeclination());

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());

        // Recomputes the field model for the observer's altitude and the current date; the
        // declination shown below is read after this call, unlike the value printed just above.
        geomagnetism.calculate(longitude, latitude, altitude, calendar);

        radar_mag = (TextView) findViewById(R.id.radar_mag);
        radar_mag.setText(String.format(Locale.getDefault(),"%.2f",geomagnetism.getDeclination()) + "°");
        radar_mag_txt = (TextView) findViewById(R.id.radar_mag_txt);

        // pass_pos must index an existing entry of the pass list.
        pass = satellite.getPass_info().get(pass_pos);

        System.out.println(TAG + " START AZ: " + pass.getStart_az() + " END AZ: " + pass.getEnd_az() + " MAX ELEVATION: " + pass.getMax_el());

        // Recursos
        radar_satellite_name = (TextView) findViewById(R.id.sat_name);
        radar_aos = (TextView) findViewById(R.id.radar_aos);
        radar_los = (TextView) findViewById(R.id.radar_los);
        radar_max_elevation = (TextView) findViewById(R.id.radar_max_el);

        radar_satellite_name.setText(stringBuffer.toString() + " | " + satellite.getName());

        // The casts truncate toward zero, so an azimuth of 123.9 is shown as 123°.
        int start_angle = (int) pass.getStart_az();
        int end_angle = (int) pass.getEnd_az();
        int max_el = (int) pass.getMax_el();

        radar_aos.setText(String.valueOf(start_angle) + "°");
        radar_los.setText(String.valueOf(end_angle) + "°");
        radar_max_elevation.setText(String.valueOf(max_el) + "°");

        map_card = (CardView) findViewById(R.id.radar_card_2);
        // The map card starts hidden and is shown only through the action_map menu item.
        map_card.setVisibility(View.INVISIBLE);

        CardView radar_card = (CardView) findViewById(R.id.radar_card);
        radarCanva = new RadarCanva(this);

        radarCanva.setShowAim(true);
        radarCanva.setScanning(true);
        radarCanva.setLocation(latitude, longitude, altitude);
        radarCanva.setPassTime(pass.getStart_utc(), pass.getEnd_utc());
        // The radar draws from the same two TLE lines, pass window and observer position that the
        // rest of the class uses.
        radarCanva.setTle(satellite.getTle().split("\n")[0], satellite.getTle().split("\n")[1]);

        radar_card.addView(radarCanva);

        // One-element array so the gesture listener and the touch lambda can share and change the
        // flag; a plain local boolean would have to be effectively final.
        final boolean[] long_press_flag = {false};
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);

                long_press_flag[0] = true;

                int pointerId = MotionEventCompat.getActionIndex(e);
                float x = MotionEventCompat.getX(e, pointerId);
                float y = MotionEventCompat.getY(e, pointerId);

                float width = radarCanva.getWidth() - radarCanva.getPaddingLeft() - radarCanva.getPaddingRight();
                float height = radarCanva.getHeight() - radarCanva.getPaddingTop() - radarCanva.getPaddingBottom();
                // The anchors sit near the radar's four edges, nudged by fixed pixel offsets.
                // Example with a 600 by 600 canvas and no padding: r = 520 × 0.48 = 249.6 and the
                // origin is (300, 300), so bottom is (290, 539.6), top (290, 79.6), right (519.6,
                // 325) and left (60.4, 325).
                float r = Math.min(radarCanva.getWidth() - 80, radarCanva.getHeight() - 80) * 0.48f;
                float originX = radarCanva.getPaddingLeft() + width / 2f;
                float originY = radarCanva.getPaddingTop() + height / 2f;

                float[] bottomAnchor = {originX - 10, originY + r - 10};
                float[] topAnchor = {originX - 10, originY - r + 30};
                float[] rightAnchor = {originX + r - 30, originY + 25};
                float[] leftAnchor = {originX - r + 10, originY + 25};

                float[] point = {x, y};
                float[] distances = {
                        (float) Math.sqrt(Math.pow(point[0] - bottomAnchor[0], 2) + Math.pow(point[1] - bottomAnchor[1], 2)),
                        (float) Math.sqrt(Math.pow(point[0] - topAnchor[0], 2) + Math.pow(point[1] - topAnchor[1], 2)),
                        (float) Math.sqrt(Math.pow(point[0] - rightAnchor[0], 2) + Math.pow(point[1] - rightAnchor[1], 2)),
                        (float) Math.sqrt(Math.pow(point[0] - leftAnchor[0], 2) + Math.pow(point[1] - leftAnchor[1], 2))
                };

                int nearest = 0;

                // The strict < keeps the lower index on ties. With the anchors above, a press at
                // (300, 500) is nearest the bottom anchor, index 0, and sends "D".
                for (int i = 0; i < 4; i++){
                    if (distances[i] < distances[nearest]){
                        nearest = i;
                    }
                }

                System.out.println(TAG + "onLongPress: " + nearest);

                // Index order matches the distances array: 0 bottom "D", 1 top "U", 2 right "R", 3
                // left "L"; the rotator keeps moving until the "S" sent on release.
                switch (nearest){
                    case 0:
                        send("D");
                        break;
                    case 1:
                        send("U");
                        break;
                    case 2:
                        send("R");
                        break;
                    case 3:
                        send("L");
                        break;
                }
            }
        };

        GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), simpleOnGestureListener);

        // Every event goes to the gesture detector first so it can recognise the long press; "S"
        // is sent only for an up or cancel that follows a long press, and returning true makes the
        // radar consume all touches.
        radarCanva.setOnTouchListener((view, motionEvent) -> {
            gestureDetector.onTouchEvent(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (long_press_flag[0]) {
                    System.out.println(TAG + "Long press released!");
                    // Al soltar la pulsación prolongada se detiene el rotor
                    send("S");
                    long_press_flag[0] = false;
                }
            }
            return true;
        });

        ListView radio_info_list_view = (ListView) findViewById(R.id.radio_info_list_view);
        ArrayList<Radio> radio_info_list = satellite.getRadio_info();

        // The adapter receives the observer position as a latitude, longitude, altitude array; its
        // alive flag is cleared in onDestroy.
        radioAdapter = new RadioAdapter(radio_info_list, satellite, new double[]{latitude, longitude, altitude}, this);

        radio_info_list_view.setAdapter(radioAdapter);

        LinearLayout empty_list = (LinearLayout) findViewById(R.id.empty_satellite_list);

        // The placeholder is shown only when the satellite lists no radio entries.
        if (radio_info_list.size() == 0){
            empty_list.setVisibility(View.VISIBLE);
        }else{
            empty_list.setVisibility(View.GONE);
        }

        simulate_button = (Button) findViewById(R.id.simulate_button);
        track_button = (Button) findViewById(R.id.track_button);

        simulate_button.setBackgroundColor(Color.parseColor("#212121"));
        track_button.setBackgroundColor(Color.parseColor("#212121"));

        simulate_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (PORTAZEL_ONLINE) {
                    if (isSimulating) {
                    }
                }

                // With a link already online no dialog is needed: clearing ONLINE and rerunning
                // initial_portazel_setup sends the next complete reply through onSerialRead's
                // first-reply branch, which starts PortAzEl with isSimulating set.
                if (!isSimulating && ONLINE){
                    ONLINE = false;
                    isSimulating = true;
                    simulate_button.setText("PREPARING");
                    simulate_button.setBackgroundColor(Color.parseColor("#fd9b05"));
                    initial_portazel_setup();
                    return;
                }

                // Without a link a dialog lists the paired devices; clicks while a run is already
                // set up fall through both branches and do nothing.
                if (!isSimulating) {

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter .getDefaultAdapter();
                    if (mBluetoothAdapter.getBondedDevices().size() > 0) {
                        final Dialog device_dialog = new Dialog(SatelliteCompassView.this);

                        device_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        Window window = device_dialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        window.setAttributes(wlp);
                        device_dialog.setContentView(R.layout.satellite_bt_devices);
                        device_dialog.show();

                        Spinner bluetooth_devices = (Spinner) device_dialog.findViewById(R.id.bluetooth_devices);
                        ArrayList<String> device_names = new ArrayList();

                        // Names are listed in the iteration order of getBondedDevices(); the
                        // connect handler maps the spinner position back through a second
                        // toArray() of that set, so both are expected to share one order.
                        for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices()) {
                            device_names.add(bt.getName());
                        }

                        bluetooth_devices.setAdapter(new ArrayAdapter
                                (SatelliteCompassView.this, android.R.layout.simple_list_item_1, device_names));

                        final Button button_connect = (Button) device_dialog.findViewById(R.id.btn_connect);
                        final Button button_cancel = (Button) device_dialog.findViewById(R.id.btn_cancel);

                        button_connect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    isSimulating = true;

                                    simulate_button.setText("PREPARING");
                                    simulate_button.setBackgroundColor(Color.parseColor("#fd9b05"));

                                    startService(new Intent(device_dialog.getContext(), SerialService.class));

                                    BluetoothAdapter  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    BluetoothDevice device = (BluetoothDevice) mBluetoothAdapter
                                            .getBondedDevices().toArray()[bluetooth_devices.getSelectedItemPosition()];

                                    deviceAddress = device.getAddress();
                                    // A click handler already runs on the UI thread, so
                                    // runOnUiThread calls connect() at once, before the dialog is
                                    // dismissed; connect handles its own failures.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            connect();
                                        }
                                    });

                                    device_dialog.dismiss();
                                } catch (Exception e) {
                                    // Any exception clears the run flag, so a later click can open
                                    // the dialog again.
                                    isSimulating = false;
                                    System.out.println(TAG + " ERROR: " + e.getMessage());
                                }
                            }
                        });
                        button_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                device_dialog.dismiss();
                            }
                        });

                    } else {
                        Toast.makeText(getApplicationContext(), "No paired devices found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        track_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Refuses only a pass that has already ended: both sides are Unix seconds, so with
                // an end of 1300 and now 1301 the toast appears, while a pass still to come is
                // accepted and tracking holds the AOS position until it starts.
                if (pass.getEnd_utc() < System.currentTimeMillis()/1000){
                    Toast.makeText(SatelliteCompassView.this, "Satellite isn't on time", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (PORTAZEL_ONLINE) {
                    if (isSimulating) {
                    }
                }

                // Same reuse of an online link as the simulate button, also setting isTracking so
                // PortAzEl starts the real-time tracking thread instead of the stepped simulation.
                if (!isSimulating && ONLINE){
                    ONLINE = false;
                    isSimulating = true;
                    isTracking = true;
                    track_button.setText("PREPARING");
                    track_button.setBackgroundColor(Color.parseColor("#fd9b05"));
                    initial_portazel_setup();
                    return;
                }

                if (!isSimulating) {

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter .getDefaultAdapter();
                    if (mBluetoothAdapter.getBondedDevices().size() > 0) {
                        final Dialog device_dialog = new Dialog(SatelliteCompassView.this);

                        device_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        Window window = device_dialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        window.setAttributes(wlp);
                        device_dialog.setContentView(R.layout.satellite_bt_devices);
                        device_dialog.show();

                        Spinner bluetooth_devices = (Spinner) device_dialog.findViewById(R.id.bluetooth_devices);
                        ArrayList<String> device_names = new ArrayList();

                        for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices()) {
                            device_names.add(bt.getName());
                        }

                        bluetooth_devices.setAdapter(new ArrayAdapter
                                (SatelliteCompassView.this, android.R.layout.simple_list_item_1, device_names));

                        final Button button_connect = (Button) device_dialog.findViewById(R.id.btn_connect);
                        final Button button_cancel = (Button) device_dialog.findViewById(R.id.btn_cancel);

                        button_connect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    isSimulating = true;
                                    isTracking = true;

                                    track_button.setText("PREPARING");
                                    track_button.setBackgroundColor(Color.parseColor("#fd9b05"));

                                    startService(new Intent(device_dialog.getContext(), SerialService.class));

                                    BluetoothAdapter  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                    BluetoothDevice device = (BluetoothDevice) mBluetoothAdapter
                                            .getBondedDevices().toArray()[bluetooth_devices.getSelectedItemPosition()];

                                    deviceAddress = device.getAddress();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            connect();
                                        }
                                    });

                                    device_dialog.dismiss();
                                } catch (Exception e) {
                                    // Both flags are cleared together so the track button can
                                    // start over.
                                    isSimulating = false;
                                    isTracking = false;
                                    System.out.println(TAG + " ERROR: " + e.getMessage());
                                }
                            }
                        });
                        button_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                device_dialog.dismiss();
                            }
                        });

                    } else {
                        Toast.makeText(getApplicationContext(), "No paired devices found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // CompassThread reads its own satellite and pass fields, so both setters must run before
        // start(); onResume repeats this order for a replacement thread.
        compassThread = new CompassThread();
        compassThread.setSatellite(satellite);
        compassThread.setPass(pass);
        compassThread.start();

        radio_info_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // mSelected is the adapter's selected row, -1 for none; tapping the selected row
                // again deselects it and, if the radio is on, powers it off and strips red from
                // the menu icon.
                if (position == radioAdapter.mSelected){
                    radioAdapter.mSelected = -1;

                    // Calling rf module
                    if (ListResults.radioOn){
                        ListResults.radioOn = false;
                        radioAdapter.notifyDataSetChanged();
                        ListResults.mIntercom.intercomPowerOff();

                        MenuItem menuItem = menu_global.findItem(R.id.action_radio);

                        Drawable icon = menuItem.getIcon();
                        // The icon is redrawn into an ARGB_8888 bitmap so single pixels can be
                        // tested and rewritten; the result replaces the icon as a new
                        // BitmapDrawable.
                        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);

                        // Quita el color rojo del Drawable
                        for (int x = 0; x < bitmap.getWidth(); x++) {
                            for (int y = 0; y < bitmap.getHeight(); y++) {
                                int pixel = bitmap.getPixel(x, y);
                                if (pixel == 0xFFFF0000) { // Comprueba si el píxel es rojo
                                    bitmap.setPixel(x, y, 0x00000000); // Cambia el color del píxel a transparente
                                }
                            }
                        }

                        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
                    }

                }else{
                    // Radio is FM?
                    Radio radioElement = radioAdapter.getItem(position);

                    System.out.println(TAG + " RADIO LIST CLICKED; " + radioElement.getMode());

                    // Only entries whose mode equals "FM" open the confirmation dialog;
                    // Objects.equals also takes a null mode without throwing.
                    if (Objects.equals(radioElement.getMode(), "FM")){

                        // If not radio active, load it
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button acts; the negative one closes the
                                // dialog with nothing changed.
                                if (which == DialogInterface.BUTTON_POSITIVE){
                                    if (!ListResults.radioOn){

                                        final ProgressDialog loading_rf = ProgressDialog.show(SatelliteCompassView.this, "",
                                                "Loading RF module", true);

                                        // The power-on call is posted to the UI thread while this
                                        // worker waits 6 s for the module, then dismisses the
                                        // progress dialog and selects the row on the UI thread
                                        // again; with the radio already on, the row is selected at
                                        // once.
                                        Thread t = new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ListResults.mIntercom.intercomPowerOn();
                                                        ListResults.radioOn = true;
                                                    }
                                                });

                                                // We have to wait for the radio start
                                                try{
                                                    Thread.sleep(6000);
                                                }catch (Exception e){
                                                    System.out.println(TAG + " ERROR: " + e.getMessage());
                                                }

                                                System.out.println(TAG + " RUNNING ON UI THREAD");

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loading_rf.dismiss();
                                                        radioAdapter.mSelected = position;
                                                        radioAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                        t.start();
                                    }else{
                                        radioAdapter.mSelected = position;
                                        radioAdapter.notifyDataSetChanged();
                                    }

                                    // The icon turns red in both cases, because the radio is
                                    // either on or being switched on.
                                    MenuItem menuItem = menu_global.findItem(R.id.action_radio);

                                    Drawable icon = menuItem.getIcon();
                                    Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    icon.draw(canvas);

                                    // Cambia el color del Drawable a rojo
                                    for (int x = 0; x < bitmap.getWidth(); x++) {
                                        for (int y = 0; y < bitmap.getHeight(); y++) {
                                            int pixel = bitmap.getPixel(x, y);
                                            if (pixel == 0x000000) { // Comprueba si el píxel es transparente
                                                bitmap.setPixel(x, y, 0xFFFF0000); // Cambia el color del píxel a rojo
                                            }
                                        }
                                    }

                                    menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));

                                }
                            }
                        };

                        new AlertDialog.Builder(SatelliteCompassView.this).setMessage("CHANGE FREQUENCY TO '" + radioElement.getDescription() + "'")
                                .setPositiveButton("CHANGE", onClickListener)
                                .setNegativeButton("CLOSE", onClickListener)
                                .show();
                    }else{
                        // TODO: SDR
                        Toast.makeText(SatelliteCompassView.this, "ONLY FM SUPPORTED", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.compass_menu, menu);

        // Obtener el elemento del menú
        MenuItem menuItem = menu.findItem(R.id.action_radio);

        // Kept for the serial callbacks and list handlers, which run later and change the connect
        // item's title and the radio icon.
        menu_global = menu;

        // Obtener el Drawable del icono
        Drawable icon = menuItem.getIcon();

        // Convertir el Drawable en un Bitmap para modificarlo
        Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);

        // Cambia el color del Drawable a rojo si la radio está encendida
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel == 0x000000) { // Comprueba si el píxel es transparente
                        if (!ListResults.radioOn){
                            bitmap.setPixel(x, y, 0x000000); // Cambia el color del píxel a transparente
                        }else{
                            bitmap.setPixel(x, y, 0xFFFF0000); // Cambia el color del píxel a rojo
                        }
                }
            }
        }


        // Establece el color del Drawable
        menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));

        return true;
    }

    /**
     * Resolves the saved deviceAddress and hands a BLE socket to the service; a completed link is
     * reported later through onSerialConnect and a failed one through onSerialConnectError, while
     * exceptions thrown here reset the flags directly.
     */
    private void connect(){
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            BluetoothDevice device = btAdapter.getRemoteDevice(deviceAddress);

            // SerialSocketLE needs API level 18 (JELLY_BEAN_MR2) or later; older devices only see
            // a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                SerialSocketLE serialSocketLE = new SerialSocketLE(getApplicationContext(), device);
                this.service.connect(serialSocketLE);
            } else {
                Toast.makeText(this, "Bluetooth LE not supported", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // A synchronous failure puts the connect item and the three flags back to their idle
            // values.
            menu_global.findItem(R.id.connect_bt).setTitle("CONNECT PORTAZEL");
            isSimulating = false;
            isTracking = false;
            isConnectedToPortazel = false;
            System.out.println(TAG + " ERROR 02: " + e.getMessage());
        }
    }

    /**
     * Every command goes out as text followed by "\r\n": "W045 010" is written as the bytes of
     * "W045 010\r\n". Any exception from building or writing is passed to onSerialIoError.
     */
    private void send(String cmd) {
        try {
            byte[] data = (cmd + "\r\n").getBytes();
            last_command = cmd;
            service.write(data);
        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        System.out.println(TAG + " 01 on service CONNECTED");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // TODO: CUSTOM
        System.out.println(TAG + " 01 DISCONNECTED");
    }

    /**
     * Runs once the BLE link is up: the connect item shows the connecting state, and
     * initial_portazel_setup polls the rotator until its first complete reply.
     */
    @Override
    public void onSerialConnect() {
        System.out.println(TAG + " 01 CONNECTED");

        menu_global.findItem(R.id.connect_bt).setTitle("CONNECTING...");

        connecting_portazel = true;

        initial_portazel_setup();
    }

    /**
     * Starts two threads that share CHECKING_CONNECTION: a heartbeat sending "C2" every second,
     * and a watchdog that drops the link if no complete reply clears the flag within about 10 s.
     * onSerialRead clears it on the first reply, which ends both loops.
     */
    public void initial_portazel_setup() {

        // INITIAL COMMANDS
        time_of_last_command_sended = System.currentTimeMillis()/1000;

        // ACTIVE CONNECTION CHECK
        CHECKING_CONNECTION = true;

        // THREAD FOR CHECK CONNECTION
        // Create and start a new thread using a lambda expression
        new Thread(() -> {
            try {
                while (CHECKING_CONNECTION) {
                    // Envia el comando de verificación de conexión cada segundo.
                    send("C2");
                    Thread.sleep(1000); // Espera 1 segundo antes de enviar el siguiente comando
                }
            } catch (Exception e) {
                // Captura y muestra cualquier excepción que pueda ocurrir durante la ejecución del hilo
                System.out.println(TAG + " ERROR: " + e.getMessage());
            }
        }).start();

        // INI THREAD TO CHECK OFFLINE
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(CHECKING_CONNECTION){
                    // On timeout the link is disconnected (the service stays attached for the next
                    // one) and every mode flag is reset, the connecting flag too. The next run
                    // therefore goes through the pairing dialog again. The menu and the buttons
                    // belong to the UI thread; this is the watchdog's.
                    if (System.currentTimeMillis()/1000 - time_of_last_command_sended > 10){
                        // If Portazel dont receive any command during 10 sec turn off and force process

                        CHECKING_CONNECTION = false;
                        // Example: setup at second 1000 and no complete reply; at 1011 the
                        // difference of 11 exceeds 10, so CHECKING_CONNECTION is cleared first,
                        // ending the heartbeat loop and this one, and LAST_RESPONSE is emptied so
                        // no waiting loop goes on reading an old position.
                        LAST_RESPONSE = "";

                        // ONLINE and connecting_portazel are reset here; the menu title, the
                        // remaining flags and both buttons are reset on the UI thread below.
                        service.disconnect();
                        ONLINE = false;
                        connecting_portazel = false;

                        runOnUiThread(() -> {
                        menu_global.findItem(R.id.connect_bt).setTitle("CONNECT PORTAZEL");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "OFFLINE", Toast.LENGTH_SHORT).show();
                            }
                        });

                        isSimulating = false;
                        isTracking = false;
                        isConnectedToPortazel = false;

                        simulate_button.setText("SIMULATE");
                        track_button.setText("TRACK");
                        simulate_button.setBackgroundColor(Color.parseColor("#212121"));
                        track_button.setBackgroundColor(Color.parseColor("#212121"));
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * A failed connection resets all run flags and both buttons to idle, so the next click opens
     * the device dialog again.
     */
    @Override
    public void onSerialConnectError(Exception e) {
        System.out.println(TAG + " ERROR 01: " + e.getMessage());
        // TODO: CUSTOM
        Toast.makeText(getApplicationContext(), "Error connecting / B1", Toast.LENGTH_SHORT).show();

        menu_global.findItem(R.id.connect_bt).setTitle("CONNECT PORTAZEL");

        ONLINE = false;
        isSimulating = false;
        PORTAZEL_ONLINE = false;
        connecting_portazel = false;
        isTracking = false;

        simulate_button.setText("SIMULATE");
        track_button.setText("TRACK");

        simulate_button.setBackgroundColor(Color.parseColor("#212121"));
        track_button.setBackgroundColor(Color.parseColor("#212121"));
    }

    @Override
    public void onSerialRead(byte[] data) {
        System.out.println(TAG + " DATA 01: " + data.toString());
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        // TODO: CUSTOM
        for (byte[] data : datas){
            // Each chunk is decoded with the platform default charset before it is appended.
            String received = new String(data);
            sb.append(received);
        }
        // Chunks are collected until the buffer holds a full position reply, one ending in "\r"
        // such as "AZ=000 EL=000\r" (14 characters). The last full reply in the buffer is then
        // published as LAST_RESPONSE and taken out with those before it; a part of the next reply
        // stays. Every waiting loop reads LAST_RESPONSE, so the rotator position becomes visible
        // to them only at this point.
        int end = sb.lastIndexOf("\r");
        if (end >= 0){
            // Example: a buffer of "AZ=010 EL=020\rAZ=0" has its last "\r" at 13 and none before
            // it, so LAST_RESPONSE becomes "AZ=010 EL=020\r" and "AZ=0" stays. With "A\rB\r" the
            // last "\r" is at 3 and the one before at 1, so only "B\r" is published.
            LAST_RESPONSE = sb.substring(sb.lastIndexOf("\r", end - 1) + 1, end + 1);
            sb.delete(0, end + 1);

            // Only the first complete reply after setup takes this branch: it ends the heartbeat
            // and watchdog loops by clearing CHECKING_CONNECTION, then starts the run.
            if (!ONLINE){
                ONLINE = true;
                CHECKING_CONNECTION = false;

                menu_global.findItem(R.id.connect_bt).setTitle("ONLINE");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "ONLINE", Toast.LENGTH_LONG).show();
                    }
                });

                // Exact match including the trailing "\r": a rotator already at azimuth 0 and
                // elevation 0 starts PortAzEl at once; any other reply, such as "AZ=120 EL=015\r",
                // goes through moveToOrigin, which calls PortAzEl after homing.
                if (LAST_RESPONSE.equals("AZ=000 EL=000\r")){
                    System.out.println(TAG + " 01 CONNECTED IN ORIGIN");
                    // Inicio la simulación:
                    PortAzEl();
                }else{
                    System.out.println(TAG + " 01 CONNECTED NOT IN ORIGIN");
                    moveToOrigin();
                }
            }
        }
    }

    /**
     * Entry point of a run, reached from onSerialRead or moveToOrigin once the rotator reports
     * origin. Only one of the two threads built below is started: the tracking thread when
     * isTracking is set, otherwise the simulation thread; with neither run flag set, as after the
     * connect menu, it only reports the rotator online.
     */
    public void PortAzEl(){

        menu_global.findItem(R.id.connect_bt).setTitle("ONLINE");
        connecting_portazel = false;

        // A snapshot of isTracking decides which thread starts, even if the field changes while
        // they are built.
        boolean tracking = isTracking;

        if (tracking) {
            track_button.setBackgroundColor(Color.parseColor("#FF0000"));
            track_button.setText("TRACKING");

        } else if (isSimulating) {

            simulate_button.setBackgroundColor(Color.parseColor("#FF0000"));
            simulate_button.setText("SIMULATING");
        }else {
            // TODO: INFORM TO TOAST
            Toast.makeText(getApplicationContext(), "PortAzEl ONLINE", Toast.LENGTH_SHORT).show();
            return;
        }

        PORTAZEL_ONLINE = true;

        Toast.makeText(getApplicationContext(), "PortAzEl", Toast.LENGTH_SHORT).show();

        Thread track_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 5 s before the radar switches to the simulated pass and the first
                    // position command goes out.
                    Thread.sleep(5000);

                    radarCanva.simulatePass(true);

                    boolean take_action = true;

                    while(take_action){

                        // The time is clamped into the pass. Example with start 1000 and end 1300:
                        // at now 990 the AOS position for 1000 is sent, and is sent again every 5
                        // s until the pass begins; at now 1295, 1305 exceeds 1300, so the LOS
                        // position for 1300 is sent and the loop ends.
                        long track_time = System.currentTimeMillis()/1000;

                        if (track_time < pass.getStart_utc()){
                            track_time = pass.getStart_utc();
                        }

                        if (track_time + 10 > pass.getEnd_utc()){
                            track_time = pass.getEnd_utc();
                        }

                        // Azimuth and elevation come from getAzElAl for the clamped time; negative
                        // values are sent as their absolute values, since the command format below
                        // has no sign.
                        double[] az_el = getAzElAl(track_time, satellite.getTle().split("\n")[0], satellite.getTle().split("\n")[1]);

                        float azimuth = (float) az_el[0];
                        float elevation = (float) az_el[1];

                        if (azimuth < 0){
                            azimuth = azimuth * -1;
                        }

                        if (elevation < 0){
                            elevation = elevation * -1;
                        }

                        radarCanva.setSimulationPos(azimuth, elevation);

                        // Both angles are truncated and padded to three digits: azimuth 45.7 and
                        // elevation 10.2 give "W045 010".
                        String position_command = "W" + String.format("%03d", (int) azimuth) + " " + String.format("%03d", (int) elevation);

                        System.out.println(TAG + " SENDING COMMAND: " + position_command);

                        send(position_command);

                        System.out.println(TAG + " TRACKING");

                        // Wait 5s
                        Thread.sleep(5000);

                        // The loop ends right after the step that sent the LOS position; 5 s later
                        // the radar stops simulating and moveToEnd homes the rotator on this
                        // thread.
                        if (track_time == pass.getEnd_utc()){
                            take_action = false;
                        }
                    }
                    System.out.println(TAG + " 01 TRACK FINISHED");
                    Thread.sleep(5000);

                    radarCanva.simulatePass(false);

                    moveToEnd();

                } catch (Exception e) {
                    System.out.println(TAG + " ERROR 03: " + e.getMessage());
                }
            }
        });

        if (tracking) {
            track_thread.start();
        }

        // Simulation thread: replays the pass in fixed time steps, and after each command waits
        // until the rotator reports that exact position.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);

                    long timestamp_to_move = pass.getStart_utc();
                    // The cast applies before the division, which is integer: a pass from 1000 to
                    // 1600 gives 100 s steps, so positions for 1000, 1100 up to 1500 are sent, six
                    // in all, since the loop stops before the end time.
                    int difference_of_time = (int) (pass.getEnd_utc() - pass.getStart_utc()) / 6;

                    System.out.println(TAG + " Starting movement... difference_of_time: " + difference_of_time);

                    radarCanva.simulatePass(true);

                    double[] az_el = getAzElAl(pass.getStart_utc(), satellite.getTle().split("\n")[0], satellite.getTle().split("\n")[1]);
                    double[] az_el_end = getAzElAl(pass.getEnd_utc(), satellite.getTle().split("\n")[0], satellite.getTle().split("\n")[1]);

                    double[] pos1 = new double[2];
                    double[] pos2 = new double[2];

                    pos1[0] = az_el[0];
                    pos2[0] = az_el_end[0];

                    int boolean_source = 0;

                    // boolean_source is 0 when the start azimuth lies in (0, 180] and 1 otherwise;
                    // middle_var then tells whether the end azimuth lies in the matching
                    // half-circle. Example: start 90 and end 200 give boolean_source 0, middle_var
                    // 270 and then 0, so the orientations are RIGHT, RIGHT, LEFT; the three labels
                    // go to the log.
                    if (!(pos1[0] > 0 && pos1[0] <= 180)){
                        boolean_source = 1;
                    }

                    int middle_var;

                    if (boolean_source==1) {
                        middle_var = (int) pos1[0] - 180;
                        if (pos2[0] >= middle_var && pos2[0] < pos1[0]){
                            middle_var = 1;
                        }else{
                            middle_var = 0;
                        }
                    }else{
                        middle_var = (int) pos1[0] + 180;
                        if (!(pos2[0] <= middle_var && pos2[0] > pos1[0])){
                            middle_var = 1;
                        }else{
                            middle_var = 0;
                        }
                    }

                    String orientation_start = "RIGHT";
                    String orientation_pass = "RIGHT";
                    String orientation_end = "RIGHT";

                    if (boolean_source == 1){
                        orientation_start = "LEFT";
                    }

                    if (middle_var == 1){
                        orientation_pass = "LEFT";
                    }

                    if (!(boolean_source == 0 && middle_var == 1)){
                        orientation_end = "LEFT";
                    }

                    System.out.println(TAG + " [ROTATOR] orientation_start: " + orientation_start);
                    System.out.println(TAG + " [ROTATOR] orientation_pass: " + orientation_pass);
                    System.out.println(TAG + " [ROTATOR] orientation_end: " + orientation_end);

                    while(timestamp_to_move < pass.getEnd_utc()){

                        double[] az_el_step = getAzElAl(timestamp_to_move, satellite.getTle().split("\n")[0], satellite.getTle().split("\n")[1]);

                        float azimuth = (float) az_el_step[0];
                        float elevation = (float) az_el_step[1];

                        if (azimuth < 0){
                            azimuth = azimuth * -1;
                        }

                        if (elevation < 0){
                            elevation = elevation * -1;
                        }

                        radarCanva.setSimulationPos(azimuth, elevation);

                        String position_command = "W" + String.format("%03d", (int) azimuth) + " " + String.format("%03d", (int) elevation);

                        System.out.println(TAG + " SENDING COMMAND: " + position_command);

                        send(position_command);

                        timestamp_to_move = timestamp_to_move + difference_of_time;

                        // Per-step wait state; last_response starts empty, so the first poll
                        // counts as a repeat only if LAST_RESPONSE is empty too.
                        int same_replies = 0;
                        String last_response = "";

                        // Set flag wait
                        boolean wait_for_the_rotator_new_pos = true;

                        while(wait_for_the_rotator_new_pos){
                            Thread.sleep(1500);

                            // Each poll asks for the position with "C2" 1.5 s after the previous
                            // one; the answer is read from LAST_RESPONSE, which onSerialRead
                            // updates on another thread.
                            send("C2");

                            System.out.println(TAG + " [ROTATOR] last response: " + LAST_RESPONSE);

                            if (last_response.contains(LAST_RESPONSE)){
                                same_replies++;
                            }

                            // The wait ends on a match with the truncated command values: "W045
                            // 010" waits for a reply containing "AZ=045 EL=010", so the rotator
                            // must report the same whole degrees.
                            last_response = LAST_RESPONSE;

                            // Same answer several times: the rotator may be stopped, resend the position
                            if (same_replies >= 3){
                                System.out.println(TAG + " [ROTATOR] SAME POSITION");
                                send(position_command);
                                same_replies = 0;
                            }

                            // detect rotator position
                            if (LAST_RESPONSE.contains("AZ=" + String.format("%03d", (int) azimuth) + " EL=" + String.format("%03d", (int) elevation))){
                                wait_for_the_rotator_new_pos = false;
                            }
                        }

                        // Wait 1s
                        Thread.sleep(1000);

                    }

                    // A last position query, then 4.5 s before the radar stops simulating and
                    // moveToEnd homes the rotator on this same thread.
                    send("C2");

                    System.out.println(TAG + " 01 SIMULATION FINISHED");

                    Thread.sleep(4500);

                    radarCanva.simulatePass(false);

                    moveToEnd();


                } catch (Exception e) {
                    System.out.println(TAG + " PortAzEl exception " + e.getMessage());
                }

            }
        });
        if (!tracking) {
            t.start();
        }
    }

    /**
     * Homes the rotator on a worker thread with "W000 000" and the same poll-and-resend loop as
     * the simulation, then calls PortAzEl, so the run begins with the rotator at azimuth 0,
     * elevation 0.
     */
    public void moveToOrigin(){

        new Thread(new Runnable() {
            @Override
            public void run() {

                send("W000 000");

                int same_replies = 0;
                String last_response = "empty";

                boolean wait_for_the_rotator_new_pos2 = true;

                try{
                    while(wait_for_the_rotator_new_pos2){
                        Thread.sleep(1500);

                        send("C2");

                        System.out.println(TAG + " [ROTATOR] last response: " + LAST_RESPONSE);

                        if (last_response.contains(LAST_RESPONSE)){
                            same_replies++;
                        }

                        last_response = LAST_RESPONSE;

                        // Same answer several times: the rotator may be stopped, resend the position
                        if (same_replies >= 3){

                            Thread.sleep(500);

                            send("W000 000");
                            same_replies = 0;
                        }

                        // detect rotator position
                        if (LAST_RESPONSE.contains("AZ=000" + " EL=000")){
                            wait_for_the_rotator_new_pos2 = false;
                        }

                    }

                    // PortAzEl changes views and menu items, so it is posted to the UI thread; an
                    // exception in the loop, such as an interrupt from onSerialIoError, skips it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PortAzEl();
                        }
                    });

                }catch (Exception e){
                    System.out.println(TAG + " ERROR 04: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Runs on the calling track or simulation thread and blocks it until the rotator reports 0/0.
     * isSimulating and isTracking are cleared (on the UI thread) only after that, so a new run
     * cannot start while the rotator is still going home.
     */
    private void moveToEnd(){
        // The buttons belong to the UI thread; this runs on a track or simulation thread.
        runOnUiThread(() -> {
        // isTracking is read on the UI thread, ahead of the later block that clears it.
        if (isTracking){
            track_button.setText("PREPARING");
            track_button.setBackgroundColor(Color.parseColor("#fd9b05"));
        }else{
            simulate_button.setText("PREPARING");
            simulate_button.setBackgroundColor(Color.parseColor("#fd9b05"));
        }
        });

        // Ends the in-progress mark before homing, while isSimulating and isTracking stay set
        // until the rotator reports origin.
        PORTAZEL_ONLINE = false;

        System.out.println(TAG + " MOVING TO ORIGIN ");

        send("W000 000");

        int same_replies = 0;
        String last_response = "empty";

        boolean wait_for_the_rotator_new_pos2 = true;

        try{
            // Same loop as in moveToOrigin, but on the caller's thread: a "C2" poll every 1.5 s, a
            // resend of "W000 000" after three repeated replies, and exit once a reply contains
            // "AZ=000 EL=000".
            while(wait_for_the_rotator_new_pos2){
                Thread.sleep(1500);

                send("C2");

                System.out.println(TAG + " [ROTATOR] last response: " + LAST_RESPONSE);

                if (last_response.contains(LAST_RESPONSE)){
                    same_replies++;
                }

                last_response = LAST_RESPONSE;

                // Same answer several times: the rotator may be stopped, resend the position
                if (same_replies >= 3){

                    Thread.sleep(500);
                    System.out.println(TAG + " SAME POSITION... ");

                    send("W000 000");
                    same_replies = 0;
                }

                // detect rotator position
                if (LAST_RESPONSE.contains("AZ=000" + " EL=000")){
                    wait_for_the_rotator_new_pos2 = false;
                }
            }

            // Button text and both run flags are restored together on the UI thread, which lets
            // the buttons start a new run.
            runOnUiThread(() -> {
            if (isTracking){
                track_button.setText("TRACK");
                track_button.setBackgroundColor(Color.parseColor("#212121"));
            }else{
                simulate_button.setText("SIMULATE");
                simulate_button.setBackgroundColor(Color.parseColor("#212121"));
            }

            isSimulating = false;
            isTracking = false;
            });

        }catch (Exception e){
            System.out.println(TAG + " ERROR 04: " + e.getMessage());
        }
    }

    @Override
    public void onSerialIoError(Exception e) {
        System.out.println(TAG + " ERROR 03: " + e.getMessage());
        // send() calls this on the rotator's worker threads too; the views belong to the UI thread.
        runOnUiThread(() -> {
        // TODO: CUSTOM
        Toast.makeText(getApplicationContext(), "Error connecting / B2", Toast.LENGTH_SHORT).show();
        menu_global.findItem(R.id.connect_bt).setTitle("CONNECT PORTAZEL");

        // Every connection and run flag returns to idle; with ONLINE false, the next button click
        // opens the device dialog.
        ONLINE = false;
        isSimulating = false;
        isTracking = false;
        PORTAZEL_ONLINE = false;
        connecting_portazel = false;

        simulate_button.setBackgroundColor(Color.parseColor("#212121"));
        simulate_button.setText("SIMULATE");
        track_button.setBackgroundColor(Color.parseColor("#212121"));
        track_button.setText("TRACK");

        radarCanva.simulatePass(false);
        });
        // A run on a worker thread (simulation, tracking, homing, heartbeat) ends at its next sleep.
        if (Looper.myLooper() != Looper.getMainLooper()) Thread.currentThread().interrupt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing these ends CompassThread, the map refresh thread and the Doppler refresh thread
        // at their next loop check.
        view_is_active = false;
        VIEW_IS_VISIBLE = false;
        // STOP DOPPLER ADJUST
        radioAdapter.alive = false;

        if (service != null) {
            service.detach();
            service.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the CompassThread and map refresh loops; onResume starts a new CompassThread.
        view_is_active = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        view_is_active = true;
        // A pause ends CompassThread; a new one takes up the readouts again.
        if (!compassThread.isAlive()) {
            compassThread = new CompassThread();
            compassThread.setSatellite(satellite);
            compassThread.setPass(pass);
            compassThread.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // service is created in onCreate, so this normally attaches the activity as listener; the
        // else branch only starts the Android service.
        if (this.service != null) {
            this.service.attach(this);
        } else {
            startService(new Intent(this, SerialService.class));
        }

        // ** Doppler adjustment system
        Thread dopplerAdjustThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Refreshes the radio list every second so its Doppler-adjusted values are
                    // redrawn; notifyDataSetChanged has to run on the UI thread.
                    while(VIEW_IS_VISIBLE){

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                radioAdapter.notifyDataSetChanged();
                            }
                        });

                        Thread.sleep(1000);
                    }

                } catch (Exception e) {
                    System.out.println(TAG + " Doppler Adjust System exception " + e.getMessage());
                }
            }
        });
        dopplerAdjustThread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The views shared by the map and compass branches are looked up on every menu click.
        CardView radar_card = (CardView) findViewById(R.id.radar_card);

        TextView radar_az = (TextView) findViewById(R.id.radar_az);
        TextView radar_el = (TextView) findViewById(R.id.elevation_txt_c);
        TextView radar_alt = (TextView) findViewById(R.id.altitude_txt_c);
        TextView radar_dst = (TextView) findViewById(R.id.distance_txt_c);

        TextView radar_aos_txt = (TextView) findViewById(R.id.radar_aos_txt);
        TextView radar_los_txt = (TextView) findViewById(R.id.radar_los_txt);
        TextView radar_max_el_txt = (TextView) findViewById(R.id.radar_max_el_txt);

        switch (item.getItemId()) {
            // Closing the activity leads to onDestroy, which stops the background loops and the
            // serial link.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_map:
                // Acción a realizar cuando se hace clic en el ítem del menú
                if (showing_map) {
                    // Switching back to the compass restores every view the map branch hid;
                    // azimuth_txt and the other readouts are the fields CompassThread assigns.
                    showing_map = false;
                    item.setIcon(R.drawable.ic_map);
                    // Mostrar la brujula
                    radar_card.setVisibility(View.VISIBLE);

                    radar_az.setVisibility(View.VISIBLE);
                    radar_el.setVisibility(View.VISIBLE);
                    radar_alt.setVisibility(View.VISIBLE);
                    radar_dst.setVisibility(View.VISIBLE);

                    radar_aos_txt.setVisibility(View.VISIBLE);
                    radar_los_txt.setVisibility(View.VISIBLE);
                    radar_max_el_txt.setVisibility(View.VISIBLE);

                    // Ocultar el mapa
                    map_card.setVisibility(View.INVISIBLE);

                    // Mostrar la información
                    azimuth_txt.setVisibility(View.VISIBLE);
                    elevation_txt.setVisibility(View.VISIBLE);
                    altitude_txt.setVisibility(View.VISIBLE);
                    distance_txt.setVisibility(View.VISIBLE);
                    radar_mag.setVisibility(View.VISIBLE);
                    radar_mag_txt.setVisibility(View.VISIBLE);
                    radar_aos.setVisibility(View.VISIBLE);
                    radar_los.setVisibility(View.VISIBLE);
                    radar_max_elevation.setVisibility(View.VISIBLE);
                } else {
                    // Map branch: the TLE lines are read once, and every position below, current
                    // or predicted, comes from TlePredictionEngine with them.
                    String line1 = satellite.getTle().split("\n")[0];
                    String line2 = satellite.getTle().split("\n")[1];

                    showing_map = true;

                    item.setIcon(R.drawable.ic_compass);

                    // osmdroid sends this user agent with its tile requests.
                    Configuration.getInstance().setUserAgentValue("com.tallara.android.rfinder");

                    //inflate and create the map
                    // Ocultar la brujula
                    radar_az.setVisibility(View.INVISIBLE);
                    radar_el.setVisibility(View.INVISIBLE);
                    radar_alt.setVisibility(View.INVISIBLE);
                    radar_dst.setVisibility(View.INVISIBLE);

                    radar_aos_txt.setVisibility(View.INVISIBLE);
                    radar_los_txt.setVisibility(View.INVISIBLE);
                    radar_max_el_txt.setVisibility(View.INVISIBLE);

                    radar_mag.setVisibility(View.INVISIBLE);
                    radar_mag_txt.setVisibility(View.INVISIBLE);

                    MapView map = (MapView) findViewById(R.id.map_view);
                    // Overlays are cleared first, so reopening the map does not stack a second set
                    // of markers and tracks.
                    map.getOverlays().clear();
                    map.setMultiTouchControls(true);

                    IMapController mapController = map.getController();
                    CustomZoomButtonsController zoomController = map.getZoomController();
                    OverlayManager overlayManager = map.getOverlayManager();

                    mapController.setZoom(2);
                    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                    overlayManager.getTilesOverlay().setLoadingBackgroundColor(Color.TRANSPARENT);
                    overlayManager.getTilesOverlay().setLoadingLineColor(Color.TRANSPARENT);
                    // Aplicar el filtro de color al mapa
                    overlayManager.getTilesOverlay().setColorFilter(getColorFilter());
                    map.setScrollableAreaLimitLatitude(MapView.getTileSystem().getMaxLatitude(),
                            MapView.getTileSystem().getMinLatitude(), 0);

                    // Four folder overlays are added; the markers and the footprint all go into
                    // the first.
                    FolderOverlay[] folderOverlay = new FolderOverlay[4];

                    for (int i = 0; i < 4; i++) {
                        folderOverlay[i] = new FolderOverlay();
                    }

                    map.getOverlays().addAll(Arrays.asList(folderOverlay));

                    // Posición del observador
                    GeoPoint startPoint = new GeoPoint(latitude, longitude, altitude);
                    // The map starts centred on the observer; the refresh thread later recentres
                    // it on the satellite.
                    mapController.setCenter(startPoint);

                    Marker startMarker = new Marker(map);
                    startMarker.setPosition(startPoint);
                    startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    startMarker.setIcon(getResources().getDrawable(R.drawable.ic_position_sat));
                    startMarker.setDraggable(false);
                    startMarker.setInfoWindow(null);

                    folderOverlay[0].add(startMarker);

                    Marker satelliteMarker = new Marker(map);
                    Date now_date = new Date(System.currentTimeMillis());

                    // getSatellitePosition returns latitude, longitude and altitude in that order,
                    // the layout used for the GeoPoint and the marker text.
                    double[] sat_pos = TlePredictionEngine.getSatellitePosition(line1, line2, true, now_date);

                    GeoPoint initial_pos = new GeoPoint(sat_pos[0], sat_pos[1], sat_pos[2]);

                    satelliteMarker.setPosition(initial_pos);
                    satelliteMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    satelliteMarker.setIcon(getResources().getDrawable(R.drawable.ic_modes));
                    satelliteMarker.setTitle(satellite.getName());
                    satelliteMarker.setRotation(45);
                    satelliteMarker.setSubDescription("Lat: " + String.format(Locale.getDefault(), "%.2f", sat_pos[0]) +
                            " \n Lon: " + String.format(Locale.getDefault(), "%.2f", sat_pos[1]) +
                            " \n Alt: " + String.format(Locale.getDefault(), "%.2f", sat_pos[2]));

                    satelliteMarker.setDraggable(false);

                    folderOverlay[0].add(satelliteMarker);

                    // The red footprint around the sub-satellite point; the refresh thread
                    // replaces it every 5 s.
                    List<GeoPoint> circlePoints = getFootprintCircle(sat_pos[0], sat_pos[1], sat_pos[2]);

                    Polyline line = new Polyline();
                    line.setPoints(circlePoints);
                    line.setColor(Color.RED);
                    line.setWidth(2);
                    folderOverlay[0].add(line);

                    radar_card.setVisibility(View.INVISIBLE);
                    // Mostrar el mapa
                    map_card.setVisibility(View.VISIBLE);

                    // ocultar la información
                    azimuth_txt.setVisibility(View.INVISIBLE);
                    elevation_txt.setVisibility(View.INVISIBLE);
                    altitude_txt.setVisibility(View.INVISIBLE);
                    distance_txt.setVisibility(View.INVISIBLE);

                    radar_aos.setVisibility(View.INVISIBLE);
                    radar_los.setVisibility(View.INVISIBLE);
                    radar_max_elevation.setVisibility(View.INVISIBLE);

                    List<GeoPoint> pointsShadowDay = new ArrayList<>();
                    List<GeoPoint> pointsAfterTrays = new ArrayList<>();
                    List<GeoPoint> pointsEclipsed = new ArrayList<>();

                    // Track windows in Unix seconds relative to now: yellow from 2 h before to 2 h
                    // after (240 points, one per minute), blue from 2 h to 5 h after (180 points),
                    // and another blue line from 4 h to 7 h after (180 points), so the two blue
                    // spans overlap between 4 h and 5 h.
                    long current_timestamp = System.currentTimeMillis() / 1000;

                    long shadow_end = current_timestamp + 7200;
                    long after_trays_end = current_timestamp + 18000;
                    long eclipse_begin = current_timestamp + 14400;
                    long eclipse_end = current_timestamp + 25200;

                    long two_hours_before = current_timestamp - 7200;
                    long i = two_hours_before;

                    while (i < shadow_end) {
                        now_date = new Date(i * 1000);
                        sat_pos = TlePredictionEngine.getSatellitePosition(line1, line2, true, now_date);
                        GeoPoint shadow_pos = new GeoPoint(sat_pos[0], sat_pos[1], sat_pos[2]);
                        pointsShadowDay.add(shadow_pos);
                        i = i + 60;
                    }

                    // shadow_end serves as this loop's counter, so after the loop it no longer
                    // holds the +2 h mark.
                    while (shadow_end < after_trays_end) {
                        now_date = new Date(shadow_end * 1000);
                        sat_pos = TlePredictionEngine.getSatellitePosition(line1, line2, true, now_date);
                        GeoPoint not_eclipsed_pos = new GeoPoint(sat_pos[0], sat_pos[1], sat_pos[2]);
                        pointsAfterTrays.add(not_eclipsed_pos);
                        shadow_end = shadow_end + 60;
                    }

                    while (eclipse_begin < eclipse_end) {
                        now_date = new Date(eclipse_begin * 1000);
                        sat_pos = TlePredictionEngine.getSatellitePosition(line1, line2, true, now_date);
                        GeoPoint eclipsed_pos = new GeoPoint(sat_pos[0], sat_pos[1], sat_pos[2]);
                        pointsEclipsed.add(eclipsed_pos);
                        eclipse_begin = eclipse_begin + 60;
                    }

                    Polyline linePath = new Polyline();
                    linePath.setPoints(pointsShadowDay);
                    linePath.setColor(Color.parseColor("#e3fc02"));
                    linePath.setWidth(2);
                    // The track lines go straight into the overlay manager, outside the folder
                    // overlays.
                    map.getOverlayManager().add(linePath);

                    Polyline lineAfterTrays = new Polyline();
                    lineAfterTrays.setPoints(pointsAfterTrays);
                    lineAfterTrays.setColor(Color.BLUE);
                    lineAfterTrays.setWidth(2);
                    map.getOverlayManager().add(lineAfterTrays);

                    Polyline lineEclipse = new Polyline();
                    lineEclipse.setPoints(pointsEclipsed);
                    lineEclipse.setColor(Color.BLUE);
                    lineEclipse.setWidth(2);
                    map.getOverlayManager().add(lineEclipse);

                    // Holds the footprint currently on the map so each refresh can remove it
                    // before adding the next; a plain local could not be reassigned inside the
                    // Runnable.
                    Polyline[] finalLine = new Polyline[]{line};

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Every 5 s until the map is closed or view_is_active clears, the
                            // position is recomputed, the footprint replaced, the marker moved and
                            // the map recentred; all overlay changes run on the UI thread.
                            while (view_is_active && showing_map) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Date now_date = new Date(System.currentTimeMillis());
                                        double[] new_pos = TlePredictionEngine.getSatellitePosition(line1, line2, true, now_date);
                                        GeoPoint new_pos_geo = new GeoPoint(new_pos[0], new_pos[1], new_pos[2]);
                                        folderOverlay[0].remove(finalLine[0]);

                                        List<GeoPoint> circlePoints = getFootprintCircle(new_pos[0], new_pos[1], new_pos[2]);
                                        Polyline line = new Polyline();
                                        line.setPoints(circlePoints);
                                        line.setColor(Color.RED);
                                        line.setWidth(2);
                                        folderOverlay[0].add(line);

                                        finalLine[0] = line;

                                        satelliteMarker.setPosition(new_pos_geo);
                                        mapController.setCenter(new_pos_geo);
                                        map.invalidate();
                                    }
                                });

                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    t.start();
                }
                return true;
            case R.id.action_radio:
                // Obtener el Drawable del icono
                Drawable icon = item.getIcon();

                // Convertir el Drawable en un Bitmap para modificarlo
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);

                ProgressDialog loading_rf;

                // Toggles the module: switching off powers down the intercom and clears any
                // selected radio row; switching on sets radioOn at once, powers up on a worker
                // thread and keeps a progress dialog up for 6 s.
                if (ListResults.radioOn){
                    ListResults.radioOn = false;
                    ListResults.mIntercom.intercomPowerOff();
                    if (radioAdapter.mSelected != -1){
                        radioAdapter.mSelected = -1;
                        radioAdapter.notifyDataSetChanged();
                    }
                }else{
                    loading_rf = ProgressDialog.show(this, "",
                            "Loading RF module", true);

                    ListResults.radioOn = true;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ListResults.mIntercom.intercomPowerOn();
                            try {
                                Thread.sleep(6000);
                            }catch (Exception e){
                                System.out.println(TAG + " ERROR: " + e.getMessage());
                            }
                            loading_rf.dismiss();
                        }
                    });
                    t.start();
                }

                // The icon is recolored from the new radioOn value: pixels equal to 0 turn red
                // when on, and exact red pixels go back to 0 when off.
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    for (int y = 0; y < bitmap.getHeight(); y++) {
                        if (ListResults.radioOn){
                            int pixel = bitmap.getPixel(x, y);
                            if (pixel == 0x000000) { // Comprueba si el píxel es transparente
                                bitmap.setPixel(x, y, 0xFFFF0000); // Cambia el color del píxel a rojo
                            }
                        }else{
                            int pixel = bitmap.getPixel(x, y);
                            if (pixel == 0xFFFF0000) { // Comprueba si el píxel es rojo
                                bitmap.setPixel(x, y, 0x000000); // Cambia el color del píxel a transparente
                            }
                        }
                    }
                }

                item.setIcon(new BitmapDrawable(getResources(), bitmap));
                return true;
            case R.id.connect_bt:
                // Connect with portazel BT
                if (!ONLINE){
                    // Opens the device dialog only when no link is online and none is being set
                    // up; otherwise the item does nothing.
                    if (!connecting_portazel){
                        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter .getDefaultAdapter();

                        if (mBluetoothAdapter.getBondedDevices().size() > 0) {
                            final Dialog device_dialog = new Dialog(SatelliteCompassView.this);

                            device_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Window window = device_dialog.getWindow();
                            WindowManager.LayoutParams wlp = window.getAttributes();
                            window.setAttributes(wlp);
                            device_dialog.setContentView(R.layout.satellite_bt_devices);
                            device_dialog.show();

                            Spinner bluetooth_devices = (Spinner) device_dialog.findViewById(R.id.bluetooth_devices);
                            ArrayList<String> device_names = new ArrayList();

                            for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices()) {
                                device_names.add(bt.getName());
                            }

                            bluetooth_devices.setAdapter(new ArrayAdapter
                                    (SatelliteCompassView.this, android.R.layout.simple_list_item_1, device_names));

                            final Button button_connect = (Button) device_dialog.findViewById(R.id.btn_connect);
                            final Button button_cancel = (Button) device_dialog.findViewById(R.id.btn_cancel);

                            button_connect.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        menu_global.findItem(R.id.connect_bt).setTitle("CONNECTING...");

                                        Toast.makeText(SatelliteCompassView.this, "Connecting to PortAzEl", Toast.LENGTH_SHORT).show();

                                        // Neither run flag is set here, so once the link is up
                                        // PortAzEl only homes the rotator if needed and reports it
                                        // online.
                                        isConnectedToPortazel = true;

                                        startService(new Intent(device_dialog.getContext(), SerialService.class));

                                        BluetoothAdapter  mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        BluetoothDevice device = (BluetoothDevice) mBluetoothAdapter
                                                .getBondedDevices().toArray()[bluetooth_devices.getSelectedItemPosition()];

                                        deviceAddress = device.getAddress();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                connect();
                                            }
                                        });

                                        device_dialog.dismiss();
                                    } catch (Exception e) {
                                        isSimulating = false;
                                        System.out.println(TAG + " ERROR: " + e.getMessage());
                                    }
                                }
                            });
                            button_cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    device_dialog.dismiss();
                                }
                            });

                        } else {
                            // User not bonded with BT?
                            Toast.makeText(getApplicationContext(), "No paired devices found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                return true;
            case R.id.find_north:
                // Refused without a link, or when both run flags are set as during tracking; the
                // home and position items below use the same guard.
                if ((isSimulating && isTracking) || !ONLINE) {
                    Toast.makeText(this, "PortAzEl Offline", Toast.LENGTH_SHORT).show();
                }else{
                    // Sends "CC", then a worker thread closes the activity 18 s later.
                    send("CC");
                    Toast.makeText(this, "CLOSING TO CALIBRATE...", Toast.LENGTH_SHORT).show();

                    // Wait 18s for move and close
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(18000);
                                // Close this 
                                finish();
                            }catch (Exception e){
                                System.out.println(TAG + "Error: " + e.getMessage());
                            }

                        }
                    });
                    t.start();
                }

                return true;
            case R.id.move_to_home:
                if ((isSimulating && isTracking) || !ONLINE) {
                    Toast.makeText(this, "PortAzEl Offline", Toast.LENGTH_SHORT).show();
                }else {
                    // Sends the rotator to azimuth 0, elevation 0 without waiting for it to
                    // arrive.
                    send("W000 000");
                }

                return true;
            case R.id.print_az_el:
                if ((isSimulating && isTracking) || !ONLINE) {
                    Toast.makeText(this, "PortAzEl Offline", Toast.LENGTH_SHORT).show();
                }else {
                    // Requests the position and sleeps 250 ms on the UI thread before showing
                    // LAST_RESPONSE, which holds whatever complete reply onSerialRead published
                    // last.
                    send("C2");
                    try{
                        Thread.sleep(250);
                    }catch (Exception e){
                        System.out.println(TAG + "Error: " + e.getMessage());
                    }
                    Toast.makeText(this, LAST_RESPONSE, Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Approximates the coverage circle as 360 points, one per degree of bearing, offset from the
     * sub-satellite point in plain degrees of latitude and longitude.
     */
    public List<GeoPoint> getFootprintCircle(double latitude, double longitude, double altitude) {

        List<GeoPoint> circlePoints = new ArrayList<>();

// ** OBTENER EL RADIO DEL CIRCULO DE COBERTURA.
        double radius;
        double num, dom;

        // get angle in degrees:
        dom = (EARTH_RADIUS + altitude);
        num = EARTH_RADIUS;

        // Angular radius at which the satellite sits on the horizon, acos(R / (R + h)): for h =
        // 500 km, 6378.137 / 6878.137 ≈ 0.9273, giving about 22°.
        radius = Math.toDegrees(Math.acos(num / dom));

        System.out.println(TAG + " radius: " + radius);

        double lng;
        double lat;

        // Bearing 0 gives the point due north (latitude plus radius) and bearing 90 the point due
        // east (longitude plus radius).
        for(int grade=0; grade<360; grade+=1) {
            lng = longitude + (radius * Math.sin( Math.toRadians(grade)));
            lat = latitude + (radius * Math.cos( Math.toRadians(grade)));
            circlePoints.add(new GeoPoint(lat, lng));
        }
        return circlePoints;
    }

    /**
     * Builds the dark map palette: preConcat makes the desaturation act first and the inversion
     * second, so white tiles turn black, black turns white and alpha is kept.
     */
    private ColorMatrixColorFilter getColorFilter(){
        // Crear una instancia de ColorMatrixColorFilter con una matriz de color personalizada
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f); // desaturate the image
        // Apply the saturation filter
        ColorMatrix invertMatrix = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0
        });
        // Invert the image to create the dark theme
        invertMatrix.preConcat(colorMatrix);
        return new ColorMatrixColorFilter(invertMatrix);
    }

    /**
     * Returns the satellite's azimuth and elevation in degrees as seen from the observer at the
     * given Unix second, plus the altitude the engine reports; the observer's own altitude is not
     * used.
     */
    private double[] getAzElAl(long timestamp, String TLE_LINE1, String TLE_LINE2){

        Calendar calendar = Calendar.getInstance();
        // timestamp is in seconds, while Calendar takes milliseconds.
        calendar.setTimeInMillis(timestamp * 1000);

        double[] angle_azimuth_elevation = new double[3];

        double[] satellite_position = TlePredictionEngine.getSatellitePosition(TLE_LINE1, TLE_LINE2, true, calendar.getTime());

        // Get observer coordinates
        double lat = latitude; // Latitude of observer in degrees
        double lon = longitude; // Longitude of observer in degrees

        lat = Math.toRadians(lat);
        lon = Math.toRadians(lon);

        // Get satellite coordinates
        double satLat = Math.toRadians(satellite_position[0]);
        double satLon = Math.toRadians(satellite_position[1]);
        double alt = satellite_position[2];

        // Calculate azimuth
        double lonDiff = satLon - lon;
        // Initial great-circle bearing from the observer to the sub-satellite point. Example:
        // observer at 0°, 0° and satellite over 0°, 10°E give y = sin 10° and x = 0, so atan2
        // returns 90°, due east; negative results get 360 added, leaving the range [0, 360).
        double y = Math.sin(lonDiff) * Math.cos(satLat);
        double x = Math.cos(lat) * Math.sin(satLat) - Math.sin(lat) * Math.cos(satLat) * Math.cos(lonDiff);
        double az = Math.atan2(y, x);
        az = Math.toDegrees(az);
        if (az < 0) {
            az += 360;
        }

        // Mean Earth radius in km, distinct from the EARTH_RADIUS used for the footprint.
        double re = 6371.0;

        // Calculate elevation
        double d = Math.acos(Math.sin(lat) * Math.sin(satLat) + Math.cos(lat) * Math.cos(satLat) * Math.cos(lon - satLon));
        // d is the central angle between observer and sub-satellite point; with k = re / (alt +
        // re), b is the straight-line distance to the satellite in units of (alt + re), by the law
        // of cosines.
        double b = Math.sqrt(Math.pow(re / (alt + re), 2) + 1 - 2 * (re / (alt + re)) * Math.cos(d));
        // Example directly overhead: d = 0, so sin d = 0 and acos gives 90°; at 500 km altitude b
        // = 1 − 6371/6871 ≈ 0.073, below 0.34, so the result stays +90°.
        double elRad = Math.acos(Math.sin(d) / b);

        double dir = 1;
        if (b > 0.34) {
            dir = -1;
        }
        double el = elRad * dir;
        el = Math.toDegrees(el);

        angle_azimuth_elevation[0] = az;
        angle_azimuth_elevation[1] = el;
        angle_azimuth_elevation[2] = alt;

        return angle_azimuth_elevation;
    }

    /**
     * Each position is latitude and longitude in degrees plus altitude in metres; the result in
     * metres combines the haversine surface distance and the altitude difference as two legs of a
     * right triangle.
     */
    public static double distanceBetweenPositions(double[] pos1, double[] pos2) {
        // Radio medio de la Tierra en kilómetros
        double earthRadiusKm = 6371;

        // Latitud y longitud de pos1 y pos2 en grados
        double lat1 = pos1[0];
        double lon1 = pos1[1];
        double alt1 = pos1[2];
        double lat2 = pos2[0];
        double lon2 = pos2[1];
        double alt2 = pos2[2];

        // Diferencia de latitud y longitud entre pos1 y pos2 en radianes
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        // Fórmula de Haversine para calcular la distancia en superficie entre pos1 y pos2
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Example: points one degree of latitude apart at equal altitude give c ≈ 0.017453 rad,
        // about 111,195 m; points directly above one another at 0 and 500,000 m give 500,000 m.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distanceOnSurface = earthRadiusKm * c * 1000; // Convertir a metros

        // Diferencia de altitud entre pos1 y pos2
        double deltaAltitude = (alt1 - alt2);

        // Fórmula de Pitágoras para calcular la distancia total
        double totalDistance = Math.sqrt(Math.pow(distanceOnSurface, 2) + Math.pow(deltaAltitude, 2));

        return totalDistance;
    }

    /**
     * Once a second posts a tick to the UI thread that updates the countdown title and the four
     * readouts, until view_is_active clears. The tick reads this thread's own satellite and pass
     * fields, not the activity's.
     */
    private class CompassThread extends Thread {
        Satellite satellite;
        Pass pass;
        long forced_time = 0;
        @Override
        public void run() {

            while (view_is_active) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        long dt;
                        // Get time in epoch for ensure it
                        long unixTimeInSeconds = Calendar.getInstance().getTimeInMillis() / 1000;

                        // dt counts down to AOS before the pass and to LOS during it. Example: now
                        // 1000 and start 4725 give dt 3725; during a pass ending at 5600, now 5000
                        // gives dt 600.
                        if (unixTimeInSeconds < pass.getStart_utc()){
                            dt = pass.getStart_utc() - unixTimeInSeconds;
                        }else{
                            if (unixTimeInSeconds < pass.getStart_utc()){
                                dt = 0;
                            }else{
                                dt =  pass.getEnd_utc() - unixTimeInSeconds;
                            }
                        }

                        // Splits dt into hours, minutes and seconds: 3725 gives 1, 62 − 60 = 2 and
                        // 3725 − 3720 = 5, so "01:02:05".
                        String result = String.format("%02d:%02d:%02d", TimeUnit.SECONDS.toHours(dt),
                                TimeUnit.SECONDS.toMinutes(dt) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(dt)),
                                TimeUnit.SECONDS.toSeconds(dt) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(dt)));

                        // After the pass the title stays at LOS, clearing view_is_active stops
                        // this thread and the map refresh, and a running radio module is powered
                        // off.
                        if (unixTimeInSeconds >= pass.getEnd_utc()){
                            setTitle("LOS 00:00:00");

                            view_is_active = false;

                            if (ListResults.radioOn){
                                ListResults.mIntercom.intercomPowerOff();
                            }

                        }else if(unixTimeInSeconds <= pass.getStart_utc()){
                            setTitle("AOS " + result);
                        }else if (unixTimeInSeconds >= pass.getStart_utc()) {
                            setTitle("LOS " + result);
                        }

                        long current_timestamp = System.currentTimeMillis() / 1000;

                        double[] az_el_al = getAzElAl(current_timestamp,satellite.getTle().split("\n")[0], satellite.getTle().split("\n")[1]);

                        azimuth_txt = (TextView) findViewById(R.id.radar_az_value);
                        elevation_txt = (TextView) findViewById(R.id.radar_el_value);
                        altitude_txt = (TextView)  findViewById(R.id.radar_alt_value);
                        distance_txt = (TextView) findViewById(R.id.radar_dst_value);

                        // Inside the pass window a negative elevation is shown as its absolute
                        // value; outside it the sign is kept.
                        if (current_timestamp >= pass.getStart_utc() && current_timestamp <= pass.getEnd_utc()){

                            if (az_el_al[1] < 0){
                                az_el_al[1] = az_el_al[1] * -1;
                            }
                        }

                        azimuth_txt.setText(String.format("%.2f°", az_el_al[0]));
                        elevation_txt.setText(String.format("%.2f°", az_el_al[1]));

                        altitude_txt.setText(String.format("%.2f km", az_el_al[2]));

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(current_timestamp * 1000);

                        // Distance uses a second engine call for the same second, and only its
                        // altitude is rescaled before the comparison.
                        double[] satellite_pos = TlePredictionEngine.getSatellitePosition(satellite.getTle().split("\n")[0], satellite.getTle().split("\n")[1], true, calendar.getTime());
                        double[] observer_data = {latitude, longitude, altitude};
                        // The satellite's altitude comes in km; distanceBetweenPositions takes metres.
                        satellite_pos[2] = satellite_pos[2] * 1000;

                        // The observer altitude goes in as given; the result is in metres and is
                        // shown divided by 1000 as km.
                        double distance = distanceBetweenPositions(observer_data, satellite_pos);

                        distance_txt.setText(String.format("%.2f km", distance / 1000));
                    }
                });
                try {
                    // An interrupt is only printed; the loop carries on while view_is_active is
                    // set.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void setSatellite(Satellite satellite) {
            this.satellite = satellite;
        }

        public void setPass(Pass pass) {
            this.pass = pass;
        }

        public void setForcedTime(long forced_time) {
            this.forced_time = forced_time;
        }

        /**
         * Maps latitude, longitude and altitude to x, y, z coordinates; lat and lon must be
         * radians, since Math.sin and Math.cos take them directly, and alt is added in the same
         * unit as n.
         */
        public double[] geo2Ecef(double lat, double lon, double alt) {
            // Radio ecuatorial de la Tierra en metros
            double n = 6.378137E06 / Math.sqrt(1 - 1.1241339353644441e-05 * Math.sin(lat) * Math.sin(lat));

            double[] ecef = new double[3];

            ecef[0] = Math.cos(lat) * (n + alt) * Math.cos(lon);
            ecef[1] = (n + alt) * Math.cos(lat) * Math.sin(lon);
            ecef[2] = (n * 0.9999887586606464 + alt) * Math.sin(lat);

            return ecef;
        }

        public double[] subtract(double[] vec1, double[] vec2) {
            return new double[] {vec1[0] - vec2[0], vec1[1] - vec2[1], vec1[2] - vec2[2]};
        }

        public double magnitude(double[] vec) {
            return Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
        }

        public double[] scale(double[] vec, double scalar) {
            return new double[] {vec[0] * scalar, vec[1] * scalar, vec[2] * scalar};
        }

        public double dot(double[] vec1, double[] vec2) {
            return vec1[0] * vec2[0] + vec1[1] * vec2[1] + vec1[2] * vec2[2];
        }

        /**
         * Divides each component by the magnitude; a zero vector gives NaN in every component,
         * since 0.0 / 0.0 is NaN.
         */
        public double[] normalize(double[] vec) {
            double[] normalized = new double[3];
            double mag = magnitude(vec);
            normalized[0] = vec[0] / mag;
            normalized[1] = vec[1] / mag;
            normalized[2] = vec[2] / mag;
            return normalized;
        }
    }
}
