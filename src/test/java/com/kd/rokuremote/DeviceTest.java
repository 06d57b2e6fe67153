package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import roku.RokuDevice;

@RunWith(NewProcessRunner.class)
public class DeviceTest {
    RokuDevice device;
    Phone phone;

    @Before
    public void start() throws Exception {
        device = new RokuDevice("127.0.0.1");
        device.begin();
        phone = new Phone();
    }

    @After
    public void stop() {
        device.end();
    }

    @Test
    public void findsTheDeviceAndConnectsToIt() {
        PreferenceManager.init(phone.app);
        PreferenceManager.putBoolean(ConstantsProject.isIntroShown, true);
        PreferenceManager.putInteger(ConstantsProject.AppLaunchCount, 3);
        phone.launch();
        phone.until(() -> phone.top() instanceof SearchDevice);
        SearchDevice search = (SearchDevice) phone.top();
        RecyclerView rows = search.findViewById(R.id.deviceListRVP1);
        phone.until(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        TextView name = rows.getChildAt(0).findViewById(R.id.deviceNamePopupItem);
        assertEquals("Living Room TV", name.getText().toString());
        rows.getChildAt(0).findViewById(R.id.deviceItemParentPopup).performClick();
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        assertTrue(device.commands().contains("authenticate"));
        assertEquals("127.0.0.1", PreferenceManager.getString(ConstantsProject.SavedIp));
    }
}
