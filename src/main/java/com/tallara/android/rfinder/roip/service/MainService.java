/*
 * Runs the radio-over-IP voice link as a foreground Android service: received network voice frames
 * are queued here and drained by a PlaybackThread, and outgoing frames are queued here and sent by
 * this service's own loop. The Rewind listener reacts to voice headers, audio frames and
 * terminators by starting or stopping playback on a single-thread executor. Hardware PTT
 * broadcasts start and end transmit through startTX and endTX. The shared ServiceStateManager
 * singleton is both driven and observed by this class, and its state decides which actions are
 * allowed. One lock, _Locker, is shared by the frame queues that the network callbacks, playback,
 * capture and send threads all use.
 */
package com.tallara.android.rfinder.roip.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.RFinderApplication;
import com.tallara.android.rfinder.RFinderWakeLock;
import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.roip.CallInfo;
import com.tallara.android.rfinder.roip.RecordListener;
import com.tallara.android.rfinder.roip.Rewind;
import com.tallara.android.rfinder.roip.RewindListener;
import com.tallara.android.rfinder.roip.service.callInformation.CallInfoChangeListener;
import com.tallara.android.rfinder.roip.service.callInformation.CallInfoManager;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;
import com.tallara.android.rfinder.roip.service.statue.StateChangeListener;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;
import com.tallara.android.rfinder.service.AIDLService;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.tallara.android.rfinder.roip.service.statue.StatueConst.*;

public class MainService extends Service implements Runnable, StateChangeListener, CallInfoChangeListener, IBufferQueey, RXBufferQueue, TxBufferQueue {
    public static final String TAG = "PttService";

    /**
     * Returned from onBind so that in-process clients can reach this service instance directly.
     */
    public class MyBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    static boolean inOpen = true;
    static boolean outOpen = false;
    static int count ;

    // volatile: the record thread's loop (run) must see PTT and the connection change
    volatile boolean _Connected = false;
    volatile boolean _CaptureVoice = false;
    Thread _RecordThread = null;
    public static int volume = ListResults.radioVolume;
    /**
     * Cleared when the RXOn state is entered; set again by RXend, by IDLE and by OnDisconnect.
     * startTX does nothing while it is false.
     */
    boolean _WaveOutDevice = false;
    boolean _CanBeTX = true;
    /**
     * Set around the short sleeps in run() and in the intercom power cycle in pushRXBuffer.
     */
    boolean AMBETransition = false;


    // for RX
    FileOutputStream _RecordFile = null;

    //for TX
    Integer _callGroupID = null;
    Integer _dmrCallerID = null;
    String _loginHost = null;
    String _loginPW = null;
    /**
     * -1 until a voice header or a LastHeard / GroupRX call info entry replaces it.
     */
    Integer _lastHeardID = -1;
    Integer _lastHeardGroup = -1;

    BroadcastReceiver receiver = new POCReceiver();

    private ServiceStateManager serviceStateManager = ServiceStateManager.GetInstance();
    private CallInfoManager callInfoManager = CallInfoManager.GetInstance();

    Timer rxTimer = null;
    RxTimerTask rxTimerTask = null;

    DataOutputStream _RecordFileTX = null;
    FileOutputStream fos = null;


    /**
     * Shared by every queue below. The receive side only ever holds 27-byte frames, because
     * pushRXBuffer drops any other length.
     */
    Lock _Locker = new ReentrantLock();
    /**
     * Filled by PushVoiceBuffer and drained from the head by GetVoiceBuffer, first in, first out.
     */
    List<ByteBuffer> _encodedBufferQueue = new ArrayList<ByteBuffer>();
    AudioCaptureThread audioCapture = null;

    List<byte[]> rxBuffer = new LinkedList<byte[]>();
    /**
     * Each entry is read by getTxBuffer as four 27-byte frames, which is 108 bytes.
     */
    List<ByteBuffer> txBuffer = new LinkedList<ByteBuffer>();
    /**
     * Holds single 27-byte frames that run() and endTX send one at a time.
     */
    List<byte[]> txBufferByteArray = new LinkedList<byte[]>();

    ExecutorService rxExecutor;

    RecordVoiceThread recordThread = null;
    boolean poc_button_down = false;

    PlaybackThread  playbackThread;

