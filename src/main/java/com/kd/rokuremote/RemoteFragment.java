/*
 * Drives the remote-control screen. It turns button taps and holds into key commands for the
 * connected device, shows up to three favourite channel icons, and runs a limited-time offer card
 * with a price and a countdown. onCreateView calls viewInitializer, which binds the views, applies
 * the TV or non-TV layout and wires the favourite slots; clickListeners then attaches every other
 * control. Short presses go through adManager with an action and a key name, while the start of a
 * held press goes straight to webSocketClient. Each onResume reloads favourites, prices and the
 * timer and may schedule a one-time Lottie animation, and onPause stops the countdown and any
 * pending animation. Many views and both favourite arrays are static, so they hold whatever the
 * most recently created instance bound or loaded.
 */
package com.kd.rokuremote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.realpacific.clickshrinkeffect.ClickShrinkEffect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Most methods call requireActivity, which throws IllegalStateException when the fragment is not
 * attached, so they must run while it is attached to a host activity.
 */
public class RemoteFragment extends Fragment {


    public static final String TAG = "RemoteFragmentTAG";
    /**
     * The static view fields are reassigned by each viewInitializer call, so they always refer to
     * the views of the most recently inflated layout, even from code that reaches them through the
     * class.
     */
    static ImageView power;
    static ImageView add1, add2, add3;
    static ImageView vUp, vDown;
    static ImageView chUp, chDown;
    static ImageView changeInput, hdmiContent;
    static RoundedImageView fav1, fav2, fav3;
    static ArrayList<ChannelsModel> models = new ArrayList<>();
    static ArrayList<String> iconIdList = new ArrayList<>();
    static ArrayList<String> channelNames = new ArrayList<>();
    static String RokuIP = "";
    /**
     * Parsed from the 'liked' preference. Here only its length is read, to decide how many of the
     * three favourite slots to fill.
     */
    static JSONArray favArray = new JSONArray();
    /**
     * Icon ids parsed from 'likedIconId'. Indexes 0, 1 and 2 feed fav1, fav2 and fav3, both for
     * the icon lookup and for the channel launched on click. Because the field is static, clicks
     * read whichever array either loader stored last.
     */
    static JSONArray favIconIdsArray = new JSONArray();
    static boolean isFragAdded = false;
    static ConstraintLayout wholeParent;
    static ConstraintLayout offerParent;
    static TextView discountPercentage;
    static TextView lifetimeDiscountedPrice;
    static TextView lifetimeOriginalPrice;
    static LinearLayout chaParent, volParent;
    static TextView chaText, volText;
    ImageView playPause;
    ImageView prime;
    ImageView up;
    ImageView down;
    ImageView left;
    ImageView right;
    ImageView home;
    ImageView back;
    ImageView select;
    ImageView info;
    ImageView replay;
    ImageView forward;
    ImageView rewind;
    ImageView keyboard;
    /**
     * A held button calls requestDisallowInterceptTouchEvent(true) on this view once the hold is
     * recognised.
     */
    ScrollView mScrollView;
    LottieAnimationView animationView;
    private AdManager adManager;
    /**
     * Sends hold key-down commands, and the key-up after a cancelled hold, directly; taps and hold
     * releases go through adManager instead.
     */
    private CommandUtils.WebSocketClient webSocketClient;
    /**
     * Both are created in onResume only while the intro animation has not played yet, and onPause
     * uses them to remove a start that is still pending.
     */
    Runnable animRunnable;
    Handler animHandler;
    /**
     * One handler, tied to the looper of the thread that builds the fragment, carries the
     * long-press and single-tap runnables for every press-and-hold button. Clearing it on a
     * release therefore also drops runnables posted by any other button.
     */
    private final Handler handler = new Handler();
    /**
     * Both flags are shared by all press-and-hold buttons and are reset on each ACTION_DOWN.
     * isLongPress turns true when the 500 ms runnable fires, and isSingleClick is set on a short
     * release and checked 100 ms later.
     */
    private boolean isLongPress = false;
    private boolean isSingleClick = false;
    static TextView timerMinute;
    static TextView timerSecond;
    /**
     * startCountdown creates a new timer on each resume that finds time left, and onPause cancels
     * it, so only the timer started by the latest resume keeps ticking.
     */
    CountDownTimer countDownTimer;
    /**
     * handleTextViews fills discountedProductInfo from IAPCheckNew.productInfoMap; it stays null
     * when the lifetime offer product is not in the map.
     */
    IAPCheckNew.ProductInfo discountedProductInfo, productInfo;

    /**
     * Public no-argument constructor, which the fragment framework needs so it can re-create the
     * fragment by reflection.
     */
    public RemoteFragment() {
    }

    private static final int PING_INTERVAL = 300;

