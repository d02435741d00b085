package com.tallara.android.rfinder;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The QRZ page of the "callsign" extra, opened from the network-user lists. Every caller starts
 * it a second time with no extras; that start has no page to show and closes at once, leaving the
 * first one on screen.
 */
public class webviewQRZRN extends AppCompatActivity {

    // the page's address, with the callsign as its argument
    protected int pageTemplate() {
        return R.string.template_qrz_page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String callsign = getIntent().getStringExtra("callsign");
        if (callsign == null) {
            finish();
            return;
        }
        setTitle(callsign);
        setContentView(R.layout.webview);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // links on the page open in this view
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(pageTemplate(), Uri.encode(callsign)));
    }
}
