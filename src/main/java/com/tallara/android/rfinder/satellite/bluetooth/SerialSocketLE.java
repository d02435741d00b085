/*
 * Runs the Bluetooth LE side of a serial link as its own GATT callback. connect opens the GATT
 * link. On connection it discovers services, picks the serial characteristic and enables its
 * notifications, and only when that descriptor write succeeds does it mark itself connected and
 * report onSerialConnect. Notifications on that characteristic become onSerialRead calls, and
 * write queues data in writeBuffer, sending one characteristic write per onCharacteristicWrite
 * callback. Failures before the link is up go to onSerialConnectError and later ones to
 * onSerialIoError; disconnect silences both by dropping the listener first.
 */
package com.tallara.android.rfinder.satellite.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.UUID;

/**
 * A serial link over Bluetooth LE: the first characteristic of the device that can be written and
 * notifies carries the bytes both ways. Writes are sent one at a time, in order.
 */
public class SerialSocketLE extends BluetoothGattCallback {

    /**
     * Descriptor whose write turns notifications on at the device, since
     * setCharacteristicNotification alone only enables them locally.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A characteristic counts as writable with either write property.
     */
    private static final int WRITABLE = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    private final Context context;
    private final BluetoothDevice device;
    private final ArrayDeque<byte[]> writeBuffer = new ArrayDeque<>();
    private SerialListener listener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic serialCharacteristic;
    /**
     * True while a write chain is running; write starts writeNext only when this was false, so
     * only one chain runs at a time.
     */
    private boolean writePending;
    /**
     * Set only in onDescriptorWrite once notifications are on; it also decides whether a
     * disconnect counts as a lost link or a failed connect.
     */
    private volatile boolean connected;

    public SerialSocketLE(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
    }

    void connect(SerialListener listener) throws IOException {
        this.listener = listener;
        // autoConnect false means one direct attempt; null from connectGatt means no attempt was
        // started.
        gatt = device.connectGatt(context, false, this);
        if (gatt == null) {
            throw new IOException("connectGatt failed");
        }
    }

    void disconnect() {
        // The listener is cleared first so callbacks from the closing link, such as the
        // disconnected state, reach no one.
        listener = null;
        connected = false;
        BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            link.disconnect();
            link.close();
        }
    }

    void write(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        // Example: two writes in a row. The first sets writePending and sends, while the second
        // only queues and is sent from onCharacteristicWrite after the first completes.
        synchronized (writeBuffer) {
            writeBuffer.add(data);
            if (writePending) {
                return;
            }
            writePending = true;
        }
        writeNext();
    }

    private void writeNext() {
        byte[] data;
        synchronized (writeBuffer) {
            data = writeBuffer.poll();
            if (data == null) {
                writePending = false;
                return;
            }
        }
        BluetoothGatt link = gatt;
        serialCharacteristic.setValue(data);
        // A refused write is reported as an I/O error.
        if (link == null || !link.writeCharacteristic(serialCharacteristic)) {
            ioError(new IOException("write failed"));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices()) {
                connectError(new IOException("discoverServices failed"));
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // connected separates a drop after onSerialConnect from a failure during setup.
            if (connected) {
                ioError(new IOException("connection lost"));
            } else {
                connectError(new IOException("connection failed, status " + status));
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                // Takes the first match in service and characteristic order and stops there; a
                // device with no match ends in a connect error.
                if ((properties & WRITABLE) != 0 && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    serialCharacteristic = characteristic;
                    BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (!gatt.setCharacteristicNotification(characteristic, true) || config == null) {
                        connectError(new IOException("no notifications"));
                        return;
                    }
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(config)) {
                        connectError(new IOException("writeDescriptor failed"));
                    }
                    return;
                }
            }
        }
        connectError(new IOException("no serial characteristic"));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectError(new IOException("notifications not enabled, status " + status));
            return;
        }
        connected = true;
        SerialListener l = listener;
        if (l != null) l.onSerialConnect();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            ioError(new IOException("write failed, status " + status));
            return;
        }
        // A successful write sends the next queued buffer, or clears writePending when the queue
        // is empty.
        writeNext();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        SerialListener l = listener;
        // Only notifications of the serial characteristic count as data; other characteristics are
        // ignored.
        if (l != null && characteristic == serialCharacteristic) l.onSerialRead(characteristic.getValue());
    }

    private void connectError(Exception e) {
        SerialListener l = listener;
        if (l != null) l.onSerialConnectError(e);
    }

    private void ioError(Exception e) {
        SerialListener l = listener;
        if (l != null) l.onSerialIoError(e);
    }
}
