/*
 * Binds a list of satellite passes to rows of the satellite_pass_item layout. Each row shows start
 * and end azimuth and peak elevation in whole degrees, start and end times in the zone named by
 * SatConstants.timezone, and a progress bar whose fill and colour follow the current time against
 * the pass. getView inflates a row only when none is recycled and caches its child views in a
 * ViewHolder stored as the row's tag. getTimeZoneId stands apart from the binding: it
 * reverse-geocodes a point and picks a zone ID from the longitude alone.
 */
package com.tallara.android.rfinder.satellite.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.utils.SatConstants;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class PassAdapter extends ArrayAdapter<Pass> {
    private final String TAG = "[0xNull][CUSADAP]";
    /**
     * Same list instance handed to the superclass; getCount and getItem read it directly, so
     * changes to it change what the adapter reports.
     */
    private ArrayList<Pass> dataSet;
    private Context mContext;
    Pass pass;
    double latitude, longitue;

    /**
     * Reassigned on every getView call and read only within that call.
     */
    ViewHolder viewHolder;

    /**
     * Caches the six child views so findViewById runs once per inflated row rather than on every
     * recycle.
     */
    private static class ViewHolder {
        TextView aos_txt;
        TextView el_txt;
        TextView los_txt;
        TextView start_time_txt;
        TextView end_time_txt;
        ProgressBar progress_time;
    }

    public PassAdapter(ArrayList<Pass> data, Context context, double lat, double lon) {
        super(context, R.layout.satellite_pass_item, data);
        this.dataSet = data;
        this.mContext = context;
        this.latitude = lat;
        this.longitue = lon;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Pass getItem(int position) {
        // Like ArrayList.get, throws IndexOutOfBoundsException for a position outside the list.
        return dataSet.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View satPassInfo = view;

        int aos, los, elm;
        // A null view means there is no row to recycle, so one is inflated and its children looked
        // up; otherwise the holder saved as its tag is reused.
        if (satPassInfo == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // The parent is passed with attachToRoot false so the root's layout params apply
            // without adding the row to the list yet.
            satPassInfo = inflater.inflate(R.layout.satellite_pass_item, viewGroup, false);

            viewHolder.aos_txt = (TextView) satPassInfo.findViewById(R.id.aos_txt);
            viewHolder.el_txt = (TextView) satPassInfo.findViewById(R.id.el_txt);
            viewHolder.los_txt = (TextView) satPassInfo.findViewById(R.id.los_txt);
            viewHolder.start_time_txt = (TextView) satPassInfo.findViewById(R.id.start_time_txt);
            viewHolder.end_time_txt = (TextView) satPassInfo.findViewById(R.id.end_time_txt);
            viewHolder.progress_time = (ProgressBar) satPassInfo.findViewById(R.id.progress_time);

            satPassInfo.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) satPassInfo.getTag();
        }

        pass = getItem(position);

        // The int cast truncates toward zero, so an azimuth of 359.7 shows as 359.
        aos = (int) pass.getStart_az();
        los = (int) pass.getEnd_az();
        elm = (int) pass.getMax_el();

        viewHolder.aos_txt.setText("AOS " + aos + "\u00B0");
        viewHolder.el_txt.setText("Max EL " + elm + "\u00B0");
        viewHolder.los_txt.setText("LOS " + los + "\u00B0");


        // java.time needs API 26; below it the two time fields are not set here and keep their
        // previous text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Recuperar el epoch time del viaje
            long start = pass.getStart_utc();
            long end = pass.getEnd_utc();
            // Start and end are read as Unix epoch seconds.
            Instant instant = Instant.ofEpochSecond(start);
            Instant instant2 = Instant.ofEpochSecond(end);
            // Convertir el epoch time a una instancia de LocalDateTime
            ZoneId zoneId = ZoneId.of(SatConstants.timezone);
            LocalDateTime fecha = LocalDateTime.ofInstant(instant, zoneId);
            LocalDateTime fecha2 = LocalDateTime.ofInstant(instant2, zoneId);

            // Formatear la fecha utilizando DateTimeFormatter
            DateTimeFormatter formatoSalida = DateTimeFormatter.ofPattern("yy-MM-dd HH:mm:ss");
            String fecha_aos = fecha.format(formatoSalida);
            String fecha_los = fecha2.format(formatoSalida);
            viewHolder.start_time_txt.setText(fecha_aos);
            viewHolder.end_time_txt.setText(fecha_los);

        }

        // Bar percentage, 0 to 100; stays 0 when no case below assigns it, such as more than a day
        // before AOS.
        long conversion = 0;
transit_bar:{
        long now = System.currentTimeMillis() / 1000L;
        long aos_utc = pass.getStart_utc();
        long los_utc = pass.getEnd_utc();
        // Start of the fill window, one day (86400 s) before AOS.
        long transit_time = aos_utc - (24 * 60 *60);

        // [1]a) Before the AOS; the bar fills during the last day before it
        if (now < aos_utc) {
            if (now >= transit_time) {
                // Converting and filling of the progress bar
                conversion = ((now - transit_time) * 100) / (aos_utc - transit_time);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    viewHolder.progress_time.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#1111FF")));
                }
            }
            break transit_bar;
        }

        // [1]b) When we're in transit of the AOS
        if (now > aos_utc && now < los_utc){
            // Share of the pass elapsed: AOS 1000, LOS 1600, now 1150 gives 150*100/600 = 25.
            conversion = ((now - aos_utc) * 100) / (los_utc - aos_utc);
            // setProgressTintList exists from API 21; older devices keep the default bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.progress_time.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#e3fc02")));
            }
            break transit_bar;
        }

        // [1]c) When we've passed the LOS
        if (now > los_utc) {
            // Keep the progress bar in red at the end of the pass
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                viewHolder.progress_time.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#FF0000")));
            }
            conversion = 100;
        }
}
        viewHolder.progress_time.setProgress((int) conversion);

        return satPassInfo;
    }

    // Método para obtener el TimeZoneId
    public String getTimeZoneId(Context context, double latitude, double longitude) {
        // Uses the first address for the point; returns null when no address comes back, when no
        // zone ID matches, or when the lookup throws IOException.
        Geocoder geocoder = new Geocoder(context);
        String timeZoneId = null;
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                // Only the geocoded longitude feeds the zone choice; latitude has no effect on the
                // result.
                timeZoneId = getTimeZoneIdByCoordinates(address.getLongitude());
            }
        } catch (IOException e) {
            System.out.println(TAG + "Error: " + e.getMessage());
            e.printStackTrace();
        }
        return timeZoneId;
    }

    // Método para obtener el TimeZoneId basado en las coordenadas
    private String getTimeZoneIdByCoordinates(double longitude) {
        TimeZone.getTimeZone("GMT");
        // An hour of offset for each 15 degrees of longitude, in milliseconds
        int offset = (int) Math.round(longitude / 15) * 3600 * 1000; // Calculamos el desfase horario
        // For longitude -58.4 the offset above is round(-3.89) = -4 hours, or -14400000 ms; this
        // lists the IDs with that raw offset, and the first match is returned, or null if there
        // are none.
        String[] ids = TimeZone.getAvailableIDs(offset);
        for (String id : ids) {
            TimeZone timeZone = TimeZone.getTimeZone(id);
            if (timeZone.getRawOffset() == offset) {
                return id;
            }
        }
        return null;
    }
}
