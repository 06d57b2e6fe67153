/*
 * Checks the purchase screen when billing does not connect, the surprise offer reached by closing
 * it, and the countdown that TimerManager derives from the stored spentTime. The timers on screen
 * are compared with getRemainingTime. The background tests use phone.background and
 * phone.foreground, which pause and stop, then restart and resume, the top activity while the
 * looper runs on wall-clock time.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase screen, the surprise offer and its countdown.
 */
public class OfferTest extends AppCase {

    /**
     * ShadowAlertDialog keeps the most recent AlertDialog, so comparing references tells whether a
     * new one appeared.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void purchaseScreenWithoutBillingOffersRetryAndCancel() {
        homeWithoutDevice();
        click(R.id.premiumRF);
        phone.until(() -> phone.top() instanceof PurchaseScreen && latestDialog() != null);
        AlertDialog failed = latestDialog();
        assertEquals("Billing failed", shadowOf(failed).getTitle().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry must raise a fresh dialog: the wait ends only when the latest dialog differs from
        // the failed one and is showing.
        phone.until(() -> latestDialog() != failed && latestDialog().isShowing());

        click(R.id.weekly_layout);
        assertEquals("Product not found", ShadowToast.getTextOfLatestToast());
        click(R.id.termsTxt);
        phone.until(() -> phone.top() instanceof WebViewActivity);
        assertEquals("https://terms.example/terms-and-conditions", phone.top().getIntent().getStringExtra("url"));
        phone.top().finish();
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.until(() -> phone.top() instanceof RemoteHome);
    }

    private long shown(int minutes, int seconds) {
        // Turns the minute and second fields into milliseconds; for 14 and 58 shown that is
        // (14*60+58)*1000 = 898000.
        return (Long.parseLong(((TextView) view(minutes)).getText().toString()) * 60 + Long.parseLong(((TextView) view(seconds)).getText().toString())) * 1000;
    }

    private void countsDown(int minutes, int seconds) {
        long left = TimerManager.getInstance(phone.app).getRemainingTime();
        long shown = shown(minutes, seconds);
        // A second of slack either way, because the fields show whole seconds while the timer
        // counts milliseconds, and time passes between the two reads.
        assertTrue("shows " + shown + " with " + left + " left", shown >= left - 1000 && shown <= left + 1000);
    }

    @Test
    public void claimedOfferCountsDownAndWarnsInItsLastMinutes() {
        PreferenceManager.putBoolean(ConstantsProject.isIntroShown, true);
        phone.launch();
        searchRows().getChildAt(0).findViewById(R.id.deviceItemParentPopup).performClick();
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        click(R.id.closePS);
        phone.until(() -> phone.top() instanceof SurpriseActivity);
        click(R.id.tv_claimNow);
        phone.until(() -> phone.top() instanceof SurprisePurchaseActivity);
        phone.settle(1200);
        countsDown(R.id.timerMinutesPurchase, R.id.timerSecondsPurchase);
        click(R.id.closeSurprisePurchaseScreen);
        phone.until(() -> phone.top() instanceof RemoteHome);
        phone.settle(1200);
        countsDown(R.id.timerMinutesHome, R.id.timerSecondsHome);

        // Thirteen and a half minutes of the offer spent: back in the app, its last two minutes run.
        phone.background();
        // 810000 ms is 13.5 minutes; against the 900000 ms total that the next test relies on, 90
        // s are left, so the button must read Claim now (01:...).
        PreferenceManager.putLong("spentTime", 810_000);
        phone.foreground();
        AlertDialog expiry = latestDialog();
        assertEquals("Your special offer expires soon.", shadowOf(expiry).getMessage().toString());
        assertTrue(expiry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().startsWith("Claim now (01:"));
        expiry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.until(() -> phone.top() instanceof SurprisePurchaseActivity);
        assertTrue(PreferenceManager.getBoolean("isExpiringDialogShown"));
    }

    @Test
    public void timeSpentIsKeptInTheBackgroundAndCountedOnReturn() {
        homeWithoutDevice();
        assertTrue(PreferenceManager.getBoolean("isSurpriseShown"));
        phone.settle(1000);
        phone.background();
        // Going to the background stores the time spent so far; after about 1.8 s of running (1 s
        // of settle plus 0.8 s inside background) it must lie between 1 and 10 seconds.
        long spent = PreferenceManager.getLong("spentTime");
        assertTrue("spent " + spent, spent >= 1000 && spent < 10_000);
        phone.settle(1500);
        phone.foreground();
        long left = TimerManager.getInstance(phone.app).getRemainingTime();
        // On return the remaining time is 900000 minus the stored spent time, less the little that
        // ran since foreground, hence the 500 ms window.
        assertTrue("left " + left, left > 900_000 - spent - 500 && left <= 900_000 - spent);

        phone.settle(1000);
        // Trimming memory with UI hidden also stores the spent time, adding at least the extra
        // second of settle; a background call right after must not add to it again.
        phone.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        long trimmed = PreferenceManager.getLong("spentTime");
        assertTrue("trimmed " + trimmed, trimmed >= spent + 1000 && trimmed < spent + 5000);
        phone.background();
        assertEquals(trimmed, PreferenceManager.getLong("spentTime"));
    }
}
