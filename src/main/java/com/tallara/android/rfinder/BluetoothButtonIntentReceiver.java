/*
 * Broadcast receiver for headset and media-button intents. Only a headset connection-state change
 * triggers an action: it writes "bt_ptt:1" or "bt_ptt:0" to a sysfs file of the intercom driver.
 * It reads the headset proxy from the static ListResults.mBluetoothHeadset, and when that is null
 * nothing is written. Media-button, audio-state and vendor events are only logged or read.
 * bluetoothPTT writes a mode value with a "0x" prefix to a codec sysfs file.
 */
package com.tallara.android.rfinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class BluetoothButtonIntentReceiver extends BroadcastReceiver {


    BluetoothAdapter bluetoothAdapter;

    BluetoothHeadset bluetoothHeadset;
    BluetoothDevice bluetoothDevice;
    AudioManager audioManager;
    /**
     * Kernel sysfs attribute files; each write replaces the attribute's value, not appends to it.
     */
    private static  final String bt_ptt_path = "/sys/bus/platform/drivers/intercom_driver/intercom/bt_ptt";
    private static final String bt_file_path = "/sys/bus/i2c/drivers/es8374/3-0010/es8734_i2smode";
    public BluetoothButtonIntentReceiver() {
        super();
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("RFinder_BLUE", " Intent Action "+intent.getAction()+"\n");

        // Refreshed on every broadcast, because the receiver can be a new instance each time.
        bluetoothHeadset = ListResults.mBluetoothHeadset;

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // The key code is only logged.
            int keyCode = event.getKeyCode();

            Log.d("RFinder_BLUE", " BBIR the key code "+keyCode+"\n");
        }

        if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            int profileConnectionState = adapter.getProfileConnectionState(BluetoothProfile.A2DP);
            int audioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        }

        if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            Log.d("RFinder_BLUE", " Headset Connection "+intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)+"\n");
            // get Headset name
            // enable Bluetooth PTT while the headset is connected
            int conn_state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            if (bluetoothHeadset != null) {
                // Only the first connected device is looked at. When no device is connected any
                // more, "0" is written.
                List<BluetoothDevice> bluetoothDevices = ListResults.mBluetoothHeadset.getConnectedDevices();
                if (bluetoothDevices.size() > 0) {
                    bluetoothDevice = bluetoothDevices.get(0);
                    Log.d("RFinder_BLUE", " Headset name "+bluetoothDevice.getName()+"\n");
                    // Every state but connected, including connecting and disconnecting,
                    // writes "0".
                    if (conn_state == BluetoothProfile.STATE_CONNECTED) {
                        // STATE_CONNECTED writes "1", which enables PTT for the connected headset.
                        writeToFile("1");
                    }
                    else {
                        writeToFile("0");
                    }
                } else {
                    writeToFile("0");
                }
            }
        }
        if (intent.getAction().equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
            Log.d("RFinder_BLUE", "Vendor Headset Event "+intent.getAction()+"\n");
        }
    }

    public void writeToFile(String sendData)
    {
        // Each call opens the file again and writes one value with no newline, so writeToFile("1")
        // sends exactly "bt_ptt:1".
        File file = new File(bt_ptt_path);
        BufferedOutputStream bos=null;
        try
        {
            String DataString = "bt_ptt:"+sendData;
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            // getBytes uses the platform default charset, which does not change these ASCII
            // strings.
            bos.write(DataString.getBytes() );
        }
        catch(Exception e)
        {
            // Open and write errors are only logged, so the caller gets no sign of failure.
            Log.d("RFinder_IntercomEvent",e.getMessage());
        }
        finally
        {
            try
            {
                if(bos!=null)
                {
                    // The buffered bytes reach the file only on this flush, and any error here is
                    // dropped.
                    bos.flush();
                    bos.close();
                }
            }
            catch(Exception e)
            {
            }
        }
    }

    public void bluetoothPTT(String sendData)
    {
        File file = new File(bt_file_path);
        BufferedOutputStream bos=null;
        try
        {
            // The caller passes hex digits without a prefix, so bluetoothPTT("1") writes
            // "es8374_i2s_mode:0x1".
            String DataString = "es8374_i2s_mode:0x"+sendData;
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(DataString.getBytes() );
        }
        catch(Exception e)
        {
            Log.d("RFinder_IntercomEvent",e.getMessage());
        }
        finally
        {
            try
            {
                if(bos!=null)
                {
                    bos.flush();
                    bos.close();
                }
            }
            catch(Exception e)
            {
            }
        }
    }

}
