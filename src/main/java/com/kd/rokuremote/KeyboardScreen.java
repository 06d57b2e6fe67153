/*
 * Turns phone input into remote key commands sent to the device over the shared
 * CommandUtils.WebSocketClient. onCreate runs initializer, which looks up the views and sets
 * shared state, then clickListeners, which wires the arrow keys, Select and the text field. The
 * four arrows share one Handler and two flags to tell a tap from a hold. The text field's edits
 * are compared by length and become Lit_, Backspace or Enter key presses, but only while the
 * stored "purchased" flag is true; otherwise PurchaseScreen is opened. onResume and onPause manage
 * the banner ad and the soft keyboard.
 */
package com.kd.rokuremote;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.realpacific.clickshrinkeffect.ClickShrinkEffect;

public class KeyboardScreen extends BaseActivity implements AdManager.AdvertiseCallback {
    public static final String TAG = "KeyboardScreenTAG";
    /**
     * Shared client from initializer. Direct sends (key-down, cancel key-up, text commands) use
     * it; taps, Select and held-key releases go through adManager.executeKeyPressAndShowAdOrNot
     * instead.
     */
    private CommandUtils.WebSocketClient webSocketClient;
    ImageView back, ok, up, down, left, right;
    EditText enterText;
    //Ad
    AdView mAdView = null;
    LinearLayout bannerLayout;
    //Analytics
    FirebaseAnalytics analytics;
    //Keyboard
    InputMethodManager imm;
    /**
     * Text seen before and after the latest edit, set by the TextWatcher. newString is also
     * checked for a trailing newline and read for the typed character.
     */
    CharSequence oldString, newString;

    /**
     * Lengths taken when each edit is reported; the TextWatcher picks a command from their
     * difference, e.g. "ab" to "abc" gives oldSize 2 and newSize 3, one character added.
     */
    int newSize, oldSize;

