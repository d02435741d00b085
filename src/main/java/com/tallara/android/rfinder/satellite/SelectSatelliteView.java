/*
 * Lists the stored satellites by category and opens a detail screen for a tapped satellite,
 * recomputing its passes when needed. onCreate reads the position from
 * ListResults.currentLocation, and loadSatellites fills a category spinner from SqliteHelper
 * counts. Picking a category calls selectSatellites, which fills the list and decides on each tap
 * whether to show stored passes, show a message, or compute passes with PassManager on a
 * background thread, save them and then open SatellitePassView. The menu flips showing_passes
 * between that list and a list of each satellite's next pass, which a background thread redraws
 * every second while the flag stays true.
 */
package com.tallara.android.rfinder.satellite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.adapter.PassFilterAdapter;
import com.tallara.android.rfinder.satellite.adapter.SatelliteAdapter;
import com.tallara.android.rfinder.satellite.data.DataExtractor;
import com.tallara.android.rfinder.satellite.data.SqliteHelper;
import com.tallara.android.rfinder.satellite.engineTLE.PassManager;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Satellite;
import com.tallara.android.rfinder.satellite.utils.SatConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Satellite list and next-pass list share one ListView, and last_sat_type_selected carries the
 * chosen category between the two.
 */
public class SelectSatelliteView extends AppCompatActivity {

