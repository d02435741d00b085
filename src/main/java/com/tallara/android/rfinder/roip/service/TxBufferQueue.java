/*
 * Declares how outgoing byte arrays are queued, read back singly or as lists, and counted; the
 * implementation chooses the storage and the ordering.
 */
package com.tallara.android.rfinder.roip.service;

import java.util.ArrayList;

public interface TxBufferQueue {
    public boolean pushTxBuffer(byte[] buffer);

    public void pushTxBufferByteArrayList(byte[] buffer);

    public ArrayList<byte[]> getTxBuffer();

    public byte[] getTxBufferByteArrayList();

    public ArrayList<byte[]> getTxBufferByteArrayListRemaining();

    public ArrayList<byte[]> getTxBufferRemaining();

    public int getTxBufferCount();
}
