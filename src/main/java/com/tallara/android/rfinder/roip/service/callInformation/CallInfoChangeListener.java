/*
 * Callback for a changed call-information map and the action string sent with the update.
 */
package com.tallara.android.rfinder.roip.service.callInformation;

import java.util.HashMap;

public interface CallInfoChangeListener {
	public void OnCallInfoChannged(Object sender, HashMap<String, String> CallInfo, String action);
}
