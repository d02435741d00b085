/*
 * Watches network state and internet reachability on two background scheduled executors. It
 * reports changes to an optional listener and through Handler messages: 0 when the connection is
 * lost, 1 when it returns, 2 when the network becomes metered, and -1 when pinging stops.
 * networkCheck reads Android's active network, and pingRequest tests whether ListResults.BMHost is
 * reachable; both update the shared static connected flag. startListener begins the checks and
 * stopListener ends them.
 */
package com.tallara.android.rfinder.roip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tallara.android.rfinder.ListResults;
import com.tallara.android.rfinder.roip.service.statue.ServiceStateManager;
import com.tallara.android.rfinder.roip.service.statue.StatueConst;

import java.net.InetAddress;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class used monitor internet connection status
 *
 * !!!!!!!!!!!!!!  Requires Manifest Process with following ---------------
 *<uses-permission android:name="android.permission.INTERNET" />
 *<uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" />

 *  !!!!!!!!!!!!!!!!!!                                             -----------------

 *  Polls the active WIFI/DATA network state
 *  Provide Ping connection test at 2.5 seconds
 *  Provides call backs for internet connectivity
 *  Notifies of metered network changes
 */



public class InternetConnectionManager {

    /**
     * This flag is static and shared by all instances. When it is false, recoveries are not
     * announced, and pingRequest stops after any failed ping other than the third.
     */
    private static boolean reconnectAfterDrop = true;
    private static boolean connected = true;
    /**
     * Delay between networkCheck runs in milliseconds; 200000 ms is 200 seconds.
     */
    private static int networkCheckPeriod = 200000;
    private static int internetCheckPeriod = 200000;
    /**
     * Set when a metered network is first seen. This class only sets it true, so the type change
     * is reported once.
     */
    static boolean metered;

    ConnectionState connectionState = new ConnectionState();
    private Handler extHandler;
    private Context context;
    private InternetConnectionListener internetConnectionListener;
    private static ScheduledExecutorService sesNetwork;
    private static ScheduledExecutorService sesInternet;

    public InternetConnectionManager(Context context, Handler extHandler){
        this.context = context;
        this.extHandler = extHandler;
        // Seeds connected from the current network; the listener constructor leaves the static
        // flag as it was.
        connected = isConnected();
    }

    public InternetConnectionManager(Context context, InternetConnectionListener listener){
        this.context = context;
        this.internetConnectionListener = listener;
        // no handler given: its messages are dropped, the listener hears the changes
        this.extHandler = new Handler(Looper.getMainLooper());
    }

    public static void setReconnectAfterDrop(boolean val){
        reconnectAfterDrop = val;
    }

    public static boolean getReconnectAfterDrop(){
        return reconnectAfterDrop;
    }

    Runnable networkCheck = new Runnable() {
        private ServiceStateManager serviceStateManager =  ServiceStateManager.GetInstance();

        @Override
        public void run() {

            if (isConnected()) {
                // A network alone does not count as recovery: the host must also answer a ping.
                if (!connected && connectionState.isInternetAvailable(1000)) {
                    connected = true;
                    if (reconnectAfterDrop && internetConnectionListener != null)
                        internetConnectionListener.onConnectionMade();
                    if(reconnectAfterDrop)
                        extHandler.sendEmptyMessage(1);
                }
            }  else {
                if(connected){
                    connected = false;
                    // Resets the app's service state to idle before the listeners hear of the
                    // loss.
                    serviceStateManager.ResetStatue(StatueConst.RFinder_Statue_IDLE,null);
                    if (internetConnectionListener != null)
                        internetConnectionListener.onConnectionLost();
                    extHandler.sendEmptyMessage(0);
                }
            }

            // Fires only on a change to metered; a return to unmetered is not reported.
            if (isConnectionMetered() && !metered){
                metered = true;
                if (internetConnectionListener != null)
                    internetConnectionListener.onConnectionTypeChange();
                extHandler.sendEmptyMessage(2);
            }
        }
    };

    Runnable pingRequest = new Runnable() {
        @Override
        public void run() {
            Log.d("InternetConnManager", "Starting pingRequest run()");

            // Each failure raises the shared attempts count, and a success resets it to 0.
            if (!connectionState.isInternetAvailable(500)) {

                Log.d("InternetConnManager", "No ping returned = " + connectionState.attempts);

                // Only the third consecutive failure declares the link lost and queues one extra
                // ping 500 ms later. Failures 1, 2 and from 4 on send nothing unless
                // reconnectAfterDrop is false; in that case pinging stops with message -1.
                if (connectionState.attempts == 3) {
                    Log.d("InternetConnManager", "first ping request failed");
                    connected = false;
                    if (internetConnectionListener != null)
                        internetConnectionListener.onConnectionLost();
                    extHandler.sendEmptyMessage(0);
                    sesInternet.schedule(this, 500, TimeUnit.MILLISECONDS);
                } else if (!reconnectAfterDrop) {
                    extHandler.sendEmptyMessage(-1);
                    sesInternet.shutdownNow();
                }
            } else {

                // Recovery is reported once, because later successes find connected already true.
                if (!connected) {

                    connected = true;
                    if (reconnectAfterDrop) {
                        if (internetConnectionListener != null)
                            internetConnectionListener.onConnectionMade();
                        extHandler.sendEmptyMessage(1);
                    }
                }
            }
        }
    };

    public boolean isConnected(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public boolean isConnectionMetered() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.isActiveNetworkMetered();
    }


    /**
     * The executors are static, so this cancels any earlier schedules, including another
     * instance's, before starting new ones.
     */
    public void startListener(){

        if(sesNetwork != null)
            sesNetwork.shutdownNow();
        sesNetwork = Executors.newSingleThreadScheduledExecutor();
        sesNetwork.scheduleWithFixedDelay(networkCheck, 1000, networkCheckPeriod, TimeUnit.MILLISECONDS);

        if(sesInternet != null)
            sesInternet.shutdownNow();

        // Pings every 2000 ms while disconnected and every 2500 ms while connected, each after a
        // 1000 ms start delay.
        if (!connected) {

            sesInternet = Executors.newSingleThreadScheduledExecutor();
            sesInternet.scheduleAtFixedRate(pingRequest, 1000, 2000, TimeUnit.MILLISECONDS);
        }else{
            sesInternet = Executors.newSingleThreadScheduledExecutor();
            sesInternet.scheduleAtFixedRate(pingRequest, 1000, 2500, TimeUnit.MILLISECONDS);
        }
    }

    public void stopListener(){
        if (sesNetwork != null) sesNetwork.shutdownNow();
        if(sesInternet != null) sesInternet.shutdownNow();
    }

    /**
     * Runs the reachability test and counts failures; attempts is static, so all instances share
     * it.
     */
    private static class ConnectionState extends Observable {

        boolean canMakeExtConnection = true;
        int numPingFails = 0;
        static int attempts = 0;

        public boolean isInternetAvailable(int timeOut){


            boolean connectedExternalServer = false;

            try {
                connectedExternalServer = InetAddress.getByName(ListResults.BMHost).isReachable(500);
            } catch (Exception ex ){
                ex.printStackTrace();
            }

            if (!connectedExternalServer) {
                attempts +=1;
                Log.d("InternetConnManager", "Failed ping attempt = " + attempts);
                // numPingFails grows only once attempts passes 3, so four failures in a row give
                // 1.
                if(attempts>3) numPingFails+=1;
            }
            else {
                reset();
            }

            canMakeExtConnection = connectedExternalServer;
            return connectedExternalServer;

        }

        public void reset(){
            numPingFails = 0;
            attempts = 0;
        }

    }
}
