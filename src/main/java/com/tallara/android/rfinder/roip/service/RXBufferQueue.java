/*
 * Declares pushing received byte arrays, fetching them as lists by count and chunk size, counting,
 * and clearing them.
 */
package com.tallara.android.rfinder.roip.service;

import java.util.ArrayList;

public interface RXBufferQueue {
	public boolean pushRXBuffer(byte[] ambe);
	public ArrayList<byte[]> getRXBuffer(int frames);
	public ArrayList<byte[]> getRXBuffer(int frames, int chunkSize);
	public ArrayList<byte[]> getRXBufferRemaining();
	public ArrayList<byte[]> getRXBufferRemaining(int chunkSize);
	public int getRXBufferCount();
	public void clearRXBuffer();
}