    /**
     * Prefixes the console prints below, which are the only error reporting this class does.
     */
    public final String TAG = "[0xNull][SATVIEW]";
    /**
     * Assigned only in selectSatellites; the pass list reuses this same ListView.
     */
    ListView satellite_list_selector;
    Spinner satellite_type;
    /**
     * Copied once in onCreate, so later location changes do not reach this screen; altitude feeds
     * the distance check and the stored lat_long but not the pass calculation.
     */
    private double latitude, longitude, altitude;
    /**
     * True while the pass list is shown; it is also the loop condition of the refresh thread, so
     * clearing it ends that thread after its current one-second sleep.
     */
    boolean showing_passes = false;
    /**
     * Spinner position, not a category constant; position 0 is always FM TRANSPONDER because that
     * entry is added first.
     */
    int last_sat_type_selected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.satellite_selector_view);
        // ListResults.currentLocation must already be set when this activity is created.
        latitude = ListResults.currentLocation.getLatitude();
        longitude = ListResults.currentLocation.getLongitude();
        altitude = ListResults.currentLocation.getAltitude();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_home);
        loadSatellites();
    }


    /**
     * Also called from onResume, so the spinner is rebuilt whenever the activity returns to the
     * foreground with the satellites shown, including right after onCreate.
     */
    private void loadSatellites(){
        //SPINNER AND SPINNER SELECTOR
        satellite_type = (Spinner) findViewById(R.id.satellite_type);
        // Starts empty; entries are appended below in a fixed order, so a spinner position depends
        // on which categories had satellites.
        ArrayAdapter<String> satellite_type_list = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, android.R.id.text1);
        try{
            SqliteHelper satDB = new SqliteHelper(getApplicationContext());
            int count_amateur = satDB.getQuantityOfSatellites(SatConstants.SAT_AMATEUR);
            int count_favorites= satDB.getQuantityOfFavorites();
            int count_military= satDB.getQuantityOfSatellites(SatConstants.SAT_MILITARY);
            int count_weather= satDB.getQuantityOfSatellites(SatConstants.SAT_WEATHER);
            int count_engineering= satDB.getQuantityOfSatellites(SatConstants.SAT_ENGINEERING);
            int count_science= satDB.getQuantityOfSatellites(SatConstants.SAT_SCIENCE);
            int count_resource= satDB.getQuantityOfSatellites(SatConstants.SAT_RESOURCE);
            int count_educational= satDB.getQuantityOfSatellites(SatConstants.SAT_EDUCATIONAL);
            int count_cubesat= satDB.getQuantityOfSatellites(SatConstants.SAT_CUBESAT);
            System.out.println(TAG+" count_amateur: "+count_amateur);
            System.out.println(TAG+" count_military: "+count_military);
            System.out.println(TAG+" count_weather: "+count_weather);
            System.out.println(TAG+" count_engineering: "+count_engineering);
            System.out.println(TAG+" count_science: "+count_science);
            System.out.println(TAG+" count_resource: "+count_resource);
            System.out.println(TAG+" count_educational: "+count_educational);
            System.out.println(TAG+" count_cubesat: "+count_cubesat);
            // Entries after this one are added only when their count is above zero, so positions
            // shift: with no favorites and no military satellites, AMATEUR is position 1 and
            // WEATHER position 2.
            satellite_type_list.add("FM TRANSPONDER");
            if (count_favorites > 0) satellite_type_list.add("FAVORITES");
            if(count_amateur>0)satellite_type_list.add("AMATEUR");
            else {
                // With no amateur satellites stored, the download starts and the activity closes.
                // The rest of this method still runs before finish takes effect.
                Toast.makeText(getApplicationContext(), "Downloading information", Toast.LENGTH_LONG).show();
                satDB.downloadSatellites();
                finish();
            }
            if(count_military>0)satellite_type_list.add("MILITARY");
            if(count_weather>0)satellite_type_list.add("WEATHER");
            if(count_engineering>0)satellite_type_list.add("ENGINEERING");
            if(count_science>0)satellite_type_list.add("SCIENCE");
            if(count_resource>0)satellite_type_list.add("RESOURCE");
            if(count_educational>0)satellite_type_list.add("EDUCATIONAL");
            if(count_cubesat>0)satellite_type_list.add("CUBESAT");
            // Setting the adapter gives the spinner its first entry as the selection, and the
            // listener set next fires for it once the spinner is laid out, which fills the
            // satellite list.
            satellite_type.setAdapter(satellite_type_list);

            satellite_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    last_sat_type_selected = position;
                    // The spinner position is passed as is: SqliteHelper.getSatellites lays out
                    // the same entries, leaving out the categories with no satellites.
                    selectSatellites(position);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }catch (Exception e){
            // A failed count or setup is only printed, which can leave the spinner without
            // entries.
            System.out.println(TAG+" exception: "+e);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.satellite_menu, menu);
        return true;
    }

    /**
     * Toggles between the satellite list and the next-pass list, or starts a background download;
     * other items, including the home button, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.change_view:
                if(showing_passes){
                    getSupportActionBar().setTitle("SATELLITES");
                    satellite_type.setVisibility(View.VISIBLE);
                    showing_passes = false;
                    LinearLayout no_pass_alert = (LinearLayout) findViewById(R.id.no_passes_alert);
                    no_pass_alert.setVisibility(View.GONE);
                    // Rebuilding the satellite list also replaces the pass adapter and its click
                    // listener.
                    selectSatellites(last_sat_type_selected);
                }else{
                    getSupportActionBar().setTitle("PASSES");
                    satellite_type.setVisibility(View.GONE);
                    showing_passes = true;
                    SqliteHelper passDB = new SqliteHelper(getApplicationContext());
                    try{
                        // Uses the same category as the spinner, so the pass list matches the
                        // satellites last shown.
                        ArrayList<Satellite> sats = passDB.getSatellites(last_sat_type_selected);
                        ArrayList<Pass> sat_passes = new ArrayList<>();
                        for(Satellite s : sats){
                            // Seconds since the epoch, compared directly with getEnd_utc, so pass
                            // times are handled in seconds.
                            long current_time =  System.currentTimeMillis()/1000;
                            ArrayList<Pass> pass_sat_s = s.getPass_info();
                            // Removes ended passes in place; stepping i back keeps the element
                            // that shifted into slot i from being skipped. With ends 90, 80, 200
                            // and now 100, both 90 and 80 go and 200 stays.
                            for(int i=0; i<pass_sat_s.size(); i++){
                                if(pass_sat_s.get(i).getEnd_utc() < current_time){
                                    pass_sat_s.remove(i);
                                    i--;
                                }
                            }
                            if(pass_sat_s.size() > 0){
                                // The first remaining pass in stored order is taken as the
                                // satellite's next one.
                                Pass nearby_pass = pass_sat_s.get(0);
                                // The satellite is attached so both the row and the click handler
                                // can reach it from the pass.
                                nearby_pass.setSatellite(s);
                                sat_passes.add(nearby_pass);
                            }
                        }
                        Collections.sort(sat_passes, new Comparator<Pass>() {
                            public int compare(Pass pass1, Pass pass2) {
                                // ## Ascending order
                                long start1 = pass1.getStart_utc();
                                long start2 = pass2.getStart_utc();
                                return start1 < start2 ? -1 : (start1 == start2) ? 0 : 1 ; // To compare integer values
                            }
                        });
                        // Drops a pass when another pass in the list has the same satellite name;
                        // in each such group only the pass with the latest start survives, since
                        // later ones no longer see the removed earlier ones. Passes for A at 100
                        // and 300 leave just 300.
                        Iterator<Pass> itr = sat_passes.iterator();
                        while (itr.hasNext()) {
                            Pass pass = itr.next();
                            for(Pass other: sat_passes){
                                if(pass != other){
                                    if(pass.getSatellite().getName().equals(other.getSatellite().getName())){
                                        itr.remove();
                                        break;
                                    }
                                }
                            }
                        }
                        // The adapter gets latitude and longitude but not altitude.
                        PassFilterAdapter adapter = new PassFilterAdapter(sat_passes, getApplicationContext(),latitude,longitude);
                        satellite_list_selector.setAdapter(adapter);
                        satellite_list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                Intent satellite_compass = new Intent(SelectSatelliteView.this, SatelliteCompassView.class);
                                satellite_compass.putExtra("satellite", ((Pass) parent.getItemAtPosition(position)).getSatellite());
                                // Position 0 matches the pass chosen above, which was the first
                                // remaining one.
                                satellite_compass.putExtra("pass_pos", 0);
                                satellite_compass.putExtra("latitude", latitude);
                                satellite_compass.putExtra("longitude", longitude);
                                satellite_compass.putExtra("altitude", altitude);
                                startActivity(satellite_compass);
                            }

                        });
                        // With no passes the alert is shown and no refresh thread is started.
                        if(sat_passes.size() == 0){
                            LinearLayout no_pass_alert = (LinearLayout) findViewById(R.id.no_passes_alert);
                            no_pass_alert.setVisibility(View.VISIBLE);
                        }else{
                            // Redraws rows every second on the UI thread without reloading data,
                            // so rows can reflect the current time. Each switch to the pass list
                            // starts a new thread, which stops once showing_passes is false, from
                            // the menu toggle or onDestroy.
                            Thread auto_refresh_list = new Thread(new Runnable() {
                                public void run(){
                                    while(showing_passes){
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException ie) {
                                            ie.printStackTrace();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            });
                            auto_refresh_list.start();
                        }
                    }catch (Exception e){
                        System.out.println(TAG+" exception: "+e);
                    }

                }
                break;
            case R.id.force_update_tle:
                Toast.makeText(getApplicationContext(), "UPDATING DATA IN BACKGROUND", Toast.LENGTH_LONG).show();
                // The download runs in the background; the lists on screen are not reloaded here.
                new SqliteHelper(getApplicationContext()).downloadSatellites();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Fills the list with satellites of the given spinner position. A tap shows a message, opens
     * SatellitePassView with stored passes, or computes and saves new passes first, depending on
     * distance moved, pass age and the stored no-pass flag.
     */
    private void selectSatellites(int sat_type){
        final SqliteHelper satDB = new SqliteHelper(getApplicationContext());
        satellite_list_selector = (ListView) findViewById(R.id.satellite_list_selected);
        try{
            // Captured by the click listener, which indexes it by the tapped row.
            final ArrayList<Satellite> satellites_from_db = satDB.getSatellites(sat_type);
            SatelliteAdapter adapter = new SatelliteAdapter(satellites_from_db, getApplicationContext());
            satellite_list_selector.setAdapter(adapter);
            satellite_list_selector.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        final int position, long id) {
                    final Satellite satellite = satellites_from_db.get(position);
                    long current_time =  System.currentTimeMillis()/1000;
                    System.out.println(TAG+" pass_size: "+satellite.getPass_info().size());
                    System.out.println(TAG+" lat_long: "+satellite.getLat_long());
                    boolean update_passes = false;
                    // lat_long holds "lat,long,alt" as written below; a stored position more than
                    // 1000 meters from here forces a recompute. A shift of 0.01 degrees latitude
                    // alone is about 1112 meters, so it recomputes.
                    if(!satellite.getLat_long().contains("0,0,0") &&
                            distanceBetweenPositions(new double[]{latitude, longitude, altitude},
                                    new double[]{Double.valueOf(satellite.getLat_long().split(",")[0]),
                                            Double.valueOf(satellite.getLat_long().split(",")[1]),
                                            Double.valueOf(satellite.getLat_long().split(",")[2])}) > 1000){
                        update_passes = true;
                    }
                    // The stored no-pass flag is trusted only while the user has not moved.
                    if(!update_passes && satellite.getNo_pass_detected() == 1){
                        Toast.makeText(
                                SelectSatelliteView.this, "no passes in your position...", Toast.LENGTH_SHORT).show();
                    } else if( (satellite.getPass_info() != null && satellite.getPass_info().size()!=0)  && ( (current_time - satellite.getLast_pass_update() ) <= 172800 ) && !update_passes ){
                        Intent single_satellite_view = new Intent(getApplicationContext(), SatellitePassView.class);
                        single_satellite_view.putExtra("satellite", satellite);
                        single_satellite_view.putExtra("latitude", latitude);
                        single_satellite_view.putExtra("longitude", longitude);
                        single_satellite_view.putExtra("altitude", altitude);
                        startActivity(single_satellite_view);
                    }else{
                        // Modal and indeterminate; the background thread dismisses it from the UI
                        // thread on each of its outcomes.
                        final ProgressDialog dialog = ProgressDialog.show(SelectSatelliteView.this, "",
                                "Loading. Please wait...", true);
                        Thread pass_thread = new Thread(new Runnable() {
                            public void run(){

                                // A TLE of "", " " or "empty" counts as missing and is fetched by
                                // NORAD id before use.
                                if(satellite.getTle().equals("") || satellite.getTle().equals(" ") || satellite.getTle().equals("empty")) {
                                    DataExtractor dt = new DataExtractor();
                                    String tle_string = dt.extractTleDataSecondary(satellite.getNorad_id());
                                    satellite.setTle(tle_string);
                                }
                                // The TLE must contain at least two newline-separated lines, or
                                // the split index 1 throws on this background thread. An empty,
                                // blank or "empty" TLE is fetched first; one the fetch could not
                                // get is told and the dialog dismissed.
                                if(satellite.getTle().split("\n").length < 2){
                                    runOnUiThread(() -> {
                                        Toast.makeText(
                                                getApplicationContext(), "Error SAT: no TLE", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    });
                                    return;
                                }
                                // The first TLE line and the second are passed as the two element
                                // lines, with the name separately; altitude is not used.
                                ArrayList<Pass> passes = PassManager.CalculatePasses(latitude, longitude,
                                        satellite.getTle().split("\n")[0],
                                        satellite.getTle().split("\n")[1],
                                        satellite.getName());
                                // Saving the flag lets a later tap from the same place show the
                                // message without recomputing.
                                if(passes.size() == 0 || passes == null) satellite.setNo_pass_detected(1);
                                else satellite.setNo_pass_detected(0);
                                // This stored position is what the distance check above compares
                                // against on the next tap.
                                String lat_long = latitude+","+longitude+","+altitude;
                                satellite.setLat_long(lat_long);
                                satellite.setPass_info(passes);
                                // Uses the time of the tap, not the time the calculation ended.
                                satellite.setLast_pass_update(current_time);
                                // The satellite view opens only after the database update
                                // succeeds.
                                boolean update = satDB.updateSatellite(satellite);
                                if(update){
                                    final int type = sat_type;
                                    runOnUiThread(() -> {
                                        if(passes.size()!=0) {
                                            // Reloading replaces the adapter and listener so they
                                            // hold the updated rows.
                                            selectSatellites(type); // Refresh the BD
                                            Intent single_satellite_view = new Intent(getApplicationContext(), SatellitePassView.class);
                                            single_satellite_view.putExtra("satellite", satellite);
                                            single_satellite_view.putExtra("latitude", latitude);
                                            single_satellite_view.putExtra("longitude", longitude);
                                            single_satellite_view.putExtra("altitude", altitude);
                                            dialog.dismiss();
                                            startActivity(single_satellite_view);
                                        }else{
                                            Toast.makeText(
                                                    getApplicationContext(), "no passes in your position...", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    });
                                }else{
                                    // Toasts must be shown from the UI thread
                                    runOnUiThread(() -> {
                                        Toast.makeText(
                                                getApplicationContext(), "Error SAT: n/updated", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    });
                                }
                            }
                        });
                        pass_thread.start();
                    }
                }
            });
        }catch (Exception e){
            System.out.println(TAG+" exception: "+e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("[0xNull][SATVIEW] onResume");
        // While the passes are shown the spinner is hidden; rebuilding it would list satellites
        // over them.
        if (!showing_passes) loadSatellites();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the pass view's refresh thread.
        showing_passes = false;
    }




    /**
     * Great-circle distance on a sphere of radius 6371 km, in meters, combined with the altitude
     * difference by Pythagoras. For (0,0,0) and (0.01,0,500) the ground part is about 1112 m and
     * the result about 1219 m.
     */
    public static  double distanceBetweenPositions(double[] p1, double[] p2) {

        // KM
        double R = 6371;

        // dφ holds the latitude difference in radians. Index 0 is latitude, 1 is
        // longitude and 2 is altitude in meters.
        double dφ = (Math.toRadians(p2[0] - p1[0]));
        // Longitude difference in radians.
        double dλ = (Math.toRadians(p2[1] - p1[1]));

        // Haversine term: the square of half the chord length between the points on a unit sphere.
        double a = Math.sin(dφ / 2) * Math.sin(dφ / 2) +
                Math.cos(Math.toRadians(p1[0])) * Math.cos(Math.toRadians(p2[0])) *
                        Math.sin(dλ / 2) * Math.sin(dλ / 2);
        // Central angle between the points in radians.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // R*c is in kilometres, so the factor 1000 puts it in the same meters as the altitude
        // difference.
        return Math.sqrt(Math.pow(R*c*1000, 2) + Math.pow(p1[2] - p2[2], 2));
    }

}
