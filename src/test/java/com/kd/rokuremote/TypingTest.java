/*
 * Types into the keyboard screen's field and swipes and taps on the touchpad, checking the
 * key-press commands the device receives. On both screens the free user gets a little use before
 * the purchase screen shows; the tests close it once, then set purchased to carry on.
 */
package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;

/**
 * The keyboard screen and the touchpad tab.
 */
public class TypingTest extends AppCase {

    @Test
    public void keyboardSendsLettersBackspaceAndEnter() {
        connectedHome(false);
        click(R.id.keyboardRF);
        phone.until(() -> phone.top() instanceof KeyboardScreen);
        Editable text = ((EditText) view(R.id.enterTextLayout)).getText();
        text.append("a");
        text.append("b");
        phone.until(() -> phone.top() instanceof PurchaseScreen);
        // Two purchase screens in all must have opened since launch, so typing two letters raises
        // it only once.
        assertEquals(1, phone.opened.stream().filter("PurchaseScreen"::equals).count() - 1);
        click(R.id.closePS);
        phone.until(() -> phone.top() instanceof KeyboardScreen);
        phone.settle(600);

        PreferenceManager.putBoolean("purchased", true);
        text = ((EditText) view(R.id.enterTextLayout)).getText();
        text.append("h");
        text.append("i");
        // Each change to the field goes out as its own key: adding h and i sends Lit_h and Lit_i,
        // deleting the i sends Backspace, and the newline sends Enter.
        text.delete(1, 2);
        text.append("\n");
        click(R.id.selectKS);
        sent("key-press Lit_h");
        sent("key-press Lit_i");
        sent("key-press Backspace");
        sent("key-press Enter");
        sent("key-press Select");

        // A held arrow whose touch the system cancels is let go too.
        touch(R.id.leftKS, MotionEvent.ACTION_DOWN, 10, 10);
        phone.settle(600);
        touch(R.id.leftKS, MotionEvent.ACTION_CANCEL, 10, 10);
        sent("key-up Left");
        // Backspace as a key on a one-letter field deletes that letter once.
        text.clear();
        text.append("x");
        sent("key-press Lit_x");
        EditText field = (EditText) view(R.id.enterTextLayout);
        // The DEL key on a one-letter field removes that letter; the test waits for the second
        // Backspace, then waits 300 ms more to show that no third one arrives from the key event
        // itself.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        phone.until(() -> count("key-press Backspace") >= 2);
        phone.settle(300);
        assertEquals(2, count("key-press Backspace"));
        click(R.id.backKS);
        phone.until(() -> phone.top() instanceof RemoteHome);
    }

    @Test
    public void touchpadSwipesAndTapsSendArrowsAndSelect() {
        connectedHome(false);
        tab(R.id.touchpadMenu);
        click(R.id.homeTF);
        sent("key-press Home");
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 250, 100);
        // Before purchase, a 200 px swipe to the left opens the purchase screen rather than
        // sending Left.
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 50, 100);
        closePurchaseScreen();

        PreferenceManager.putBoolean("purchased", true);
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 50, 100);
        // After purchase, a 200 px move right sends Right and a 200 px move down sends Down, while
        // equal down and up points send Select.
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 250, 100);
        sent("key-press Right");
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 100, 50);
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 100, 250);
        sent("key-press Down");
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 100, 100);
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 100, 100);
        sent("key-press Select");
        // A tap that drifts a little is still a tap.
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 100, 100);
        // A drift of 3 px across and 10 px down still sends Select, and Down stays at one, so such
        // a small move is not taken as a swipe.
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 103, 110);
        phone.until(() -> count("key-press Select") == 2);
        assertEquals(1, count("key-press Down"));
        click(R.id.keyboardTF);
        phone.until(() -> phone.top() instanceof KeyboardScreen);
    }
}