    /**
     * Set when the TextWatcher opens PurchaseScreen so later edits don't open it again; onResume
     * clears it 500 ms after this screen comes back.
     */
    boolean isPurchaseShown = false;
    private AdManager adManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_screen);
        // Lays the content out as if the status bar were hidden, with stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // initializer must come first: clickListeners attaches listeners to the views it looks up,
        // which would still be null otherwise.
        initializer();
        clickListeners();
    }


    public void initializer() {
        // Needed before the getBoolean calls in this screen; a repeat call does nothing once the
        // preferences exist.
        PreferenceManager.init(this);
        analytics = FirebaseAnalytics.getInstance(this);
        adManager = AdManager.getInstance(this);
        webSocketClient = CommandUtils.WebSocketClient.getInstance(getApplicationContext());
        // Publishes this activity and the device IP held in RemoteHome.deviceIP through
        // CommandUtils's static fields.
        CommandUtils.activity = KeyboardScreen.this;
        CommandUtils.RokuIP = RemoteHome.deviceIP;
        enterText = findViewById(R.id.enterTextLayout);
        back = findViewById(R.id.backKS);
        ok = findViewById(R.id.selectKS);
        up = findViewById(R.id.upKS);
        down = findViewById(R.id.downKS);
        left = findViewById(R.id.leftKS);
        right = findViewById(R.id.rightKS);
        mAdView = findViewById(R.id.adViewKS);
        bannerLayout = findViewById(R.id.bannerLLKS);
        new ClickShrinkEffect(up);
        new ClickShrinkEffect(down);
        new ClickShrinkEffect(left);
        new ClickShrinkEffect(right);
        new ClickShrinkEffect(ok);
        new ClickShrinkEffect(back);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The banner is requested here even for purchased users; onResume then destroys it and
        // hides its container for them.
        adManager.showBannerAdvertise(KeyboardScreen.this, mAdView);


        // Start empty so the watcher's fields are never null before the first edit.
        oldString = "";
        newString = "";
    }

    /**
     * Shared by all four arrow keys: isLongPress turns true when the 500 ms hold timer fires,
     * isSingleClick marks a release whose delayed tap is still waiting.
     */
    private boolean isLongPress = false;
    private boolean isSingleClick = false;
    /**
     * Created with the activity on the main thread, so its runnables run on the UI thread between
     * touch events and the flags above need no locking.
     */
    private final Handler handler = new Handler();

    public void clickListeners() {

        // Back only closes this screen; no command is sent.
        back.setOnClickListener(view -> finish());
        // Arrow key protocol. If the key is held 500 ms or more, key-down is sent when the timer
        // fires and key-up on release, or when the system cancels the touch. If it is released
        // sooner, one key-press is sent 100 ms after release. A new ACTION_DOWN in that window
        // clears isSingleClick, so that tap is never sent.
        left.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);
                    startVibration();

                    // Holding the key for 500 ms starts a long press
                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(KeyboardScreen.this, "key-down", "Left");
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500);
                    return true;

                case MotionEvent.ACTION_UP:
                    // The handler is shared, so this drops every pending runnable, including this
                    // touch's 500 ms timer; if it had not fired yet, isLongPress is still false
                    // and the touch counts as a tap.
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (!isLongPress) {
                        isSingleClick = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-press", "Left");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100);
                    } else {
                        // Hold ended: key-up goes through adManager, unlike key-down and the
                        // cancel path, which use the socket client directly.
                        adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-up", "Left");
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (isLongPress) webSocketClient.fireCommand(KeyboardScreen.this, "key-up", "Left");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;
            }
            // Other actions, such as ACTION_MOVE, return false and leave the event unconsumed.
            return false;
        });
        // Right, Up and Down follow the same protocol as Left with their own key names, using the
        // same flags and handler.
        right.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);
                    startVibration();

                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(KeyboardScreen.this, "key-down", "Right");
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500);
                    return true;

                case MotionEvent.ACTION_UP:
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (!isLongPress) {
                        isSingleClick = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-press", "Right");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100);
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-up", "Right");
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (isLongPress) webSocketClient.fireCommand(KeyboardScreen.this, "key-up", "Right");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;
            }
            return false;
        });
        up.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);
                    startVibration();

                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(KeyboardScreen.this, "key-down", "Up");
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500);
                    return true;

                case MotionEvent.ACTION_UP:
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (!isLongPress) {
                        isSingleClick = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-press", "Up");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100);
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-up", "Up");
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (isLongPress) webSocketClient.fireCommand(KeyboardScreen.this, "key-up", "Up");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;
            }
            return false;
        });
        down.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);
                    startVibration();

                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(KeyboardScreen.this, "key-down", "Down");
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500);
                    return true;

                case MotionEvent.ACTION_UP:
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (!isLongPress) {
                        isSingleClick = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-press", "Down");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100);
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-up", "Down");
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacksAndMessages(null);
                    v.setPressed(false);
                    v.setAlpha(1f);
                    if (isLongPress) webSocketClient.fireCommand(KeyboardScreen.this, "key-up", "Down");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;
            }
            return false;
        });
        // Select is a plain click with no hold handling: one key-press per click, then a
        // vibration.
        ok.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(KeyboardScreen.this, "key-press", "Select");
            startVibration();
        });
        // Turns each edit into at most one command by comparing the length before the edit with
        // the length after it.
        enterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                oldString = s;
                // oldSize is an int taken before the edit is applied, and the branches in
                // onTextChanged compare against it.
                oldSize = oldString.toString().length();
                Log.d(TAG, "beforeTextChanged:\n <-- OLD STRING --> " + oldString);
                Log.d(TAG, "onTextChanged:\n <-- Old Size --> " + oldSize);
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                newString = s;
                newSize = newString.toString().length();

                Log.d(TAG, "onTextChanged:\n <-- NEW STRING --> " + newString);
                Log.d(TAG, "onTextChanged:\n <-- New Size --> " + newSize);

                // Read on every edit rather than cached, so the flag's stored value at that moment
                // decides.
                boolean isPurchased = PreferenceManager.getBoolean("purchased");
                if (isPurchased) {
                    // Enter is tested first, so a newline as the last character sends Enter
                    // instead of a Lit_ command.
                    if (newString.length() > 0 && newString.subSequence(newString.length() - 1, newString.length()).toString().equalsIgnoreCase("\n")) {
                        Log.d(TAG, "onTextChanged: <-- ENTER CLICKED -->");

                        String type = "key-press";
                        String cmd = "Enter";

                        webSocketClient.fireCommand(KeyboardScreen.this, type, cmd);
                    } else if (newSize > oldSize && (newSize - 1) == oldSize) {
                        char c = newString.charAt(i + i2 - 1);
                        Log.d(TAG, "onTextChanged:\n <-- Last Character --> " + c);

                        String type = "key-press";
                        String cmd = "Lit_" + c;
                        CommandUtils.command = cmd;
                        webSocketClient.fireCommand(KeyboardScreen.this, type, cmd);
                    } else if (oldSize > newSize && (oldSize - 1) == newSize) {
                        String type = "key-press";
                        String cmd = "Backspace";
                        webSocketClient.fireCommand(KeyboardScreen.this, type, cmd);
                    }
                } else {
                    // Only the first edit opens PurchaseScreen; the flag stays set until onResume
                    // clears it.
                    if (!isPurchaseShown) {
                        FirebaseConstants.logPurchaseShownEvent(KeyboardScreen.this, "keyboard_key_press");
                        startActivity(new Intent(KeyboardScreen.this, PurchaseScreen.class));
                        isPurchaseShown = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Backspace on an empty field changes no text, so the TextWatcher never sees it. This
        // listener covers that case. Backspace is handled on ACTION_DOWN, before the field deletes
        // a character itself, and the other keys on ACTION_UP, so each press sends one command.
        enterText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() != (i == KeyEvent.KEYCODE_DEL ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP)) return false;
                if (i == KeyEvent.KEYCODE_DEL) {

                    // Backspace on an empty field is sent straight to the device
                    if (enterText.getText().toString().length() == 0) {
                        boolean isPurchased = PreferenceManager.getBoolean("purchased");
                        if (isPurchased) {
                            Log.d(TAG, "onKey: <-- KEY EVENT -->");

                            String type = "key-press";
                            String cmd = "Backspace";
                            webSocketClient.fireCommand(KeyboardScreen.this, type, cmd);
                        } else {
                            FirebaseConstants.logPurchaseShownEvent(KeyboardScreen.this, "keyboard_key_press");
                            startActivity(new Intent(KeyboardScreen.this, PurchaseScreen.class));
                        }

                    }
                } else if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    enterText.clearFocus();
                    onBackPressed();
                }
                // Always false, so every key also goes on to the EditText's own handling. For DEL
                // on a non-empty field nothing is sent here; the field's deletion reaches the
                // TextWatcher, which sends Backspace.
                return false;
            }
        });
    }

    /**
     * Gives a 100 ms buzz for each key touch. API level O and later take a one-shot
     * VibrationEffect at default amplitude; older releases use the millisecond overload.
     */
    public void startVibration() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(100);
        }
    }

    public void hideSoftKeyboard() {
        // Acts only when some view has focus, since the window token comes from the focused view.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            enterText.clearFocus();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the banner and closes the keyboard while the screen is hidden; onResume reverses
        // both.
        if (mAdView != null) {
            mAdView.pause();
        }
        hideSoftKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CommandUtils.activity is static and shared, so it is set on every resume, not only in
        // initializer, to point at this screen whenever it is in front.
        CommandUtils.activity = KeyboardScreen.this;
        boolean isPurchased = PreferenceManager.getBoolean("purchased");
        // Purchased: the AdView is destroyed and its container hidden. Otherwise the banner
        // resumes and is shown.
        if (isPurchased) {
            if (mAdView != null) {
                mAdView.destroy();
                bannerLayout.setVisibility(View.GONE);
            }
        } else {
            if (mAdView != null) {
                mAdView.resume();
                bannerLayout.setVisibility(View.VISIBLE);
            }
        }
        // Focus the field, then force the soft keyboard open so typing can start at once.
        enterText.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // Back from PurchaseScreen, the field is emptied. setText fires the TextWatcher while
        // isPurchaseShown is still true, so that edit cannot open PurchaseScreen again; the flag
        // is cleared 500 ms later.
        if (isPurchaseShown) {
            enterText.setText("");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isPurchaseShown = false;
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the banner's resources when the activity is destroyed.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * AdManager callback; this screen only logs the result code.
     */
    @Override
    public void onAdvertiseComplete(int code) {
        Log.d(TAG, "onAdvertiseComplete:<---KeyboardScreen--->" + code);
    }
}
