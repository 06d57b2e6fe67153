package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import roku.RokuDevice;

/**
 * Finding the device, connecting to it from the list or by IP, reconnecting, and losing it.
 */
public class ConnectTest extends AppCase {

    @Test
    public void searchListsTheDeviceWithItsAddress() {
        returning(false);
        phone.launch();
        RecyclerView rows = searchRows();
        // The row shows the name and the address the device gives in discovery.
        assertEquals("Living Room TV", ((TextView) rows.getChildAt(0).findViewById(R.id.deviceNamePopupItem)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) rows.getChildAt(0).findViewById(R.id.ipTextPopupItem)).getText().toString());
        assertTrue(((TextView) view(R.id.scanningTextP1)).getText().toString().startsWith("Discovering devices"));
        assertTrue(((TextView) view(R.id.inst2)).getText().toString().contains("same Wi-Fi network"));
        click(R.id.closePopup1);
        phone.until(() -> phone.top() instanceof RemoteHome);
        // Opened again, the search lists the device once.
        click(R.id.homeRF);
        rows = searchRows();
        phone.settle(500);
        // The adapter count is read, not the child count, so rows that are not laid out still
        // count.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void tappingTheDeviceConnectsAndOffersThePurchaseThenTheSurprise() {
        // The device reports it is not a TV, so IsTv is stored as false.
        device.tv = false;
        // Only the intro flag is set, with no launch count and no saved device, unlike returning.
        PreferenceManager.putBoolean(ConstantsProject.isIntroShown, true);
        phone.launch();
        RecyclerView rows = searchRows();
        rows.getChildAt(0).findViewById(R.id.deviceItemParentPopup).performClick();
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        // The connection path passes through DummyScreen on its way to the purchase screen.
        assertTrue(phone.opened.contains("DummyScreen"));
        assertTrue(device.commands().contains("authenticate"));
        assertEquals("127.0.0.1", PreferenceManager.getString(ConstantsProject.SavedIp));
        assertEquals("Living Room TV", PreferenceManager.getString(ConstantsProject.SavedDeviceName));
        assertEquals("Roku Stick", PreferenceManager.getString(ConstantsProject.SavedModelName));
        assertFalse(PreferenceManager.getBoolean(ConstantsProject.IsTv));
        click(R.id.closePS);
        phone.until(() -> phone.top() instanceof SurpriseActivity);
        // From DummyScreen on, the search screen is not opened again, even after the purchase
        // screen closes into the surprise screen.
        assertFalse(phone.opened.subList(phone.opened.indexOf("DummyScreen"), phone.opened.size()).contains("SearchDevice"));
        click(R.id.closeSurpriseScreen);
        phone.until(() -> phone.top() instanceof RemoteHome);
    }

    private AlertDialog manualDialog(String ip) {
        click(R.id.enterIPTextP1);
        // The latest alert is the IP dialog that the click above just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ipInputET)).setText(ip);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm click posts work that runs only once the looper is settled.
        phone.settle(0);
        return dialog;
    }

    @Test
    public void manualIpIsCheckedThenConnected() {
        returning(false);
        phone.launch();
        searchRows();
        AlertDialog dialog = manualDialog("");
        // An empty address is refused with a toast.
        assertEquals("Please enter a valid IP address", ShadowToast.getTextOfLatestToast());
        dialog = manualDialog("300.1.2.3");
        // An octet out of range, 300 here, is refused by clearing the field instead.
        assertEquals("", ((EditText) dialog.findViewById(R.id.ipInputET)).getText().toString());
        manualDialog("127.0.0.1");
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        phone.settle(600);
        // A typed IP has no discovered name, so manual_ip is stored as the name.
        assertEquals("manual_ip", PreferenceManager.getString(ConstantsProject.SavedDeviceName));
        assertEquals("127.0.0.1", PreferenceManager.getString(ConstantsProject.SavedIp));
    }

    @Test
    public void aWrongAuthenticateAnswerIsRefused() {
        // With a key that does not match, the device records the app's authenticate as refused.
        device.key = "another key";
        returning(false);
        phone.launch();
        searchRows();
        manualDialog("127.0.0.1");
        phone.until(() -> device.commands().contains("authenticate refused"));
        phone.settle(600);
        assertTrue(phone.top() instanceof SearchDevice);
        // After the refusal nothing is saved, the session is not marked connected, and the app
        // stays on search.
        assertEquals("", PreferenceManager.getString(ConstantsProject.SavedIp));
        assertFalse(PreferenceManager.getBoolean(ConstantsProject.DeviceConnected));
    }

    @Test
    public void theSavedDeviceIsReconnectedAtHome() {
        returning(true);
        phone.launch();
        // With a saved IP the app shows a progress dialog naming the address while it reconnects.
        phone.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Connecting to 127.0.0.1", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        sent("authenticate");
        phone.until(() -> PreferenceManager.getBoolean(ConstantsProject.DeviceConnected));
    }

    @Test
    public void mobileDataGoingAwayOnWifiAndAMessageThatIsNotJsonLeaveTheSession() {
        connectedHome(true);
        // Mobile data going down while Wi-Fi is up must leave DeviceConnected set.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        phone.settle(500);
        assertTrue(PreferenceManager.getBoolean(ConstantsProject.DeviceConnected));
        // A message that is not JSON goes straight to the handler; the home key press that follows
        // still reaches the device, so the session survived it.
        CommandUtils.WebSocketClient.getInstance(phone.app).handleSocketResponse(phone.app, "not json");
        click(R.id.homeRF);
        sent("key-press Home");
    }

    @Test
    public void aSavedDeviceThatIsGoneIsForgotten() {
        // The device is stopped before launch, so the saved address cannot be reached; the app
        // shows search and clears SavedIp.
        device.end();
        returning(true);
        phone.launch();
        phone.until(() -> phone.top() instanceof SearchDevice);
        phone.until(() -> PreferenceManager.getString(ConstantsProject.SavedIp).isEmpty());
    }

    @Test
    public void withoutWifiTheAlertLeadsToTheSettings() {
        // Wi-Fi is reported down before launch, so the home screen comes up with the alert.
        phone.wifi(NetworkInfo.State.DISCONNECTED);
        returning(true);
        phone.launch();
        phone.until(() -> phone.top() instanceof RemoteHome && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Not connected to Wi-Fi", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle(0);
        // The positive button starts the system Wi-Fi settings, seen as the last external intent.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, phone.external.get(phone.external.size() - 1).getAction());
    }

    @Test
    public void aDroppedSessionOffersToTryAgainOrForget() throws Exception {
        connectedHome(false);
        // Stopping the device drops the session, and the app shows an alert with this message.
        device.end();
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Unable to connect to the device".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // A new device on the same address lets the positive button's new attempt succeed.
        device = new RokuDevice("127.0.0.1");
        device.begin();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sent("authenticate");
        phone.until(() -> PreferenceManager.getBoolean(ConstantsProject.DeviceConnected));
        // A second drop; this time the negative button is taken, and the saved IP is cleared.
        device.end();
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && !PreferenceManager.getBoolean(ConstantsProject.DeviceConnected));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.settle(0);
        assertEquals("", PreferenceManager.getString(ConstantsProject.SavedIp));
    }
}
