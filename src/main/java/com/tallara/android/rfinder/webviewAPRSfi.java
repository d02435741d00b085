package com.tallara.android.rfinder;

/**
 * The APRS.fi page of the "callsign" extra (callsign-SSID), opened from the network-user lists.
 */
public class webviewAPRSfi extends webviewQRZRN {

    @Override
    protected int pageTemplate() {
        return R.string.template_aprsfi_page;
    }
}
