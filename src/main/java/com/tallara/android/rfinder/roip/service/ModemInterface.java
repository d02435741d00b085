/*
 * Wraps calls to the intercom manager held in MainService, catching and printing any exception so
 * that callers get a default result instead of an error. A lock serialises the mode change and the
 * AMBE reads and writes, so none of them overlaps another. Each read or write that does not throw
 * records the current time in lastdatatime.
 */
package com.tallara.android.rfinder.roip.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.tallara.android.rfinder.aidl.ReadAMBEData;
import com.tallara.android.rfinder.aidl.WriteAMBEData;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Methods to interact with the attached modem.
 */
public class ModemInterface {

    // last time we successfully received/sent a packet
    private long lastdatatime;
    /**
     * Shared by setAMBEDateMode, readAMBEData and writeAMBEData; each of them releases it in
     * finally, even when the manager call throws.
     */
    private ReentrantLock mutex;


    public ModemInterface() {
        lastdatatime = 0;
        mutex = new ReentrantLock();
    }

    /**
     * Gets the current time.
     * @return The current time.
     */
    private long getTime() {
        return System.currentTimeMillis();
    }

    private void updateLastTime(){
        lastdatatime = getTime();
    }

    public int getPowerStatus() throws RemoteException {
        // Stays -1 when the manager call throws, so failure is reported as -1 rather than as an
        // exception.
        int status = -1;
        try
        {
            status = MainService.myIntercomManager.getPowerStatus();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return status;
    }

    public void intercomPowerOn() throws RemoteException {
        try
        {
            MainService.myIntercomManager.intercomPowerOn();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public void confirmModuleVersion(int ver) throws RemoteException {
        try {
            MainService.myIntercomManager.confirmModuleVersion(ver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void setAMBEDateMode(int mode) throws RemoteException {
        try {
            mutex.lock();
            MainService.myIntercomManager.setAMBEDateMode(mode);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Returns 0 whether or not the manager call succeeded.
     */
    public int setTxRxSuppress(int mode) throws RemoteException {
        try {
            MainService.myIntercomManager.setTxRxSuppress(mode);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    public int readAMBEData(ReadAMBEData data) throws RemoteException {
        // Stays 0 if the read throws, and updateLastTime is then skipped, so lastdatatime keeps
        // its previous value.
        int ret = 0;
        try {
            mutex.lock();
            ret = MainService.myIntercomManager.readAMBEData(data);
            updateLastTime();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mutex.unlock();
        }
        return ret;
    }

    public void writeAMBEData(WriteAMBEData data) throws RemoteException {
            try {
                mutex.lock();
                // The timestamp is taken only after the write returns, so a failed write leaves
                // lastdatatime unchanged.
                MainService.myIntercomManager.writeAMBEData(data);
                updateLastTime();
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                mutex.unlock();
            }
    }


    /**
     * Always returns null; this class supplies no binder of its own.
     */
    public IBinder asBinder() {
        return null;
    }

}
