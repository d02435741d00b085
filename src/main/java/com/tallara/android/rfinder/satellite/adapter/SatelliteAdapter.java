/*
 * Fills a list of satellites, each row showing a satellite's name and the time of its last pass
 * update. That time is formatted in the time zone kept under "timezone" in the "runbo"
 * preferences, or as dashes when the satellite's last update is 0. Rows are recycled through a
 * ViewHolder stored in the view's tag.
 */
package com.tallara.android.rfinder.satellite.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.model.Satellite;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SatelliteAdapter extends ArrayAdapter<Satellite> {
    private final String TAG="[0xNull][CUSADAP]";
    /**
     * The same list handed to the ArrayAdapter constructor; getCount and getItem read it directly.
     */
    private ArrayList<Satellite> dataSet;
    private Context mContext;



    private static class ViewHolder {
        TextView txtName;
        TextView txtUpdate;
    }

    public SatelliteAdapter(ArrayList<Satellite> data, Context context) {
        super(context, R.layout.satellite_selector_item, data);
        this.dataSet = data;
        this.mContext=context;
    }

    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Satellite getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.satellite_selector_item, parent,false);
            viewHolder.txtName=convertView.findViewById(R.id.txtName);
            viewHolder.txtUpdate=convertView.findViewById(R.id.txtUpdate);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        Satellite sat_selected=getItem(position);

        viewHolder.txtName.setText(sat_selected.getName());

        // The dashes depend on getLast_update, while the printed time comes from
        // getLast_pass_update.
        if(sat_selected.getLast_update()==0) {
            viewHolder.txtUpdate.setText( "- - - - - - -");
        } else {
            // The stored value is in seconds and is multiplied by 1000 to get the milliseconds
            // Date expects; the long literal keeps the product in long arithmetic.
            Date date = new Date(sat_selected.getLast_pass_update()*1000L);
            SharedPreferences preferences = mContext.getSharedPreferences("runbo", Context.MODE_PRIVATE);
            // Defaults to "UTC" when no zone is stored; TimeZone.getTimeZone falls back to GMT for
            // an ID it does not recognise.
            TimeZone timeZone = TimeZone.getTimeZone(preferences.getString("timezone", "UTC"));
            // Printed in the chosen zone, daylight saving included, in Date.toString's form.
            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            format.setTimeZone(timeZone);
            String update = format.format(date);
            viewHolder.txtUpdate.setText(update);
        }

        return convertView;
    }


}
