/*
 * Counts user actions in a counter shared through RemoteHome, and on selected counts adds a rating
 * prompt or an interstitial ad after carrying out the action. loadAdvertiseFromUtil fetches an ad
 * asynchronously into a static field. fullScreenAdCallbacks consumes that ad and starts the next
 * load once it is dismissed or fails. If no ad is ready, it logs that and starts a load instead.
 * The four execute/move methods share one decision order: the rating check on the exact count
 * rateDialogCount comes first, then the ad modulus check, then the plain action.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdvertiseUtility
{
    public static final String TAG = "AdvertiseUtils";
    /**
     * The ad ready to show, or null when none is loaded; the load callback sets it and each show
     * outcome clears it, so a loaded ad is shown at most once.
     */
    static InterstitialAd interstitialAdUtil;
    /**
     * Moves from empty to "requested" when a load starts, then to "success" or "failed" when the
     * load callback runs.
     */
    public static String adStatus="";
    /**
     * The exact counter value that triggers the rating prompt; counts before or after it never do.
     */
    static int rateDialogCount=10;

    /**
     * Returns at once; the result arrives later on the callback, so a show attempted before then
     * finds interstitialAdUtil null and takes the not-loaded branch.
     */
    public static void loadAdvertiseFromUtil(Context applicationContext) {
        adStatus="requested";
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad unit id is read from a string resource on each call.
        InterstitialAd.load(applicationContext,applicationContext.getResources().getString(R.string.interstitial_full_screen), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);

                interstitialAdUtil=interstitialAd;
                adStatus="success";
            }
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                interstitialAdUtil=null;
                adStatus="failed";
                Log.d(TAG, "onAdFailedToLoad: "+String.format("domain: %s, code: %d, message: %s",
                        loadAdError.getDomain(),
                        loadAdError.getCode(),
                        loadAdError.getMessage()));

            }
        });
    }

    /**
     * Shows the stored ad if one exists; otherwise it records "ad_not_loaded" and requests a new
     * ad, so that a later trigger has something to show.
     */
    public static void fullScreenAdCallbacks(Activity activity) {
        if(interstitialAdUtil!=null) {
            interstitialAdUtil.show(activity);
            interstitialAdUtil.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();

                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // Clearing before reloading keeps a dismissed ad from being shown again, and
                    // the reload uses the application context so the pending load does not hold on
                    // to the activity.
                    interstitialAdUtil = null;
                    Bundle bundle=new Bundle();
                    bundle.putString("Status","ad_shown");
                    // RemoteHome.analytics is read here, so it must be initialised before any ad
                    // is shown or dismissed.
                    RemoteHome.analytics.logEvent("Advertise",bundle);
                    loadAdvertiseFromUtil(activity.getApplicationContext());
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // A failed show is handled like a dismissal: the ad is dropped, the outcome is
                    // logged under a different status and a fresh ad is requested.
                    interstitialAdUtil = null;
                    Bundle bundle=new Bundle();
                    bundle.putString("Status","ad_failed_to_show");
                    RemoteHome.analytics.logEvent("Advertise",bundle);
                    loadAdvertiseFromUtil(activity.getApplicationContext());
                }
            });
        }
        else {
            // No ad was ready, for example because the previous load failed or is still pending.
            Bundle bundle=new Bundle();
            bundle.putString("Status","ad_not_loaded");
            RemoteHome.analytics.logEvent("Advertise",bundle);

            if(adStatus.equals("failed"))
                loadAdvertiseFromUtil(activity.getApplicationContext());
            else
                loadAdvertiseFromUtil(activity.getApplicationContext());
        }
    }

    public static void showFullScreenAd(Activity activity) {
        fullScreenAdCallbacks(activity);
    }

    private static void dismissDialog(DialogInterface dialogInterface,int i)
    {
        dialogInterface.dismiss();
    }


    /**
     * Sends a key press and decides whether to add a prompt. With rateDialogCount 10 and a modulus
     * of 3, presses 3, 6 and 9 show an ad, press 10 offers the rating dialog, and press 12 shows
     * an ad again.
     */
    public static void executeKeyPressAndShowAdOrNot(Activity activity) {
        // PreferenceManager is initialised on every call, before any flag is read.
        PreferenceManager.init(activity);
        // The counter is shared with the other three methods, so any mix of actions moves it
        // toward both triggers.
        RemoteHome.fullScreenAdCounter=RemoteHome.fullScreenAdCounter+1;
        // This check comes before the modulus check, so on the rating count no ad is shown even if
        // the count divides evenly by the ad modulus.
        if(RemoteHome.fullScreenAdCounter==rateDialogCount)
        {
            if(PreferenceManager.getBoolean("rated_from_dialog")==false)
            {
                // The key press is started in every branch; the dialog or ad only appears
                // alongside it.
                new CommandUtils.KeyPressTask().execute();
                rateDialog(activity);

            }
            else {
                new CommandUtils.KeyPressTask().execute();
            }
        }

        else if (RemoteHome.fullScreenAdCounter % Integer.parseInt(activity.getString(R.string.ad_module)) == 0)
        {
            // Users with the "purchased" flag still get the action on ad counts, but no ad; a
            // non-numeric ad_module resource would make parseInt throw before this point.
            if (PreferenceManager.getBoolean("purchased") == false)
            {
                new CommandUtils.KeyPressTask().execute();
                showFullScreenAd(activity);
            }
            else {
                new CommandUtils.KeyPressTask().execute();
            }
        }
        else {
            new CommandUtils.KeyPressTask().execute();
        }
    }

    /**
     * Same counting and decision order as executeKeyPressAndShowAdOrNot, but the action is
     * LaunchAppTask.
     */
    public static void executeLaunchAppAndShowAdOrNot(Activity activity) {
        PreferenceManager.init(activity);
        RemoteHome.fullScreenAdCounter=RemoteHome.fullScreenAdCounter+1;

        if(RemoteHome.fullScreenAdCounter==rateDialogCount)
        {
            if(PreferenceManager.getBoolean("rated_from_dialog")==false)
            {
                new CommandUtils.LaunchAppTask().execute();
                rateDialog(activity);

            }
            else {
                new CommandUtils.LaunchAppTask().execute();
            }
        }

       else if (RemoteHome.fullScreenAdCounter % Integer.parseInt(activity.getString(R.string.ad_module)) == 0)
        {
            if (PreferenceManager.getBoolean("purchased") == false)
            {
                new CommandUtils.LaunchAppTask().execute();
                showFullScreenAd(activity);
            }
            else {
                new CommandUtils.LaunchAppTask().execute();
            }
        }
        else {
            new CommandUtils.LaunchAppTask().execute();
        }
    }
    /**
     * Same counting and decision order as the other execute methods, but the action is
     * FindChannelsTask.
     */
    public static void executeFindChannelsAndShowAdOrNot(Activity activity) {
        PreferenceManager.init(activity);
        RemoteHome.fullScreenAdCounter=RemoteHome.fullScreenAdCounter+1;

        if(RemoteHome.fullScreenAdCounter==rateDialogCount)
        {
            if(PreferenceManager.getBoolean("rated_from_dialog")==false)
            {
                new CommandUtils.FindChannelsTask().execute();
                rateDialog(activity);

            }
            else {
                new CommandUtils.FindChannelsTask().execute();
            }
        }

        else if (RemoteHome.fullScreenAdCounter % Integer.parseInt(activity.getString(R.string.ad_module)) == 0)
        {
            if (PreferenceManager.getBoolean("purchased") == false)
            {
                new CommandUtils.FindChannelsTask().execute();
                showFullScreenAd(activity);
            }
            else {
                new CommandUtils.FindChannelsTask().execute();
            }
        }
        else {
            new CommandUtils.FindChannelsTask().execute();
        }
    }
    /**
     * Same counting and decision order, but the action selects the channels tab in the bottom
     * navigation instead of starting a task.
     */
    public static void moveToCFAndShowAdOrNot(Activity activity) {
        PreferenceManager.init(activity);
        RemoteHome.fullScreenAdCounter=RemoteHome.fullScreenAdCounter+1;

        if(RemoteHome.fullScreenAdCounter==rateDialogCount)
        {
            if(PreferenceManager.getBoolean("rated_from_dialog")==false)
            {
                // Changing the tab first lets the dialog appear over the newly selected screen.
                RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
                rateDialog(activity);

            }
            else {
                RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
            }
        }

        else if (RemoteHome.fullScreenAdCounter % Integer.parseInt(activity.getString(R.string.ad_module)) == 0)
        {
            if (PreferenceManager.getBoolean("purchased") == false)
            {
                RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
                showFullScreenAd(activity);
            }
            else {
                RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
            }
        }
        else {
            RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
        }
    }
    /**
     * Asks for a rating; setCancelable(false) means only the two buttons close it.
     */
    public static void rateDialog(Activity activity) {
        PreferenceManager.init(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Rate Us")
                .setMessage("Please give 5 star ratings if you love this app.")
                .setCancelable(false)
                .setPositiveButton("OK",(dialogInterface, i) ->
                {
                    dialogInterface.dismiss();
                    try {
                        // The flag is saved before the store is opened, so the prompt is marked as
                        // answered even if no store app can handle the link.
                        PreferenceManager.putBoolean("rated_from_dialog",true);
                        Intent i1=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName()));
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity.
                        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplicationContext().startActivity(i1);
                    } catch (ActivityNotFoundException e) {
                        PreferenceManager.putBoolean("rated_from_dialog",true);
                        Intent i1=new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                                + activity.getApplicationContext().getPackageName()));
                        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplicationContext().startActivity(i1);
                    }

                })
                .setNegativeButton("Cancel", (dialogInterface,i)-> {
                    // Cancel does not set rated_from_dialog, so the prompt stays eligible for the
                    // next time the counter equals rateDialogCount.
                    dialogInterface.dismiss();

                })
                .create().show();
    }
}
