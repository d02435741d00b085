/*
 * Checks by exact class name whether a service appears in the system's list of running services.
 */
package com.tallara.android.rfinder.roip.service;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils
{
	public static boolean isServiceRunning(String serviceClassName,Context context)
	{

		final ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		boolean isServiceFound = false;

		for (int i = 0; i < services.size(); i++)
		{
			// The comparison is exact and case-sensitive against the fully qualified class name,
			// so a name without its package will not match; the first match returns at once.
			if (services.get(i).service.getClassName().equals(serviceClassName))
			{
			return true;
			}
		}
		return isServiceFound;
	}
}
