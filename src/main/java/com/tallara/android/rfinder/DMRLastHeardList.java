/*
 * Shows a snapshot of ListResults.mLastHeardList in a ListView, newest entry on top. onCreate
 * copies the entries into list and their count into size once, and DMRAdapter reads only those
 * copies, so later changes to the shared list appear only when the activity is created again. Row
 * buttons either set shared ListResults fields and send a local broadcast for a private or group
 * call, or start webviewQRZLH with the row's callsign.
 */
package com.tallara.android.rfinder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class DMRLastHeardList extends Activity {

  ListView listView;
  LastHeardDMRData[] list;
  int size;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      // With 25 or fewer entries the supplied 25-slot array is filled and reused; otherwise a new
      // array of the list's size comes back, so size rather than list.length bounds the rows.
      list = ListResults.mLastHeardList.toArray(new LastHeardDMRData[25]);
      setContentView(R.layout.dmr_last_heard_list);
      listView = findViewById(R.id.DMRLastHeardListView);
      size = ListResults.mLastHeardList.size();
      listView.setAdapter(new DMRAdapter());
    }
    catch (Exception e) {
      // Any failure here is only logged, so the activity may stay open without an adapter.
      Log.e("RFINDER_LAST_HEARD", e.getMessage());
    }
  }

  private class DMRAdapter extends BaseAdapter implements View.OnClickListener {

    public int getCount() {
      return size;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      if ( convertView == null ) {
        convertView = getLayoutInflater().inflate(R.layout.last_heard_list_item, parent, false);
      }
      final TextView call = convertView.findViewById(R.id.dmrCall);                 // DMR call
      final TextView name = convertView.findViewById(R.id.dmrName);                 // DMR name
      TextView time = convertView.findViewById(R.id.lhTime);
      final TextView groupCall = convertView.findViewById(R.id.dmrGroupCall);       // DMR group call
      final Button privateCall=convertView.findViewById(R.id.privateCall);          // DMR private call
      final Button groupCallButton = convertView.findViewById(R.id.groupCallButton);
      final Button privateSMS = convertView.findViewById(R.id.privateSMS);          // private SMS
      privateSMS.setOnClickListener(this);
      final Button qrzDMR = convertView.findViewById(R.id.button12);
      // entries are shown newest first
      final int pos = size-position-1;

      // With size 5, row 0 shows list[4] and row 4 shows list[0].
      call.setText(list[pos].callsign);
      name.setText(list[pos].name);
      time.setText(list[pos].formattedDate);
      groupCall.setText(list[pos].radioGroupCall);

      // Listeners are set again on every bind because a recycled row must act on its current pos,
      // not the one captured when it was first inflated.
      privateCall.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {

          Intent intent = new Intent(getString(R.string.PrivateCallReceiver));
          ListResults.privateCallMode = true;
          // The broadcast intent carries no extras, so whatever receives it must read
          // privateCallMode and privateCallID from ListResults; both are set before sending.
          ListResults.privateCallID=list[pos].dmrID;

          LocalBroadcastManager.
            getInstance(view.getContext()).
            sendBroadcast(intent);
        }
      });

      qrzDMR.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {

          Intent i = new Intent(DMRLastHeardList.this, webviewQRZLH.class);
          // Reads the callsign back from the row's TextView at click time.
          i.putExtra("callsign", call.getText().toString());
          startActivity(i);
        }
      });

      groupCallButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

              Intent intent = new Intent(getString(R.string.PrivateCallReceiver));
              // Group mode clears privateCallMode but leaves privateCallID as last set.
              ListResults.privateCallMode = false;

              LocalBroadcastManager.
                  getInstance(view.getContext()).
                  sendBroadcast(intent);
          }
      });

      return convertView;
    }

    @Override
    public void onClick(View v) {

      // In getView only privateSMS is given this handler, and its case does nothing; a privateCall
      // view routed here would get the blue group-call icon as its foreground.
      switch ( v.getId() ) {
        case R.id.privateCall: {
          Drawable img = getDrawable(R.drawable.ic_group_call_icon2_blue);
          v.setForeground(img);
          break;
        }
        case R.id.privateSMS:
          break;
        default: {
          Log.d("RFinderHam", "onClick of last heard list, should not be getting here");
        }
      }
    }

    public Object getItem(int position) {
      // Indexes list without the reversal getView uses: with size 5, getItem(0) is list[0] while
      // row 0 shows list[4].
      return list[position];
    }

    public long getItemId(int position) {
      return position;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {

    switch (menuItem.getItemId()){
      case android.R.id.home:
        // The home (up) button closes this screen.
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(menuItem);
    }
  }
}
