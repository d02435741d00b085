/*
 * Holds a PopupWindow; showing has no body here, and dismissPopup calls dismiss on the stored
 * window.
 */
package com.tallara.android.rfinder.roip;

import android.view.View;
import android.widget.PopupWindow;

public class LoginTimeoutPopup {

    PopupWindow popupWindow;

    public void showPopupWindow(View view, int gravity) {


    }

    public void dismissPopup(){
        popupWindow.dismiss();
    }
}