    /**
     * Inflates the layout without attaching it to the container, because the fragment manager
     * attaches the returned view. The ad manager and socket client are singletons fetched with the
     * activity and the application context.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_remote, container, false);

        // This must run before viewInitializer, whose helpers read the 'is-tv', 'liked' and
        // 'likedIconId' preferences.
        PreferenceManager.init(requireActivity());

        try {
            adManager = AdManager.getInstance(requireActivity());

            webSocketClient = CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext());

            // A JSONException thrown from favChannelsClickListener leaves the views bound up to
            // that point in place. The favourite click handlers, the shrink effects and the
            // isFragAdded assignment that follow the parse in viewInitializer are then skipped.
            viewInitializer(rootView);


        } catch (JSONException e) {
            Log.d(TAG, "onCreateView: <-- ERROR --> " + e.getMessage());
        }

        // Outside the try, so listeners are attached even when the stored favourites fail to
        // parse. It relies on the views bound in viewInitializer and on adManager and
        // webSocketClient, which are set before it can throw.
        clickListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the static CommandUtils.activity at this fragment's host every time the screen
        // returns to the foreground, as viewInitializer also does on creation.
        CommandUtils.activity = requireActivity();

        // Stops a runnable the channels screen may have left posted on its handler, so it does not
        // run while the remote is showing.
        if (ChannelsFragment.handler != null && ChannelsFragment.runnable != null) {
            // removeCallbacks does nothing when the ChannelsFragment runnable is not pending.
            ChannelsFragment.handler.removeCallbacks(ChannelsFragment.runnable);
        }


        // The three branches have the same effect. The first time any trigger holds,
        // 'isSurpriseShown' is stored as true and the background timer starts, so every later
        // resume fails all three tests. The triggers are a visit to the surprise screen,
        // Splash.isWIFI being false, or a connected device or a shown search.
        if (!PreferenceManager.getBoolean("isSurpriseShown") && ConstantsProject.isGoneToSurprise) {
            PreferenceManager.putBoolean("isSurpriseShown", true);
            AppLifecycleTracker.startBackgroundTimer();
        } else if (!PreferenceManager.getBoolean("isSurpriseShown") && !Splash.isWIFI) {
            PreferenceManager.putBoolean("isSurpriseShown", true);
            AppLifecycleTracker.startBackgroundTimer();
        } else if (!PreferenceManager.getBoolean("isSurpriseShown") && (PreferenceManager.getBoolean("deviceConnected") || SearchDevice.isSearchShown)) {
            PreferenceManager.putBoolean("isSurpriseShown", true);
            AppLifecycleTracker.startBackgroundTimer();
        }

        // Reloads the favourites on every resume so changes to the stored preferences since
        // creation appear. A parse failure is only logged, and the slots keep their current
        // images.
        try {
            favChanImagesGetAndSet();
        } catch (JSONException e) {
            Log.e(TAG, "onResume:<---Exception---> " + e.getMessage());
        }
        handleTextViews();


        // Hides the premium button and the offer card for buyers. handleOfferTimer below can only
        // hide the card and never makes it visible, so it stays hidden for them.
        if (PreferenceManager.getBoolean("purchased")) {
            prime.setVisibility(View.GONE);
            offerParent.setVisibility(View.GONE);
        }

        // The touch handlers dim a held button to 0.2 alpha and restore it on release or cancel.
        // Resetting here returns full opacity to a button that was still held when the screen was
        // left.
        left.setAlpha(1f);
        right.setAlpha(1f);
        up.setAlpha(1f);
        down.setAlpha(1f);
        rewind.setAlpha(1f);
        forward.setAlpha(1f);
        chUp.setAlpha(1f);
        chDown.setAlpha(1f);
        vUp.setAlpha(1f);
        vDown.setAlpha(1f);

        // Restarts the countdown from the remaining time stored in TimerManager, because onPause
        // cancelled the previous timer.
        handleOfferTimer();

        // Shows the final frame first, so the finished state is visible before the delayed play,
        // or without it once the animation has already played.
        animationView.setProgress(1f);
        // The play is scheduled only while RemoteHome.isAnimated is false. The flag is set when
        // the runnable runs, not when it is posted, so leaving the screen within the 2 s delay
        // (onPause removes the runnable) lets the next resume schedule it again.
        if (!RemoteHome.isAnimated) {
            animationView.setRepeatCount(0);
            animHandler = new Handler();
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    RemoteHome.isAnimated = true;
                    animationView.playAnimation();
                    // With a repeat count of 0 the animation plays once, and when it ends the view
                    // is set back to its final frame.
                    animationView.addAnimatorListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animationView.setProgress(1f);
                        }
                    });

                }
            };

            animHandler.postDelayed(animRunnable, 2000);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the timer so it stops updating the views while the fragment is paused. onResume
        // starts a fresh one from the stored remaining time.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (animHandler != null && animRunnable != null) {
            animHandler.removeCallbacks(animRunnable);
        }
    }

    /**
     * Binds every view by id first, because handleViewsAccordingToTV and favChannelsClickListener
     * work on the fields filled here. It throws JSONException when the stored favourites cannot be
     * parsed.
     */
    public void viewInitializer(View rootView) throws JSONException {
        mScrollView = rootView.findViewById(R.id.scrollView);

        home = rootView.findViewById(R.id.homeRF);
        back = rootView.findViewById(R.id.backRF);
        changeInput = rootView.findViewById(R.id.hdmiRF);
        up = rootView.findViewById(R.id.upRF);
        down = rootView.findViewById(R.id.downRF);
        left = rootView.findViewById(R.id.leftRF);
        right = rootView.findViewById(R.id.rightRF);
        select = rootView.findViewById(R.id.selectRF);
        chUp = rootView.findViewById(R.id.chUpRF);
        chDown = rootView.findViewById(R.id.chDownRF);
        replay = rootView.findViewById(R.id.replayRF);
        info = rootView.findViewById(R.id.infoRF);
        vUp = rootView.findViewById(R.id.volumeUpRF);
        vDown = rootView.findViewById(R.id.volumeDownRf);
        rewind = rootView.findViewById(R.id.revRF);
        forward = rootView.findViewById(R.id.frwRF);
        playPause = rootView.findViewById(R.id.playRF);
        power = rootView.findViewById(R.id.powerRF);
        keyboard = rootView.findViewById(R.id.keyboardRF);
        prime = rootView.findViewById(R.id.premiumRF);
        hdmiContent = rootView.findViewById(R.id.hdmiContent);

        chaParent = rootView.findViewById(R.id.chaParent);
        chaText = rootView.findViewById(R.id.chaText);
        volParent = rootView.findViewById(R.id.volParent);
        volText = rootView.findViewById(R.id.volText);

        // Favourite channel images
        fav1 = rootView.findViewById(R.id.ch1FavRF);
        fav2 = rootView.findViewById(R.id.ch2FavRF);
        fav3 = rootView.findViewById(R.id.ch3FavRF);

        add1 = rootView.findViewById(R.id.addFav1);
        add2 = rootView.findViewById(R.id.addFav2);
        add3 = rootView.findViewById(R.id.addFav3);

        wholeParent = rootView.findViewById(R.id.parent_remote);
        offerParent = rootView.findViewById(R.id.offer_card_parent);
        discountPercentage = rootView.findViewById(R.id.discountPercentageMain);
        lifetimeDiscountedPrice = rootView.findViewById(R.id.discounted_price);
        lifetimeOriginalPrice = rootView.findViewById(R.id.original_price);
        timerMinute = rootView.findViewById(R.id.timerMinutesHome);
        timerSecond = rootView.findViewById(R.id.timerSecondsHome);

        animationView = rootView.findViewById(R.id.lottieAnim);


        // This is set here as well as in onResume so the shared activity is already in place
        // before the first resume.
        CommandUtils.activity = requireActivity();

        // This runs once per inflate. Visibility and the constraint change apply to this layout
        // and are not redone on resume, even if 'is-tv' changes in the meantime.
        handleViewsAccordingToTV();

        favChannelsClickListener();

        // Apply the shrink effect to the interactive views
        new ClickShrinkEffect(replay);
        new ClickShrinkEffect(power);
        new ClickShrinkEffect(info);
        new ClickShrinkEffect(back);
        new ClickShrinkEffect(changeInput);
        new ClickShrinkEffect(home);
        new ClickShrinkEffect(up);
        new ClickShrinkEffect(down);
        new ClickShrinkEffect(left);
        new ClickShrinkEffect(right);
        new ClickShrinkEffect(select);
        new ClickShrinkEffect(rewind);
        new ClickShrinkEffect(playPause);
        new ClickShrinkEffect(forward);
        new ClickShrinkEffect(fav1);
        new ClickShrinkEffect(fav2);
        new ClickShrinkEffect(fav3);
        new ClickShrinkEffect(chUp);
        new ClickShrinkEffect(chDown);
        new ClickShrinkEffect(vUp);
        new ClickShrinkEffect(vDown);


        // isAdded() is true while onCreateView runs, because the fragment has already been added
        // by then; the value is kept in a static flag.
        isFragAdded = isAdded();

    }

