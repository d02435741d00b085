/*
 * Holds the latest call details as strings in one shared map and passes each change to registered
 * listeners on its own background thread. UpdateCallInfo merges the supplied keys into the map,
 * stores the action, sets a pending flag and wakes the thread. The thread waits for that flag,
 * pauses 20 ms, then hands the same map and action to every listener. A CLOSE update with no map
 * sets the map to null, after which updates are refused and GetCurrentCallInfo returns null.
 */
package com.tallara.android.rfinder.roip.service.callInformation;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CallInfoManager implements Runnable
{
    private static CallInfoManager _Instance;

    private Integer _CallGroupID = null;
    private Integer _UserDMRID = null;
    private String _LoginDest = null;
    private String _LoginPW = null;
    private Integer _LastHeard = null;
    private Integer _LastRxGroup = null;
    private HashMap<String,String> _CallInfo = new HashMap<String, String>();
    String _action = "TEST";

    private Lock _Locker = new ReentrantLock();
    private List<CallInfoChangeListener> _ListenerList = null;

    private Thread _CallbackThread = null;
    private Object _NotifyLocker = new Object();
    /** Set by an update, taken by the callback thread: an update it was not waiting for is kept. */
    private boolean _Pending = false;

    /**
     * Lazily creates the single instance; creating it also starts the callback thread.
     */
    public static CallInfoManager GetInstance() {
        if (_Instance == null) {
            _Instance = new CallInfoManager();
        }
        return _Instance;
    }

    private CallInfoManager()
    {
        // a copy-on-write list: the callback thread walks a snapshot while listeners are added or
        // removed from other threads
        _ListenerList = new CopyOnWriteArrayList<CallInfoChangeListener>();

        _CallbackThread = new Thread(this);
        _CallbackThread.start();
    }

    /**
     * Returns true only when newCallInfo is non-null and the map still exists. Only GroupID,
     * CallerID, LastHeard and GroupRX are read, and keys missing from newCallInfo keep their
     * earlier values. Each value that is present must parse as a decimal int, because
     * Integer.parseInt is applied to it. Example: {GroupID:"91"} followed by {CallerID:"1234"}
     * leaves both keys in the map.
     */
    public boolean UpdateCallInfo( HashMap<String,String> newCallInfo, String action) {

        if (_CallInfo == null) {
            return false;
        }

        boolean ret = false;
        String desGroupID = null;
        String desPeerID = null;
        String desLastHeard = null;
        String desGroupRX = null;

        _Locker.lock();
        if (newCallInfo != null) {
            ret = true;
            desGroupID = newCallInfo.get("GroupID");
            desPeerID = newCallInfo.get("CallerID");
            desLastHeard = newCallInfo.get("LastHeard");
            desGroupRX = newCallInfo.get("GroupRX");
        }
        _Locker.unlock();
        Log.i("CallInfoManager", "CallInfo Data Change?" + Boolean.toString(ret));
        // With a null newCallInfo, only action CLOSE has an effect: it drops the map, so every
        // later update returns false at the first check.
        if (ret == true) {
            if (desGroupID != null) {
                _CallGroupID = Integer.parseInt(desGroupID);
                _CallInfo.put("GroupID", desGroupID);
            }
            if (desPeerID != null) {
                _UserDMRID = Integer.parseInt(desPeerID);
                _CallInfo.put("CallerID", desPeerID);
            }
            if (desLastHeard != null) {
                _LastHeard = Integer.parseInt(desLastHeard);
                _CallInfo.put("LastHeard", desLastHeard);
            }
            if (desGroupRX != null) {
                _LastRxGroup = Integer.parseInt(desGroupRX);
                _CallInfo.put("GroupRX", desGroupRX);
            }

            _action = action;
            // call out thread.
            synchronized (_NotifyLocker) {
                Log.i("CallInfoManager", "Resume Callback Thread");
                // An update made while the thread sleeps or runs the listeners stays pending for
                // its next pass. Listeners see the map and action as they are about 20 ms later, so
                // close updates can arrive as one callback.
                _Pending = true;
                _NotifyLocker.notify();
            }
        }
        else if ("CLOSE".equals(action))
            _CallInfo = null;

        return ret;
    }

    public void RemoveEventListen(CallInfoChangeListener evt) {
        if (_ListenerList.indexOf(evt) != -1) {
            _ListenerList.remove(evt);
        }
    }

    /**
     * indexOf compares with equals, so a listener equal to one already registered is not added
     * again.
     */
    public void AddEventListen(CallInfoChangeListener evt) {
        if (_ListenerList.indexOf(evt) == -1) {
            _ListenerList.add(evt);
        }
    }

    /**
     * Returns the live map that updates write into and that listeners receive, not a copy. It is
     * null after a CLOSE.
     */
    public HashMap<String, String> GetCurrentCallInfo() {
        return _CallInfo;
    }

    /**
     * Starts after a 20 ms delay and runs one listener pass for each pending flag it consumes,
     * passing a null sender, the shared map and the latest action.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(20);

            // The loop test is reached only after a listener pass, so a null map stops the thread
            // once the current pass finishes.
            while (_CallInfo != null ) {
                synchronized (_NotifyLocker) {
                    Log.i("CallInfoManager", "I am thread, waiting");
                    while (!_Pending)
                        _NotifyLocker.wait();
                    _Pending = false;
                    Log.i("CallInfoManager", "I am thread and Resume,working");
                }

                Thread.sleep(20);

                Log.i("CallInfoManager", "Callback Object Count:"+_ListenerList.size());
                for (CallInfoChangeListener evt : _ListenerList) {
                    evt.OnCallInfoChannged(null, _CallInfo, _action);
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
