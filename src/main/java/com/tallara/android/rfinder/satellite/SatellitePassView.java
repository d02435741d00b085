/*
 * Shows the upcoming passes of one satellite for the observer position passed in the launching
 * intent, together with that position and its Maidenhead locator. onCreate reads the extras and,
 * when the satellite has passes, calls loadPass to drop finished passes and fill the list. A
 * background thread then asks the adapter to redraw once a second. onPause and onDestroy clear
 * VIEW_ISNT_DESTROYED to end that thread, and onResume starts a new one. Tapping a pass opens
 * SatelliteCompassView, and the favourite menu item toggles the stored selection.
 */
package com.tallara.android.rfinder.satellite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.adapter.PassAdapter;
import com.tallara.android.rfinder.satellite.data.SqliteHelper;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Satellite;

import java.util.ArrayList;
import java.util.Iterator;

public class SatellitePassView extends AppCompatActivity {

    private static final String TAG = "[0xNull][SATPASSVIEW]";

    Satellite satellite;
    PassAdapter pass_adapter;

    private double latitude;
    private double longitude;
    private double altitude;

    /**
     * Polled by every refresh thread; once it is cleared, a loop ends after at most one more sleep
     * and redraw.
     */
    boolean VIEW_ISNT_DESTROYED = true;
    boolean FIRST_TIME_OPENING_VIEW = true;

    private TextView locationText;
    private TextView locatorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.satellite_pass_view);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        satellite = (Satellite) getIntent().getSerializableExtra("satellite");
        this.setTitle(satellite.getName());


        locationText = (TextView) findViewById(R.id.listlocationText);
        locatorText = (TextView) findViewById(R.id.squareText);

        // Missing extras default to 0, which places the observer at latitude 0, longitude 0 and
        // zero altitude.
        this.latitude = getIntent().getDoubleExtra("latitude", 0);
        this.longitude = getIntent().getDoubleExtra("longitude", 0);
        this.altitude = getIntent().getDoubleExtra("altitude", 0);

        // With no passes the placeholder layout stays visible, pass_adapter stays null and no
        // refresh thread starts.
        if (satellite.getPass_info().size() > 0) {
            LinearLayout no_passes = (LinearLayout) findViewById(R.id.without_passes);
            no_passes.setVisibility(View.INVISIBLE);
            loadPass();

            // The redraw is posted through runOnUiThread because the adapter backs a ListView,
            // which may only be changed on the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    while (VIEW_ISNT_DESTROYED) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pass_adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pass_menu, menu);

        // A selected value of 1 marks a favourite; any other value shows the plain icon.
        if (satellite.getSelected() == 1) {
            menu.findItem(R.id.action_favorite).setIcon(R.drawable.ic_favorite_selected);
        } else {
            menu.findItem(R.id.action_favorite).setIcon(R.drawable.ic_favorite);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SqliteHelper db = new SqliteHelper(this);

        if (id == R.id.action_favorite) {
            // The icon, the in-memory flag and the stored flag are flipped together, so the menu
            // matches the database the next time it is built.
            if (satellite.getSelected() == 1) {
                item.setIcon(R.drawable.ic_favorite);
                satellite.setSelected(0);
                db.selectSatellite(satellite, 0);
            } else {
                item.setIcon(R.drawable.ic_favorite_selected);
                satellite.setSelected(1);
                db.selectSatellite(satellite, 1);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadPass() {
        StringBuffer maidenhead = new StringBuffer();

        // Grab latitude and longitude of the station.
        double longitude = this.longitude;
        // Shifting longitude by 180 and latitude by 90 makes both non-negative, so each field is
        // found by a plain division. Example for longitude -0.1 and latitude 51.5: 179.9/20 gives
        // field 8, letter I, with 19.9 left over; 141.5/10 gives field 14, letter O, with 1.5 left
        // over.
        longitude = longitude + 180;
        int first_letter = (int) (longitude / 20);
        double temp = first_letter * 20;
        double second_digit = longitude - temp;
        maidenhead.append((char) (first_letter + 65));

        double latitude = this.latitude;
        latitude = latitude + 90;
        int second_letter = (int) (latitude / 10);
        temp = second_letter * 10;
        double fourth_digit = latitude - temp;
        maidenhead.append((char) (second_letter + 65));
        // The cast binds before the division, so 19.9 becomes 19 and integer division gives square
        // digit 9; the latitude remainder 1.5 gives digit 1.
        maidenhead.append(Integer.valueOf((int) second_digit / 2).toString());
        maidenhead.append(Integer.valueOf((int) fourth_digit).toString());
        temp = (int) (second_digit / 2);
        temp = temp * 2;
        // The longitude left over inside the 2-degree square, 19.9 - 18 = 1.9, times 12 is 22.8,
        // which truncates to subsquare letter w.
        int third_digit = (int) ((second_digit - temp) * 12 + 97);
        maidenhead.append((char) third_digit);
        temp = (int) fourth_digit;
        // The latitude left over, 0.5, times 24 is 12, giving letter m, which completes the
        // example locator IO91wm.
        int fifth_digit = (int) ((fourth_digit - temp) * 24 + 97);
        maidenhead.append((char) fifth_digit);

        String location_message = getString(R.string.location) + " " + String
                .format("%.4f", this.latitude) + ", " + String
                .format("%.4f", this.longitude);
        locationText.setText(location_message);
        // The locator is shown in the view with id squareText.
        locatorText.setText(" [" + maidenhead.toString() + "]");

        // Remove all passes that already ocurred
        ArrayList<Pass> passes = satellite.getPass_info();
        // Pass end times are compared in seconds since the epoch, hence the division by 1000.
        long current_date = System.currentTimeMillis() / 1000;
        // Removing through the iterator edits the satellite's own pass list, which the adapter
        // then shows.
        Iterator it = passes.iterator();
        while (it.hasNext()) {
            Pass pass = (Pass) it.next();
            if (pass.getEnd_utc() < current_date) {
                it.remove();
            }
        }

        ListView listView = (ListView) findViewById(R.id.satellite_pass_list);
        pass_adapter = new PassAdapter(passes, this, this.latitude, this.longitude);
        listView.setAdapter(pass_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                Intent intent = new Intent(SatellitePassView.this,
                        SatelliteCompassView.class);
                intent.putExtra("satellite", satellite);
                // Because the finished passes were removed from the satellite's list, this
                // position indexes the same filtered list that travels with the satellite extra.
                intent.putExtra("pass_pos", position);
                intent.putExtra("latitude", SatellitePassView.this.latitude);
                intent.putExtra("longitude", SatellitePassView.this.longitude);
                intent.putExtra("altitude", SatellitePassView.this.altitude);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set back to true because onPause cleared it, so that the thread started below keeps
        // looping.
        VIEW_ISNT_DESTROYED = true;
        // The first resume follows onCreate, which already started a refresh thread, so only later
        // resumes start one, and only when onCreate listed passes.
        if (FIRST_TIME_OPENING_VIEW) {
            FIRST_TIME_OPENING_VIEW = false;
        } else if (pass_adapter != null) {
            new Thread(new Runnable() {
                public void run() {
                    while (VIEW_ISNT_DESTROYED) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pass_adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the once-a-second redraw loop while the activity is not in the foreground.
        VIEW_ISNT_DESTROYED = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VIEW_ISNT_DESTROYED = false;
    }
}
