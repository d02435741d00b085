/*
 * Callbacks a serial link gives its owner: connect, connect failure, received bytes singly or
 * batched, and link errors.
 */
package com.tallara.android.rfinder.satellite.bluetooth;

import java.util.ArrayDeque;

/**
 * Events of a serial link (the BLE rotator link).
 */
public interface SerialListener {
    void onSerialConnect();

    void onSerialConnectError(Exception e);

    void onSerialRead(byte[] data);

    void onSerialRead(ArrayDeque<byte[]> datas);

    void onSerialIoError(Exception e);
}
