/*
 * Parses a 14-byte big-endian call header into public fields; the call type decides which field
 * takes the last two bytes.
 */
package com.tallara.android.rfinder.roip;

public class CallInfo {
    public int targetID;
    public short encryption;
    public int sourceID;
    public short targetType;
    public short priority;
    public short smsType;
    public short signallingType;

    public static int size = 14;

    public CallInfo(byte[] data, int callType) {

        // Shorter input leaves every field at zero.
        if (data.length < CallInfo.size) return;

        targetType = (short) Util.byte2IntBE(data, 0, 2);
        targetID = Util.byte2IntBE(data, 2, 4);
        sourceID = Util.byte2IntBE(data, 6, 4);
        encryption = (short) Util.byte2IntBE(data, 10, 2);

        // Bytes 12-13 go to one field only: for data ending 00 05 with type 0x0050, smsType
        // becomes 5, and an unknown type leaves all three at zero.
        if (callType == 0x0000) {
            priority = (short) Util.byte2IntBE(data, 12, 2);
        } else if (callType == 0x0050) {
            smsType = (short) Util.byte2IntBE(data, 12, 2);
        } else if (callType == 0x0051) {
            signallingType = (short) Util.byte2IntBE(data, 12, 2);
        }
    }

    public CallInfo()
    {

    }
}
