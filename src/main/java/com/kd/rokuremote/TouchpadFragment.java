/*
 * Turns trackpad swipes and taps, plus a few buttons, into Roku key presses sent through
 * AdManager.executeKeyPressAndShowAdOrNot. Swipes and the keyboard button need the stored
 * deviceConnected flag, and otherwise open RemoteHome's connect popup. Swipes also need the
 * purchased flag, and otherwise open the purchase screen. Each button key press and each connected
 * swipe triggers a vibration. CommandUtils.activity is pointed at this fragment's activity on
 * creation and on every resume.
 */
package com.kd.rokuremote;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.realpacific.clickshrinkeffect.ClickShrinkEffect;

public class TouchpadFragment extends Fragment {

    View view;
    ImageView trackpad, back, play, home, keyboard, prime;
    String command = "";
    /**
     * The touch-down position is kept from ACTION_DOWN to ACTION_UP to measure the gesture.
     */
    float x, y;
    float finalX, finalY;
    float xDiff, yDiff;
    /**
     * Static, so the last non-empty RemoteHome.deviceIP carries over to later fragment instances;
     * an empty deviceIP leaves it unchanged.
     */
    static String RokuIP = "";
    public static final String TAG = "TouchpadFragmentTAG";
    private AdManager adManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_touchpad, container, false);
        initializer();
        adManager = AdManager.getInstance(requireActivity());
        clickListeners();
        touchListener();
        return view;
    }

    public void initializer() {

        PreferenceManager.init(requireContext());

        trackpad = view.findViewById(R.id.touchpad_parent);
        back = view.findViewById(R.id.backTF);
        play = view.findViewById(R.id.playTF);
        home = view.findViewById(R.id.homeTF);
        keyboard = view.findViewById(R.id.keyboardTF);
        prime = view.findViewById(R.id.premiumTF);

        command = "";

        if (!RemoteHome.deviceIP.equals(""))
            RokuIP = RemoteHome.deviceIP;

        CommandUtils.activity = requireActivity();
        // Only back, play and home get the press-shrink animation.
        new ClickShrinkEffect(back);
        new ClickShrinkEffect(play);
        new ClickShrinkEffect(home);

    }

    public void clickListeners() {

        home.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Home");
            RemoteHome.startVibration();
        });

        back.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Back");
            RemoteHome.startVibration();
        });

        play.setOnClickListener(view -> {
            adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Play");
            RemoteHome.startVibration();
        });

        keyboard.setOnClickListener(view -> {
            // The text keyboard opens only with a connected device; otherwise the connect popup
            // appears.
            if (PreferenceManager.getBoolean("deviceConnected")) {
                Intent intent = new Intent(getActivity(), KeyboardScreen.class);
                startActivity(intent);
            } else
                RemoteHome.showPopupScreen(requireActivity());
        });

        prime.setOnClickListener(v -> {
            FirebaseConstants.logPurchaseShownEvent(requireActivity(),"trackpad_top_button");
            startActivity(new Intent(getActivity(), PurchaseScreen.class));
        });
    }

    public void touchListener() {
        // Returning true for every event, ACTION_DOWN included, keeps the gesture routed to this
        // listener so ACTION_UP arrives.
        trackpad.setOnTouchListener((view, motion) -> {

            switch (motion.getAction()) {

                case MotionEvent.ACTION_DOWN -> {
                    x = motion.getX();
                    y = motion.getY();
                    return true;
                }
                case MotionEvent.ACTION_UP -> {
                    finalX = motion.getX();
                    finalY = motion.getY();

                    // A positive xDiff means the finger moved left, and a positive yDiff means it
                    // moved up, because screen y grows downward.
                    xDiff = x - finalX;
                    yDiff = y - finalY;

                    if (PreferenceManager.getBoolean("deviceConnected")) {

                        RemoteHome.startVibration();
                        if (PreferenceManager.getBoolean("purchased")) {

                            // Horizontal moves beyond 100 px are checked first. For example, down
                            // at (300,200) and up at (450,210) gives xDiff -150, so Right is sent.
                            // Later branches see xDiff within [-100,100], so only yDiff decides:
                            // below -100 sends Down, above 100 sends Up, and within 100 on both
                            // axes sends Select.
                            if (xDiff < -100) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Right");
                                Log.d(TAG, "touchListener: <---- RIGHT ---->");
                            } else if (xDiff > 100) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Left");
                                Log.d(TAG, "touchListener: <---- LEFT ---->");
                            } else if ((xDiff < 100 || xDiff > -100) && (yDiff < -100)) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Down");
                                Log.d(TAG, "touchListener: <---- DOWN ---->");
                            } else if ((xDiff < 100 || xDiff > -100) && (yDiff > 100)) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Up");
                                Log.d(TAG, "touchListener: <---- UP ---->");
                            } else if (Math.abs(xDiff) <= 100 && Math.abs(yDiff) <= 100) {
                                adManager.executeKeyPressAndShowAdOrNot(getActivity(), "key-press", "Select");
                                Log.d(TAG, "touchListener: <---- CLICK ---->");
                            }

                        } else {
                            // Users who have not purchased get the purchase screen instead of
                            // navigation, logged with the "trackpad_swipe" source.
                            FirebaseConstants.logPurchaseShownEvent(requireActivity(),"trackpad_swipe");
                            startActivity(new Intent(requireContext(), PurchaseScreen.class));
                        }

                    } else
                        RemoteHome.showPopupScreen(requireActivity());

                    return true;
                }
            }
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CommandUtils.activity = requireActivity();

        // Hides the premium button once the purchased flag is set; nothing here shows it again.
        if (PreferenceManager.getBoolean("purchased"))
            prime.setVisibility(View.GONE);

        // Cancels a pending callback posted by ChannelsFragment each time this fragment resumes.
        if (ChannelsFragment.handler != null && ChannelsFragment.runnable != null) {
            // removeCallbacks does nothing when the ChannelsFragment callback is not pending.
            ChannelsFragment.handler.removeCallbacks(ChannelsFragment.runnable);
        }
    }
}
