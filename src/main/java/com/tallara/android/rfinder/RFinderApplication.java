/*
 * A static initializer loads both native libraries and then builds the shared Intercom, in that
 * order. onCreate stores the application Context and installs CrashHandler for uncaught exceptions
 * on every thread. getAppContext returns null until onCreate has run.
 */
package com.tallara.android.rfinder;

import android.app.Application;
import android.content.Context;

import com.android.walkietalkie.IntercomNative.Intercom;
import com.example.wwzl.pttdemo.pttjni;

/**
 * Process-wide state: the application Context for code that has none, and the one Intercom
 * shared by the services, receivers and screens. The Intercom is set up when the class loads, as
 * receivers declared in the manifest may be created before onCreate.
 */
public class RFinderApplication extends Application {

    private static Context context;

    public static Intercom mIntercom;

    static {
        // The radio libraries are loaded once per process, before anything calls the radio.
        Intercom.loadNative();
        pttjni.loadNative();
        // The Intercom is created only after both loadNative calls, so any native code it needs is
        // already loaded.
        mIntercom = new Intercom();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // uncaught exceptions are mailed as crash reports
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
    }

    public static Context getAppContext() {
        return context;
    }
}
