/*
 * Singleton wrapper around the User Messaging Platform consent state. checkConsent refreshes
 * consent information and shows the consent form when one is required. Both the success and
 * failure paths end at the listener, which receives a FormError or null. canRequestAds and
 * isPrivacyOptionsRequired read the current consent information, and showPrivacyOptionsForm
 * reopens the privacy settings form.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AdsConsentManager {
    private static final String TAG="GoogleMobileAdsConsentTAG";
    public static final String  CONSENT_TEST_DEVICE_HASHED_ID = "DF80BD28F96055D92EA62039130CED4B";

    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private final ConsentInformation consentInformation;

    private static AdsConsentManager instance;

    private AdsConsentManager(Context context) {
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    /**
     * The first caller's context creates the instance and initializes PreferenceManager. Later
     * contexts are ignored.
     */
    public static AdsConsentManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdsConsentManager.class) {
                if (instance == null) {
                    instance = new AdsConsentManager(context);
                    PreferenceManager.init(context);
                }
            }
        }
        return instance;
    }

    /**
     * Reflects the consent information as of the last update, so its answer can change after
     * checkConsent completes.
     */
    public boolean canRequestAds() {
        Log.d(TAG,"canRequestAds:- "+consentInformation.canRequestAds());
        return consentInformation.canRequestAds();
    }

    /**
     * True only when the status is REQUIRED; NOT_REQUIRED and UNKNOWN both give false.
     */
    public boolean isPrivacyOptionsRequired() {
        Log.d(TAG,"isPrivacyOptionsRequired:- "+consentInformation.getPrivacyOptionsRequirementStatus());
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Marks the user as not under the age of consent. A successful update loads and shows the form
     * if needed, then calls the listener. A failed update calls the listener directly with the
     * error.
     */
    public void checkConsent(Activity activity, OnConsentGatheringCompleteListener onConsentGatheringCompleteListener) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity, onConsentGatheringCompleteListener::consentGatheringComplete),
                onConsentGatheringCompleteListener::consentGatheringComplete
        );

    }
    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
    }
}
