/*
 * Checksum contract: a long computed over a byte array, plus its length.
 */
package com.tallara.android.rfinder;

public interface CRC {

    long calcCRC(byte[] input);

    int getCRCLength();
}
