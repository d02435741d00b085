/*
 * Sends AMBE frames across a Binder call as a Parcelable, with a length carried beside the array;
 * the receiving side rebuilds both through CREATOR.
 */
package com.tallara.android.rfinder.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AMBE frames and their length, handed to IMyIntercomManager.writeAMBEData.
 */
public class WriteAMBEData implements Parcelable {

    /**
     * Kept as given: nothing checks it against the array's size.
     */
    private int ambe_length;
    private byte[] write_ambe_array;

    public WriteAMBEData(int length, byte[] data) {
        ambe_length = length;
        write_ambe_array = data;
    }

    protected WriteAMBEData(Parcel in) {
        // Reads in the order writeToParcel writes, the int first and then the array, so the two
        // must stay in step.
        ambe_length = in.readInt();
        // createByteArray gives the receiver its own new array.
        write_ambe_array = in.createByteArray();
    }

    public int getAmbe_length() {
        return ambe_length;
    }

    public byte[] getWrite_ambe_array() {
        return write_ambe_array;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ambe_length);
        dest.writeByteArray(write_ambe_array);
    }

    public static final Creator<WriteAMBEData> CREATOR = new Creator<WriteAMBEData>() {
        @Override
        public WriteAMBEData createFromParcel(Parcel in) {
            return new WriteAMBEData(in);
        }

        @Override
        public WriteAMBEData[] newArray(int size) {
            return new WriteAMBEData[size];
        }
    };
}
