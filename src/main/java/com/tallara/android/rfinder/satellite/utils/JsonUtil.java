/*
 * Converts the model objects to and from JSON text. The writers use reflection over a class's
 * declared fields and emit each field name as a key. The readers parse with org.json and rebuild
 * Satellite, Radio or Pass by looking up fixed key names, so renaming a model field must be
 * matched in the reader's keys. A Satellite's radio_info and pass_info are read as strings that
 * hold nested JSON arrays, which are parsed again through convertJsonArrayToArrayList. The type
 * codes come from SatConstants.
 */
package com.tallara.android.rfinder.satellite.utils;

import com.tallara.android.rfinder.satellite.model.Pass;
import com.tallara.android.rfinder.satellite.model.Radio;
import com.tallara.android.rfinder.satellite.model.Satellite;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static final String TAG = "[0xNull][J-Util]";

    /**
     * Builds a JSON array text by hand. A null or empty list gives "[]".
     */
    public static String convertArrayListToJsonArray(ArrayList<Object> objectList) {
        if (objectList == null || objectList.size() == 0) {
            return "[]";
        }
        // The field list comes from the first element only, so every element must be of that
        // class. An element of another class makes field.get throw IllegalArgumentException, which
        // the catch below does not handle.
        Field[] fields = objectList.get(0).getClass().getDeclaredFields();
        StringBuilder stringBuilder = new StringBuilder("[");
        for (int i = 0; i < objectList.size(); i++) {
            Object object = objectList.get(i);
            stringBuilder.append("{");

            for (int j = 0; j < fields.length; j++) {
                Field field = fields[j];
                // setAccessible lets the private model fields be read. Static fields such as a TAG
                // are included and written like instance fields.
                field.setAccessible(true);
                String attributeName = field.getName();
                Object attributeValue = null;
                try {
                    attributeValue = field.get(object);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                stringBuilder.append("\"").append(attributeName).append("\":");
                // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes
                // inside, so the text a"b is written as "a\"b".
                if (attributeValue instanceof String) {
                    stringBuilder.append(JSONObject.quote((String) attributeValue));
                } else {
                    // Other values are written through their toString: an int 5 gives 5, a
                    // BigInteger 435000000 gives 435000000, and null gives null.
                    stringBuilder.append(attributeValue);
                }

                // A comma goes after every entry except the last, so with three fields it follows
                // only the first and the second.
                if (j < fields.length - 1) {
                    stringBuilder.append(",");
                }
            }

            stringBuilder.append("}");
            if (i < objectList.size() - 1) {
                stringBuilder.append(",");
            }
        }

        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Convert JSON (array) string to ArrayList
     * @param jsonString JSON string to be converted
     * @param type Type of the object: 0 -> satellite, 1 -> radio, 2 -> pass
     * @return ArrayList
     * @throws JSONException
     */
    public static ArrayList<Object> convertJsonArrayToArrayList(String jsonString, int type) throws JSONException {
        // Throws JSONException if the text is not a JSON array. Each element must be an object, or
        // getJSONObject throws.
        JSONArray jsonArray = new JSONArray(jsonString);
        ArrayList<Object> objects = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            // Extract values based on the field names
            switch (type) {
                case SatConstants.OBJECT_SATELLITE:
                    // Each nested list is stored as text. It is read with getString and then
                    // parsed by a recursive call with the radio or pass type code.
                    String radioString = jsonObject.getString("radio_info");
                    String passString = jsonObject.getString("pass_info");
                    // convert each one
                    ArrayList<Object> radioObjects = convertJsonArrayToArrayList(radioString, SatConstants.OBJECT_RADIO);
                    ArrayList<Object> passObjects = convertJsonArrayToArrayList(passString, SatConstants.OBJECT_PASS);
                    // cast back
                    ArrayList<Radio> radios = new ArrayList<>();
                    // The recursive call returns plain Objects. These casts hold because that call
                    // adds only Radio for OBJECT_RADIO and only Pass for OBJECT_PASS.
                    for (Object o : radioObjects) {
                        radios.add(((Radio) o));
                    }
                    ArrayList<Pass> passes = new ArrayList<>();
                    for (Object o : passObjects) {
                        passes.add(((Pass) o));
                    }
                    // create object
                    Satellite satellite = new Satellite(
                            jsonObject.getInt("norad_id"),
                            jsonObject.getString("name"),
                            jsonObject.getString("tle"),
                            radios,
                            passes,
                            jsonObject.getInt("type"),
                            jsonObject.getInt("selected"),
                            jsonObject.getString("lat_long"),
                            jsonObject.getLong("last_update"),
                            jsonObject.getLong("last_pass_update"),
                            jsonObject.getInt("no_pass_detected")
                    );

                    objects.add(satellite);
                    break;

                case SatConstants.OBJECT_RADIO:
                    // Arguments follow the Radio constructor's positional order. Each link bound
                    // is read with getLong and then wrapped, so 435000000 in the JSON becomes
                    // BigInteger 435000000.
                    Radio radio = new Radio(
                            jsonObject.getString("description"),
                            jsonObject.getInt("alive"),
                            jsonObject.getString("type"),
                            BigInteger.valueOf(jsonObject.getLong("uplink_low")),
                            BigInteger.valueOf(jsonObject.getLong("uplink_high")),
                            BigInteger.valueOf(jsonObject.getLong("downlink_low")),
                            BigInteger.valueOf(jsonObject.getLong("downlink_high")),
                            jsonObject.getString("mode"),
                            jsonObject.getString("uplink_mode"),
                            jsonObject.getString("invert"),
                            jsonObject.getDouble("baud"),
                            jsonObject.getString("sat_id"),
                            jsonObject.getString("status"),
                            jsonObject.getString("updated"),
                            jsonObject.getString("citation")
                    );
                    objects.add(radio);
                    break;

                case SatConstants.OBJECT_PASS:
                    // Keys and positions mirror the Pass constructor: start, then max (with max_el
                    // between max_az_compass and max_utc), then end.
                    Pass pass = new Pass(
                            jsonObject.getDouble("start_az"),
                            jsonObject.getString("start_az_compass"),
                            jsonObject.getLong("start_utc"),
                            jsonObject.getDouble("max_az"),
                            jsonObject.getString("max_az_compass"),
                            jsonObject.getDouble("max_el"),
                            jsonObject.getLong("max_utc"),
                            jsonObject.getDouble("end_az"),
                            jsonObject.getString("end_az_compass"),
                            jsonObject.getLong("end_utc")
                    );
                    objects.add(pass);
                    break;
            }
        }

        return objects;
    }

    /**
     * Convert an object to JSON string
     * JsonUtil.convertObjectToJson(object)
     * @param object Object to be converted
     * @return JSON string
     */
    public static String convertObjectToJson(Object object) throws IllegalAccessException {
        // Writes a single object the same reflective way as convertArrayListToJsonArray. Here an
        // IllegalAccessException goes to the caller instead of being caught, and a null object
        // throws NullPointerException at getClass.
        Field[] fields = object.getClass().getDeclaredFields();
        StringBuilder stringBuilder = new StringBuilder("{");

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            field.setAccessible(true);
            String attributeName = field.getName();
            Object attributeValue = field.get(object);

            stringBuilder.append("\"").append(attributeName).append("\":");
            if (attributeValue instanceof String) {
                stringBuilder.append(JSONObject.quote((String) attributeValue));
            } else {
                stringBuilder.append(attributeValue);
            }

            if (i < fields.length - 1) {
                stringBuilder.append(",");
            }
        }

        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Convert JSON string to one of our objects
     * JsonUtil.convertJsonToObject
     * @param jsonString JSON string to be converted
     * @param type Type of the object: 0 -> satellite, 1 -> radio, 2 -> pass
     * @return corresponding object
     * @throws JSONException
     */
    public static Object convertJsonToObject(String jsonString, int type) throws JSONException {
        // Only OBJECT_SATELLITE yields an object. Every other type code leaves the switch and
        // returns null, so callers must check the result.
        switch (type) {
            case SatConstants.OBJECT_SATELLITE:
                // The key set matches the one in convertJsonArrayToArrayList's OBJECT_SATELLITE
                // case. Change both together.
                JSONObject jsonObject = new JSONObject(jsonString);
                int norad_id = jsonObject.getInt("norad_id");
                String name = jsonObject.getString("name");
                String tle = jsonObject.getString("tle");
                // These come back as text and are parsed below as JSON arrays. If either holds
                // anything other than an array of objects, JSONException ends the call.
                String radio_info = jsonObject.getString("radio_info");
                String pass_info = jsonObject.getString("pass_info");
                int sat_type = jsonObject.getInt("type");
                int selected = jsonObject.getInt("selected");
                String lat_long = jsonObject.getString("lat_long");
                long last_update = jsonObject.getLong("last_update");
                long last_pass_update = jsonObject.getLong("last_pass_update");
                int no_pass_detected = jsonObject.getInt("no_pass_detected");

                // convert each one of them
                ArrayList<Object> radioObjects = convertJsonArrayToArrayList(radio_info, SatConstants.OBJECT_RADIO);
                ArrayList<Object> passObjects = convertJsonArrayToArrayList(pass_info, SatConstants.OBJECT_PASS);

                // cast all
                ArrayList<Radio> radios = new ArrayList<>();
                for (Object o : radioObjects) {
                    radios.add(((Radio) o));
                }
                ArrayList<Pass> passes = new ArrayList<>();
                for (Object o : passObjects) {
                    passes.add(((Pass) o));
                }


                // No id is passed, so the result has id 0, like the satellites from
                // convertJsonArrayToArrayList.
                Satellite satellite = new Satellite(
                        norad_id, name, tle, radios, passes, sat_type, selected, lat_long, last_update, last_pass_update, no_pass_detected);

                return satellite;
            case SatConstants.OBJECT_RADIO:
                System.out.println(TAG + " convertJsonToObject RADIO not implemented");
                break;
            case SatConstants.OBJECT_PASS:
                System.out.println(TAG + " convertJsonToObject PASS not implemented");
                break;
        }

        return null;
    }
}
