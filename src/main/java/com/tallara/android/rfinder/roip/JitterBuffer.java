/*
 * Keeps incoming voice packets in sequence order before they reach the playback queue.
 * insertPacket accepts the expected number or a later one, pushing silence frames straight to the
 * playback queue for any gap. processBuffer later drains the held packets into that same queue in
 * arrival order.
 */
package com.tallara.android.rfinder.roip;

import com.tallara.android.rfinder.roip.service.RXBufferQueue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class JitterBuffer {
    /**
     * offer() on a full queue returns false and the packet is lost, so at most 50 packets can wait
     * between processBuffer calls.
     */
    private static final int MAX_BUFFER_SIZE = 50;
    private int expectedSequenceNumber = 0;
    private LinkedBlockingQueue<byte[]> buffer;
    private RXBufferQueue mPlayBackQueue;

    public JitterBuffer(RXBufferQueue rxBufferQueue) {
        this.buffer = new LinkedBlockingQueue<byte[]>(MAX_BUFFER_SIZE);
        this.mPlayBackQueue = rxBufferQueue;
    }

    private void playbackSilenceFrames(int silenceFrames) {
        String silenceSample = "B9E881526173002A6BB9E881526173002A6BB9E881526173002A6B";
        byte[] silenceFrameBytes = fromHexString(silenceSample);
        for (int i = 0; i < silenceFrames; i++) {
            // Each push gets its own 27-byte copy, so consumers never share one array.
            mPlayBackQueue.pushRXBuffer(Arrays.copyOfRange(silenceFrameBytes, 0, 27));
        }
    }

    public static byte[] fromHexString(String s) {
        // Prefixing "10" makes the top byte non-zero and positive, so toByteArray keeps any
        // leading zero bytes of the input and adds no sign byte; dropping index 0 removes the
        // prefix again. Example: "00FF" parses to 0x10,0x00,0xFF and is returned as 0x00,0xFF.
        String hex = "10" + s.replaceAll("\\s", "");
        byte[] byteArray = new BigInteger(hex, 16).toByteArray();
        return Arrays.copyOfRange(byteArray, 1, byteArray.length);
    }

    public byte[] retrievePacketFromBuffer() {
        // Returns null at once when the buffer is empty rather than waiting for a packet.
        return this.buffer.poll();
    }

    public void insertPacket(byte[] data, int sequenceNumber) {
        if (sequenceNumber == expectedSequenceNumber) {
            buffer.offer(data);
            expectedSequenceNumber++;
            return;
        }

        // A number below the expected one matches neither branch, so late or repeated packets are
        // ignored. Example: while expecting 5, packet 8 pushes three silence frames, queues packet
        // 8 and sets 9 as the next expected number.
        if (sequenceNumber > expectedSequenceNumber) {
            // Replay silence frames for the missing sequence numbers
            int missedPackets = sequenceNumber - expectedSequenceNumber;
            playbackSilenceFrames(missedPackets);

            // Add the actual packet after processing missed packets
            buffer.offer(data);
            expectedSequenceNumber = sequenceNumber + 1; // Update for the next received packet
        }
    }

    public void processBuffer() {
        byte[] data;
        while ((data = this.buffer.poll()) != null) {
            this.mPlayBackQueue.pushRXBuffer(data);
        }
    }


    public boolean isEmpty() {
        return this.buffer.isEmpty();
    }
}
