/*
 * Pairs a packet's bytes with its sequence number and orders packets by that number alone.
 */
package com.tallara.android.rfinder.roip.service;

public class Packet implements Comparable<Packet> {
    byte[] data;
    int sequenceNumber;

    public Packet(byte[] data, int sequenceNumber) {
        this.data = data;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public int compareTo(Packet other) {
        // Integer.compare cannot overflow the way a subtraction of two far-apart numbers could;
        // equal numbers compare as 0.
        return Integer.compare(this.sequenceNumber, other.sequenceNumber);
    }
}
