package com.tallara.android.rfinder.roip;

/**
 * Java Native Interface Class for intercomes
 */

public class RoipJni {

    public native int intMethod(int n);

    static {
        // Runs when the class first loads. Throws UnsatisfiedLinkError if libRoipJni.so cannot be
        // found.
        System.loadLibrary("RoipJni");
    }
}
