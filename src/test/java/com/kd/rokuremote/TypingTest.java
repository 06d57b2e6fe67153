package com.kd.rokuremote;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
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
        assertEquals(1, phone.opened.stream().filter("PurchaseScreen"::equals).count() - 1);
        click(R.id.closePS);
        phone.until(() -> phone.top() instanceof KeyboardScreen);
        phone.settle(600);

        PreferenceManager.putBoolean("purchased", true);
        text = ((EditText) view(R.id.enterTextLayout)).getText();
        text.append("h");
        text.append("i");
        text.delete(1, 2);
        text.append("\n");
        click(R.id.selectKS);
        sent("key-press Lit_h");
        sent("key-press Lit_i");
        sent("key-press Backspace");
        sent("key-press Enter");
        sent("key-press Select");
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
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 50, 100);
        closePurchaseScreen();

        PreferenceManager.putBoolean("purchased", true);
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 50, 100);
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 250, 100);
        sent("key-press Right");
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 100, 50);
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 100, 250);
        sent("key-press Down");
        touch(R.id.touchpad_parent, MotionEvent.ACTION_DOWN, 100, 100);
        touch(R.id.touchpad_parent, MotionEvent.ACTION_UP, 100, 100);
        sent("key-press Select");
        click(R.id.keyboardTF);
        phone.until(() -> phone.top() instanceof KeyboardScreen);
    }
}
