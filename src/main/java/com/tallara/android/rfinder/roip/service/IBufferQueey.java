/*
 * Declares pushing a voice byte array, fetching a buffer, and counting buffers.
 */
package com.tallara.android.rfinder.roip.service;

interface IBufferQueey {
	public boolean PushVoiceBuffer(byte[] ambe);
	public Object GetVoiceBuffer();
	public int getBufferCount();
}
