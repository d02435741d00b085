/*
 * Fills a list of one satellite's radio channels. Each row shows the nominal downlink and uplink
 * in MHz next to Doppler-corrected values worked out at the moment the row is drawn. getView
 * propagates the satellite from its TLE lines, places the observer in the same frame with
 * geo2Ecef, and projects the relative velocity onto the line of sight using the small vector
 * helpers below. The row at mSelected is highlighted and, while freq_setted is false, tunes the
 * radio through RFinderApplication.mIntercom with the corrected frequencies and any tone found in
 * the built-in tables. A background thread later clears freq_setted, so a later redraw can retune.
 */
package com.tallara.android.rfinder.satellite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.RFinderApplication;
import com.tallara.android.rfinder.satellite.engineTLE.TemeGeodeticConverter;
import com.tallara.android.rfinder.satellite.engineTLE.TlePredictionEngine;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.model.Satellite;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RadioAdapter extends ArrayAdapter<Radio> {
    private final String TAG="[0xNull][RADAP]";
    /**
     * The same list handed to the ArrayAdapter constructor; getCount and getItem read it directly.
     */
    private ArrayList<Radio> dataSet;
    private Satellite satellite;
    private Context mContext;
    /**
     * Observer latitude and longitude in degrees, converted to radians only where getView uses
     * them.
     */
    double latitude;
    double longitude;
    /**
     * Observer height in metres: geo2Ecef adds it to radii given in metres before the result is
     * scaled to km.
     */
    double altitude;
    /**
     * Position of the highlighted row; -1 matches no position, so no row is highlighted or tunes
     * the radio until a caller sets it.
     */
    public int mSelected=-1;
    /**
     * Only printed in setFrequency's log line.
     */
    public boolean alive=true;
    /**
     * Metres per second, while the range rate is in km/s, hence the factor of 1000 in getView.
     */
    double SPEED_OF_LIGHT = 299792458;

    /**
     * Set true when the selected row tunes the radio and cleared by the tuning thread; while it is
     * true, redraws of the selected row only repaint it.
     */
    public boolean freq_setted=false;


    private static class ViewHolder {
        TextView mode;
        TextView downlink;
        TextView downlink_dop;
        TextView uplink;
        TextView uplink_dop;
        TextView mode_bot;
        TextView inverted;
        TextView pl_text;
    }

    /**
     * myPosition needs at least three entries: latitude and longitude in degrees, then altitude in
     * metres.
     */
    public RadioAdapter(ArrayList<Radio> data, Satellite satellite, double[] myPosition, Context context) {
        super(context, R.layout.satellite_selector_item, data);
        this.dataSet = data;
        this.satellite = satellite;
        this.mContext=context;
        this.latitude = myPosition[0];
        this.longitude = myPosition[1];
        this.altitude = myPosition[2];
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Radio getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Final so the tuning thread started below can capture the row and repaint it later.
        final View result;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.satellite_radio_item, parent,false);
            viewHolder.mode=convertView.findViewById(R.id.mode_txt);
            viewHolder.downlink=convertView.findViewById(R.id.downlink_txt);
            viewHolder.downlink_dop=convertView.findViewById(R.id.downlink_dop_txt);
            viewHolder.uplink=convertView.findViewById(R.id.uplink_txt);
            viewHolder.uplink_dop=convertView.findViewById(R.id.uplink_dop_txt);
            viewHolder.mode_bot=convertView.findViewById(R.id.mode_bot_txt);
            viewHolder.inverted=convertView.findViewById(R.id.inverted_txt);
            viewHolder.pl_text=convertView.findViewById(R.id.pl_txt);
            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        Radio radio_selected=getItem(position);

        long date=System.currentTimeMillis();
        Date now=new Date(date);
        // Uses the first two lines of the stored TLE text. satInfo[0] is used as the satellite
        // position and satInfo[1] as its velocity, in km and km/s, both in the frame of the
        // observer vector below.
        double[][] satInfo = TlePredictionEngine.getSatellitePositionAndVelocity(satellite.getTle().split("\n")[0],satellite.getTle().split("\n")[1],now);
        // The observer in the satellite's frame (TEME, km): the Earth turned by the sidereal time,
        // its surface moving at 7.292115e-5 rad/s.
        double[] observer = scale(geo2Ecef(Math.toRadians(latitude),Math.toRadians(longitude)+TemeGeodeticConverter.getGmst(TemeGeodeticConverter.getJulianTime(now)),altitude),0.001);

        // Reused below for the Doppler factor of each link in turn.
        double speed = 0;

        // The range rate in km/s: the velocity relative to the observer along the line of sight,
        // positive while the satellite moves away.
        double radialRange = dot(subtract(satInfo[1],new double[]{-7.292115e-5*observer[1],7.292115e-5*observer[0],0}),normalize(subtract(satInfo[0],observer)));

        String downlink_doppler;
        String uplink_doppler;

        String d_downlink = String.valueOf(radio_selected.getDownlink_low());
        String d_uplink = String.valueOf(radio_selected.getUplink_low());

        // A frequency whose text form is "0" marks a missing link and is shown as "----".
        if(d_downlink.equals("0")){
            downlink_doppler ="----";
        } else {
            // Doppler-corrected downlink frequency in MHz
            speed = radialRange;
            // Worked example: radialRange 7 (moving away) and downlink 145,960,000 Hz give the
            // factor (c - 7000)/c, about 0.9999767, so the result is about 145,956,592 Hz, shown
            // as "145.9566".
            speed = (SPEED_OF_LIGHT - (speed * 1000)) / SPEED_OF_LIGHT;
            // Casting to long drops the fraction of a Hz. The float keeps the result to within a
            // few tens of Hz, which is finer than the 100 Hz step of the four-decimal text.
            float d = (long) (radio_selected.getDownlink_low().doubleValue()*speed);
            double dop = d/1000000;
            downlink_doppler = String.format(Locale.US,"%.4f",(float) dop);
        }

        if(d_uplink.equals("0")){
            uplink_doppler ="----";
        } else {
            speed = radialRange;
            // The sign is opposite to the downlink. Uplink 435,250,000 Hz with radialRange 7 gives
            // a factor of about 1.0000233, so the result is about 435,260,163 Hz, shown as
            // "435.2602".
            speed = (SPEED_OF_LIGHT + (speed * 1000)) / SPEED_OF_LIGHT;
            float d = (long) (radio_selected.getUplink_low().doubleValue()*speed);
            double dop = d/1000000;
            uplink_doppler = String.format(Locale.US,"%.4f",(float) dop);
        }

        // Appends a fifth decimal, so "145.9566" is displayed as "145.95660"; missing links keep
        // "----".
        String s_downlink = downlink_doppler.contains("----")?"":"0";
        String s_uplink= uplink_doppler.contains("----")?"":"0";

        viewHolder.downlink_dop.setText("[ "+downlink_doppler+s_downlink+" ]");

        // The suffix shows the sign of the range rate: "> 0" while the satellite recedes, "<= 0"
        // while it approaches or holds its distance.
        if(radialRange>0) {
            viewHolder.uplink_dop.setText("[ "+uplink_doppler+s_uplink+" ] > 0");
        } else {
            viewHolder.uplink_dop.setText("[ "+uplink_doppler+s_uplink+" ] <= 0");
        }


        // PL/CTCSS tone for known FM satellites (name/downlink/uplink)

        int tam_fox = 4;
        // Each entry is "name/downlink MHz/uplink MHz". A channel matches when the satellite name
        // contains the entry's name and its own frequencies, formatted to four decimals, equal the
        // entry's text exactly.
        String[] foxsat = {"FOX-1B/145.9600/435.2500","FOX-1D/145.8800/435.3500","SO-50/436.7950/145.8500","ISS/437.8000/145.9900"};
        int tam_lapan = 1;
        String[] lapansat = {"LAPAN-A2/435.8800/145.8800"};
        int tam_diwata = 1;
        String[] diwatasat = {"DIWATA-2B/145.9000/437.5000"};
        // Tone code passed to setRunboTRXparameters; it stays 0 when no table entry matches. When
        // several entries match, the last one checked wins, since the tables are scanned in this
        // order.
        int pl = 0;
        // A recycled row may still show another radio's tone.
        viewHolder.pl_text.setVisibility(View.GONE);

        for(int i=0;i<tam_fox;i++){
            if(radio_selected.getMode().contains("FM")) {
                if(!String.valueOf(radio_selected.getDownlink_low().doubleValue()).contains("0") && !String.valueOf(radio_selected.getUplink_low().doubleValue()).contains("0")){
                    String l_downlink = String.format(Locale.US,"%.4f",radio_selected.getDownlink_low().doubleValue()/1000000f);
                    String l_uplink = String.format(Locale.US,"%.4f",radio_selected.getUplink_low().doubleValue()/1000000f);
                    if (satellite.getName().contains(foxsat[i].split("/")[0])) {
                        if (l_downlink.equals(foxsat[i].split("/")[1]) && l_uplink.equals(foxsat[i].split("/")[2])) {
                            System.out.println(TAG + " ==> PL/CTCSS 67Hz");
                            viewHolder.pl_text.setText("PL: 67HZ");
                            viewHolder.pl_text.setVisibility(View.VISIBLE);
                            pl = 2;
                        }
                    }
                }
            }
        }

        for(int i=0;i<tam_lapan;i++){
            if(radio_selected.getMode().contains("FM")) {
                if (!String.valueOf(radio_selected.getDownlink_low().doubleValue()).contains("0") && !String.valueOf(radio_selected.getUplink_low().doubleValue()).contains("0")) {
                    String l_downlink = String.format(Locale.US,"%.4f",radio_selected.getDownlink_low().doubleValue()/1000000f);
                    String l_uplink = String.format(Locale.US,"%.4f",radio_selected.getUplink_low().doubleValue()/1000000f);
                    if (satellite.getName().contains(lapansat[i].split("/")[0])) {
                        if (l_downlink.equals(lapansat[i].split("/")[1]) && l_uplink.equals(lapansat[i].split("/")[2])) {
                            System.out.println(TAG + " ==> PL/CTCSS 88.5hz");
                            viewHolder.pl_text.setText("PL: 88.5HZ");
                            viewHolder.pl_text.setVisibility(View.VISIBLE);
                            pl = 10;
                        }
                    }
                }
            }
        }

        for(int i=0;i<tam_diwata;i++){
            if(radio_selected.getMode().contains("FM")) {
                if (!String.valueOf(radio_selected.getDownlink_low().doubleValue()).contains("0") && !String.valueOf(radio_selected.getUplink_low().doubleValue()).contains("0")) {
                    String l_downlink = String.format(Locale.US,"%.4f",radio_selected.getDownlink_low().doubleValue()/1000000f);
                    String l_uplink = String.format(Locale.US,"%.4f",radio_selected.getUplink_low().doubleValue()/1000000f);
                    if (satellite.getName().contains(diwatasat[i].split("/")[0])) {
                        if (l_downlink.equals(diwatasat[i].split("/")[1]) && l_uplink.equals(diwatasat[i].split("/")[2])) {
                            System.out.println(TAG + " ==> PL/CTCSS 141.3hz");
                            viewHolder.pl_text.setText("PL: 141.3HZ");
                            viewHolder.pl_text.setVisibility(View.VISIBLE);
                            pl = 24;
                        }
                    }
                }
            }
        }

        // Only the selected row goes on to tune the radio, and only once per freq_setted cycle.
        if(mSelected==position) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.color_blue));
            if(!freq_setted) {
                freq_setted=true;
                //Rx is DOWNLINK
                //Tx is UPLINK
                String d = downlink_doppler.equals("----")?"440.00000":downlink_doppler;
                String u = uplink_doppler.equals("----")?"146.52000":uplink_doppler;
                // Four decimals of MHz, whatever the MHz digits: "145.9617" becomes "1459617", then
                // "14596170", which is 10 Hz units. The defaults stand in for a missing link.
                String rxFreq = String.valueOf(d).substring(0, d.indexOf('.') + 5);
                String txFreq = String.valueOf(u).substring(0, u.indexOf('.') + 5);
                txFreq = txFreq.replace(".", "");
                rxFreq = rxFreq.replace(".", "");
                txFreq = txFreq + "0";
                rxFreq = rxFreq + "0";
                // Values in 10 Hz units fit in an int: "435.2602" becomes 43,526,020.
                int tx = Integer.parseInt(txFreq);
                int rx = Integer.parseInt(rxFreq);

                // Transmit frequency goes first and receive second, each shifted by the shared
                // QRGOffset and Tuneradj, with the matched tone code pl.
                RFinderApplication.mIntercom.setRunboTRXparameters(1, ListResults.QRGOffset + tx + ListResults.Tuneradj, ListResults.QRGOffset + rx + ListResults.Tuneradj, pl, 0, 0, 0, 0, 2, 1, 1, 31770, 1);

                // Keeps the tuned values in ListResults' static fields, with the same offsets
                // added.
                ListResults.radioTxFreq = tx + ListResults.QRGOffset + ListResults.Tuneradj;
                ListResults.radioRxFreq = rx + ListResults.QRGOffset + ListResults.Tuneradj;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Both branches clear freq_setted, so the loop body runs once per
                            // tuning.
                            while (freq_setted) {
                                // If listener_ppt_satellite reads "down", the thread polls once a
                                // second until it changes, then repaints the row and releases the
                                // flag.
                                if(ListResults.listener_ppt_satellite.contains("down")){
                                    while(ListResults.listener_ppt_satellite.contains("down")){
                                        Thread.sleep(1000);
                                    }
                                    // The row belongs to the UI thread.
                                    result.post(() -> result.setBackgroundColor(mContext.getResources().getColor(R.color.color_blue)));
                                    freq_setted=false;
                                } else {
                                    // Otherwise it waits one minute before letting the next redraw
                                    // retune with fresh Doppler values.
                                    Thread.sleep(60000);
                                    freq_setted=false;
                                }
                            }
                        } catch (Exception e){
                            // An exception, including an interrupt during sleep, is only printed
                            // and leaves freq_setted unchanged.
                            System.out.println(TAG + " ==> ERROR: " + e.getMessage());
                        }
                    }
                }).start();
            }
        } else {
            // Non-selected rows are cleared explicitly, because a recycled view may still carry
            // the selection colour.
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        }

        viewHolder.mode.setText(radio_selected.getDescription());

        // Colours the description blue when getAlive() is 1 and red for any other value.
        if(radio_selected.getAlive()==1){
            viewHolder.mode.setTextColor(mContext.getResources().getColor(R.color.color_blue));
        } else {
            viewHolder.mode.setTextColor(mContext.getResources().getColor(R.color.color_red));
        }

        // The nominal frequencies use the same "0" rule and the same five-decimal display as the
        // Doppler values, but without the correction.
        String downlink_low = String.valueOf(radio_selected.getDownlink_low());
        String uplink_low = String.valueOf(radio_selected.getUplink_low());

        if(downlink_low.equals("0")) {
            downlink_low="----";
        } else {
            // The text form of the Hz value is parsed and divided by 1,000,000: 145960000 becomes
            // 145.96, shown as "145.96000".
            float downlink_low_f = Float.parseFloat(downlink_low)/1000000;
            downlink_low = String.format(Locale.US,"%.4f", downlink_low_f);
        }
        if(uplink_low.equals("0")) {
            uplink_low="----";
        } else {
            float uplink_low_f = Float.parseFloat(uplink_low)/1000000;
            uplink_low = String.format(Locale.US,"%.4f", uplink_low_f);
        }


        String dlm = downlink_low.contains("----")?"":"0";
        String ulm = uplink_low.contains("----")?"":"0";

        viewHolder.downlink.setText(downlink_low+dlm);
        viewHolder.uplink.setText(uplink_low+ulm);
        viewHolder.mode_bot.setText("Mode: "+radio_selected.getMode());
        viewHolder.inverted.setText("Inverted: "+radio_selected.getInvert());

        return convertView;
    }

    /**
     * Starts a thread that, ten times at ten-second intervals, writes a random integer from 1 to
     * 1000 into the downlink view it is given, logging each value with the alive flag.
     */
    public void setFrequency(ViewHolder viewHolder){
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<10;i++) {
                    int rand = (int) (1 + Math.random() * 1000);
                    System.out.println(TAG + " setFrequency() i: "+rand+" isAlive: "+alive);
                    try {
                        Thread.sleep(10000);
                    } catch (Exception e){
                        System.out.println(TAG + " setFrequency() error: "+e.getMessage());
                    }
                    viewHolder.downlink.setText(String.valueOf(rand));
                }
            }
        }).start();
    }


    /**
     * Geodetic coordinates to Earth-centred Cartesian ones, in metres, taking angles in radians. N
     * is the prime-vertical radius of curvature at the latitude. For example, latitude 0,
     * longitude 0 and altitude 0 give N = a and the point (6378137, 0, 0).
     */
    public double[] geo2Ecef(double latitude,double longitude,double altitude){
        double a = 6378137;
        double e2 = 1.1241339353644441e-05;

        double N = a/Math.sqrt(1-e2*Math.sin(latitude)*Math.sin(latitude));

        return new double[] {(N+altitude)*Math.cos(latitude)*Math.cos(longitude),(N+altitude)*Math.cos(latitude)*Math.sin(longitude),((N*(1-e2))+altitude)*Math.sin(latitude)};
    }

    /**
     * Component-wise a minus b over the first three entries only; shorter arrays throw.
     */
    public double [] subtract(double[] a,double[]b){
        double[] result = new double[3];
        for(int i=0;i<3;i++){
            result[i]=a[i]-b[i];
        }
        return result;
    }

    /**
     * Euclidean length of a three-component vector.
     */
    public double magnitude(double[] vector){
        double length = Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1] + vector[2] * vector[2]);
        return length;
    }

    /**
     * Multiplies each of three components by the factor; getView uses it to turn metres into km.
     */
    public double[] scale(double[] vector, double magnitude){
        double[] b = new double[3];
        b[0] = vector[0] * magnitude;
        b[1] = vector[1] * magnitude;
        b[2] = vector[2] * magnitude;
        return b;
    }

    /**
     * Euclidean length over every entry of the array, of any size; an empty array gives 0.
     */
    public double getScalar(double[] objectVector){
        double suma=0;

        for(int i=0;i<objectVector.length;i++){
            suma = suma + Math.pow(objectVector[i],2);
        }

        return Math.sqrt(suma);
    }

    /**
     * Dot product of the first three components: (1,2,3)·(4,5,6) = 32.
     */
    public double dot(double[] a,double[] b){
        double x=0;
        double y=0;
        double z=0;
        double scalar=0;
        x=a[0]*b[0];
        y=a[1]*b[1];
        z=a[2]*b[2];
        scalar=x+y+z;
        return scalar;
    }

    /**
     * Unit vector in the same direction; a zero vector gives NaN components, since 0/0 is NaN.
     */
    public double[] normalize(double[] vector){
        double[] result = new double[3];
        double magV = magnitude(vector);
        result[0] = vector[0]/magV;
        result[1] = vector[1]/magV;
        result[2] = vector[2]/magV;
        return result;

    }


}
