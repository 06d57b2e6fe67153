/*
 * Drives the Cast tab against the device running on 127.0.0.1. Each test connects, taps photo or
 * video cast, answers the system picker through the Robolectric activity shadow, and reads what
 * the device recorded. The two pick helpers share the flow: one copies a raw resource into the
 * cache directory and builds a file URI, and the other delivers any URI, checks that the device
 * got the input command with the right type, and returns the URL it fetched on port 8080 with the
 * fetch result. Tests then compare the served size or expect a 404.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.dalrolia.simpleimagegallery.ImageDisplay;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * Casting a photo or a video from the Cast tab: the device fetches what it is named.
 */
public class CastTest extends AppCase {

    @Test
    public void aPickedPhotoIsServedAndNamedToTheDevice() throws Exception {
        connectedHome(false);
        tab(R.id.castMenu);
        click(R.id.photoCastF);
        closePurchaseScreen();

        PreferenceManager.putBoolean("purchased", true);
        click(R.id.photoCastF);
        String[] fetched = pick(R.drawable.splash_img_new, "photo.png", "t=p&");
        File jpeg = new File(phone.app.getCacheDir(), "convertedImage1.jpg");
        // The photo is served as the JPEG the app writes to convertedImage1.jpg in the cache, so
        // the size compared is that file's size, not the picked PNG's.
        assertEquals("200 " + jpeg.length() + " bytes", fetched[1]);

        click(com.dalrolia.simpleimagegallery.R.id.stop_btn);
        sent("http keypress Home");
        phone.until(() -> phone.top() instanceof RemoteHome);
        // After stop the same URL no longer answers, so opening it throws.
        assertThrows(IOException.class, () -> new URL(fetched[0]).openStream().close());
    }

    @Test
    public void aPickedVideoIsServedAsPicked() throws Exception {
        connectedHome(true);
        tab(R.id.castMenu);
        click(R.id.videoCastF);
        String[] fetched = pick(R.raw.purchase_vid_new, "video.mp4", "t=v&");
        // Unlike the photo, the video is served as picked, so the expected size is that of the
        // copied video.mp4.
        assertEquals("200 " + new File(phone.app.getCacheDir(), "video.mp4").length() + " bytes", fetched[1]);
    }

    /** Knows the picked item but gives no file path for it, as a document provider does. */
    public static class NoPathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has only a display name column and no rows, and the type is video/mp4, so the
         * app can tell what kind of item was picked but finds no file path for it.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}); }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPickedVideoWithoutAFilePathIsNotFound() {
        Robolectric.setupContentProvider(NoPathProvider.class, "picked");
        connectedHome(true);
        tab(R.id.castMenu);
        click(R.id.videoCastF);
        // No file is copied here; the content URI resolves only through the provider registered
        // above under the authority "picked".
        String[] fetched = pick(Uri.parse("content://picked/video/1"), "t=v&");
        // The device still fetches the URL, but the app has no file to serve, so the status starts
        // with 404; the full line is the failure message.
        assertTrue(fetched[1], fetched[1].startsWith("404 "));
        click(com.dalrolia.simpleimagegallery.R.id.stop_btn);
        sent("http keypress Home");
    }

    /** Picks the resource, copied to a file, in the system picker; returns the URL the device fetched and its result. */
    private String[] pick(int resource, String name, String type) throws IOException {
        // Files.copy without options throws if the file already exists, so each name can be used
        // once per test.
        File item = new File(phone.app.getCacheDir(), name);
        try (InputStream in = phone.app.getResources().openRawResource(resource)) {
            Files.copy(in, item.toPath());
        }
        return pick(Uri.fromFile(item), type);
    }

    private String[] pick(Uri item, String type) {
        phone.until(() -> phone.top() instanceof ImageDisplay);
        // The latest external intent is the picker the cast button started; its result is
        // delivered as if the item had been chosen.
        Intent picker = phone.external.get(phone.external.size() - 1);
        shadowOf(phone.top()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(item));
        // Waits until the device has fetched something; the input command with the media type must
        // already be on record by then, as checked next.
        phone.until(() -> device.commands().stream().anyMatch(c -> c.startsWith("fetch")));
        assertTrue(device.commands().stream().anyMatch(c -> c.startsWith("http input 15985 " + type)));
        String fetched = device.commands().stream().filter(c -> c.startsWith("fetch")).findFirst().get();
        assertTrue(fetched, fetched.matches("fetched http://127\\.0\\.0\\.1:8080/CastFile/\\d{8} .*"));
        return fetched.substring("fetched ".length()).split(" ", 2);
    }
}