    /**
     * Records the microphone as AMR-NB in a 3GP file under the external cache directory, named
     * with the current time in milliseconds so each run gets a new file. It must be paired with
     * stopRecording, which relies on recorder being set.
     */
    private void startRecording() {
        long currentTimeMillis = System.currentTimeMillis();
        String fileName = getExternalCacheDir().getAbsolutePath() + "/audiorecordtest_" + currentTimeMillis + ".3gp";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(fileName);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("Service_Mic", "prepare() failed");
        }
        recorder.start();
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
    }

    @Override
    public void clearRXBuffer() {
        // Takes the lock so that a clear cannot interleave with a push or a drain running on
        // another thread.
        _Locker.lock();
        rxBuffer.clear();
        _Locker.unlock();
    }

    /**
     * Empties txBuffer only. Called after each batch is split into txBufferByteArray and after
     * each frame is flushed in endTX.
     */
    public void clearTXBuffer(){
        txBuffer.clear();
    }
    TestPlaybackThread testPlaybackThread = null;

    private MediaRecorder recorder = null;
    int loginTracker = 0 ;
    boolean hadFirstRx = false;

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wakeLock = RFinderWakeLock.createPartialWakeLock(this,"RFinder::RoIP service");
        wakeLock.acquire();
        if(!mBound) {
            attemptToBindService();
        }

        serviceStateManager = ServiceStateManager.GetInstance();
        serviceStateManager.ResetStatue(RFinder_Statue_Stated, null);

        // From Android O on, a notification channel is created and the service is promoted to the
        // foreground, so it keeps running in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Channel human readable title";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setContentTitle("RFinder Radio Over IP Service")
                    .setContentText("This allows RFinder to use Radio Over IP features")
                    .setSmallIcon(R.drawable.rfinder_ham)
                    .build();
            startForeground(1, notification);
        }


        serviceStateManager.AddEventListen(this);
        callInfoManager.AddEventListen(this);

        // Four PTT key actions are registered, but POCReceiver only starts or ends transmit for
        // the com.android.ptt pair.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.runbo.poc.key.down");
        intentFilter.addAction("com.runbo.poc.key.up");
        intentFilter.addAction("com.android.ptt.key.down");
        intentFilter.addAction("com.android.ptt.key.up");

        //poc
        registerReceiver(receiver,intentFilter);

        // The Rewind instance is static and shared. Its listener receives all network events
        // handled further down.
        rewind = new Rewind();
        rewind.addRequestListener(showRewindRequest);
    }

    private void setMode() {
        // Runs once the intercom binding connects. Mode 2 is requested only while getPowerStatus
        // reports 1.
        try {
            if (myIntercomManager != null) {
                if (myIntercomManager.getPowerStatus() == 1) {
                    myIntercomManager.setAMBEDateMode(2);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    PowerManager.WakeLock wakeLock = null;
    @Override
    public void onDestroy() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        rewind.logout();
        serviceStateManager.ResetStatue(RFinder_Statue_Close, null);
        callInfoManager.UpdateCallInfo(null, "CLOSE");
        unregisterReceiver(receiver);
        serviceStateManager.RemoveEventListen(this);
        callInfoManager.RemoveEventListen(this);

        if(wakeLock!=null){
            wakeLock.release();
            wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean PushVoiceBuffer(byte[] ambe) {
        // Adds to the queue without taking _Locker and always returns false.
        _encodedBufferQueue.add(ByteBuffer.wrap(ambe));
        Log.i("Service", "PushVoiceBuffer: ");
        return false;
    }

    @Override
    public int getBufferCount() {
        return _encodedBufferQueue.size();
    }



    @Override
    public Object GetVoiceBuffer() {
        if (_encodedBufferQueue.size() > 0) {
            _Locker.lock();
            ByteBuffer tmp = _encodedBufferQueue.get(0);
            boolean isNull = tmp == null;
            Log.i("ServiceRX", "GetVoiceBuffer: " + isNull);
            _encodedBufferQueue.remove(0);
            _Locker.unlock();
            return tmp;
        }
        return null;
    }



    @Override
    public ArrayList<byte[]> getRXBuffer(int frames) {
        if (rxBuffer.size()  >= frames) {
            int size = 27 * frames;
            ByteBuffer byteBuffer = ByteBuffer.allocate(size);
            _Locker.lock();
            for (int i = 0; i < frames; i++) {
                byte[] tmp = rxBuffer.get(0);
                rxBuffer.remove(0);
                byteBuffer.put(tmp);
            }
            ArrayList arrayList = new ArrayList<byte[]>();
            byteBuffer.rewind();
            for (int i = 0; i < size/180; i++) {
                byte[] tmp = new byte[180];
                byteBuffer.get(tmp);
                arrayList.add(tmp);
            }
            boolean isNull = byteBuffer == null;
            Log.i("ServiceRX", "GetRXBuffer: " + isNull);

            _Locker.unlock();

            return arrayList;
        }

        return null;
    }

    @Override
    public ArrayList<byte[]> getRXBuffer(int frames, int chunkSize) {
        if (rxBuffer.size()  >= frames) {
            int size = 27 * frames;
            ByteBuffer byteBuffer = ByteBuffer.allocate(size);
            _Locker.lock();
            for (int i = 0; i < frames; i++) {
                byte[] tmp = rxBuffer.get(0);
                rxBuffer.remove(0);
                byteBuffer.put(tmp);
            }
            _Locker.unlock();

            ArrayList arrayList = new ArrayList<byte[]>();
            byteBuffer.rewind();
            for (int i = 0; i < size/chunkSize; i++) {
                byte[] tmp = new byte[chunkSize];
                byteBuffer.get(tmp);
                arrayList.add(tmp);
            }
            return arrayList;
        }

        return null;
    }

    @Override
    public boolean pushRXBuffer(byte[] ambe) {

        int queueSize = 4;
        int queueMax = 32;
        if (ambe == null || ambe.length != 27) {
            Log.w("ServiceRX", "Push RX Buffer dropped frame of unexpected length");
            return false;
        }
        _Locker.lock();
        rxBuffer.add(ambe);
        int QSize = rxBuffer.size();
        _Locker.unlock();
        // The non-short-circuit & is used, so both bounds are always evaluated. For example,
        // QSize=3 gives false and QSize=32 gives true.
        boolean ready = (QSize >= queueSize) & (QSize <= queueMax) ;
        if (ready) {
            return true;
        }

        //if queue exceeds 30 frames remove excess audio
        if (QSize>30) {
            count++;
            Log.d("ServiceRX", "Push RX Buffer Waiting - wait time: " + count);
            // After five overflows, the intercom is powered off and on with 50 ms and 100 ms
            // pauses and the state is reset to IDLE. That IDLE reset in turn shuts down playback
            // and sets count back to 0.
            if (count >= 5){
                RFinderApplication.mIntercom.intercomPowerOff();
                AMBETransition = true;
                try {
                    Thread.sleep(50);
                }catch (InterruptedException e){
                    Log.d("CatchError","Error 386 = " + e);
                    e.printStackTrace();
                }
                AMBETransition = false;
                RFinderApplication.mIntercom.intercomPowerOn();
                AMBETransition = true;
                try {
                    Thread.sleep(100);
                }catch (InterruptedException e){
                    Log.d("CatchError","Error 387 = " + e);
                    e.printStackTrace();
                }
                AMBETransition = false;
                serviceStateManager.ResetStatue(RFinder_Statue_IDLE,null);
                count = 0 ;
            }
            clearRXBuffer();
        }
        return false;
    }




    @Override
    public int getRXBufferCount(){
        return rxBuffer.size();
    }


    //Combined get last frame and check for adequate leftover audio data
    @Override
         public ArrayList<byte[]> getRXBufferRemaining() {
        int frames = rxBuffer.size();
        int size = 27 * frames;
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        _Locker.lock();
        for (int i = 0; i < frames; i++) {
            byte[] tmp = rxBuffer.get(0);
            rxBuffer.remove(0);
            byteBuffer.put(tmp);
        }
        ArrayList arrayList = new ArrayList<byte[]>();
        byteBuffer.rewind();
        for (int i = 0; i < size/180; i++) {
            byte[] tmp = new byte[180];
            byteBuffer.get(tmp);
            arrayList.add(tmp);
        }

        //get last frame
        int posLeft = size - byteBuffer.position();
        byte[] tmp = new byte[posLeft];
        byteBuffer.get(tmp);
        byte[] lastFrame = new byte[180]; //last frame padded to full 180 bytes
        System.arraycopy(tmp,0,lastFrame,0,posLeft);
        //add last frame to arraylist
        arrayList.add(lastFrame); //last frame added

        boolean isNull = byteBuffer == null;
        Log.i("Service", "GetRXBufferRemaining: " + isNull);

        _Locker.unlock();
        return arrayList;
    }

    @Override
    public ArrayList<byte[]> getRXBufferRemaining(int chunkSize){
        int frames = rxBuffer.size();
        Log.d("ServiceRX1", "Remaining buffer frames: " + rxBuffer.size());
        int size = 27 * frames;
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        _Locker.lock();
        for (int i = 0; i < frames; i++) {
            byte[] tmp = rxBuffer.get(0);
            rxBuffer.remove(0);
            byteBuffer.put(tmp);
        }
        ArrayList arrayList = new ArrayList<byte[]>();
        byteBuffer.rewind();

        //build frame array list, except for last frame
        for (int i = 0; i < size/chunkSize; i++) {
            byte[] tmp = new byte[chunkSize];
            byteBuffer.get(tmp);
            arrayList.add(tmp);
        }

        //get last frame
        int posLeft = size - byteBuffer.position();
        byte[] tmp = new byte[posLeft];
        byteBuffer.get(tmp); //last frame of data
        byte[] lastFrame = new byte[posLeft]; //only the frames left, not padded: empty when none are left
        System.arraycopy(tmp,0,lastFrame,0,posLeft); //copy last frame
        //add last frame to arraylist
        arrayList.add(lastFrame); //last frame added
        Log.d("ServiceRX1", "GetRXBufferRemaining, frames left: " + arrayList.size());
        if(arrayList.size()>=1){
            //Clears RX Buffer after remaining frames have been taken
            Log.d("ServiceRX1", "RX Buffer after Frames left = " + rxBuffer);
            // Runs under the lock. It drops any frame that another thread pushed between the size
            // read at the top and the lock being taken.
            rxBuffer.clear();
        }
        if (arrayList.size() == 3){
            Log.d("ServiceRX1", "Clearing AMBE Buffer Array after 3 Frames");
        }

        _Locker.unlock();
        return arrayList;
    }

    @Override
    public boolean pushTxBuffer(byte[] buffer) {
        txBuffer.add(ByteBuffer.wrap(buffer));
        int size = txBuffer.size();
        return (size >= 1);
    }

    @Override
    public void pushTxBufferByteArrayList(byte[] buffer) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        _Locker.lock();
        for (int i = 0; i < buffer.length/27; i++) {
            byte[] tmp = new byte[27];
            byteBuffer.get(tmp);
            txBufferByteArray.add(tmp);
        }
        int size  = txBufferByteArray.size();
        _Locker.unlock();
        clearTXBuffer();
    }

    @Override
    public int getTxBufferCount() {
        return txBuffer.size();
    }



    @Override
    public ArrayList<byte[]> getTxBuffer() {
        if (txBuffer.size() >= 1) {
            _Locker.lock();
            ByteBuffer tmp = txBuffer.get(0);
            txBuffer.remove(0);
            ArrayList arrayList = new ArrayList<byte[]>();
            for (int i = 0; i < 4; i++) {
                byte[] tmpArray = new byte[27];
                tmp.get(tmpArray);
                arrayList.add(tmpArray);
            }
            _Locker.unlock();
            return arrayList;
        }
        return null;
    }

    @Override
    public byte[] getTxBufferByteArrayList() {
        if (txBufferByteArray.size() >= 1) {
            _Locker.lock();
            byte[] tmp = txBufferByteArray.get(0);
            txBufferByteArray.remove(0);
            _Locker.unlock();
            return tmp;
        }
        return null;
    }

    @Override
    public ArrayList<byte[]> getTxBufferRemaining() {
        int frames = txBuffer.size();

        ArrayList arrayList = new ArrayList<byte[]>();
        if (frames >= 1) {
            int size = 108 * frames;
            ByteBuffer byteBuffer = ByteBuffer.allocate(size);
            _Locker.lock();
            for (int i = 0; i < frames; i++) {
                ByteBuffer tmp = txBuffer.get(0);
                txBuffer.remove(0);
                byteBuffer.put(tmp);
            }

            byteBuffer.rewind();
            for (int i = 0; i < size / 27; i++) {
                byte[] tmp = new byte[27];
                byteBuffer.get(tmp);
                arrayList.add(tmp);
            }
            _Locker.unlock();
        }
        return arrayList;
    }

    @Override
    public ArrayList<byte[]> getTxBufferByteArrayListRemaining() {

        int frames = txBufferByteArray.size();
        ArrayList arrayList = new ArrayList<byte[]>();
        if (frames >= 1) {
            _Locker.lock();
            for (int i = 0; i < frames; i++) {
                byte[] tmp = txBufferByteArray.get(0);
                txBufferByteArray.remove(0);
                arrayList.add(tmp);
            }
            _Locker.unlock();
        }
        return arrayList;
    }


    /**
     * Timestamps taken before and after each send. run() and endTX use them to pace sending and to
     * size the tail wait when the key is released.
     */
    Date _LastSendTime = new Date();
    Date _NowSendTime = new Date();
    int frameCount = 0;
    int pushambecount = 0;

    /**
     * Set back to true by startTX, so that only the first empty wait of a transmission resets
     * _NowSendTime.
     */
    boolean emptyBufferSetTime = true;

    @Override
    public void run() {
        while(serviceStateManager.GetCurrectStatue() != RFinder_Statue_Close){
            while (_Connected && serviceStateManager.GetCurrectStatue() != RFinder_Statue_Close) {
                    if (_CaptureVoice) {
                        //If buffer is empty then store current time to be used as baseline after buffer
                        //is filled and then use the delay method to slow down TX

                        byte[] txBufferByteArrayList = getTxBufferByteArrayList();
                        if (txBufferByteArrayList == null) {
                            //set time when buffer has 0 frames
                            if(emptyBufferSetTime) {_NowSendTime = new Date(); }
                            AMBETransition = true;
                            try {
                                Thread.sleep(5);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                            AMBETransition = false;
                            // With no frame queued, the loop sleeps 5 ms and polls again instead
                            // of blocking.
                            continue;
                        }
                        if (txBufferByteArrayList != null) {
                            emptyBufferSetTime = false;
                            _LastSendTime = new Date();
                            // This value is _NowSendTime minus the time just read. It is zero or
                            // negative whenever the clock has moved forward since the last send,
                            // and only zero or above leads to a sleep.
                            long num = (long) 0- (_LastSendTime.getTime() - _NowSendTime.getTime());
                            if (num >= 0) {
                                try {
                                    Thread.sleep(num);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            rewind.sendVoice(txBufferByteArrayList);
                            _NowSendTime = new Date();
                        }
                    }
            }
        }
    }




    private void startTxTest() throws RemoteException {
        if(myIntercomManager != null ) {
            int currStatus = myIntercomManager.getPowerStatus();
            if(currStatus == 0)
            {
                Toast.makeText(getApplicationContext(),"Turn radio on to perform ambe playabck test",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Builds a capture thread with this service as its queue. It does nothing if the intercom
        // reports power status 0. Declared throws come from the getPowerStatus remote call.
        audioCapture = new AudioCaptureThread(this);
    }

    private void endTxTest() throws RemoteException {
        if (myIntercomManager != null) {
            int currStatus = myIntercomManager.getPowerStatus();
            if(currStatus == 0 )
            {
                return;
            }
        }
        // audioCapture must already have been set by startTxTest, unless the radio is off, in
        // which case this returns early.
        audioCapture.stop();
    }

    private void OnConnected() {
        Log.d("Service", " OnConnected Method Called");
        _Connected = true;
        // The send thread is created only once. Later reconnects reuse it, because run() keeps
        // looping until Close.
        if (_RecordThread == null) {
            _RecordThread = new Thread(this);
            _RecordThread.start();
        }

        serviceStateManager.ResetStatue(RFinder_Statue_IDLE, null);
        clearRXBuffer();
    }

    /**
     * Stops the send loop and resets the RX and TX flags. setTxRxSuppress(0) is sent to the
     * intercom between two 100 ms pauses, and this part expects myIntercomManager to be bound.
     */
    private void OnDisconnect() {
        _Connected = false;
        playbackThread=null;
        _CanBeTX = true;
        hadFirstRx = false;
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            myIntercomManager.setTxRxSuppress(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * _callGroupID and _dmrCallerID are unboxed here, so both must be set. POCReceiver only calls
     * this once both are non-null. Call info is sent before capture starts, and emptyBufferSetTime
     * is re-armed so run() resets its pacing base on the first empty poll.
     */
    private void startTX() {
        if (_CanBeTX) {
            serviceStateManager.ResetStatue(RFinder_Statue_TXOn, null);
            int groupID = _callGroupID;
            int callerID = _dmrCallerID;
            rewind.sendCallInfo(callerID, groupID);

            emptyBufferSetTime = true;
            _CaptureVoice = true;
            recordThread = new RecordVoiceThread(this);
        }
    }

    /**
     * Stops capture, then waits out what is left of a 400 ms window measured by the last send's
     * duration. For example, if the last send took 10 ms, the wait is 390 ms. It then sends every
     * frame still queued and only after that reports IDLE.
     */
    private void endTX() {
        if (recordThread != null) {
            recordThread.stop();
        }
        _CaptureVoice = false;

        long num = (long) 400 - (_NowSendTime.getTime() - _LastSendTime.getTime());
        //determine the amount of pause time left in incoming buffer
        if (num > 0) {
            try {
                Thread.sleep(num);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        //send the frames still left in the tx buffer
        for (byte[] frame : getTxBufferByteArrayListRemaining()){
        _LastSendTime = new Date();
        long num2 = _LastSendTime.getTime() - _NowSendTime.getTime();
        if (num2 >= 0) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        rewind.sendVoice(frame);
        _NowSendTime = new Date();

        clearTXBuffer();
        }

        // IDLE is reported only after the flush. The IDLE handling below interrupts and drops
        // recordThread and also resets count.
        serviceStateManager.ResetStatue(RFinder_Statue_IDLE, null); // state changes only after the buffer is sent
        count = 0 ;
    }

    /**
     * Ends reception from PTT-down or from the RX timer. The IDLE state it sets triggers the
     * executor shutdown and buffer clear in OnStateChannged.
     */
    public void RXend() {
        serviceStateManager.ResetStatue(RFinder_Statue_IDLE, null);
        _CanBeTX = true;
    }


    @Override
    public void OnStateChannged(Object source, StatueConst state, HashMap<String, String> callInfo) {

        switch (state) {
            case RFinder_Statue_Stated:


                break;
            case RFinder_Statue_Initial:
                hadFirstRx = false;

                break;
            case RFinder_Statue_Connecting:
                Log.d("Service", "RewindTool - Main Service recognized State Connecting");
                if (callInfo != null) {
                    String groupID = callInfo.get("GroupID");
                    String callerID = callInfo.get("CallerID");
                    // Integer.parseInt throws NumberFormatException on a missing or non-numeric
                    // value. Here callInfo only needs to be non-null.
                    _callGroupID = Integer.parseInt(groupID);
                    _dmrCallerID = Integer.parseInt(callerID);
                    hadFirstRx = false;
                }
                break;
            case RFinder_Statue_Connected:
                Log.d("MainService", "RewindTool -Main Service recognized State Connected");
                OnConnected();
                hadFirstRx = false;
                break;
            case RFinder_Statue_Roam:
                Log.d("MainService", "RewindTool -Main Service recognized State Roam");
                hadFirstRx = false;
                break;
            case RFinder_Statue_Disconnect: {
                if(playbackThread!= null)playbackThread.stop();
                if (rxExecutor!= null ) rxExecutor.shutdownNow();
                hadFirstRx = false;
                OnDisconnect();
                break;
            }
            case RFinder_Statue_Close:
                hadFirstRx = false;
                break;
            // Interrupts the capture thread instead of calling its stop. shutdownNow interrupts
            // the running playback task.
            case RFinder_Statue_IDLE: {
                _CanBeTX = true;
                hadFirstRx = false;
                count = 0 ;
                if (rxExecutor!= null) {
                    rxExecutor.shutdownNow();}

                clearRXBuffer();
                playbackThread = null;
                if (recordThread != null) {
                    recordThread.thread.interrupt();
                    recordThread = null;
                }

            }
            break;
            case RFinder_Statue_TXOn:
                hadFirstRx = false;

                break;
            case RFinder_Statue_RXOn:
                _CanBeTX = false;
                hadFirstRx = true;
                break;
            default: {
            }
            break;
        }

    }


    @Override
    public void OnCallInfoChannged(Object source, HashMap<String, String> callInfo, String action) {
        if (callInfo==null) return;
        String groupID = callInfo.get("GroupID");
        String groupRX = callInfo.get("GroupRX");
        String callerID = callInfo.get("CallerID");
        String lastHeard = callInfo.get("LastHeard");
        String loginHost = callInfo.get("LoginHost");
        String loginPW = callInfo.get("LoginPW");
        if (groupID != null) {
            _callGroupID = Integer.parseInt(groupID);
        }
        if (groupRX != null) {
            _lastHeardGroup = Integer.parseInt(groupRX);
        }
        if (callerID != null) {
            _dmrCallerID = Integer.parseInt(callerID);
        }
        if (lastHeard != null) {
            _lastHeardID = Integer.parseInt(lastHeard);
        }
        if (loginHost != null) {
            _loginHost = loginHost;
        }
        if (loginPW != null) {
            _loginPW = loginPW;
        }
    }

    /**
     * Receive watchdog: once 180 ms or more pass without audioReceived, it marks itself timed out,
     * cancels and calls RXend. This requires scheduling on a Timer at a period shorter than 180 ms
     * for prompt detection.
     */
    public class RxTimerTask extends TimerTask {
        long time;
        int callerID;
        boolean timedOut = false;

        public RxTimerTask(int callerID) {
            this.callerID = callerID;
            time = System.currentTimeMillis();
        }

        @Override
        public void run() {
            if (System.currentTimeMillis() - time >= 180) {
                timedOut = true;
                this.cancel();
                RXend();
            }
        }

        public void audioReceived() {
            time = System.currentTimeMillis();
        }

        public boolean hasTimedOut() {
            return timedOut;
        }

        public int getCaller() {
            return callerID;
        }
    }

    public class POCReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int EventReceiverID =-1;
            switch (action){
                case "com.runbo.poc.key.down":
                    EventReceiverID = 2;
                    break ;
                case "com.android.ptt.key.down":
                    EventReceiverID = 0;
                    break;
                case "com.android.ptt.key.up":
                    EventReceiverID = 1;
                    break;
                case "com.runbo.poc.key.up":
                    EventReceiverID = 3;
            }

            switch (EventReceiverID) {
                case 0:
                    Log.d("POC", "PTT DOWN detected");
                    StatueConst state = serviceStateManager.GetCurrectStatue();
                    // Pressing PTT while receiving ends reception instead of transmitting. A
                    // reject tone plays unless radioSilent is non-zero, with
                    // ListResults.rejectTone preferred over R.raw.inhibit.
                    if(state == RFinder_Statue_RXOn) {
                        Log.d("POC", "End TX");
                        RXend();

                            if(ListResults.radioSilent == 0) {
                                MediaPlayer player;
                                if(ListResults.rejectTone != null) {
                                    player = MediaPlayer.create(RFinderApplication.getAppContext(), ListResults.rejectTone);
                                    }
                                    else {
                                    player = MediaPlayer.create(RFinderApplication.getAppContext(), R.raw.inhibit);
                                    Log.d("Tones", "Inhibit tone 1");
                                }
                                player.start();
                            }
                    }
                    else if (state == RFinder_Statue_IDLE && _callGroupID != null && _dmrCallerID != null) {
                        startTX();
                    }
                    break;
                case 1:
                    Log.d("POC", "PTT Up detected");
                    state = serviceStateManager.GetCurrectStatue();
                    // endTX runs only in TXOn, so a release after a rejected press does not try to
                    // flush. hook() is called on every release.
                    if (state == RFinder_Statue_TXOn) {
                        endTX();
                    }
                    rewind.hook();
                    break;
                case 2:
                    Log.d("POC", "Poc DOWN detected");
                    state = serviceStateManager.GetCurrectStatue();
                    break;
                case 3:
                    Log.d("POC", "POC Up detected");
                    state = serviceStateManager.GetCurrectStatue();
            }
        }

    }

    private RewindListener showRewindRequest = new RewindListener() {
        @Override
        public void onRequestReceived(int type) {

            Log.v("RewindTool - AMBE", "Recieved Type = " + type);

            // Only the challenge event has an effect here: it sets ListResults.RewindChallenge to
            // 1. Keep-alive and terminator are only logged.
            switch (type) {

                case Rewind.REWIND_TYPE_KEEP_ALIVE: // keep alive
                    Log.v("RewindTool - AMBE", "Main Service - KEEP_ALIVE Received");
                    break;

                case Rewind.REWIND_TYPE_DMR_TERMINATOR: // terminator
                    Log.v("RewindTool - AMBE","Main Service - Terminator Received");
                    break;

                case Rewind.REWIND_TYPE_CHALLENGE: // challenge
                    Log.v("RewindTool - AMBE", "CHALLENGE Main Service ");
                    ListResults.RewindChallenge = 1;
                    break;
            }

        }

        @Override
        public void onRequestReceived(int type, CallInfo callInfo) {

            int GROUP_TX = 0;
            int CallerID = 0;

            switch (type) {
                // Records the source and target of an incoming call and broadcasts them as
                // LastHeard and GroupRX. OnCallInfoChannged then writes the same values back into
                // the fields.
                case Rewind.REWIND_TYPE_DMR_VOICE_HEADER: // rx start
                    GROUP_TX = callInfo.targetID;
                    CallerID = callInfo.sourceID;

                    HashMap<String, String> info = new HashMap<>();
                    info.put("LastHeard", Integer.toString(CallerID));
                    info.put("GroupRX", Integer.toString(GROUP_TX));
                    _lastHeardID = CallerID;
                    _lastHeardGroup = GROUP_TX;
                    callInfoManager.UpdateCallInfo(info, "ROIP_BM_LAST_HEARD");
                    break;
            }
        }

        @Override
        public void onRequestReceived(int type, byte[] bytes) {

            // challenge
            if (type == Rewind.REWIND_TYPE_CHALLENGE) {
                 Log.w("RewindTool - AMBE", "Main Service - REWIND_TYPE_CHALLENGE Received Main Service");
            }

            // rx start
            if (type == Rewind.REWIND_TYPE_DMR_VOICE_HEADER) {
                Log.w("RewindTool - AMBE","Rewind RX Start Attempt...");
                if(serviceStateManager.GetCurrectStatue() == RFinder_Statue_IDLE){
                    Log.w("RewindTool - AMBE","RX Start from IDLE state...");
                    clearRXBuffer();
                    rxExecutor = Executors.newSingleThreadExecutor();
                    serviceStateManager.ResetStatue(RFinder_Statue_RXOn,null);
                    playbackThread = new PlaybackThread(MainService.this);
                    rxExecutor.submit(playbackThread);
                }
                else{
                    if(serviceStateManager.GetCurrectStatue() == RFinder_Statue_RXOn) {
                        Log.w("RewindTool - AMBE","RX scheduled to begin but is already in RXOn state");
                        try {
                        rxExecutor.submit(
                                new Callable<String>() {
                                    @Override
                                    public String call() {
                                        Log.w("RewindTool - AMBE","ExecutorService thread Waiting for previous RX to finish playing before starting new one");
                                        while (serviceStateManager.GetCurrectStatue() == RFinder_Statue_RXOn) {
                                        }
                                        Log.w("RewindTool - AMBE","ExecutorService Thread Playback task finished, state back into IDLE state");
                                        return("done-IDLE");
                                    }
                                }
                        );}catch (Exception e){Log.d("RewindTool - AMBE","MainService Error rxExecutor =" + e); }
                        rxExecutor.submit(
                                new Callable<String>() {
                                    @Override
                                    public String call() {
                                        Log.w("RewindTool - AMBE","ExecutorService task setting state to RXOn before submitting new Playback task");
                                        serviceStateManager.ResetStatue(RFinder_Statue_RXOn,null);
                                        return("done-RXOn");
                                    }
                                }
                        );
                        // This clear runs at once on the callback thread, not after the queued
                        // wait, so it also empties frames the current playback has not yet read.
                        clearRXBuffer();
                        playbackThread = new PlaybackThread(MainService.this);
                        rxExecutor.submit(playbackThread);
                    }
                    else{
                        Log.w("RewindTool - AMBE","RX could not begin because state was not IDLE - in: "+serviceStateManager.GetCurrectStatue().toString());
                    }
                }
            }

            // voice
            if (type == Rewind.REWIND_TYPE_DMR_AUDIO_FRAME) {
                // Audio is queued only in RXOn. In IDLE, a frame that arrives before any header
                // starts reception itself, once per call, with hadFirstRx guarding against a
                // second start. The frame is pushed before playback is created so it is not lost.
                if (bytes != null) {
                    if (serviceStateManager.GetCurrectStatue() == RFinder_Statue_RXOn) {
                        pushRXBuffer(bytes);
                    } else {
                        Log.d("RewindTool - AMBE", "no RX state...\nLoginTracker = " + loginTracker + "\nhadFirstRX = " + hadFirstRx);
                        if ((serviceStateManager.GetCurrectStatue() == RFinder_Statue_IDLE) && (!hadFirstRx) ) {
                            Log.w("RewindTool - AMBE","***************************RX Start from IDLE state...under special conditions");
                            try{
                                // Wrapped in a try because rxExecutor may still be null when no
                                // header has been seen yet.
                                rxExecutor.shutdown();
                            }catch (Exception e){};
                            hadFirstRx = true;
                            pushRXBuffer(bytes);
                            rxExecutor = Executors.newSingleThreadExecutor();
                            serviceStateManager.ResetStatue(RFinder_Statue_RXOn,null);
                            playbackThread = new PlaybackThread(MainService.this);
                            rxExecutor.submit(playbackThread);
                        }
                    }
                } else {
                    Log.w("RewindTool - AMBE", "byte[] payload null");
                }
            }

            // rx end
            if (type == Rewind.REWIND_TYPE_DMR_TERMINATOR) {
                Log.w("RewindTool - AMBE","Rewind RX End = " + PlaybackThread.buffercount);
                hadFirstRx = false;
                if(playbackThread!= null)playbackThread.stop();
            }

        }
    };

    private RecordListener showRecord = new RecordListener() {
        // Sends each recorded buffer straight to the network through the shared Rewind instance.
        @Override
        public void onRecordReceived(byte[] sounds) {
            rewind.sendVoice(sounds);
        }
    };

    /**
     * Static, so it outlives the binding. It is set when the AIDLService connection arrives and is
     * checked for null before most remote calls.
     */
    public static IMyIntercomManager myIntercomManager = null;
    private boolean mBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Once bound, the AMBE data mode is requested at once through setMode.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myIntercomManager = IMyIntercomManager.Stub.asInterface(service);
            mBound = true;
            setMode();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { mBound = false;}
    };

    static Rewind rewind;
    AudioManager audioManager;
    ListResults listResults;

    private void attemptToBindService() {
        // BIND_AUTO_CREATE starts AIDLService if it is not already running. The result arrives
        // later in mServiceConnection.
        Intent intent = new Intent();
        intent.setClass(this, AIDLService.class);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

}
