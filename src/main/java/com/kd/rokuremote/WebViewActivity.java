/*
 * Opens the address passed in the "url" intent extra in a WebView with JavaScript enabled. Any
 * exception during that setup is only logged, leaving the WebView without a loaded page.
 */
package com.kd.rokuremote;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class WebViewActivity extends BaseActivity {
    WebView webView;
    private static final String TAG = "WebViewActivityTAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.main);
        try {
        String url = getIntent().getStringExtra("url");

            webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);

        }catch (Exception e){
            Log.e(TAG, "WebView:<---Exception--->"+e.getMessage());
        }
    }
}
