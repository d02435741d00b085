/*
 * Callback that receives the current state and the call-details map after a notified change.
 */
package com.tallara.android.rfinder.roip.service.statue;

import java.util.HashMap;

public interface StateChangeListener {

	public void OnStateChannged(Object sender, StatueConst newState, HashMap<String,String> CallInfo);
}
