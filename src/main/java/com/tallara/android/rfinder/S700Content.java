package com.tallara.android.rfinder;

/**
 * Command frames for the S700 serial DMR module. A frame is laid out as
 * 0x68 (head), op code, direction, status, checksum high, checksum low, length high, length low,
 * data, 0x10 (tail). The checksum bytes are left 0 here; the sender fills them with
 * ListResults.PcCheckSum over the frame just before writing it.
 */
public class S700Content {

    /** Asks the module about the voice call now being received (op code 0x2b, no data). */
    public char[] checkVoiceCallChar = {0x68, 0x2b, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x10};
}
