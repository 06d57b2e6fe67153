package com.kd.rokuremote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import roku.RokuDevice;

/**
 * The app's start here (not a test): the device stand-in and the app from its launcher intent, run
 * as a phone would for a while. Each screen that opens is printed with its visible text, and the
 * screen it rests on is written to target/screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(NewProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        RokuDevice device = new RokuDevice("127.0.0.1");
        device.begin();
        try {
            Phone phone = new Phone();
            phone.launch();
            int printed = 0;
            for (int i = 0; i < 40; i++) {
                phone.settle(250);
                Activity top = phone.top();
                if (printed < phone.opened.size()) {
                    while (printed < phone.opened.size()) System.out.println("screen: " + phone.opened.get(printed++));
                    System.out.println("  shows: " + texts(top.getWindow().getDecorView(), new ArrayList<>()));
                }
            }
            View screen = phone.top().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("rests on " + phone.top().getClass().getSimpleName() + "; picture in target/screen.png");
        } finally {
            device.end();
        }
    }

    private static List<String> texts(View view, List<String> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
