/*
 * Tracks a 15-minute offer window: the static timeSpentInApp accumulates time and is saved under
 * "spentTime", and getRemainingTime subtracts it plus the running session's elapsed time from the
 * window. AppLifecycleTracker.sessionStartTime of zero means no session is counted.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TimerManager {

    static final long TIME_TO_SHOW_ALERT = 2 * 60 * 1000;
    static final long SESSION_DURATION = 15 * 60 * 1000;

    public static long timeSpentInApp;
    private static TimerManager instance;
    public static Activity activity;

    private TimerManager(Context context) {
        PreferenceManager.init(context);
    }

    public static TimerManager getInstance(Context context) {
        if (instance == null) {
            instance = new TimerManager(context);
        }
        return instance;
    }

    public long getRemainingTime() {
        long currentTime = System.currentTimeMillis();
        long currentSessionTime = 0;

        if (AppLifecycleTracker.sessionStartTime != 0)
            currentSessionTime = currentTime - AppLifecycleTracker.sessionStartTime;

        // For example, 600000 ms spent plus 120000 ms this session leaves 900000 - 720000 = 180000
        // ms; the result goes negative past the window.
        long remainingTime = SESSION_DURATION - (timeSpentInApp + currentSessionTime);
        Log.d("TimerTAG", "getRemainingTime: <--- remaining time ---> " + remainingTime);
        return remainingTime;
    }

    public void updateTimeSpent(long timeSpent) {
        if (timeSpent != 0)
            timeSpentInApp += timeSpent;

        PreferenceManager.putLong("spentTime", timeSpentInApp);
    }

    public void resetSession() {
        timeSpentInApp = 0;
        PreferenceManager.putLong("spentTime", 0L);
    }
}
