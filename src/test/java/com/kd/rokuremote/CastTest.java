package com.kd.rokuremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalrolia.simpleimagegallery.CastServer.AndroidLocalServerOLD;
import com.dalrolia.simpleimagegallery.ImageDisplay;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

/**
 * Casting a photo from the Cast tab.
 */
public class CastTest extends AppCase {

    @Test
    public void aPickedPhotoIsServedAndNamedToTheDevice() throws Exception {
        connectedHome(false);
        tab(R.id.castMenu);
        click(R.id.photoCastF);
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        click(R.id.closePS);
        phone.until(() -> phone.top() instanceof RemoteHome);

        PreferenceManager.putBoolean("purchased", true);
        click(R.id.photoCastF);
        phone.until(() -> phone.top() instanceof ImageDisplay);
        ImageDisplay display = (ImageDisplay) phone.top();
        Intent picker = phone.external.get(phone.external.size() - 1);
        File photo = new File(phone.app.getCacheDir(), "photo.png");
        try (InputStream in = phone.app.getResources().openRawResource(R.drawable.splash_img_new)) {
            Files.copy(in, photo.toPath());
        }
        shadowOf(display).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        phone.until(() -> device.commands().stream().anyMatch(c -> c.startsWith("http input 15985 t=p&")));

        Field field = ImageDisplay.class.getDeclaredField("server");
        field.setAccessible(true);
        AndroidLocalServerOLD server = (AndroidLocalServerOLD) field.get(null);
        URL served = new URL(server.getGeneratedUrl(server.getIpAddress(phone.app)));
        assertTrue(served.toString().startsWith("http://127.0.0.1:8080/CastFile/"));
        try (InputStream in = served.openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(phone.app.getCacheDir(), "convertedImage1.jpg").toPath()), in.readAllBytes());
        }

        click(com.dalrolia.simpleimagegallery.R.id.stop_btn);
        sent("http keypress Home");
        phone.until(() -> phone.top() instanceof RemoteHome);
        assertThrows(IOException.class, () -> served.openStream().close());
    }
}
