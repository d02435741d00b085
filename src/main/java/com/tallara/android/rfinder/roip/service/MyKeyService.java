/*
 * Accessibility service that watches hardware key events and turns presses and releases of the PTT
 * key into app broadcasts. onKeyEvent reads the key code and action. Key 302 down sends the
 * pttDown action and key 302 up sends pttUp, each with a fixed data extra, while key 301 is only
 * logged. Every event is returned unconsumed.
 */
package com.tallara.android.rfinder.roip.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

public class MyKeyService extends AccessibilityService {
    protected static final String TAG = "KeyPressAccessibilityService";

    // device-specific hardware key codes
    private static final int KEYCODE_POC = 301;
    private static final int KEYCODE_PTT = 302;

    private AccessibilityServiceInfo mAccessibilityServiceInfo;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: MyKeyService isStart !");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        System.out.println("KEYCODE_onAccessibilityEvent");
        Log.i(TAG, "KEYCODE_onAccessibilityEvent");
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        Log.d(TAG, "onKeyEvent " + event);
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        
        Log.d("Service", "Key: " + keyCode + ", Action: " + action );

        // Built for every event, but broadcast only for the PTT key.
        Intent pttService = new Intent();
        
        switch (keyCode) {
        	case KEYCODE_POC:
        		
        		switch (action){
        		
        			case KeyEvent.ACTION_DOWN:
        				Log.d("ServiceKey", "POC Down");
        				break;
        				
        			case KeyEvent.ACTION_UP:
        				Log.d("ServiceKey", "POC UP");
        				break;
        				
        		}
        		
        		break;
        		
        	case KEYCODE_PTT:
        		
        		// Actions other than down and up get no broadcast.
        		switch (action){
		
	        		case KeyEvent.ACTION_DOWN:
	    				Log.d("ServiceKey", "PTT Down"); 
	    				pttService.setAction("com.tallara.android.rfinder.roip.service.pttDown");
	    				pttService.putExtra("data", "Notice me senpai!");
	    			    sendBroadcast(pttService);
	    				break;
	    				
	        		case KeyEvent.ACTION_UP:
	    				Log.d("ServiceKey", "PTT UP"); 
	    				pttService.setAction("com.tallara.android.rfinder.roip.service.pttUp");
	    				pttService.putExtra("data", "Notice me senpai!");
	    			    sendBroadcast(pttService);
	    				break;
					
        		}
        		
        		break;
        		

        	}// end switch(keyCode)

            // Returning false leaves the event unconsumed, so it is still delivered to the rest of
            // the system.
            return false;
        }
    






    @Override
    public void onInterrupt() {

    }

}
