/*
 * Adapts a list of strings to drawer rows with one TextView each. The TextView is cached in a
 * ViewHolder stored as the row's tag, so recycled rows skip findViewById.
 */
package com.tallara.android.rfinder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

  private ArrayList<String> AL_itemtext=new ArrayList<>();
  private LayoutInflater mInflater;

  public DrawerListAdapter(Context context, ArrayList<String> L_itemtext) {

    mInflater = LayoutInflater.from(context);
    // Keeps the caller's list itself, not a copy, so rows show what it holds at bind time.
    this.AL_itemtext = L_itemtext;
  }

  public int getCount() {
    return AL_itemtext.size();
  }

  public Object getItem(int position) {
    return AL_itemtext.get(position);
  }

  public long getItemId(int position) {
    return position;
  }


  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      // Inflate the item layout
      convertView = mInflater.inflate(R.layout.drawer_list_item, null);
      holder = new ViewHolder();
      holder.txt_maintext = convertView.findViewById(R.id.itemtext);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Set text
    holder.txt_maintext.setText(AL_itemtext.get(position));
    return convertView;
  }

  static class ViewHolder {
    // Declare Variables
    TextView txt_maintext;
  }
}
