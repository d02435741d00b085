/*
 * Manual checks that each start a new thread, call DataExtractor and print results to standard
 * output instead of asserting anything. The radio and pass checks turn each returned element into
 * JSON with JsonUtil.convertObjectToJson. The celestrak check prints only the list sizes. Each
 * method returns at once, before its thread finishes.
 */
package com.tallara.android.rfinder.satellite.test;

import com.tallara.android.rfinder.satellite.data.DataExtractor;
import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.utils.JsonUtil;

import java.util.ArrayList;

public class ExtractorUnitTest {

    private static final String TAG = "[0xNull][ExtratorUT]";

    /**
     * Unit test for the radio extraction
     */
    public static void test_radio_extraction () {
        // The work runs on its own thread, so the caller is not blocked. Output appears later, and
        // the caller gets no signal when the work is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int radio_norad_id = 7530;
                try {
                    DataExtractor dataExtractor = new DataExtractor();
                    ArrayList<Object> radio_info = dataExtractor.extractRadioInfo(radio_norad_id);
                    for (int i = 0; i < radio_info.size(); i++) {
                        // The cast assumes extractRadioInfo returns only Radio objects. A
                        // ClassCastException, or an exception from the JSON writer, lands in the
                        // catch below and is printed.
                        String radio_converted_json = JsonUtil.convertObjectToJson((Radio)radio_info.get(i));
                        System.out.println(TAG + " radio: " + radio_converted_json);
                    }
                } catch (Exception e) {
                    System.out.println(TAG + " Exception: " + e);
                }
            }
        }).start();
    }

    /**
     * Unit test for the pass extraction
     */
    public static void test_pass_extraction () {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int iss_norad_id = 25544;
                try {
                    DataExtractor dataExtractor = new DataExtractor();
                    double mx_lat = 20.4892;
                    double mx_lon = -86.9265;
                    double mx_alt = 4.0;
                    int max_passes = 2;
                    int type = 10;
                    ArrayList<Object> pass_info = dataExtractor.extractPassInfo(iss_norad_id, mx_lat, mx_lon, mx_alt,
                            max_passes, type);
                    for (int i = 0; i < pass_info.size(); i++) {
                        // Same cast pattern as the radio check: a non-Pass element ends the loop
                        // through the catch.
                        String pass_converted_json = JsonUtil.convertObjectToJson((Pass)pass_info.get(i));
                        System.out.println(TAG + " pass: " + pass_converted_json);
                    }
                } catch (Exception e) {
                    System.out.println(TAG + " Exception: " + e);
                }
            }
        }).start();
    }

    /**
     * Unit test for satellite extraction from celestrak
     */
    public static void test_celestrak_extraction () {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other two checks, this thread has no try block. Any exception ends
                // the thread with an uncaught-exception report, and a null list from
                // getDataFromCelestrak would throw at size().
                DataExtractor dataExtractor = new DataExtractor();
                // Amateur
                ArrayList amateur_satellites = dataExtractor.getDataFromCelestrak(0);
                System.out.println(TAG + " amateur_satellites: " + amateur_satellites.size());
                // Military
                ArrayList military_satellites = dataExtractor.getDataFromCelestrak(1);
                System.out.println(TAG + " military_satellites: " + military_satellites.size());
            }
        }).start();
    }
}
