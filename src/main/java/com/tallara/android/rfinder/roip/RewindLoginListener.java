/*
 * Single callback reporting whether a login attempt succeeded.
 */
package com.tallara.android.rfinder.roip;

public interface RewindLoginListener {

    void onLogin(boolean success);
}
