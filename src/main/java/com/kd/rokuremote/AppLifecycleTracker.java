/*
 * Tracks how long the app spends in the foreground across sessions and, while time remains and the
 * purchase flag is unset, runs a countdown whose last two minutes bring up a non-cancelable offer
 * dialog with a live timer on its claim button. The constructor must run first: it sets the shared
 * timerManager and registers the instance for process-wide ON_START and ON_STOP. ON_START reloads
 * the stored total and starts the countdown, and ON_STOP adds the session's elapsed time, cancels
 * both timers and dismisses the dialog. Both lifecycle callbacks act only when "isSurpriseShown"
 * is set, and all state is static and shared between them and showDialog.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Button;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class AppLifecycleTracker implements LifecycleObserver {
    /**
     * Wall-clock millis taken at each startBackgroundTimer; it stays 0 until the first start,
     * which onAppBackgrounded treats as nothing elapsed.
     */
    public static long sessionStartTime;
    static CountDownTimer countDownTimer = null;
    static CountDownTimer dialogTimer = null;
    static AlertDialog dialog = null;
    static String TAG = "TimerTAG";
    static TimerManager timerManager;
    /**
     * Set when going to the background interrupts a running dialog countdown, so the next session
     * can show the dialog again even though "timerDialogShown" is already stored; cleared as soon
     * as it does.
     */
    static boolean isDismissed = false;

    public AppLifecycleTracker(Application application) {
        timerManager = TimerManager.getInstance(application);
        PreferenceManager.init(application);
        // ProcessLifecycleOwner reports the whole app, so ON_START and ON_STOP mark the app
        // entering and leaving the foreground rather than single activity changes.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {

        if (PreferenceManager.getBoolean("isSurpriseShown")) {
            // Clearing this lets the next onAppBackgrounded record the session; it is set there so
            // a repeated ON_STOP without a start between does not add the same time twice.
            MainApplication.isAlreadyStored = false;
            startBackgroundTimer();
        }
    }

    public static void startBackgroundTimer() {
        // Loads the persisted total into TimerManager so it holds the stored value when the
        // remaining time is read below.
        TimerManager.timeSpentInApp = PreferenceManager.getLong("spentTime");
        sessionStartTime = System.currentTimeMillis();

        Log.d(TAG, "onAppForegrounded: <--- startSocketConnection time ---> " + sessionStartTime);

        long remainingTime = timerManager.getRemainingTime();

        // No countdown once the time is used up or the purchase flag is set; any existing
        // countdown is cancelled first so two never run at once.
        if (remainingTime > 0 && !PreferenceManager.getBoolean("purchased")) {
            if (countDownTimer != null) countDownTimer.cancel();
            countDownTimer = new CountDownTimer(remainingTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // 120000 ms is the last two minutes; since onTick fires every second, the
                    // stored flags keep the dialog from reopening on each tick. The first branch
                    // reshows it after a background interruption unless a button was already
                    // pressed; the second shows it once. Example: first tick at 119000 ms with
                    // "timerDialogShown" unset stores the flag and calls showDialog(119000).
                    if (millisUntilFinished <= 120000) {

                        if (isDismissed && !PreferenceManager.getBoolean("purchased") && !PreferenceManager.getBoolean("isExpiringDialogShown")) {
                            isDismissed = false;
                            showDialog(millisUntilFinished);
                        } else if (!PreferenceManager.getBoolean("purchased") && !PreferenceManager.getBoolean("timerDialogShown")) {
                            PreferenceManager.putBoolean("timerDialogShown", true);
                            showDialog(millisUntilFinished);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Passes a fixed 900000 ms (15 minutes) to updateTimeSpent instead of the
                    // session's elapsed time, then drops the reference so onAppBackgrounded has
                    // nothing to cancel.
                    timerManager.updateTimeSpent(900000);
                    countDownTimer = null;
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Shows only on a live current activity; the previous dialog countdown is cancelled and any
     * showing dialog dismissed so one dialog at a time is on screen. remainingTime seeds the
     * button countdown.
     */
    public static void showDialog(long remainingTime) {
        Activity activity = MainApplication.getCurrentActivity();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            if (dialogTimer != null) dialogTimer.cancel();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.app_name));
            builder.setMessage(activity.getResources().getString(R.string.offer_expiry_dialog_message));
            builder.setNegativeButton(activity.getResources().getString(R.string.offer_expiry_dialog_not_interested), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PreferenceManager.putBoolean("isExpiringDialogShown", true);
                }
            });
            builder.setPositiveButton(activity.getResources().getString(R.string.offer_expiry_dialog_claim_now), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getLocalClassName drops the app's package prefix, so this compares the
                    // simple name and avoids launching the purchase screen on top of itself.
                    if (!activity.getLocalClassName().equals("SurprisePurchaseActivity")) {
                        activity.startActivity(new Intent(activity, SurprisePurchaseActivity.class));
                    }
                    PreferenceManager.putBoolean("isExpiringDialogShown", true);
                    dialog.dismiss();
                }
            });
            // Back presses and outside taps cannot close it, only the two buttons or code.
            builder.setCancelable(false);

            try {
                dialog = builder.create();
                dialog.show();
                // The buttons exist only once the dialog is shown, so the lookup must follow
                // show().
                Button claimButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                dialogTimer = new CountDownTimer(remainingTime, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Example: 125400 ms is 125 s, giving 2 minutes and 5 seconds, shown as
                        // "(02:05)".
                        int minutes = (int) (millisUntilFinished / 1000) / 60;
                        int seconds = (int) (millisUntilFinished / 1000) % 60;
                        claimButton.setText(String.format(activity.getResources().getString(R.string.offer_expiry_dialog_claim_now) + " (%02d:%02d)", minutes, seconds));
                    }

                    @Override
                    public void onFinish() {
                        timerManager.updateTimeSpent(900000);
                        // The dialog stays open at 00:00 until a button is pressed.
                        claimButton.setText(activity.getResources().getString(R.string.offer_expiry_dialog_claim_now) + " (00:00)");
                    }
                }.start();
            } catch (Exception e) {
                Log.e(TAG, "showDialog:<---Exception--->" + e.getMessage());
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Log.d("AppKillBgTAG", "onAppBackgrounded: <--- App Going to background --->");
        if (PreferenceManager.getBoolean("isSurpriseShown") && !MainApplication.isAlreadyStored) {
            MainApplication.isAlreadyStored = true;
            // Example: a session started at 1000000 and stopped at 1600000 records 600000 ms; with
            // no start recorded, 0 is passed.
            long elapsedTime = (sessionStartTime != 0) ? (System.currentTimeMillis() - sessionStartTime) : 0;
            timerManager.updateTimeSpent(elapsedTime);

            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            if (dialogTimer != null) {
                dialogTimer.cancel();
                dialogTimer = null;
                // Only set when a dialog countdown was running, meaning the dialog was shown in
                // this session.
                isDismissed = true;
            }

            // dismiss() can throw once the dialog's window has gone with its activity, so failure
            // is logged rather than thrown out of the lifecycle callback.
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d("AppKillBgTAG", "onAppBackgrounded: <--- timespent now ---> " + elapsedTime);
            Log.d("AppKillBgTAG", "onAppBackgrounded: <--- timespent in Pref ---> " + PreferenceManager.getLong("spentTime"));
        }
    }


}
