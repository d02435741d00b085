/*
 * Holds one process-wide SingletonIntercom through a nested holder class. The instance is created
 * lazily on the first getInstance() call, and JVM class initialization makes that creation
 * thread-safe. Every caller shares the public mIntercom field.
 */
package com.tallara.android.rfinder;

import android.util.Log;

import com.android.walkietalkie.IntercomNative.Intercom;

public class SingletonIntercom {

	
	   /** Used for debugging */
    private static final String TAG = "SingletonIntercom";
    public Intercom mIntercom;
    
    private SingletonIntercom(){
    	Log.d(TAG, "SingletonItercom Instance created");
    }

    public static SingletonIntercom getInstance(){
    	Log.d(TAG, TAG + " getInstance() called");
        return SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper{
        private static final SingletonIntercom INSTANCE = new SingletonIntercom();
    }

}
