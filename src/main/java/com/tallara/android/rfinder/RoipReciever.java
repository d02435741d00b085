/*
 * A broadcast receiver whose only action, for any intent, is to log a fixed verbose message under
 * the tag "RewindTools".
 */
package com.tallara.android.rfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RoipReciever extends BroadcastReceiver
{
    public RoipReciever()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v("RewindTools", "Test");
    }
}
