/*
 * Runs with a plain Application in a fresh sandbox for each test, so PreferenceManager and
 * TimerManager start with no earlier state, and checks their rules directly.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rules that the jobs rest on: stored values before and after setup, and the offer's time
 * bookkeeping.
 */
@RunWith(NewProcessRunner.class)
@Config(application = Application.class)
public class RulesTest {

    @Test
    public void preferencesFallBackUntilInit() {
        // Before init, reads give fallbacks (-1, 0f) and writes are lost: after init, name reads
        // empty, count 0, and rate its given default 2f.
        assertEquals(-1, (int) PreferenceManager.getInteger("count"));
        assertEquals(0f, PreferenceManager.getFloat("rate", 2f), 0f);
        PreferenceManager.putString("name", "lost");
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.init(app);
        assertEquals("", PreferenceManager.getString("name"));
        assertEquals(0, (int) PreferenceManager.getInteger("count"));
        assertEquals(2f, PreferenceManager.getFloat("rate", 2f), 0f);
    }

    @Test
    public void remainingOfferTimeCountsStoredAndRunningTime() {
        PreferenceManager.init(RuntimeEnvironment.getApplication());
        TimerManager timer = TimerManager.getInstance(RuntimeEnvironment.getApplication());
        timer.updateTimeSpent(300_000);
        // The offer lasts 900000 ms: 300000 stored leaves 600000, and 180000 more in the running
        // session leaves about 420000.
        assertEquals(600_000, timer.getRemainingTime());
        AppLifecycleTracker.sessionStartTime = System.currentTimeMillis() - 180_000;
        long left = timer.getRemainingTime();
        assertTrue("left " + left, left <= 420_000 && left > 419_000);
        timer.updateTimeSpent(0);
        assertEquals(300_000, PreferenceManager.getLong("spentTime"));
        timer.updateTimeSpent(700_000);
        // The remaining time is not clamped at zero, so an overspent offer gives a negative value.
        assertTrue(timer.getRemainingTime() < 0);
        timer.resetSession();
        assertEquals(0, PreferenceManager.getLong("spentTime"));
    }
}
