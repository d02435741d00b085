/*
 * Keeps the service's single connection state and a shared call-details map, and tells registered
 * listeners about accepted changes on its own background thread. ResetStatue checks the requested
 * state against the current one and switches only on an allowed transition. It then merges any
 * supplied call details into the map and wakes the thread, which sleeps 50 ms and hands every
 * listener the state and map as they are at that moment. Error is final: once it is set, every
 * ResetStatue call returns false.
 */
package com.tallara.android.rfinder.roip.service.statue;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceStateManager implements Runnable{

    // volatile: GetCurrectStatue is polled from other threads, some in loops with no pause
    private volatile StatueConst _CurrentState = StatueConst.RFinder_Statue_Stated;

    private Integer _CallGroupID = null;
    private Integer _UserDMRID = null;
    private Integer _LastHeard = null;
    private HashMap<String,String> _CallInfo = new HashMap<String, String>();

    private Lock _Locker = new ReentrantLock();
    private List<StateChangeListener> _ListenerList = null;

    private Thread _CallbackThread = null;
    private Object _NotifyLocker = new Object();

    public static ServiceStateManager GetInstance()
    {
        return BillPughSingleton.INSTANCE;
    }

    /**
     * Holder-class idiom: the JVM creates the instance, and so starts its callback thread, once,
     * on the first GetInstance call.
     */
    private static class BillPughSingleton {
        private static final ServiceStateManager INSTANCE = new ServiceStateManager();
    }

    private ServiceStateManager() {
        _CurrentState = StatueConst.RFinder_Statue_Stated;
        // a copy-on-write list: the callback thread walks a snapshot while listeners are added or
        // removed, from other threads or from inside a callback
        _ListenerList = new CopyOnWriteArrayList<StateChangeListener>();

        _CallbackThread = new Thread(this);
        _CallbackThread.start();
    }

    /**
     * Returns true when the transition is accepted, and call details are merged only then; a
     * rejected call changes neither the state nor the map. Example: from IDLE, TXOn is accepted,
     * but a second TXOn, or RXOn while in TXOn, returns false.
     */
    public boolean ResetStatue(StatueConst newState, HashMap<String,String> CallInfo) {
        boolean ret = false;

        if (_CurrentState == StatueConst.RFinder_Statue_Error)
            return ret;

        String desGroupID = null;
        String desPeerID = null;
        String desLastHeard = null;
        String desCondition = null;
        _Locker.lock();
        // accept only the allowed transitions from the current state
        switch (newState) {
            case RFinder_Statue_Stated:
                if (_CurrentState == StatueConst.RFinder_Statue_Close)
                    ret = true;
                break;
            case RFinder_Statue_Initial:
                if (_CurrentState == StatueConst.RFinder_Statue_Stated ||
                        _CurrentState == StatueConst.RFinder_Statue_Connecting )
                    ret = true;
                break;
            case RFinder_Statue_Connecting:
                if (_CurrentState == StatueConst.RFinder_Statue_Initial ||
                        _CurrentState == StatueConst.RFinder_Statue_Disconnect)
                    ret = true;
                break;
            case RFinder_Statue_Connected:
                if (_CurrentState == StatueConst.RFinder_Statue_Connecting)
                    ret = true;
                break;
            // Disconnect is accepted from every state except Error, and so are Close and Error
            // below.
            case RFinder_Statue_Disconnect:
                ret = true;
                break;
            // Accepted only from Connected, RXOn or TXOn, so an IDLE request while already IDLE
            // returns false.
            case RFinder_Statue_IDLE:
                if (_CurrentState == StatueConst.RFinder_Statue_Connected ||
                        _CurrentState == StatueConst.RFinder_Statue_RXOn ||
                        _CurrentState == StatueConst.RFinder_Statue_TXOn)
                    ret = true;
                break;
            case RFinder_Statue_TXOn:
                if (_CurrentState == StatueConst.RFinder_Statue_IDLE )
                    ret = true;
                break;
            case RFinder_Statue_RXOn:
                if (_CurrentState == StatueConst.RFinder_Statue_IDLE)
                    ret = true;
                break;
            case RFinder_Statue_Close:
                ret = true;
                break;
            case RFinder_Statue_Error:
                ret = true;
                break;
            // Roam and RoipConnecting land here, so a request for either is always refused.
            default:
                break;

        }

        if (CallInfo != null) {
            desGroupID = CallInfo.get("GroupID");
            desPeerID = CallInfo.get("CallerID");
            desLastHeard = CallInfo.get("LastHeard");
            desCondition = CallInfo.get("Condition");
        }
        // checked again and written under the lock, so two callers cannot both pass from the same
        // old state, nor leave Error
        if (_CurrentState == StatueConst.RFinder_Statue_Error)
            ret = false;
        if (ret == true)
            _CurrentState = newState;
        _Locker.unlock();
        Log.i("ServiceStateManager", "Statemachine Currect State Change?" + Boolean.toString(ret));
        if (ret == true) {
            // GroupID and CallerID must parse as decimal ints, because Integer.parseInt is applied
            // to them. Keys that are not supplied keep their earlier values in the map.
            if (desGroupID != null) {
                _CallGroupID = Integer.parseInt(desGroupID);
                _CallInfo.put("GroupID", desGroupID);
            }
            if (desPeerID != null) {
                _UserDMRID = Integer.parseInt(desPeerID);
                _CallInfo.put("CallerID", desPeerID);
            }

            // Condition is rewritten on every accepted change: when it is absent, or when there is
            // no CallInfo, it becomes "None".
            if (desCondition != null)
                _CallInfo.put("Condition", desCondition);
            else
                _CallInfo.put("Condition", "None");

            if (desLastHeard != null) {
                _CallInfo.put("LastHeard", desLastHeard);
            }
            // call out thread.
            synchronized (_NotifyLocker) {
                Log.i("ServiceStateManager", "Resume Callback Thread");
                // Listeners are called about 50 ms after the wake and read the state at that time,
                // not the newState passed here.
                _NotifyLocker.notify();
            }
        }
        return ret;
    }

    public void RemoveEventListen(StateChangeListener evt) {
        if (_ListenerList.indexOf(evt) != -1) {
            _ListenerList.remove(evt);
        }
    }

    /**
     * indexOf compares with equals, so a listener equal to a registered one is not added again.
     */
    public void AddEventListen(StateChangeListener evt) {
        if (_ListenerList.indexOf(evt) == -1) {
            _ListenerList.add(evt);
        }
    }

    public StatueConst GetCurrectStatue() {
        return _CurrentState;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(50);

            // The loop test runs after each listener pass, so the pass after a switch to Error
            // reports Error and then the thread ends.
            while (_CurrentState != StatueConst.RFinder_Statue_Error ) {
                synchronized (_NotifyLocker) {
                    Log.i("ServiceStateManager", "I am thread, waiting");
                    _NotifyLocker.wait();
                    Log.i("ServiceStateManager", "I am thread and Resume,working");
                }

                Thread.sleep(50);

                Log.i("ServiceStateManager", "Callback Object Count:"+_ListenerList.size());
                for (StateChangeListener evt : _ListenerList) {
                    evt.OnStateChannged(null, _CurrentState, _CallInfo);
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
