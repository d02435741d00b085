/*
 * Sits between a SerialSocketLE and a screen. It passes itself to the socket as the listener,
 * wraps each socket callback in an Event and posts it to the main looper, where it goes to the
 * attached SerialListener. A connect or I/O error is passed on and then tears the link down. write
 * goes straight to the socket, and disconnect closes it.
 */
package com.tallara.android.rfinder.satellite.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Holds the serial link to the rotator and hands its events to the attached listener on the main
 * thread. Events that come while no listener is attached wait until attach. It needs no Context,
 * so a screen may also create it with new.
 */
public class SerialService extends Service implements SerialListener {

    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    /**
     * Posted events that found no listener, kept in arrival order; the lock on this deque also
     * guards listener.
     */
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();
    private SerialSocketLE socket;
    private SerialListener listener;
    /**
     * True from the start of connect until disconnect, so events arriving in between are delivered
     * and write is refused outside it.
     */
    private volatile boolean connected;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void connect(SerialSocketLE socket) throws IOException {
        // set first: the socket's events may come before connect returns
        this.socket = socket;
        connected = true;
        try {
            socket.connect(this);
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    public void disconnect() {
        connected = false;
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    public void write(byte[] data) throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
        socket.write(data);
    }

    public void attach(SerialListener listener) {
        synchronized (queued) {
            this.listener = listener;
            // Re-posts the waiting events in their original order, and each one checks the
            // listener again when it runs.
            for (Runnable event : queued) {
                mainLooper.post(event);
            }
            queued.clear();
        }
    }

    public void detach() {
        synchronized (queued) {
            listener = null;
        }
    }

    private void deliver(final Event event) {
        if (!connected) {
            return;
        }
        mainLooper.post(new Runnable() {
            @Override
            public void run() {
                synchronized (queued) {
                    if (listener != null) {
                        event.to(listener);
                    } else {
                        // Runs on the main thread, so a re-queued event waits for the next attach.
                        queued.add(this);
                    }
                }
            }
        });
    }

    private interface Event {
        void to(SerialListener listener);
    }

    @Override
    public void onSerialConnect() {
        deliver(l -> l.onSerialConnect());
    }

    @Override
    public void onSerialConnectError(Exception e) {
        deliver(l -> l.onSerialConnectError(e));
        // deliver must come first, because once disconnect clears connected, deliver would drop
        // the error.
        disconnect();
    }

    @Override
    public void onSerialRead(byte[] data) {
        // A single read is wrapped in a deque so the listener always gets the batched form.
        ArrayDeque<byte[]> datas = new ArrayDeque<>();
        datas.add(data);
        deliver(l -> l.onSerialRead(datas));
    }

    @Override
    public void onSerialRead(ArrayDeque<byte[]> datas) {
        deliver(l -> l.onSerialRead(datas));
    }

    @Override
    public void onSerialIoError(Exception e) {
        deliver(l -> l.onSerialIoError(e));
        disconnect();
    }
}
