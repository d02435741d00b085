/*
 * Java side of a native library: loadNative loads it by name and the native methods below bind to
 * it, so loadNative must run before any of them is called.
 */
package com.example.wwzl.pttdemo;

import android.util.Log;

import java.io.FileDescriptor;

public class pttjni {

    public static void loadNative() {
        try {
            System.loadLibrary("pttJni");
            Log.d("pttjni","load pttJni ");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("pttjni","Throwable :" + e);
        }
    }
    public native String printJNI(String com);
    public native void setptt(String name);
    public native void updateptt();
    public native void openptt();
    public native void pttsend();
    public native void pttrec();
    public native void pttontf();
    public native void pttonrv();
    public native void pttspk_on();
    public native void pttspk_off();
    public native void closeptt();
    /**
     * Static, unlike the other native methods, so it needs no instance; it returns a descriptor
     * for the device at path.
     */
    public native static FileDescriptor openuart(String path, int baudrate, int flags);
}
