/*
 * Singleton that handles banner and interstitial ads and the in-app review prompt for a
 * remote-control app. The Mobile Ads SDK is initialized once on a background thread, and the first
 * interstitial is then loaded on the UI thread. At most one interstitial is cached or loading at a
 * time. After it is shown, dismissed or fails, the result is reported to the calling activity
 * through AdvertiseCallback codes and a new load starts. A press counter kept in RemoteHome
 * decides, on each key press, whether to offer the review flow, show an interstitial or just send
 * the command.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager {

    private static final String TAG="AdManagerTAG";
    private static AdManager instance;
    /**
     * Last interstitial load state: "requested", "failed" or "success". It is empty until the
     * first load is requested.
     */
    public static String adStatus="";
    private InterstitialAd mInterstitialAd;
    /**
     * Set while a load is pending, so repeated calls cannot start a second request before the
     * first one answers.
     */
    private boolean adIsLoading;
    /**
     * Counter value at which the review prompt is tried instead of the ad check.
     */
    private final int rateDialogCount=5;
    private AdView mBannerAdView;

    /**
     * Ensures that SDK initialization runs at most once for this instance.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    private AdManager() {}

    /**
     * The first call creates the instance and initializes PreferenceManager with its context.
     * Later calls ignore the context argument.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                    PreferenceManager.init(context);
                }
            }
        }
        return instance;
    }

    public void initializeMobileAdsSdk(Activity activity) {
        if (activity == null) {
            return;
        }
        // getAndSet returns the previous value, so only the first call gets past this check.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());

        // SDK initialization runs off the main thread. The interstitial load is posted back to the
        // UI thread.
        new Thread(()->{
            MobileAds.initialize(activity, initializationStatus -> Log.d(TAG, "<---AdManager onInitializationComplete--->" + initializationStatus));
            activity.runOnUiThread(() -> loadInterstitialAdvertise(activity));
        }).start();

    }

    public void showBannerAdvertise(Activity activity,AdView mBannerAdView){
        // Purchased users get a hidden banner, and no ad request is made.
        if(PreferenceManager.getBoolean("purchased")){
            mBannerAdView.setVisibility(View.GONE);
        }
        else
            initBannerAd(activity,mBannerAdView);
    }

    private void initBannerAd(Activity activity,AdView mBannerAdView) {
        AdRequest adRequest= new AdRequest.Builder().build();
        // The reference is kept so that pause, resume and destroy can act on this banner later.
        this.mBannerAdView=mBannerAdView;
        Log.i(TAG, "initBannerAd: <---BannerAd Init--->");
        this.mBannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.d(TAG, "onAdClicked:Banner Ad clicked...");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d(TAG, "onAdClosed:Banner Ad closed...");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                Log.d(TAG, "onAdFailedToLoad: Banner Ad failed to load...");
                // A failed banner is destroyed and set to GONE, so it takes no layout space.
                if (AdManager.this.mBannerAdView != null) {
                    AdManager.this.mBannerAdView.destroy();
                }
                AdManager.this.mBannerAdView.setVisibility(View.GONE);

            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.d(TAG, "onAdImpression:Banner Ad impression...");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "onAdLoaded:Banner Ad loaded...");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d(TAG, "onAdOpened: opened...");
            }
        });
        this.mBannerAdView.loadAd(adRequest);
    }

    public void pauseBannerAd(){
        if(mBannerAdView!=null)
            mBannerAdView.pause();
    }

    /**
     * The banner resumes only when the app is not purchased. Otherwise it is destroyed, which also
     * covers a purchase made while the banner was paused.
     */
    public void resumeBannerAd(){
        if(mBannerAdView!=null && !PreferenceManager.getBoolean("purchased"))
            mBannerAdView.resume();
        else
            destroyBannerAd();
    }

    public void destroyBannerAd(){
        if (mBannerAdView != null) {
            mBannerAdView.destroy();
        }
    }

    /**
     * Result codes: 1 means the ad was dismissed, 2 means it failed to show, 3 means no ad was
     * loaded.
     */
    public interface AdvertiseCallback {
        void onAdvertiseComplete(int code);
    }

    /**
     * Static, and replaced on every show request, so only the most recent activity receives
     * results.
     */
    static AdvertiseCallback advertiseCallback;

    public void showFullScreenAd(Activity activity) {
        if (activity == null) {
            return;
        }
        // The activity must implement AdvertiseCallback; otherwise this cast throws
        // ClassCastException.
        advertiseCallback=(AdvertiseCallback) activity;
        if (mInterstitialAd != null)
            fullScreenAdCallbacks(activity);
        else{
            // With no cached ad, the caller is told right away (code 3) and a load starts for the
            // next opportunity.
            advertiseCallback.onAdvertiseComplete(3);
            loadInterstitialAdvertise(activity);
        }
    }

    public void loadInterstitialAdvertise(Activity activity){
        // Does nothing while a load is pending or an ad is already cached, which keeps at most one
        // interstitial at a time.
        if(!adIsLoading && mInterstitialAd==null){
            adIsLoading = true;
            adStatus="requested";
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(activity,activity.getResources().getString(R.string.interstitial_full_screen), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // Clearing the flag lets the next call to this method retry the load.
                    mInterstitialAd = null;
                    adIsLoading = false;
                    adStatus="failed";
                    String error =
                            String.format(
                                    "domain: %s, code: %d, message: %s",
                                    loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                    Log.d(TAG, "onAdFailedToLoad: " + error);
                }

                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    mInterstitialAd = interstitialAd;
                    Log.d(TAG, "onAdLoaded:<---InterstitialAd loaded--->");
                    adStatus="success";
                    adIsLoading = false;
                }
            });
        }
    }

    /**
     * Shows the cached interstitial and attaches callbacks that clear it, log the outcome, reload
     * and notify the activity.
     */
    private void fullScreenAdCallbacks(Activity activity){
        advertiseCallback=(AdvertiseCallback) activity;
        if (mInterstitialAd != null) {
            mInterstitialAd.show(activity);
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    Log.d(TAG, "onAdClicked:<---InterstitialAd Ad--> ");
                }
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d(TAG, "onAdDismissedFullScreenContent:<---InterstitialAd Ad--> ");
                    // An interstitial can be shown only once. Clearing it lets
                    // loadInterstitialAdvertise request a new one.
                    mInterstitialAd = null;
                    FirebaseConstants.logAdvertiseShownEvent(activity,"ad_shown");
                    loadInterstitialAdvertise(activity);
                    advertiseCallback.onAdvertiseComplete(1);
                }
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    Log.d(TAG, "onAdFailedToShowFullScreenContent: <---InterstitialAd Ad-->");
                    // The failed ad is dropped so that a fresh one can load.
                    mInterstitialAd = null;
                    FirebaseConstants.logAdvertiseShownEvent(activity,"ad_failed_to_show");
                    loadInterstitialAdvertise(activity);
                    advertiseCallback.onAdvertiseComplete(2);
                }

                @Override
                public void onAdImpression() {
                    Log.d(TAG, "onAdImpression: <---InterstitialAd Ad-->");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d(TAG, "onAdShowedFullScreenContent: <---InterstitialAd Ad-->");
                }
            });
        } else {
            // No ad is cached: report code 3, log the event and start a load.
            advertiseCallback.onAdvertiseComplete(3);
            FirebaseConstants.logAdvertiseShownEvent(activity,"ad_not_loaded");
            loadInterstitialAdvertise(activity);
        }
    }

    /**
     * Skips everything if the activity is gone or finishing. Every other path sends exactly one
     * command. Each call increments the shared counter: on the fifth press the review flow is
     * tried, and otherwise an interstitial is shown whenever the counter is a multiple of
     * ad_module. For example, if ad_module were 3, press 5 would try the review flow (if not yet
     * rated) and press 6 would show an ad.
     */
    public void executeKeyPressAndShowAdOrNot(Activity activity, String deviceType,String deviceIP) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        PreferenceManager.init(activity);
        // Static counter shared with showAdOrNot, so presses from both paths count toward the same
        // thresholds.
        RemoteHome.fullScreenAdCounter++;
        CommandUtils.WebSocketClient socketCommand = CommandUtils.WebSocketClient.getInstance(activity);

        if (RemoteHome.fullScreenAdCounter == rateDialogCount) {
            if (!(PreferenceManager.getBoolean("rated_from_dialog"))) {
                showRateApp(activity);
                socketCommand.fireCommand(activity, deviceType, deviceIP);
            } else {
                socketCommand.fireCommand(activity, deviceType, deviceIP);
            }
        } else if (RemoteHome.fullScreenAdCounter % Integer.parseInt(activity.getString(R.string.ad_module)) == 0) {
            if (!(PreferenceManager.getBoolean("purchased"))) {
                showFullScreenAd(activity);
                socketCommand.fireCommand(activity, deviceType, deviceIP);
            } else {
                socketCommand.fireCommand(activity, deviceType, deviceIP);
            }
        } else {
            socketCommand.fireCommand(activity, deviceType, deviceIP);
        }
    }

    /**
     * Same counting and thresholds as executeKeyPressAndShowAdOrNot, but it sends no command and
     * does not check the activity's state.
     */
    public void showAdOrNot(Activity activity) {
        PreferenceManager.init(activity);
        RemoteHome.fullScreenAdCounter++;

        if (RemoteHome.fullScreenAdCounter == rateDialogCount) {
            if (!(PreferenceManager.getBoolean("rated_from_dialog"))) {
                showRateApp(activity);
            }
        } else if (RemoteHome.fullScreenAdCounter % Integer.parseInt(activity.getString(R.string.ad_module)) == 0) {
            if (!(PreferenceManager.getBoolean("purchased"))) {
                showFullScreenAd(activity);
            }
        }
    }

    /**
     * Only sends the "launch" command. It neither advances the counter nor shows ads.
     */
    public void executeLaunchAppAndShowAdOrNot(Activity activity, String deviceIP) {

        CommandUtils.WebSocketClient socketCommand = CommandUtils.WebSocketClient.getInstance(activity);
        socketCommand.launchChannel(activity,"launch",deviceIP);

    }

    /**
     * Requests review info and, on success, launches the review flow.
     */
    public void showRateApp(Activity activity){
        Log.d(TAG, "showRateApp: <-- In-App REVIEW INITIATED -->");
        Task<ReviewInfo> request=RemoteHome.reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                ReviewInfo reviewInfo=task.getResult();
                Log.d(TAG, "showRateApp: <-- Review Info --> "+reviewInfo);

                Task<Void> flowCompletion=RemoteHome.reviewManager.launchReviewFlow(activity,reviewInfo);
                flowCompletion.addOnCompleteListener(flowTask->{
                    Log.d(TAG, "showRateApp: <-- Flow Completed --> "+flowTask.getResult());
                });
                // The flag is set once the flow is launched, without waiting for the flow to
                // finish. A failed request leaves it unset.
                PreferenceManager.putBoolean("rated_from_dialog",true);
            }
        });
    }
}
