/*
 * Sets up the process and times the user's session. onCreate initialises device discovery,
 * TimerManager and preferences, attaches AppLifecycleTracker to the process lifecycle, and
 * registers activity callbacks that record the current activity and restart the tracker's
 * background timer once isSurpriseShown is true. onTrimMemory saves the time spent in the session
 * through TimerManager, stops the timer and dismisses the tracker's dialog. isAlreadyStored makes
 * that save happen once until the timer restarts, and AppLifecycleTracker's static fields are the
 * state both sides share.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.connectsdk.discovery.DiscoveryManager;

public class MainApplication extends Application {
    /**
     * Last activity reported as created, started or resumed; no callback here clears it.
     */
    private static Activity currentActivity = null;
    TimerManager timerManager;
    /**
     * True once onTrimMemory has stored this session's time; each timer restart sets it back to
     * false so the next trim can store again.
     */
    public static boolean isAlreadyStored = false;


    @Override
    public void onCreate() {
        super.onCreate();
        DiscoveryManager.init(getApplicationContext());
        timerManager = TimerManager.getInstance(getApplicationContext());

        // Initialised with the application context here, so preference reads in the activity
        // callbacks below work before any activity calls init.
        PreferenceManager.init(getApplicationContext());

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleTracker(this));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
                // The timer logic runs only after isSurpriseShown has been stored as true.
                boolean isShown = PreferenceManager.getBoolean("isSurpriseShown");
                // Restart the background timer if it is not running
                if (isShown && AppLifecycleTracker.countDownTimer == null) {
                    isAlreadyStored = false;
                    AppLifecycleTracker.startBackgroundTimer();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;

                boolean isShown = PreferenceManager.getBoolean("isSurpriseShown");
                // Start and resume repeat the same check; the null test keeps a running timer from
                // being started a second time.
                if (isShown && AppLifecycleTracker.countDownTimer == null) {
                    isAlreadyStored = false;
                    AppLifecycleTracker.startBackgroundTimer();
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;


                boolean isShown = PreferenceManager.getBoolean("isSurpriseShown");
                if (isShown && AppLifecycleTracker.countDownTimer == null) {
                    isAlreadyStored = false;
                    AppLifecycleTracker.startBackgroundTimer();
                }

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });


    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d("AppKillBgTAG", "onTrimMemory: <--- App memory is being trimmed --->");
        // The trim level is not examined: every call goes through the same checks.
        boolean isShown = PreferenceManager.getBoolean("isSurpriseShown");
        if (isShown) {
            if (!isAlreadyStored) {
                // Save the time spent in this session once
                isAlreadyStored = true;
                long timeSpent = 0;
                // A sessionStartTime of 0 means no start was recorded, so 0 is stored rather than
                // the whole clock value. Example: start 1,000,000 ms, now 1,090,000 ms, stores
                // 90,000 ms.
                if (AppLifecycleTracker.sessionStartTime != 0) {
                    timeSpent = System.currentTimeMillis() - AppLifecycleTracker.sessionStartTime;
                }
                timerManager.updateTimeSpent(timeSpent);

                // Stop countdown timer
                if (AppLifecycleTracker.countDownTimer != null) {
                    AppLifecycleTracker.countDownTimer.cancel();
                    // Nulling the field lets the activity callbacks start a fresh timer later.
                    AppLifecycleTracker.countDownTimer = null;
                }
                // Dismiss dialog
                if (AppLifecycleTracker.dialogTimer != null) {
                    AppLifecycleTracker.dialogTimer.cancel();
                    AppLifecycleTracker.dialogTimer = null;
                    AppLifecycleTracker.isDismissed = true;
                }
                // Dismissing a dialog whose window has gone can throw; the error is printed and
                // ignored, so the time saved above still stands.
                try {
                    if (AppLifecycleTracker.dialog != null) {
                        if (AppLifecycleTracker.dialog.isShowing()) {
                            AppLifecycleTracker.dialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("AppKillBgTAG", "onTrimMemory: <--- timespent now ---> " + timeSpent);
                Log.d("AppKillBgTAG", "onTrimMemory: <--- timespent in Pref ---> " + PreferenceManager.getLong("spentTime"));
            }
        }
    }
}
