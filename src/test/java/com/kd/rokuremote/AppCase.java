package com.kd.rokuremote;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import roku.RokuDevice;

/**
 * What the app's tests share: the device stand-in on 127.0.0.1, the phone, and the ways a person
 * gets to the home screen.
 */
@RunWith(NewProcessRunner.class)
public abstract class AppCase {
    protected RokuDevice device;
    protected Phone phone;

    @Before
    public void startPhoneAndDevice() throws Exception {
        device = new RokuDevice("127.0.0.1");
        device.begin();
        phone = new Phone();
        PreferenceManager.init(phone.app);
    }

    @After
    public void stopDevice() {
        device.end();
    }

    /** A person who has seen the intro and used the app before, with or without a saved device. */
    protected void returning(boolean savedDevice) {
        PreferenceManager.putBoolean(ConstantsProject.isIntroShown, true);
        PreferenceManager.putInteger(ConstantsProject.AppLaunchCount, 3);
        if (savedDevice) {
            PreferenceManager.putString(ConstantsProject.SavedIp, "127.0.0.1");
            PreferenceManager.putString(ConstantsProject.SavedDeviceName, "Living Room TV");
        }
    }

    /**
     * Launches to the home screen, connected again to the saved device. Unpaid, the purchase screen
     * that follows the connection is closed; paid is set by the test once the purchase check is done.
     */
    protected RemoteHome connectedHome(boolean paid) {
        returning(true);
        phone.launch();
        phone.until(() -> phone.top() instanceof RemoteHome);
        if (paid) PreferenceManager.putBoolean("purchased", true);
        phone.until(() -> PreferenceManager.getBoolean(ConstantsProject.DeviceConnected) && (paid || phone.top() instanceof PurchaseScreen));
        phone.settle(600);
        if (!paid) closePurchaseScreen();
        phone.until(() -> device.commands().contains("query-apps"));
        return (RemoteHome) phone.top();
    }

    /** Waits for the purchase screen that an unpaid job opens, closes it and waits for home. */
    protected void closePurchaseScreen() {
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        click(R.id.closePS);
        phone.until(() -> phone.top() instanceof RemoteHome);
    }

    /** Home with no device saved or found: the search screen that opens is closed. */
    protected void homeWithoutDevice() {
        returning(false);
        device.end();
        phone.launch();
        phone.until(() -> phone.top() instanceof SearchDevice);
        click(R.id.closePopup1);
        phone.until(() -> phone.top() instanceof RemoteHome);
    }

    /** The search screen's list, once the device is on it. */
    protected RecyclerView searchRows() {
        phone.until(() -> phone.top() instanceof SearchDevice);
        RecyclerView rows = (RecyclerView) view(R.id.deviceListRVP1);
        phone.until(() -> rows.getChildCount() == 1);
        return rows;
    }

    protected View view(int id) {
        return phone.top().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        phone.settle(0);
    }

    /** A finger on the view at (x, y): down, up or cancel. */
    protected void touch(int id, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    protected void tab(int menuId) {
        RemoteHome.navigationView.setSelectedItemId(menuId);
        phone.settle(0);
    }

    /** Waits for the device to have received this command. */
    protected void sent(String command) {
        phone.until(() -> device.commands().contains(command));
    }

    /** How many times the device has received this command. */
    protected long count(String command) {
        return device.commands().stream().filter(command::equals).count();
    }
}
