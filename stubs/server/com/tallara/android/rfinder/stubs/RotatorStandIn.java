/*
 * Stand-in for the PortAzEl antenna rotator, a Bluetooth LE serial device (the Android Bluetooth
 * framework is Robolectric's). pair() makes it a bonded device; when the app connects it offers one
 * serial characteristic (write + notify) and answers the rotator's text commands, one per CR LF line:
 *   "Waaa eee"  turn to azimuth aaa, elevation eee      "C2"  reply "AZ=aaa EL=eee\r"
 *   "U" "D" "R" "L"  jog up/down/right/left until "S"  "CC"  calibrate north: find north, then rest at 0/0
 * It turns SPEED degrees a second on each axis (azimuth 0..359, elevation 0..90). Received lines are
 * kept in order in commands. With answering off, its link still comes up but it answers nothing.
 */
package com.tallara.android.rfinder.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class RotatorStandIn {

    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final double SPEED = 40;
    static final long TICK_MS = 100;

    public final BluetoothDevice device;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile boolean answering = true;
    private final ScheduledExecutorService motor = Executors.newSingleThreadScheduledExecutor();
    private double azimuth, elevation, targetAz, targetEl;
    private final StringBuilder input = new StringBuilder();

    private RotatorStandIn(BluetoothDevice device, int azimuth, int elevation) {
        this.device = device;
        this.azimuth = targetAz = azimuth;
        this.elevation = targetEl = elevation;
        motor.scheduleAtFixedRate(this::turn, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** A rotator resting at the given position, bonded to this phone under the given name (the
     * devices bonded before stay bonded). */
    public static RotatorStandIn pair(String name, String address, int azimuth, int elevation) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        RotatorStandIn rotator = new RotatorStandIn(device, azimuth, elevation);
        shadowOf(device).setGattConnectionInterceptor(rotator::accept);
        return rotator;
    }

    public synchronized String position() {
        return String.format(Locale.US, "AZ=%03d EL=%03d", Math.round(azimuth), Math.round(elevation));
    }

    public void shutdown() {
        motor.shutdownNow();
    }

    /** A phone opened a GATT connection to the rotator: offer the serial service, then connect. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(g, app, c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        motor.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void received(BluetoothGatt gatt, BluetoothGattCallback app, byte[] bytes) {
        synchronized (input) {
            input.append(new String(bytes, StandardCharsets.US_ASCII));
            int end;
            while ((end = input.indexOf("\r\n")) >= 0) {
                String line = input.substring(0, end).trim();
                input.delete(0, end + 2);
                commands.add(line);
                String reply = command(line);
                if (reply != null && answering) {
                    motor.execute(() -> notify(gatt, app, reply));
                }
            }
        }
    }

    private synchronized String command(String line) {
        if (line.equals("C2")) {
            return position() + "\r";
        } else if (line.matches("W\\d{3} \\d{3}")) {
            targetAz = Math.min(Integer.parseInt(line.substring(1, 4)), 359);
            targetEl = Math.min(Integer.parseInt(line.substring(5, 8)), 90);
        } else if (line.equals("S")) {
            targetAz = Math.round(azimuth);
            targetEl = Math.round(elevation);
        } else if (line.equals("U")) {
            targetEl = 90;
        } else if (line.equals("D")) {
            targetEl = 0;
        } else if (line.equals("R")) {
            targetAz = 359;
        } else if (line.equals("L")) {
            targetAz = 0;
        } else if (line.equals("CC")) {
            // the north search ends with the rotator at rest, pointing north and level
            targetAz = 0;
            targetEl = 0;
        }
        return null;
    }

    private synchronized void turn() {
        double step = SPEED * TICK_MS / 1000.0;
        azimuth = toward(azimuth, targetAz, step);
        elevation = toward(elevation, targetEl, step);
    }

    private static double toward(double from, double to, double step) {
        return Math.abs(to - from) <= step ? to : from + Math.signum(to - from) * step;
    }

    private void notify(BluetoothGatt gatt, BluetoothGattCallback app, String reply) {
        BluetoothGattCharacteristic serial = gatt.getService(SERVICE).getCharacteristic(SERIAL);
        byte[] value = reply.getBytes(StandardCharsets.US_ASCII);
        serial.setValue(value);
        app.onCharacteristicChanged(gatt, serial);
    }
}
