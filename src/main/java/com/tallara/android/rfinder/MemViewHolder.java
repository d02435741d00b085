/*
 * Holds one mem_list_item row and fills it in loadData, which MemRecycleAdapter calls with the row
 * position on each bind. loadData moves the passed cursor to that position and reads it by column
 * name, formatting and showing the fields as MemCursorAdapter.bindView does.
 */
package com.tallara.android.rfinder;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * view holder for adding to the recycler adapter of mem_list_item.xml
 */
public class MemViewHolder extends RecyclerView.ViewHolder{

    // Add widgets from the mem_list_item
    TextView trusteeText;
    TextView freqText;
    TextView nameText;
    TextView offsignText;
    TextView offsetText;
    TextView modeText;
    TextView ccText;
    TextView groupText;
    TextView tsText;
    TextView plText;
    TextView dcsText;

    // Add layouts from mem_list_item
    LinearLayout analogLayout;
    LinearLayout dmrLayout;

    String memTrustee;
    String memName;

    // This is used to wire up the views
    View memoryView;

    /**
     * The row view is kept so loadData can look up its child views on each bind.
     */
    public MemViewHolder(View memoryView) {
        super(memoryView);
        this.memoryView = memoryView;
    }

    /**
     * Sets both layout sections on every call, since the holder is reused for other positions.
     */
    public void loadData(Cursor memCursor, int position){

        // position the cursor to access specific data
        memCursor.moveToPosition(position);


        // Add all the text values to fill in the view to the TextViews in the CardView
        // uses the same processing as MemCursorAdapter
        TextView trustee_Text = memoryView.findViewById(R.id.trusteeText);

        // moveToPosition above returns false for a position outside 0 to count minus one, and the
        // reads would then throw; the adapter only binds positions below getItemCount.
        int idxTrusteeText = memCursor.getColumnIndex("trustee");
        String trusteeText = memCursor.getString(idxTrusteeText);
        trustee_Text.setText(trusteeText);

        TextView frequency_Text = memoryView.findViewById(R.id.freqText);

        int idxFreqText = memCursor.getColumnIndex("output_freq");
        double thisFreq = memCursor.getDouble(idxFreqText);

        String freqText;
        // e.g. 442.5 becomes "442.5000", using the default locale's decimal separator.
        freqText = String.format("%.4f", thisFreq);
        frequency_Text.setText(freqText);

        TextView name_Text = memoryView.findViewById(R.id.nameText);

        int idxNameText = memCursor.getColumnIndex("memname");
        String nameText = memCursor.getString(idxNameText);

        // An empty memname falls back to trustee and formatted frequency separated by a space.
        if (!"".equals(nameText)) {
            name_Text.setText(nameText);
        } else {
            name_Text.setText(trusteeText + " " + freqText);
        }

        TextView offSign_Text = memoryView.findViewById(R.id.ofsText);

        int idxOffsignText = memCursor.getColumnIndex("offset");
        String offsignText = memCursor.getString(idxOffsignText);
        offSign_Text.setText(offsignText);

        TextView offset_Text = memoryView.findViewById(R.id.ofreqText);

        int idxOffsetText = memCursor.getColumnIndex("offset_freq");
        double thisOffset = memCursor.getDouble(idxOffsetText);

        String offsetFreqText;
        // One decimal place, e.g. 5 shows as "5.0".
        offsetFreqText = String.format("%.1f", thisOffset);
        offset_Text.setText(offsetFreqText);

        TextView mode_Text = memoryView.findViewById(R.id.modeText);

        int idxModeText = memCursor.getColumnIndex("rpt_type");
        String modeText = memCursor.getString(idxModeText);
        // Any value containing "DMR" selects the DMR section below; a null rpt_type makes that
        // check throw NullPointerException.
        mode_Text.setText(modeText);

        // check mode for DMR and use dmrLayout accordingly
        if (modeText.contains("DMR")) {
            // Visibility of both sections is set in each branch so a holder last used for the
            // other mode does not keep showing it.
            LinearLayout analogLayout = memoryView.findViewById(R.id.analogLayout);
            analogLayout.setVisibility(View.GONE);
            LinearLayout dmrLayout = memoryView.findViewById(R.id.dmrLayout);
            dmrLayout.setVisibility(View.VISIBLE);

            TextView ccText = memoryView.findViewById(R.id.ccText);
            // colorcode, groupcall and timeslot are read as strings and shown unchanged.
            int idxCCText = memCursor.getColumnIndex("colorcode");
            String thisCCText = memCursor.getString(idxCCText);
            ccText.setText(thisCCText);

            TextView groupText = memoryView.findViewById(R.id.groupText);
            int idxGroup = memCursor.getColumnIndex("groupcall");
            String thisGroupText = memCursor.getString(idxGroup);
            groupText.setText(thisGroupText);

            TextView tsText = memoryView.findViewById(R.id.tsText);
            int idxTS = memCursor.getColumnIndex("timeslot");
            String thisTSText = memCursor.getString(idxTS);
            tsText.setText(thisTSText);

        } else {
            LinearLayout dmrLayout = memoryView.findViewById(R.id.dmrLayout);
            dmrLayout.setVisibility(View.GONE);
            LinearLayout analogLayout = memoryView.findViewById(R.id.analogLayout);
            analogLayout.setVisibility(View.VISIBLE);

            TextView plText = memoryView.findViewById(R.id.PLText);

            int idxPLText = memCursor.getColumnIndex("pl");
            double thisPL = memCursor.getDouble(idxPLText);

            String PLFreqText;
            // e.g. a PL of 88.5 shows as "88.5", and a stored 0 as "0.0".
            PLFreqText = String.format("%.1f", thisPL);
            plText.setText(PLFreqText);

            TextView dcsText = memoryView.findViewById(R.id.DCSText);

            int idxDCSText = memCursor.getColumnIndex("dcs");
            String thisDCSText = memCursor.getString(idxDCSText);
            dcsText.setText(thisDCSText);

        }

    }
}
