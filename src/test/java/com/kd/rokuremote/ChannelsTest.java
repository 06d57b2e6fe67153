/*
 * Checks the Channels tab through the grid the app fills from the device's app list. channels
 * switches to the tab and waits for four rows, and like taps a row's like button and lets the
 * posted work run. The tests read the stored favourite ids and positions, the toast for a fourth
 * favourite, the grid after the device's list changes and a reload, and where a channel tap leads
 * when paid or unpaid. The last test covers the tab with no device.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Channels tab: the device's apps, reload, favourites and launching.
 */
public class ChannelsTest extends AppCase {

    private RecyclerView channels() {
        tab(R.id.channelsMenu);
        RecyclerView grid = (RecyclerView) view(R.id.channelsRVCF);
        // Four rows is the device's starting app list; the reload case waits for its own count.
        phone.until(() -> grid.getChildCount() == 4);
        return grid;
    }

    private void like(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.likeBtn).performClick();
        phone.settle(0);
    }

    @Test
    public void listsTheAppsWithIconsAndKeepsThreeFavourites() {
        connectedHome(false);
        RecyclerView grid = channels();
        assertEquals("YouTube", ((TextView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.channelName)).getText().toString());
        sent("query-icon 2285");
        // Holds only once the icon for 2285 is in the client's cache and the row at position 2
        // shows that same bitmap instance.
        phone.until(() -> CommandUtils.WebSocketClient.getInstance(phone.app).iconCache.containsKey("2285") && ((RoundedDrawable) ((ImageView) grid.findViewHolderForAdapterPosition(2)
                .itemView.findViewById(R.id.channelIMG)).getDrawable()).getSourceBitmap() == CommandUtils.WebSocketClient.getInstance(phone.app).iconCache.get("2285"));
        like(grid, 0);
        like(grid, 1);
        like(grid, 3);
        // Liking rows 0, 1 and 3 stores their ids in tap order: 12, 837, 13.
        assertEquals("[\"12\",\"837\",\"13\"]", PreferenceManager.getString(ConstantsProject.LikedIconIds));
        like(grid, 2);
        // With three favourites stored, a fourth like is refused with this toast.
        assertEquals("Can't add more than 3 favorites. Remove one first.", ShadowToast.getTextOfLatestToast());
        // Tapping a liked row again unlikes it: positions keep 0 and 3, ids drop 837, and its
        // button shows the deselected drawable.
        like(grid, 1);
        assertEquals("[0,3]", PreferenceManager.getString(ConstantsProject.LikedPositions));
        assertEquals("[\"12\",\"13\"]", PreferenceManager.getString(ConstantsProject.LikedIconIds));
        assertEquals(R.drawable.like_deselected, shadowOf(((ImageView) grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.likeBtn)).getDrawable()).getCreatedFromResId());

        // A channel added on the device comes first after reload; the favourite it moves down is still unliked.
        Map<String, String> before = new LinkedHashMap<>(device.apps);
        device.apps.clear();
        device.apps.put("151", "Pluto TV");
        // Rebuilds the map with 151 first and the old apps after it, so once reloaded every old
        // row sits one place lower.
        device.apps.putAll(before);
        click(R.id.reloadCF);
        // A second app query shows the reload reached the device; five rows are the old four plus
        // the new one.
        phone.until(() -> count("query-apps") == 2 && grid.getChildCount() == 5);
        phone.settle(300);
        // Row 1 now holds id 12, formerly row 0, so this tap removes 12 and leaves only 13.
        like(grid, 1);
        assertEquals("[\"13\"]", PreferenceManager.getString(ConstantsProject.LikedIconIds));

        // Unpaid, a tap on a channel's image opens the purchase screen instead of launching it.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.channelIMG).performClick();
        phone.until(() -> phone.top() instanceof PurchaseScreen);
    }

    @Test
    public void aPaidTapLaunchesTheChannel() {
        connectedHome(true);
        RecyclerView grid = channels();
        // Paid, the tap launches: the device records "launch 13" and makes 13 its active app.
        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.channelIMG).performClick();
        sent("launch 13");
        assertEquals("13", device.activeApp);
    }

    @Test
    public void withoutADeviceTheTabSaysSoAndOffersTheSearch() {
        homeWithoutDevice();
        tab(R.id.channelsMenu);
        // Lets 1100 ms pass before the latest alert is read.
        phone.settle(1100);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(dialog);
        assertEquals("Device not connected", dialog.getTitle().toString());
        // The positive button leads to the search screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.until(() -> phone.top() instanceof SearchDevice);
    }
}
