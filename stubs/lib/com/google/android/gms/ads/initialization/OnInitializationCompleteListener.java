// Stand-in for the Google Mobile Ads SDK (not served here). There is no ad server: every load fails
// with a no-fill error on the main thread.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
