/*
 * Measures wall-clock milliseconds from start() and checks them against a timeout; since startTime
 * begins at 0, the readings mean something only after start().
 */
package com.tallara.android.rfinder;

public class Timer {
    private long startTime = 0;
    private long stopTime = 0;
    private long timeout = 0;

    public Timer(long timeout) {
        this.timeout = timeout;
    }

    public Timer start() {
        startTime = System.currentTimeMillis();
        // Clearing stopTime on restart makes isWorking true again.
        stopTime = 0;
        return this;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
    }

    /**
     * Check if the timer has expired.
     *
     * @return true if more than the timeout has passed since the start time, false otherwise
     */
    public boolean isExpired() {
        long now = System.currentTimeMillis();
        // Strictly greater: with a start at 1000 and a timeout of 500, it first reports expired at
        // 1501, not 1500; stop() has no effect here.
        return now > startTime + timeout;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    /**
     * Returns the timespan between the last stop and start operations.
     *
     * @return the stop time minus the start time in milliseconds
     */
    public long getTotalTime() {
        // Before stop(), stopTime is 0, so this returns the negative start time.
        return stopTime - startTime;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isWorking() {
        // True only between start() and the next stop().
        return startTime != 0 && stopTime == 0;
    }
}
