/*
 * Converts between integers and byte arrays in big- and little-endian order and formats bytes as
 * hex, with code tables for call types and receive states. The readers return -1 or null when
 * startPos plus length runs past the array.
 */
package com.tallara.android.rfinder.roip;

public class Util {
    public interface CallType
    {
        short GroupCall = 0x0000;
        short IndividualCall = 0x0001;
        short AllCall = 0x0002;
    }

    public interface RxStatus
    {
        short VoiceStart = 0x0000;
        short VoiceStop = 0x000F;
        short HangTimeStart = 0x0010;
        short HangTimeOut = 0x001F;
        short SmsIncoming = 0x0050;
        short EmergencyIncoming = 0x0052;
        short SignallingIncoming = 0x0051;
        short Connect = 0x00C0;
        short Disconnect = 0x00DC;
    }

    /**
     * Byte i is shifted left by 8*i bits, so {0x34, 0x12} read from 0 with length 2 gives 0x1234.
     * Lengths 1 to 4 fill an int, and four 0xFF bytes also decode to -1.
     */
    public static int byte2IntLE(byte[] data, int startPos, int length)
    {
        if (data.length < startPos + length)
        {
            return -1;
        }

        int ret = 0;
        int mask = 0xff;

        for (int i = 0; i < length; ++i)
        {
            ret |= (data[startPos + i] & mask) << (8 * i);
        }

        return ret;
    }

    /**
     * Each byte is shifted in below the earlier ones, so {0x12, 0x34} gives 0x1234; a 4-byte read
     * whose top bit is set yields a negative int.
     */
    public static int byte2IntBE(byte[] data, int startPos, int length)
    {
        if (data.length < startPos + length)
        {
            return -1;
        }

        int ret = 0;
        int mask = 0xff;

        for (int i = 0; i < length; ++i)
        {
            ret = (ret << 8) | (data[startPos + i] & mask);
        }

        return ret;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} becomes 0AFF.
     */
    public static String byte2HexString(byte[] data, int startPos, int length)
    {
        if (data.length < startPos + length)
        {
            return null;
        }
        final char[] hexChars = "0123456789ABCDEF".toCharArray();
        char[] retChars = new char[2 * length];
        for (int i = 0; i < length; i++) {
            int v = data[startPos + i] & 0xFF;
            retChars[i * 2] = hexChars[v >>> 4];
            retChars[i * 2 + 1] = hexChars[v & 0xF];
        }
        return new String(retChars);
    }

    /**
     * Puts the most significant byte first, so 0x12345678 becomes {0x12, 0x34, 0x56, 0x78}; the LE
     * versions reverse this order.
     */
    public static byte[] int2ByteBE(int src)
    {
        byte[] ret = new byte[4];

        ret[0] = (byte) ((src >> 24) & 0xff);
        ret[1] = (byte) ((src >> 16) & 0xff);
        ret[2] = (byte) ((src >> 8) & 0xff);
        ret[3] = (byte) ((src) & 0xff);

        return ret;
    }

    public static byte[] int2ByteLE(int src)
    {
        byte[] ret = new byte[4];

        ret[0] = (byte) ((src) & 0xff);
        ret[1] = (byte) ((src >> 8) & 0xff);
        ret[2] = (byte) ((src >> 16) & 0xff);
        ret[3] = (byte) ((src >> 24) & 0xff);

        return ret;
    }

    public static byte[] short2ByteBE(short src)
    {
        byte[] ret = new byte[2];

        ret[0] = (byte) ((src >> 8) & 0xff);
        ret[1] = (byte) ((src) & 0xff);

        return ret;
    }

    public static byte[] short2ByteLE(short src)
    {
        byte[] ret = new byte[2];

        ret[0] = (byte) ((src) & 0xff);
        ret[1] = (byte) ((src >> 8) & 0xff);

        return ret;
    }
}
