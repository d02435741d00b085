/*
 * Fills each mem_list_item row from a cursor of stored memory channels, showing a DMR or an analog
 * detail section depending on the row's mode. The CursorAdapter base calls newView only when it
 * has no row to reuse and bindView to fill a row for the cursor's current position, so bindView
 * must reset anything an earlier row set.
 */
package com.tallara.android.rfinder;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * CursorAdapter binding memory rows to mem_list_item
 */
public class MemCursorAdapter extends CursorAdapter{

    /**
     * Obtained once from the context in the constructor and reused by newView for every row.
     */
    private LayoutInflater cursorInflater;
    public MemCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
    The bindView() method is used to bind all data to a given view
    such as setting the text on a TextView.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView trustee_Text = view.findViewById(R.id.trusteeText);

        // getColumnIndex returns -1 for an absent column, so the cursor must hold trustee,
        // output_freq, memname, offset, offset_freq, rpt_type, and either colorcode, groupcall and
        // timeslot or pl and dcs.
        int idxTrusteeText = cursor.getColumnIndex("trustee");
        String trusteeText = cursor.getString(idxTrusteeText);
        trustee_Text.setText(trusteeText);

        TextView frequency_Text = view.findViewById(R.id.freqText);

        int idxFreqText = cursor.getColumnIndex("output_freq");
        double thisFreq = cursor.getDouble(idxFreqText);

        String freqText;
        // Four decimals in the default locale, e.g. 146.94 becomes "146.9400".
        freqText = String.format("%.4f", thisFreq);
        frequency_Text.setText(freqText);

        TextView name_Text = view.findViewById(R.id.nameText);

        int idxNameText = cursor.getColumnIndex("memname");
        String nameText = cursor.getString(idxNameText);

        // When memname is an empty string the row falls back to trustee and formatted frequency
        // joined by a space, such as "<trustee> 146.9400".
        if (!"".equals(nameText)) {
            name_Text.setText(nameText);
        } else {
            name_Text.setText(trusteeText + " " + freqText);
        }

        TextView offSign_Text = view.findViewById(R.id.ofsText);

        int idxOffsignText = cursor.getColumnIndex("offset");
        String offsignText = cursor.getString(idxOffsignText);
        offSign_Text.setText(offsignText);

        TextView offset_Text = view.findViewById(R.id.ofreqText);

        int idxOffsetText = cursor.getColumnIndex("offset_freq");
        double thisOffset = cursor.getDouble(idxOffsetText);

        String offsetFreqText;
        // One decimal, e.g. an offset of 0.6 shows as "0.6" and 5 as "5.0".
        offsetFreqText = String.format("%.1f", thisOffset);
        offset_Text.setText(offsetFreqText);

        TextView mode_Text = view.findViewById(R.id.modeText);

        int idxModeText = cursor.getColumnIndex("rpt_type");
        String modeText = cursor.getString(idxModeText);
        // Any rpt_type containing "DMR" takes the DMR branch below; a null value makes that check
        // throw NullPointerException.
        mode_Text.setText(modeText);

        // check mode for DMR and use dmrLayout accordingly
        if (modeText.contains("DMR")) {
            // Both sections are set in each branch because the view may be a recycled row whose
            // earlier channel had the other mode.
            LinearLayout analogLayout = view.findViewById(R.id.analogLayout);
            analogLayout.setVisibility(View.GONE);
            LinearLayout dmrLayout = view.findViewById(R.id.dmrLayout);
            dmrLayout.setVisibility(View.VISIBLE);

            TextView ccText = view.findViewById(R.id.ccText);
            int idxCCText = cursor.getColumnIndex("colorcode");
            String thisCCText = cursor.getString(idxCCText);
            ccText.setText(thisCCText);

            TextView groupText = view.findViewById(R.id.groupText);
            int idxGroup = cursor.getColumnIndex("groupcall");
            String thisGroupText = cursor.getString(idxGroup);
            groupText.setText(thisGroupText);

            TextView tsText = view.findViewById(R.id.tsText);
            int idxTS = cursor.getColumnIndex("timeslot");
            String thisTSText = cursor.getString(idxTS);
            tsText.setText(thisTSText);

        } else {
            LinearLayout dmrLayout = view.findViewById(R.id.dmrLayout);
            dmrLayout.setVisibility(View.GONE);
            LinearLayout analogLayout = view.findViewById(R.id.analogLayout);
            analogLayout.setVisibility(View.VISIBLE);

            TextView plText = view.findViewById(R.id.PLText);

            int idxPLText = cursor.getColumnIndex("pl");
            double thisPL = cursor.getDouble(idxPLText);

            String PLFreqText;
            // The PL tone is shown to one decimal, e.g. 100 as "100.0".
            PLFreqText = String.format("%.1f", thisPL);
            plText.setText(PLFreqText);

            TextView dcsText = view.findViewById(R.id.DCSText);

            int idxDCSText = cursor.getColumnIndex("dcs");
            String thisDCSText = cursor.getString(idxDCSText);
            dcsText.setText(thisDCSText);

        }
    }

    /*
The newView() method is used to inflate a new view
and return it, you don't bind any data to the view at this point.
 */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row to its parent itself; passing parent
        // still applies its layout parameters.
        return cursorInflater.inflate(R.layout.mem_list_item, parent, false);
    }
}
