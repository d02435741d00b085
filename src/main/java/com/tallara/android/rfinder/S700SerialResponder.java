/*
 * Runs as a started service that polls the S700 radio's serial input stream on a background
 * handler thread and turns reply packets into toasts, log lines and shared state. onCreate builds
 * the HandlerThread and its handler, and onStartCommand posts a message that starts an endless
 * once-a-second read loop on that thread. Bytes between the 0x68 and 0x10 markers go to
 * parsePacket, which switches on the opcode and reads a status byte. Incoming DMR call details are
 * stored in static fields and ListResults and announced with a local broadcast; onDestroy quits
 * the looper and interrupts the thread to stop the loop.
 */
package com.tallara.android.rfinder;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Subroutine in support of S700 higher level operations, this
// performs the decode operation. In addition, the class provides
// values to share with outbound calls

public class S700SerialResponder extends Service {

    private Looper mServiceLooper;
    private SerialResponseHandler mSerialResponder;

    /**
     * Static so other code can read the most recent caller ID, the contact type, and whether the
     * radio has answered a version request.
     */
    protected static String incomingID = "";
    protected static byte contactType;
    protected static boolean checkVoice;
    protected static boolean radioPowered;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, "service starting", Toast.LENGTH_SHORT).show();

        // The loop started by this message never returns, so later start messages stay queued
        // behind it.
        Message msg = mSerialResponder.obtainMessage();
        msg.arg1 = startId;
        mSerialResponder.sendMessage(msg);

        // START_NOT_STICKY means the service is not recreated automatically if its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {

        // Start up the message thread running in background

        HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
        thread.start();
        mServiceLooper = thread.getLooper();
        mSerialResponder = new SerialResponseHandler(mServiceLooper);

    }

    private class SerialResponseHandler extends Handler {
        private S700Content content;
        private InputStream mS700InputStream;

        SerialResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            int nBytes;

            // Created once per handler and kept across messages.
            if (content == null) {
                content = new S700Content();
            }

            // The stream is taken from ListResults when handling starts, so it must already be
            // open there when the service is started.
            mS700InputStream = ListResults.mS700InputStream;
            byte[] buffer = new byte[256];

            try {

                // Poll the serial stream once a second
                while (true) {

                    Thread.sleep(1000);

                    // A read that returns 0 or -1 (end of stream) is skipped and polling
                    // continues.
                    nBytes = mS700InputStream.read(buffer);

                    if (nBytes > 0) {

                        int start_index = -1, end_index = -1;

                        // Scan buffer for possible serial data, packet data
                        // is encoded including the CRC as start and end markers
                        // take a look

                        for (int count = 0; count < nBytes; count++) {
                            // Tracks the most recent 0x68 and 0x10. Once both have been seen, in
                            // either order, the packet is parsed and both are reset, so one read
                            // can yield several packets. Example: 68 22 00 00 10 gives start 0 and
                            // end 4.
                            if (buffer[count] == 0x68)
                                start_index = count;
                            if (buffer[count] == 0x10)
                                end_index = count;

                            if ((start_index != -1) && (end_index != -1)) {

                                // The copy is trimmed to the bytes actually read, so hasBytes
                                // checks stop at nBytes rather than at the 256-byte buffer.
                                parsePacket(Arrays.copyOf(buffer, nBytes), start_index, end_index);

                                start_index = -1;
                                end_index = -1;
                            }

                        }
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void parsePacket(byte[] rsp, int start_index, int end_index) {

            String myToast = "";
            int OpCode;
            Handler mainHandler = new Handler(getMainLooper());

            // Needs the start byte and the opcode at start_index + 1.
            if (!hasBytes(rsp, start_index, 2))
                return;

            OpCode = rsp[start_index + 1];

            switch (OpCode) {
                case 0x22:    // Set DMR parameters

                    // Look for Status Byte

                    if (!hasBytes(rsp, start_index, 4))
                        break;

                    // The status byte at start_index + 3 means 0 success, 1 failure, 2 checksum
                    // error; any other value posts an empty toast.
                    if (rsp[start_index + 3] == 0)
                        myToast = "Successfully set DMR paramaters";
                    if (rsp[start_index + 3] == 1)
                        myToast = "Failed to set DMR radio parameters";
                    if (rsp[start_index + 3] == 2)
                        myToast = "DMR Parameter CheckSum Error";

                    mainHandler.post(new Toasty(myToast));

                    break;
                case 0x23:    // Set FM parameters

                    // Look for Status Byte

                    if (!hasBytes(rsp, start_index, 4))
                        break;

                    if (rsp[start_index + 3] == 0)
                        myToast = "Successfully set FM paramaters";
                    if (rsp[start_index + 3] == 1)
                        myToast = "Failed to set FM radio parameters";
                    if (rsp[start_index + 3] == 2)
                        myToast = "FM Parameter CheckSum Error";

                    mainHandler.post(new Toasty(myToast));

                    break;

                case 0x2b:

                    // The result byte is at offset 7 from the start marker. Eight bytes are needed
                    // to read it, and 13 for the full ID.
                    int data_offset = start_index + 7;  // payload offset

                    if (!hasBytes(rsp, start_index, 8))
                        break;

                    // Look for 5 byte - this represents a successful receipt

                    if (rsp[data_offset] == 0x05 && hasBytes(rsp, start_index, 13)) {

                        // Extract contact type

                        contactType = rsp[start_index + 8];
                        byte[] idArray = new byte[4];

                        // Extract DMR ID from 4 bytes, most significant byte first

                        idArray[0] = rsp[start_index + 9];
                        idArray[1] = rsp[start_index + 10];
                        idArray[2] = rsp[start_index + 11];
                        idArray[3] = rsp[start_index + 12];

                        // Example: ID bytes 00 00 01 02 give 258, stored as the string "258".
                        incomingID = "" + unsignedIntToLong(idArray);

                        ListResults.radioDMRIncomingCallType = contactType;
                        ListResults.radioReceiveID = incomingID;

                        LocalBroadcastManager localBroadcastManager=LocalBroadcastManager.getInstance(
                                getApplicationContext());
                        // The broadcast carries no extras; receivers read the call type and ID
                        // from ListResults.
                        Intent localIntent=new Intent("com.tallara.rfinder.incomingDMR");

                        localBroadcastManager.sendBroadcast(localIntent);

                        Log.d("S700", "Incoming call ID : " + incomingID + " " + contactType);
                    }

                    if (rsp[data_offset] == 0x00) {
                        Log.d("S700", "Failed recieve voice call");
                    }

                    if (rsp[start_index + 3] == 0x02) {
                        Log.d("S700", "Failed recieve voice call, checksum");
                    }

                    break;

                case 0x34:    // Version number of this thing

                    // Set for any 0x34 reply, before the length and status are checked.
                    radioPowered = true;

                    String Version = "";

                    if (!hasBytes(rsp, start_index, 4))
                        break;

                    // The version text is 18 bytes from offset 8, so 26 bytes are needed; a
                    // success reply shorter than that leaves Version empty.
                    if (rsp[start_index + 3] == 0 && hasBytes(rsp, start_index, 26))
                        Version = "Radio Version " + new String(rsp, start_index + 8, 18, StandardCharsets.ISO_8859_1);
                    if (rsp[start_index + 3] == 1)
                        Version = "Check Radio Version Failure";
                    if (rsp[start_index + 3] == 2)
                        Version = "Radio Version CheckSum Error";

                    mainHandler.post(new Toasty(Version));

                    break;

                case 0x2c:    // Send DMR Message

                    // Look for Status Byte

                    if (!hasBytes(rsp, start_index, 4))
                        break;

                    if (rsp[start_index + 3] == 0)
                        myToast = "Successfully sent DMR message";
                    if (rsp[start_index + 3] == 1)
                        myToast = "Failed to send DMR message";
                    if (rsp[start_index + 3] == 2)
                        myToast = "DMR message CheckSum Error";

                    mainHandler.post(new Toasty(myToast));

                    break;

                case 0x2e:

                    // Look for Status Byte

                    if (!hasBytes(rsp, start_index, 4))
                        break;

                    if (rsp[start_index + 3] == 0)
                        myToast = "Successfully set radio volume";
                    if (rsp[start_index + 3] == 1)
                        myToast = "Failed to set radio Volume";
                    if (rsp[start_index + 3] == 2)
                        myToast = "Volume Parameter CheckSum Error";

                    mainHandler.post(new Toasty(myToast));

                    break;

                default:

                    Log.d("S700", "******* Unknown Op Code Serial Response ***********");

                    // Logs each byte from start to end as an unsigned value from 0 to 255; nothing
                    // is logged if the end marker came first.
                    for (int index = 0; (start_index + index) <= end_index; index++) {
                        Log.d("S700", "rsp[" + index + "]: " + ((int) rsp[start_index + index] & 0xff));
                    }

                    break;

            }
        }

        private boolean hasBytes(byte[] rsp, int index, int count) {
            // True when count bytes starting at index lie inside rsp. For example, index 5 with
            // count 4 needs a length of at least 9.
            return index >= 0 && index + count <= rsp.length;
        }
    }

    /**
     * Posted to the main looper so the toast is shown from the UI thread; its log line is written
     * when it is built, on the polling thread.
     */
    private class Toasty implements Runnable {

        String theToast = "";

        public Toasty(String toast) {
            theToast = toast;

            Log.d("S700", "Toasty serial responder" + theToast);
        }

        public void run() {

            Toast.makeText(getApplicationContext(), theToast, Toast.LENGTH_SHORT).show();

        }

    }


    @Override
    public void onDestroy() {

        Toast.makeText(getApplicationContext(), "S700 Serial Event Responder Stopped", Toast.LENGTH_SHORT).show();
        // Quitting the looper alone cannot end handleMessage, which never returns, so the thread
        // is also interrupted.
        mServiceLooper.quit();
        mServiceLooper.getThread().interrupt();   // ends the polling loop at its next sleep

    }

    private static final long unsignedIntToLong(byte[] b) {
        long l = 0;
        // Big-endian: each byte is masked with 0xFF to avoid sign extension, and a long keeps IDs
        // above 2^31 - 1 positive; FF FF FF FF gives 4294967295.
        l |= b[0] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        l <<= 8;
        l |= b[3] & 0xFF;
        return l;
    }

}
