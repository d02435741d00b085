/*
 * Test side of the radio module stand-in (stubs/native/intercomjni.c): reads what the module holds
 * now, so that a test sees what the app has set on the radio, speaks into its microphone and hears
 * what the app played.
 */
package com.tallara.android.rfinder.stubs;

public final class RadioModule {

    public static final int POWER = 0, MODE = 1, TX_FREQ = 2, RX_FREQ = 3, TX_TONE = 4, RX_TONE = 5,
            SQUELCH = 6, BANDWIDTH = 7, POWER_LEVEL = 8, VOLUME = 9, COLOR_CODE = 10, TIMESLOT = 11,
            USER_ID = 12, CALL_TYPE = 13, CALL_ID = 14, RX_GROUP = 15, TRANSMITTING = 16,
            MICROPHONE = 17, MODULE = 18, FIRMWARE = 19, AMBE_MODE = 20, TX_LIMIT = 21;

    private RadioModule() {
    }

    /** The module's settings, indexed by the constants above. */
    public static native int[] state();

    /** Speaks into the microphone: the frames the module's vocoder gives the app's next read. */
    public static native void speak(byte[] frames);

    /** The oldest frames the app wrote to be played, cut to the array; 0 when none are waiting. */
    public static native int heard(byte[] frames);
}