    // Handle the click listeners for the buttons
    @SuppressLint("ClickableViewAccessibility")
    public void clickListeners() {

        // Listeners here fall into groups. The directional, media, channel and volume buttons use
        // touch listeners that tell a tap from a hold. Home, select, back, play, info, power and
        // replay use plain clicks that send one key-press through adManager and then vibrate.
        // Keyboard, premium, input and the offer card open another screen or a dialog. Tapping
        // anywhere on the offer card opens the surprise purchase screen.
        offerParent.setOnClickListener(v -> startActivity(new Intent(requireActivity(), SurprisePurchaseActivity.class)));

        // Tap-or-hold handling. On ACTION_DOWN a runnable is posted for 500 ms later. A 200 ms tap
        // releases before it fires, so the release removes it and posts a 'key-press' for Left
        // that adManager sends at about 300 ms. An 800 ms hold lets the runnable send 'key-down'
        // at 500 ms, and the release at 800 ms sends 'key-up' through adManager. The key stays
        // down on the device between those two commands.
        left.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;

                    // The pressed state and the 0.2 alpha give visual feedback. Every exit path,
                    // whether up or cancel, sets alpha back to 1, and onResume does the same.
                    v.setPressed(true);
                    v.setAlpha(0.2f);
                    RemoteHome.startVibration();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLongPress = true;
                            // The start of the hold is sent directly through webSocketClient, not
                            // adManager, while the matching key-up on release is passed to
                            // adManager.
                            webSocketClient.fireCommand(requireActivity(), "key-down", "Left");
                            mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                            Log.d(TAG, "LongTouch Detected: ");
                        }
                    }, 500); // 500ms delay for long press detection
                    // Returning true claims the gesture, so this view receives the later ACTION_UP
                    // or ACTION_CANCEL for it.
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    // The pending long-press runnable is cleared first. The single-tap runnable is
                    // posted after this call, so it is not removed by it.
                    handler.removeCallbacksAndMessages(null);
                    // When isLongPress is false, key-down was never sent, so one key-press goes
                    // out after 100 ms instead. If a new ACTION_DOWN arrives within that gap, it
                    // resets isSingleClick and the waiting runnable sends nothing.
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Left");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        // The key-down already went out at 500 ms, so the release closes the hold
                        // with key-up.
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "Left");
                    }


                    return true;
                // Cancel restores the look and drops pending runnables. After a key-down it sends
                // key-up, as a release does.
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "Left");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            // Other actions, such as ACTION_MOVE, are reported as unhandled. The press continues
            // until an up or cancel arrives.
            return false;
        });

        // The same tap-or-hold handling as the left button, with the key name 'Right' in all three
        // commands.
        right.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);
                    RemoteHome.startVibration();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLongPress = true;
                            webSocketClient.fireCommand(requireActivity(), "key-down", "Right");
                            mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                            Log.d(TAG, "LongTouch Detected: ");
                        }
                    }, 500); // 500ms delay for long press detection
                    return true;

                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;

                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Right");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "Right");
                    }


                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "Right");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            return false;
        });

        // The same tap-or-hold handling with the key name 'Up'.
        up.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLongPress = true;
                            webSocketClient.fireCommand(requireActivity(), "key-down", "Up");
                            mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                            Log.d(TAG, "LongTouch Detected: ");
                        }
                    }, 500); // 500ms delay for long press detection


                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Up");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "Up");
                    }

                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "Up");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;
            }
            return false;
        });

        // The same tap-or-hold handling with the key name 'Down' and the same 500 ms hold
        // threshold.
        down.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isLongPress = true;
                            webSocketClient.fireCommand(requireActivity(), "key-down", "Down");
                            mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                            Log.d(TAG, "LongTouch Detected: ");
                        }
                    }, 500);

                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSingleClick) {
                                    adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Down");
                                    Log.d(TAG, "Single Tap Detected: ");
                                }
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "Down");
                    }


                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "Down");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            return false;
        });

        // Rewind uses the same handling with the key 'Rev'. A hold sends key-down 'Rev' at 500 ms
        // and key-up on release, and a tap sends one key-press.
        rewind.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(requireActivity(), "key-down", "Rev");
                        mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500);

                    return true;

                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(() -> {
                            if (isSingleClick) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Rev");
                                Log.d(TAG, "Single Tap Detected: ");
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "Rev");
                    }


                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "Rev");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;


            }
            return false;
        });

        // Fast-forward uses the same handling with the key 'Fwd'.
        forward.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(requireActivity(), "key-down", "Fwd");
                        mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500); // 500ms delay for long press detection

                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(() -> {
                            if (isSingleClick) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Fwd");
                                Log.d(TAG, "Single Tap Detected: ");
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "Fwd");
                    }

                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "Fwd");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            return false;
        });

        // Channel up uses the same handling with 'ChannelUp'. On non-TV devices the view is GONE
        // and not clickable, so no touches reach it.
        chUp.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(requireActivity(), "key-down", "ChannelUp");
                        mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500); // 500ms delay for long press detection

                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(() -> {
                            if (isSingleClick) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "ChannelUp");
                                Log.d(TAG, "Single Tap Detected: ");
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "ChannelUp");
                    }

                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "ChannelUp");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            return false;
        });

        // Channel down uses the same handling with 'ChannelDown', and it is hidden on non-TV
        // devices like channel up.
        chDown.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(requireActivity(), "key-down", "ChannelDown");
                        mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500); // 500ms delay for long press detection

                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(() -> {
                            if (isSingleClick) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "ChannelDown");
                                Log.d(TAG, "Single Tap Detected: ");
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "ChannelDown");
                    }

                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "ChannelDown");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            return false;
        });

        // Volume up uses the same handling with 'VolumeUp'. A hold leaves the key down on the
        // device from 500 ms until release, while a tap sends a single key-press.
        vUp.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(requireActivity(), "key-down", "VolumeUp");
                        mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500); // 500ms delay for long press detection

                    return true;

                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(() -> {
                            if (isSingleClick) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "VolumeUp");
                                Log.d(TAG, "Single Tap Detected: ");
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "VolumeUp");
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "VolumeUp");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            return false;
        });

        // Volume down uses the same handling with 'VolumeDown', and it is hidden on non-TV
        // devices.
        vDown.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Reset flags
                    isLongPress = false;
                    isSingleClick = false;
                    v.setPressed(true);
                    v.setAlpha(0.2f);

                    RemoteHome.startVibration();
                    handler.postDelayed(() -> {
                        isLongPress = true;
                        webSocketClient.fireCommand(requireActivity(), "key-down", "VolumeDown");
                        mScrollView.requestDisallowInterceptTouchEvent(true); // Disable scrolling while long press
                        Log.d(TAG, "LongTouch Detected: ");
                    }, 500); // 500ms delay for long press detection

                    return true;

                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (!isLongPress) {
                        isSingleClick = true;
                        // Delay the single click handling to ensure no double detection
                        handler.postDelayed(() -> {
                            if (isSingleClick) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "VolumeDown");
                                Log.d(TAG, "Single Tap Detected: ");
                            }
                        }, 100); // Adjust delay if necessary
                    } else {
                        adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-up", "VolumeDown");
                    }
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    v.setAlpha(1f);
                    handler.removeCallbacksAndMessages(null);
                    if (isLongPress) webSocketClient.fireCommand(requireActivity(), "key-up", "VolumeDown");
                    Log.d(TAG, "onTouch: Cancel");
                    return true;

            }
            return false;
        });

        // Click-only buttons send one key-press through adManager, and the vibration follows the
        // send.
        home.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Home");
            RemoteHome.startVibration();
        });

        select.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Select");
            RemoteHome.startVibration();
        });

        back.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Back");
            RemoteHome.startVibration();
        });

        playPause.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Play");
            RemoteHome.startVibration();
        });

        info.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Info");
            RemoteHome.startVibration();
        });

        // Power sends 'PowerOff'. handleViewsAccordingToTV makes the button invisible and not
        // clickable on non-TV devices.
        power.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "PowerOff");
            RemoteHome.startVibration();
        });


        // Sets the static CommandUtils.command and keyType to 'Rev' and 'keypress' before the
        // 'InstantReplay' key-press is sent.
        replay.setOnClickListener(view -> {
            CommandUtils.command = "Rev";
            CommandUtils.keyType = "keypress";
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "InstantReplay");
            RemoteHome.startVibration();
        });

        keyboard.setOnClickListener(view -> {
            // The keyboard screen opens only when a device is stored as connected; otherwise the
            // shared popup screen is shown.
            if (PreferenceManager.getBoolean("deviceConnected")) {
                Intent intent = new Intent(getActivity(), KeyboardScreen.class);
                startActivity(intent);
            } else {
                RemoteHome.showPopupScreen(requireActivity());
            }
        });

        prime.setOnClickListener(view -> {
            // Logs the purchase-shown event with 'remote_top_button' as the placement, then opens
            // the purchase screen.
            FirebaseConstants.logPurchaseShownEvent(requireActivity(), "remote_top_button");
            Intent intent = new Intent(getActivity(), PurchaseScreen.class);
            startActivity(intent);
        });

        changeInput.setOnClickListener(view -> {
            // isAdded guards the requireActivity call, which would throw if the fragment were
            // detached.
            if (isAdded())
                inputDialog(requireActivity());
        });


    }

    // Handles visibility of views based on whether the connected device is a TV
    public void handleViewsAccordingToTV() {
        boolean isTv = PreferenceManager.getBoolean("is-tv");
        Log.d(TAG, "handleViewsAccordingToTV: <--- IS TV ?? ---> " + isTv);

        // The TV layout shows the power, input, channel and volume controls with their labels and
        // makes the buttons clickable.
        if (isTv) {
            power.setVisibility(View.VISIBLE);
            power.setClickable(true);

            chUp.setVisibility(View.VISIBLE);
            chUp.setClickable(true);

            chDown.setVisibility(View.VISIBLE);
            chDown.setClickable(true);

            vUp.setVisibility(View.VISIBLE);
            vUp.setClickable(true);

            vDown.setVisibility(View.VISIBLE);
            vDown.setClickable(true);

            changeInput.setVisibility(View.VISIBLE);
            changeInput.setClickable(true);

            hdmiContent.setVisibility(View.VISIBLE);

            chaParent.setVisibility(View.VISIBLE);
            chaText.setVisibility(View.VISIBLE);

            volParent.setVisibility(View.VISIBLE);
            volText.setVisibility(View.VISIBLE);


        } else {
            // INVISIBLE keeps the space of power, input and hdmiContent so neighbouring views do
            // not move, while GONE collapses the channel and volume rows and their labels.
            power.setVisibility(View.INVISIBLE);
            power.setClickable(false);

            chUp.setVisibility(View.GONE);
            chUp.setClickable(false);

            chDown.setVisibility(View.GONE);
            chDown.setClickable(false);

            vUp.setVisibility(View.GONE);
            vUp.setClickable(false);

            vDown.setVisibility(View.GONE);
            vDown.setClickable(false);

            changeInput.setVisibility(View.INVISIBLE);
            changeInput.setClickable(false);


            hdmiContent.setVisibility(View.INVISIBLE);
            chaParent.setVisibility(View.GONE);
            chaText.setVisibility(View.GONE);
            volParent.setVisibility(View.GONE);
            volText.setVisibility(View.GONE);

            // With the channel and volume rows gone, fav2's bottom is tied to the parent's bottom.
            // Cloning wholeParent first copies its current constraints, so applyTo changes only
            // this one edge.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(wholeParent);
            constraintSet.connect(fav2.getId(), ConstraintSet.BOTTOM, wholeParent.getId(), ConstraintSet.BOTTOM);
            constraintSet.applyTo(wholeParent);
        }

    }

    // Load the favourite channel icons
    public void favChanImagesGetAndSet() throws JSONException {
        // Without a connected device nothing happens. The slots keep whatever the layout or an
        // earlier call set, and no icon callback is registered.
        if (PreferenceManager.getBoolean("deviceConnected")) {

            String likedJsonString = PreferenceManager.getString("liked");
            String likedIconIdString = PreferenceManager.getString("likedIconId");

            // An empty 'liked' string skips the slots but still registers the callback below. When
            // it is not empty, 'likedIconId' must also parse, or the JSONException reaches the
            // caller.
            if (!likedJsonString.isEmpty()) {
                favArray = new JSONArray(likedJsonString);
                favIconIdsArray = new JSONArray(likedIconIdString);
                // favSize comes from favArray, but the ids are read from favIconIdsArray, so the
                // id array needs at least favSize entries or getString throws JSONException.
                // Entries past the third are ignored.
                int favSize = favArray.length();
                Log.d(TAG, "favChanImagesGetAndSet:<---Fav Channel Count---> " + favSize);

                // For each slot, a cached icon is drawn and its add marker hidden. Otherwise the
                // placeholder is drawn, the add marker shown and a 'query-icon' request sent, with
                // the answer arriving through the callback. For example, with favSize 2 and only
                // the second icon cached, fav2 is drawn at once and an icon is requested for the
                // first slot.
                if (favSize >= 1) {
                    String iconId = favIconIdsArray.getString(0);
                    if (CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext())
                            .iconCache.containsKey(iconId)) {
                        add1.setVisibility(View.INVISIBLE);
                        fav1.setImageBitmap(CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext())
                                .iconCache.get(iconId));
                    } else {
                        fav1.setImageResource(R.drawable.rounded_rectangle_1_copy_8);
                        add1.setVisibility(View.VISIBLE);
                        CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext()).getAppIcon("query-icon", iconId);
                    }
                }

                if (favSize >= 2) {
                    String iconId = favIconIdsArray.getString(1);
                    if (CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext())
                            .iconCache.containsKey(iconId)) {
                        fav2.setImageBitmap(CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext())
                                .iconCache.get(iconId));
                        add2.setVisibility(View.INVISIBLE);
                    } else {
                        fav2.setImageResource(R.drawable.rounded_rectangle_1_copy_8);
                        add2.setVisibility(View.VISIBLE);
                        CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext()).getAppIcon("query-icon", iconId);
                    }
                }

                if (favSize >= 3) {
                    String iconId = favIconIdsArray.getString(2);
                    if (CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext())
                            .iconCache.containsKey(iconId)) {
                        fav3.setImageBitmap(CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext())
                                .iconCache.get(iconId));
                        add3.setVisibility(View.INVISIBLE);
                    } else {
                        fav3.setImageResource(R.drawable.rounded_rectangle_1_copy_8);
                        add3.setVisibility(View.VISIBLE);
                        CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext()).getAppIcon("query-icon", iconId);
                    }
                }

            }

            // The callback fires for each icon the client reports, not only the ones requested
            // above. It fills every slot whose id matches, so an id stored in two slots fills
            // both.
            CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext()).setAppIconCallback(new CommandUtils.WebSocketClient.AppIconCallback() {
                @Override
                public void onIconReceived(String channelId, Bitmap icon) {
                    // Handle the icon received for the channelId (update UI if needed)
                    Log.d(TAG, "onIconReceived:<---ChannelID---> " + channelId);
                    // View updates are posted to the UI thread. requireActivity throws
                    // IllegalStateException if the fragment has been detached by the time an icon
                    // arrives.
                    requireActivity().runOnUiThread(() -> {

                        try {
                            // Each length check runs before its getString, so fewer than three ids
                            // never index past the end. The array is read when the icon arrives,
                            // so a reload in the meantime is taken into account.
                            if (favIconIdsArray.length() >= 1 && favIconIdsArray.getString(0).equals(channelId)) {
                                fav1.setImageBitmap(icon);
                                add1.setVisibility(View.INVISIBLE);
                            }
                            if (favIconIdsArray.length() >= 2 && favIconIdsArray.getString(1).equals(channelId)) {
                                fav2.setImageBitmap(icon);
                                add2.setVisibility(View.INVISIBLE);
                            }
                            if (favIconIdsArray.length() >= 3 && favIconIdsArray.getString(2).equals(channelId)){
                                fav3.setImageBitmap(icon);
                                add3.setVisibility(View.INVISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            });

        }
    }

    // Handle favourite channels button clicks
    public void favChannelsClickListener() throws JSONException {

        // Parses the same preferences as favChanImagesGetAndSet so the ids are in place before any
        // click. With an empty 'liked' string both arrays keep their previous values, which are
        // empty on first use.
        String likedJsonString = PreferenceManager.getString("liked");
        String likedIconIdString = PreferenceManager.getString("likedIconId");
        if (!likedJsonString.isEmpty()) {
            favArray = new JSONArray(likedJsonString);
            favIconIdsArray = new JSONArray(likedIconIdString);
        }

        // A visible add marker means the slot has no icon loaded, so a tap switches the bottom
        // navigation to the channels tab instead of launching. Otherwise the id at index 0 is
        // stored in CommandUtils.channelIDString and launched through adManager.
        fav1.setOnClickListener(view -> {
            if (add1.getVisibility() == View.VISIBLE) {
                RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
                RemoteHome.startVibration();
                return;
            }
            try {
                if (favIconIdsArray.length() != 0) {
                    CommandUtils.channelIDString = favIconIdsArray.getString(0);
                    adManager.executeLaunchAppAndShowAdOrNot(getActivity(), CommandUtils.channelIDString);
                    RemoteHome.startVibration();
                } else {
                    // An empty id array shows the short 'something went wrong' toast and launches
                    // nothing.
                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        fav2.setOnClickListener(view -> {
            if (add2.getVisibility() == View.VISIBLE) {
                RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
                RemoteHome.startVibration();
                return;
            }
            try {
                if (favIconIdsArray.length() != 0) {
                    // With exactly one stored id, getString(1) throws JSONException. The catch
                    // prints it and nothing launches.
                    CommandUtils.channelIDString = favIconIdsArray.getString(1);
                    adManager.executeLaunchAppAndShowAdOrNot(getActivity(), CommandUtils.channelIDString);
                    RemoteHome.startVibration();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        fav3.setOnClickListener(view -> {
            if (add3.getVisibility() == View.VISIBLE) {
                RemoteHome.navigationView.setSelectedItemId(R.id.channelsMenu);
                RemoteHome.startVibration();
                return;
            }
            try {
                if (favIconIdsArray.length() != 0) {
                    // The third slot reads index 2, so at least three stored ids are needed; fewer
                    // end in the same caught JSONException.
                    CommandUtils.channelIDString = favIconIdsArray.getString(2);
                    adManager.executeLaunchAppAndShowAdOrNot(getActivity(), CommandUtils.channelIDString);
                    RemoteHome.startVibration();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

    }

    // Handles input selection dialog
    @SuppressLint("SetTextI18n")
    public void inputDialog(Context context) {

        // The labels double as lookup keys. The clicked label picks the command, and each input
        // command is 'Input' followed by its label: 'HDMI2' sends 'InputHDMI2'.
        final CharSequence[] items = {"Tuner", "HDMI1", "HDMI2", "HDMI3", "HDMI4", "AV1", "Cancel"};

        // After show(), setCancelable(false) is applied to the dialog, so back-press and outside
        // taps do not close it. Its rows, including Cancel, are the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose Input");
        // The argument item is the index of the clicked row in items.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals("Tuner")) {

                    // This uses requireActivity rather than the context passed in, so the fragment
                    // must still be attached when a row is clicked.
                    adManager.executeKeyPressAndShowAdOrNot(requireActivity(), "key-press", "InputTuner");
                    RemoteHome.startVibration();
                    dialog.dismiss();

                } else if (items[item].equals("HDMI1")) {

                    adManager.executeKeyPressAndShowAdOrNot(requireActivity(), "key-press", "InputHDMI1");
                    RemoteHome.startVibration();
                    dialog.dismiss();

                } else if (items[item].equals("HDMI2")) {

                    adManager.executeKeyPressAndShowAdOrNot(requireActivity(), "key-press", "InputHDMI2");
                    RemoteHome.startVibration();
                    dialog.dismiss();

                } else if (items[item].equals("HDMI3")) {

                    adManager.executeKeyPressAndShowAdOrNot(requireActivity(), "key-press", "InputHDMI3");
                    RemoteHome.startVibration();
                    dialog.dismiss();

                } else if (items[item].equals("HDMI4")) {

                    adManager.executeKeyPressAndShowAdOrNot(requireActivity(), "key-press", "InputHDMI4");
                    RemoteHome.startVibration();
                    dialog.dismiss();

                } else if (items[item].equals("AV1")) {

                    adManager.executeKeyPressAndShowAdOrNot(requireActivity(), "key-press", "InputAV1");
                    RemoteHome.startVibration();
                    dialog.dismiss();

                } else if (items[item].equals("Cancel")) {
                    // Cancel only closes the dialog and sends no key.
                    dialog.dismiss();
                }
            }
        }).show().setCancelable(false);
    }

    /**
     * Fills the offer card's texts. When purchase data is ready and the lifetime offer has a
     * non-empty price, that price is shown as is and a struck-through higher price is built next
     * to it. In every other case the original price is cleared and the 'get now' and 'discount'
     * strings are used. discountPercentage is written only on those fallback paths.
     */
    private void handleTextViews() {
        if (IAPCheckNew.isInitPurchase) {
            discountedProductInfo = IAPCheckNew.productInfoMap.get("com.kd.rokuremote.lifetimeofferpro");
            if (discountedProductInfo != null) {
                if (discountedProductInfo.price != null) {
                    if (!discountedProductInfo.price.isEmpty()) {
                        lifetimeDiscountedPrice.setText(discountedProductInfo.price);
                        // The micros value is multiplied by ten and then divided by one million as
                        // a double: 4,990,000 micros become 49,900,000 and then 49.9. Micros above
                        // Long.MAX_VALUE / 10 overflow in the multiplication.
                        double calculatedOriginalPrice = (double) calculateOriginalPrice(discountedProductInfo.priceInMicros) / 1000000;


                        String originalPrice = null;
                        int index = -1;
                        // The text before the first digit is taken as the currency prefix. '$4.99'
                        // has its first digit at index 1, giving '$' and then '$49.90'. A price
                        // that starts with a digit gives an empty prefix and just '49.90'. With no
                        // digit at all, the whole price is kept and the number is appended after
                        // it.
                        try {
                            // Find the first occurrence of a digit
                            for (int i = 0; i < discountedProductInfo.price.length(); i++) {
                                if (Character.isDigit(discountedProductInfo.price.charAt(i))) {
                                    index = i;
                                    break;
                                }
                            }

                            // Extract substring before the first digit
                            if (index != -1) {
                                // String.format uses the default locale, so the decimal separator
                                // may be a comma.
                                String prefix = discountedProductInfo.price.substring(0, index);
                                // Append formatted calculatedOriginalPrice
                                originalPrice = prefix + String.format("%.2f", calculatedOriginalPrice);
                            } else {
                                // If no digit found, append formatted calculatedOriginalPrice directly
                                originalPrice = discountedProductInfo.price + String.format("%.2f", calculatedOriginalPrice);
                            }
                        } catch (Exception e) {
                            // If the scan throws, the first character of the price is followed by
                            // the formatted number.
                            originalPrice = discountedProductInfo.price.charAt(0) + String.format("%.2f", calculatedOriginalPrice);
                        }

                        SpannableString spannableText = new SpannableString(originalPrice);
                        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                        // The strikethrough covers the whole string, from index 0 to its length.
                        spannableText.setSpan(strikethroughSpan, 0, originalPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        lifetimeOriginalPrice.setText(spannableText);
                    } else {
                        lifetimeOriginalPrice.setText("");
                        lifetimeDiscountedPrice.setText(getResources().getString(R.string.get_now));
                        discountPercentage.setText(getResources().getString(R.string.discount));
                    }
                } else {
                    lifetimeOriginalPrice.setText("");
                    lifetimeDiscountedPrice.setText(getResources().getString(R.string.get_now));
                    discountPercentage.setText(getResources().getString(R.string.discount));
                }
            } else {
                lifetimeOriginalPrice.setText("");
                lifetimeDiscountedPrice.setText(getResources().getString(R.string.get_now));
                discountPercentage.setText(getResources().getString(R.string.discount));
            }
        } else {
            // Only this path checks that the host is not finishing or destroyed before it writes
            // the texts.
            if (!requireActivity().isFinishing() && !requireActivity().isDestroyed()) {
                lifetimeOriginalPrice.setText("");
                lifetimeDiscountedPrice.setText(getResources().getString(R.string.get_now));
                discountPercentage.setText(getResources().getString(R.string.discount));
            }
        }
    }

    /**
     * TimerManager supplies the offer's remaining milliseconds. Zero or less hides the card;
     * otherwise the countdown continues from that value.
     */
    private void handleOfferTimer() {
        TimerManager timerManager = TimerManager.getInstance(requireActivity());
        long remainingTime = timerManager.getRemainingTime();
        if (remainingTime > 0) {
            startCountdown(remainingTime);
        } else {
            offerParent.setVisibility(View.GONE);
        }
    }

    private void startCountdown(long millisInFuture) {
        // The timer ticks every 1000 ms and hides the card when it finishes.
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {
            public void onTick(long millisUntilFinished) {
                // Minutes wrap at 60 and hours are not shown: 3,725,000 ms is 62 min 5 s and
                // displays as 02:05. Both parts are zero-padded to two digits.
                long minutes = (millisUntilFinished / 60000) % 60;
                long seconds = (millisUntilFinished / 1000) % 60;
                timerMinute.setText(String.format("%02d", minutes));
                timerSecond.setText(String.format("%02d", seconds));
            }

            public void onFinish() {
                offerParent.setVisibility(View.GONE);
            }
        }.start();
    }

    // Method to calculate the original price dynamically based on the discounted price
    public long calculateOriginalPrice(long discountedPriceInMicros) {
        // Calculate the original price by multiplying the discounted price by a factor of 10
        return discountedPriceInMicros * 10;
    }


}
