/*
 * Android bound service that lets clients drive an intercom over AIDL. Each binder method logs its
 * call and hands it to one Intercom instance held in a static field taken from the application
 * class, returning that object's result where there is one. Binding sets the AMBE mode to 0 before
 * the binder is handed out.
 */
package com.tallara.android.rfinder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.android.walkietalkie.IntercomNative.Intercom;
import com.tallara.android.rfinder.RFinderApplication;
import com.tallara.android.rfinder.aidl.IMyIntercomManager;
import com.tallara.android.rfinder.aidl.ReadAMBEData;
import com.tallara.android.rfinder.aidl.WriteAMBEData;

public class AIDLService extends Service {
	/**
	 * Copied once when the class is loaded, so a later reassignment of the application's field is
	 * not seen here.
	 */
	public static Intercom mIntercom = RFinderApplication.mIntercom;	
	public final String TAG = this.getClass().getSimpleName();
	PowerManager.WakeLock wakeLock1 = null;
	
	// Binder that forwards each remote call to the shared intercom instance
	private final IMyIntercomManager.Stub myIntercomManager = new IMyIntercomManager.Stub() {

		// Calls from other processes arrive on binder threads, so these methods may run at the
		// same time against the shared intercom.
		@Override
		public int getPowerStatus() throws RemoteException {
			Log.i("AIDL", "getPowerStatus");
			return mIntercom.getPowerStatus();
		}

		@Override
		public void intercomPowerOn() throws RemoteException {
			Log.i("AIDL", "intercomPowerOn");
			mIntercom.intercomPowerOn();
		}

		@Override
		public void confirmModuleVersion(int module_version)
				throws RemoteException {
			Log.i("AIDL", "confirmModuleVersion module_version:" + module_version);
			mIntercom.confirmModuleVersion(module_version);
		}

		@Override
		public void setAMBEDateMode(int ambe_mode) throws RemoteException {
			Log.i("AIDL", "setAMBEDateMode ambe_mode:" + ambe_mode);
			mIntercom.setAMBEDateMode(ambe_mode);
		}

		@Override
		public int setTxRxSuppress(int type) throws RemoteException {
			Log.i("AIDL", "setTxRxSuppress type:" + type);
			return mIntercom.setTxRxSuppress(type);
		}

		// The argument and the int result pass through unchanged; their meaning is left to
		// Intercom.
		@Override
		public int readAMBEData(ReadAMBEData read_data) throws RemoteException {
			Log.i("AIDL", "readAMBEData ");
			return mIntercom.readAMBEData(read_data);
		}

		@Override
		public void writeAMBEData(WriteAMBEData write_data)
				throws RemoteException {
			Log.i("AIDL", "writeAMBEData");
			mIntercom.writeAMBEData(write_data);
		}
    };
	
	public AIDLService() {
	    super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("AIDL", "onCreate");
	}
	
	@Override
	public void onDestroy() {
		Log.i("AIDL", "onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("AIDL", String.format("on bind,intent = %s", intent.toString()));
		// Android normally calls onBind once per distinct intent and reuses the returned binder,
		// so later clients binding with an equal intent skip this reset.
		mIntercom.setAMBEDateMode(0);
		return myIntercomManager;
	}

}
