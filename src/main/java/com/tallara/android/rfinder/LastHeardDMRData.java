/*
 * Holds one last-heard DMR entry: callsign, name, numeric DMR ID, a preformatted time string and a
 * talkgroup string, with round-tripping through JSON via toJSON and fromJSON. Equality and hashing
 * use only dmrID. Two entries with the same ID but a different callsign or time are therefore
 * equal and collapse into one in hash-based collections. getTime/setTime and
 * getTalkGroup/setTalkGroup expose formattedDate and radioGroupCall.
 */
package com.tallara.android.rfinder;

import android.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class LastHeardDMRData {
    String callsign;
    String name;
    int    dmrID;
    String formattedDate;
    String radioGroupCall;

    /**
     * Empty defaults, so a failed fromJSON on a new object still leaves non-null strings and ID 0.
     */
    LastHeardDMRData() {
        callsign = "";
        name     = "";
        dmrID    = 0;
        formattedDate = "";
        radioGroupCall = "";
    }

    public LastHeardDMRData(String callsign, String name, int dmrID, String formattedDate, String radioGroupCall) {
        this.callsign = callsign;
        this.name = name;
        this.dmrID = dmrID;
        this.formattedDate = formattedDate;
        this.radioGroupCall = radioGroupCall;
    }

    /**
     * Produces a JSON object indented four spaces, with the field names as keys. On a
     * JSONException it logs and returns the literal "empty", which is not JSON.
     */
    public String toJSON() {
        String dmrJsonData = "";
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("callsign",callsign);
            jobj.put("name",name);
            jobj.put("dmrID",dmrID);
            jobj.put("formattedDate",formattedDate);
            jobj.put("radioGroupCall",radioGroupCall);
            dmrJsonData = jobj.toString(4);
        }
        catch (JSONException e) {
            Log.e("RFINDER_JSON_LH",e.getMessage());
            dmrJsonData = "empty";
        }
        return dmrJsonData;
    }

    /**
     * Overwrites fields in key order. If a key is missing or has the wrong type, fields assigned
     * before it keep their new values and the rest stay unchanged. Passing the "empty" result of
     * toJSON fails at parsing and changes nothing.
     */
    public void fromJSON(String dmrJsonData) {
        try {
            JSONObject jobj = new JSONObject(dmrJsonData);
            callsign        = jobj.getString("callsign");
            name            = jobj.getString("name");
            dmrID           = jobj.getInt("dmrID");
            formattedDate   = jobj.getString("formattedDate");
            radioGroupCall  = jobj.getString("radioGroupCall");
        }
        catch (JSONException e) {
            Log.e("RFINDER_JSON_LH",e.getMessage());
        }
    }

    /**
     * Same class and same dmrID means equal; all other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if ( this == o )
            return true;
        if ( o == null || getClass() != o.getClass() )
            return false;
        LastHeardDMRData lhDMRData = (LastHeardDMRData)o;
        return this.dmrID == lhDMRData.dmrID;
    }

    /**
     * Hashes only dmrID, matching equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.dmrID);
    }

    public String getCallsign() {
        return this.callsign;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDmrID() {
        return this.dmrID;
   }

    public void setDmrID(int dmrID) {
        this.dmrID = dmrID;
    }

    public String getTime() {
        return this.formattedDate;
    }

    public void setTime(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    public String getTalkGroup() {
        return this.radioGroupCall;
    }

    public void setTalkGroup(String radioGroupCall) {
        this.radioGroupCall = radioGroupCall;
    }
}
