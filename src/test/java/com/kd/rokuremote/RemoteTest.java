/*
 * Taps and holds the remote's keys on the home screen and checks, through the device's recorded
 * commands, which key-press, key-down and key-up requests arrive. It also covers the TV buttons
 * that follow device.tv or the IsTv setting, the HDMI input list, the favourite channel slots with
 * their icons and launches, and the offer card prices built from the lifetime offer's product
 * info.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

/**
 * The remote's keys, the TV controls and the favourite slots.
 */
public class RemoteTest extends AppCase {

    @Test
    public void keysAreTappedAndHeld() {
        connectedHome(false);
        click(R.id.homeRF);
        sent("key-press Home");
        // A quick down and up counts as a tap and sends one key-press; a 600 ms hold, as with Left
        // below, sends key-down and then key-up on release, and no key-press.
        touch(R.id.upRF, MotionEvent.ACTION_DOWN, 10, 10);
        touch(R.id.upRF, MotionEvent.ACTION_UP, 10, 10);
        phone.settle(200);
        sent("key-press Up");
        touch(R.id.leftRF, MotionEvent.ACTION_DOWN, 10, 10);
        phone.settle(600);
        touch(R.id.leftRF, MotionEvent.ACTION_UP, 10, 10);
        sent("key-down Left");
        sent("key-up Left");
        assertFalse(device.commands().contains("key-press Left"));
        // A held key whose touch the system cancels is let go too.
        touch(R.id.rightRF, MotionEvent.ACTION_DOWN, 10, 10);
        phone.settle(600);
        touch(R.id.rightRF, MotionEvent.ACTION_CANCEL, 10, 10);
        sent("key-up Right");
        click(R.id.selectRF);
        click(R.id.backRF);
        sent("key-press Back");
        // The 3rd press (ad_module) asks for an interstitial, none loads; the 5th asks for a review.
        assertTrue(ShadowLog.getLogsForTag(RemoteHome.TAG).stream().anyMatch(l -> l.msg.contains("onAdvertiseComplete:<---RemoteHome--->3")));
        assertTrue(ShadowLog.getLogsForTag("AdManagerTAG").stream().anyMatch(l -> l.msg.contains("In-App REVIEW INITIATED")));
        click(R.id.powerRF);
        sent("key-press PowerOff");
    }

    @Test
    public void keysWorkWhenTheStoredFavouritesHaveNoIds() {
        // Stored favourite positions without any LikedIconIds entry must not stop keys from being
        // sent.
        PreferenceManager.putString(ConstantsProject.LikedPositions, "[1]");
        connectedHome(true);
        click(R.id.homeRF);
        sent("key-press Home");
    }

    @Test
    public void aKeyWithoutADeviceOpensTheSearch() {
        homeWithoutDevice();
        click(R.id.homeRF);
        phone.until(() -> phone.top() instanceof SearchDevice);
    }

    @Test
    public void tvButtonsFollowTheDeviceAndTheSetting() {
        device.tv = false;
        connectedHome(false);
        assertEquals(View.INVISIBLE, view(R.id.powerRF).getVisibility());
        // With device.tv false, power is hidden but keeps its space (INVISIBLE), while the channel
        // keys collapse (GONE).
        assertEquals(View.GONE, view(R.id.chUpRF).getVisibility());
        tab(R.id.settingsMenu);
        click(R.id.tvControlLayout);
        // Tapping the TV control row turns IsTv on, after which the remote tab shows the TV
        // buttons again.
        assertTrue(PreferenceManager.getBoolean(ConstantsProject.IsTv));
        tab(R.id.remoteMenu);
        assertEquals(View.VISIBLE, view(R.id.powerRF).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.volumeUpRF).getVisibility());
        click(R.id.hdmiRF);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the input list maps to InputHDMI2.
        input.getListView().performItemClick(null, 2, 2);
        sent("key-press InputHDMI2");
    }

    @Test
    public void favouriteSlotsShowAndLaunchTheirChannels() {
        PreferenceManager.putString(ConstantsProject.LikedPositions, "[1]");
        PreferenceManager.putString(ConstantsProject.LikedIconIds, "[\"837\"]");
        connectedHome(false);
        sent("query-icon 837");
        // The wait ends when slot 1's add marker hides, after the icon query for channel 837.
        phone.until(() -> view(R.id.addFav1).getVisibility() == View.INVISIBLE);
        click(R.id.ch1FavRF);
        // Without purchased, tapping the slot opens the purchase screen; once purchased is true,
        // the same tap launches 837, which the device then holds as its active app.
        closePurchaseScreen();
        PreferenceManager.putBoolean("purchased", true);
        click(R.id.ch1FavRF);
        sent("launch 837");
        assertEquals("837", device.activeApp);
        click(R.id.ch2FavRF);
        // The second slot has no channel stored, so tapping it switches to the channels tab.
        assertEquals(R.id.channelsMenu, RemoteHome.navigationView.getSelectedItemId());
    }

    @Test
    public void offerCardStrikesThroughTenTimesTheOfferPrice() {
        // Locale.US fixes the currency format: 4990000 micros is 4.99, and ten times that is
        // 49.90, shown as $49.90 with one strikethrough span over its six characters.
        Locale.setDefault(Locale.US);
        IAPCheckNew.ProductInfo offer = new IAPCheckNew.ProductInfo(null);
        offer.price = "$4.99";
        offer.priceInMicros = 4_990_000;
        IAPCheckNew.productInfoMap.put("com.kd.rokuremote.lifetimeofferpro", offer);
        IAPCheckNew.isInitPurchase = true;
        homeWithoutDevice();
        TextView original = (TextView) view(R.id.original_price);
        assertEquals("$49.90", original.getText().toString());
        assertEquals(1, ((Spanned) original.getText()).getSpans(0, 6, StrikethroughSpan.class).length);
        assertEquals("$4.99", ((TextView) view(R.id.discounted_price)).getText().toString());

        // With an empty price, the card leaves the original price blank and shows Get now;
        // switching tabs away and back makes the card read the price again.
        offer.price = "";
        tab(R.id.settingsMenu);
        tab(R.id.remoteMenu);
        assertEquals("", ((TextView) view(R.id.original_price)).getText().toString());
        assertEquals("Get now", ((TextView) view(R.id.discounted_price)).getText().toString());
    }
}
