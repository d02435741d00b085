/*
 * Groups what is known about one satellite: identifiers, name, TLE text, its Radio and Pass lists,
 * a type and selection flag, an observer location string and update timestamps. JsonUtil builds it
 * with the eleven-argument constructor and rebuilds the nested radio and pass lists from JSON
 * arrays. The four-argument constructor makes a bare entry whose lists start empty. Getters and
 * setters hand out and store the lists by reference, so the caller and this object share one list.
 */
package com.tallara.android.rfinder.satellite.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Satellite implements Serializable {

    /**
     * getDeclaredFields also returns static fields, so JsonUtil's reflective writers emit this
     * value under a TAG key next to the instance data.
     */
    private static String TAG = "[0xNull][SATCLASS]";

    /**
     * Only the twelve-argument constructor or setId changes this value. The other two constructors
     * leave it at 0, so a Satellite parsed by JsonUtil has id 0.
     */
    private int id = 0;
    private int norad_id;
    private String name;
    /**
     * "empty" is the starting text instead of null. It survives only through the four-argument
     * constructor, because the other constructors overwrite it.
     */
    private String tle = "empty";
    /**
     * These initial empty lists matter only to the four-argument constructor. The other
     * constructors replace them with the lists passed in, which may be null.
     */
    private ArrayList<Radio> radio_info = new ArrayList<>();
    private ArrayList<Pass> pass_info = new ArrayList<>();
    private int type;
    private int selected;
    // lat, long, elevation (m)
    private String lat_long;
    private long last_update;
    private long last_pass_update;
    private int no_pass_detected;

    public Satellite (int id, int norad_id, String name, String tle, ArrayList<Radio> radio_info,
                      ArrayList<Pass> pass_info, int type, int selected, String lat_long,
                      long last_update, long last_pass_update, int no_pass_detected)
    {
        this.id = id;
        this.norad_id = norad_id;
        this.name = name;
        this.tle = tle;
        this.radio_info = radio_info;
        this.pass_info = pass_info;
        this.type = type;
        this.selected = selected;
        this.lat_long = lat_long;
        this.last_update = last_update;
        this.last_pass_update = last_pass_update;
        this.no_pass_detected = no_pass_detected;
    }

    public Satellite(int norad_id, String name, String tle, ArrayList<Radio> radio_info,
            ArrayList<Pass> pass_info, int type, int selected, String lat_long,
            long last_update, long last_pass_update, int no_pass_detected)
    {
        this.norad_id = norad_id;
        this.name = name;
        this.tle = tle;
        this.radio_info = radio_info;
        this.pass_info = pass_info;
        this.type = type;
        this.selected = selected;
        this.lat_long = lat_long;
        this.last_update = last_update;
        this.last_pass_update = last_pass_update;
        this.no_pass_detected = no_pass_detected;
    }

    /**
     * Sets selected to 0 and lat_long to "0,0,0", three comma-separated zeros in the layout noted
     * above. last_pass_update and no_pass_detected stay 0.
     */
    public Satellite(String name, int norad_id, int type, long last_update) {
        this.name = name;
        this.norad_id = norad_id;
        this.type = type;
        this.selected = 0;
        this.lat_long = "0,0,0";
        this.last_update = last_update;
    }

    public String getLat_long() {
        return lat_long;
    }

    public void setLat_long(String lat_long) {
        this.lat_long = lat_long;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNorad_id() {
        return norad_id;
    }

    public void setNorad_id(int norad_id) {
        this.norad_id = norad_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTle() {
        return tle;
    }

    public void setTle(String tle) {
        this.tle = tle;
    }

    /**
     * Returns the live list, so adding to it changes this satellite directly.
     */
    public ArrayList<Radio> getRadio_info() {
        return radio_info;
    }

    public void setRadio_info(ArrayList<Radio> radio_info) {
        this.radio_info = radio_info;
    }

    public ArrayList<Pass> getPass_info() {
        return pass_info;
    }

    public void setPass_info(ArrayList<Pass> pass_info) {
        this.pass_info = pass_info;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public long getLast_update() {
        return last_update;
    }

    public void setLast_update(long last_update) {
        this.last_update = last_update;
    }

    public long getLast_pass_update() {
        return last_pass_update;
    }

    public void setLast_pass_update(long last_pass_update) {
        this.last_pass_update = last_pass_update;
    }

    public int getNo_pass_detected() {
        return no_pass_detected;
    }

    public void setNo_pass_detected(int no_pass_detected) {
        this.no_pass_detected = no_pass_detected;
    }

}
