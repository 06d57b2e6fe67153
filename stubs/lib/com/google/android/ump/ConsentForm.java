// Stand-in for the User Messaging Platform (not served here). No consent is required here: the
// update succeeds, no form shows, the listeners hear null and ads may be requested.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
