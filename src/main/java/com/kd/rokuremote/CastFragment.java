/*
 * Casting tab with photo and video tiles and a premium button. Each tile checks the connection
 * first, then the purchase flag: not connected shows RemoteHome's popup, connected but unpaid logs
 * an event and opens PurchaseScreen, and paid opens ImageDisplay with the device IP and a media
 * type. The premium button always goes to PurchaseScreen and is hidden on resume once purchased.
 */
package com.kd.rokuremote;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.dalrolia.simpleimagegallery.ImageDisplay;

public class CastFragment extends Fragment {

    public static final String TAG = "CastFragmentTAG";
    /**
     * Dotted Wi-Fi address text captured each time the view is created.
     */
    String LOCAL_IP = null;
    View view;
    ConstraintLayout image,video;
    ImageView prime;
    Intent intent;

    public CastFragment(){

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_cast, container, false);
        image = view.findViewById(R.id.photoCastF);
        video = view.findViewById(R.id.videoCastF);
        prime = view.findViewById(R.id.premiumCastF);

        LOCAL_IP = getLocalIPAddress();

        // Initialized before any preference read in this fragment, which happens in onResume and
        // the click handlers.
        PreferenceManager.init(requireActivity());

        clickListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (PreferenceManager.getBoolean("purchased")) {
            prime.setVisibility(View.GONE);
        }

        // Stops the pending not-connected check from ChannelsFragment from firing while this tab
        // shows. removeCallbacks does nothing when it is not pending, on every API level.
        if (ChannelsFragment.handler != null && ChannelsFragment.runnable != null) {
            ChannelsFragment.handler.removeCallbacks(ChannelsFragment.runnable);
        }
    }

    private String getLocalIPAddress() {
        WifiManager wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        return Formatter.formatIpAddress(ip);
    }
    public void clickListeners(){
        image.setOnClickListener(view -> {
            if (PreferenceManager.getBoolean("deviceConnected")) {
                if (PreferenceManager.getBoolean("purchased")){
                    intent = new Intent(requireActivity(), ImageDisplay.class);
                    intent.putExtra("device_ip", RemoteHome.deviceIP);
                    // The photo tile passes media_type 1 and the video tile passes 2; the rest of
                    // its handler matches the video tile's.
                    intent.putExtra("media_type",1);
                    startActivity(intent);
                }
                else {
                    // "casting_media" names this spot as the source of the purchase screen in the
                    // logged event.
                    FirebaseConstants.logPurchaseShownEvent(requireActivity(),"casting_media");
                    Intent intent = new Intent(requireActivity(), PurchaseScreen.class);
                    startActivity(intent);
                }
            }
            else {
                RemoteHome.showPopupScreen(requireActivity());
            }
        });

        video.setOnClickListener(view -> {
            if (PreferenceManager.getBoolean("deviceConnected")) {
                if (PreferenceManager.getBoolean("purchased")){
                    intent = new Intent(requireActivity(), ImageDisplay.class);
                    intent.putExtra("device_ip", RemoteHome.deviceIP);
                    intent.putExtra("media_type",2);
                    startActivity(intent);
                }
                else {
                    FirebaseConstants.logPurchaseShownEvent(requireActivity(),"casting_media");
                    Intent intent = new Intent(requireActivity(), PurchaseScreen.class);
                    startActivity(intent);
                }
            }
            else {
                RemoteHome.showPopupScreen(requireActivity());
            }
        });

        // Skips the connection check and logs "cast_top_button" as the source.
        prime.setOnClickListener(view -> {
            FirebaseConstants.logPurchaseShownEvent(requireActivity(),"cast_top_button");
            Intent i = new Intent(requireActivity(), PurchaseScreen.class);
            startActivity(i);
        });
    }
}
