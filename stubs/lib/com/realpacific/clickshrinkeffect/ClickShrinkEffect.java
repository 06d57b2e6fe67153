// Stand-in for ClickShrinkEffect (not served here): the view shrinks a little while pressed and
// comes back on release. It consumes no touch, so the app's own listeners still get every event;
// a touch listener that the app sets later replaces this one.
package com.realpacific.clickshrinkeffect;

import android.view.MotionEvent;
import android.view.View;

public class ClickShrinkEffect {
    private static final float PRESSED_SCALE = 0.95f;

    public ClickShrinkEffect(View view) {
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(100).start();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
            return false;
        });
    }
}
