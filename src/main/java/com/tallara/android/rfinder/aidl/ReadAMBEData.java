/*
 * Carries AMBE frame bytes across a Binder call as a Parcelable: writeToParcel sends the array,
 * the Parcel constructor builds a new one on the receiving side, and readFromParcel copies a reply
 * back into the array already held.
 */
package com.tallara.android.rfinder.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AMBE frame buffer handed to IMyIntercomManager.readAMBEData. It wraps the caller's own array, so
 * the caller reads the frames from the array it passed in once the call returns.
 */
public class ReadAMBEData implements Parcelable {

    private byte[] bytes;

    public ReadAMBEData(byte[] buf) {
        bytes = buf;
    }

    protected ReadAMBEData(Parcel in) {
        bytes = in.createByteArray();
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }

    /**
     * For the inout direction: the filled frames are copied back into the wrapped array.
     */
    public void readFromParcel(Parcel in) {
        // Parcel.readByteArray fills the existing array in place, so the reply must have the same
        // length as the wrapped array; a different length makes Parcel throw.
        in.readByteArray(bytes);
    }

    public static final Creator<ReadAMBEData> CREATOR = new Creator<ReadAMBEData>() {
        @Override
        public ReadAMBEData createFromParcel(Parcel in) {
            return new ReadAMBEData(in);
        }

        @Override
        public ReadAMBEData[] newArray(int size) {
            return new ReadAMBEData[size];
        }
    };
}
