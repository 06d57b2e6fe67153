/*
 * Channels tab: a two-column grid over RemoteFragment.models using ChannelsAdapter, with saved
 * favorites loaded into static arrays that the adapter reads and rewrites. When connected, reload
 * empties the shared lists and the icon request cache and sends "query-apps"; tapping a tile
 * launches that channel id through AdManager. Each resume posts a check that shows the
 * not-connected dialog after 1000 ms, which onPause and CastFragment's onResume remove. Static
 * fields let other classes reach the adapter, reload button, handler and runnable.
 */
package com.kd.rokuremote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelsFragment extends Fragment {

    public static final String TAG = "ChannelsFragmentTAG";
    RecyclerView recyclerView;
    static ChannelsAdapter adapter;
    View view;
    ImageView prime;
    static ImageView reload;
    private CommandUtils.WebSocketClient webSocketClient;
    /**
     * Parallel arrays of favorite positions and icon ids, empty until initializer loads the saved
     * values.
     */
    static JSONArray favPosArray = new JSONArray();
    static JSONArray favIconIdArray = new JSONArray();
    static Handler handler;
    static Runnable runnable;
    private AdManager adManager;

    /**
     * onResume posts the connection check only while this is false; nothing in this class sets it.
     */
    static boolean isNotConnectedDialogShown = false;
    static boolean channelsFragmentCreated;

    public ChannelsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_channels, container, false);

        try {
            initializer();
            adManager = AdManager.getInstance(requireActivity());
            webSocketClient = CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext());
        } catch (JSONException e) {
            Log.d(TAG, "onCreateView: <-- ERROR --> " + e.getMessage());
        }

        // Needs reload, prime and adapter, which initializer assigns.
        clickListeners();
        return view;
    }

    public void initializer() throws JSONException {

        // Both creation and resume point CommandUtils.activity at the current host activity.
        CommandUtils.activity = requireActivity();
        channelsFragmentCreated = true;

        recyclerView = view.findViewById(R.id.channelsRVCF);
        adapter = new ChannelsAdapter(RemoteFragment.models,requireActivity(),recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(requireActivity(),2);
        layoutManager.setReverseLayout(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        PreferenceManager.init(getActivity());

        String likedData = PreferenceManager.getString("liked");
        // An empty string means nothing is saved; otherwise this is the JSON text written by
        // ChannelsAdapter.handleFavoriteClick.
        if(!likedData.isEmpty()){
            favPosArray = new JSONArray(likedData);
            Log.d(TAG, "initializer: <-- Liked List --> "+favPosArray);
        }
        adapter.notifyDataSetChanged();

        String likedIconIds = PreferenceManager.getString("likedIconId");
        if(!likedIconIds.isEmpty()){
            favIconIdArray = new JSONArray(likedIconIds);
            Log.d(TAG, "initializer: <-- Liked Icon Ids --> "+favIconIdArray);
        }

        reload = view.findViewById(R.id.reloadCF);
        prime = view.findViewById(R.id.premiumCF);

    }

    public void clickListeners(){
        reload.setOnClickListener(v -> {
            if (PreferenceManager.getBoolean("deviceConnected")) {
                // Clears the three shared lists in place, the same lists the adapter holds, so the
                // grid empties before the new app list is requested.
                RemoteFragment.iconIdList.clear();
                RemoteFragment.models.clear();
                RemoteFragment.channelNames.clear();
                adapter.notifyDataSetChanged();
                CommandUtils.WebSocketClient webSocketClient = CommandUtils.WebSocketClient.getInstance(requireActivity().getApplicationContext());
                // Clears the client's icon request cache before asking for the app list again.
                webSocketClient.clearIconRequestCache();
                webSocketClient.sendCommandRequest(requireActivity(), "query-apps");
                reload.setVisibility(View.GONE);
                RemoteHome.startVibration();
            }
            else {
                RemoteHome.showPopupScreen(requireActivity());
            }
        });

        adapter.setOnItemClick(i -> {
                // The id comes from iconIdList at the tapped position and is stored in
                // CommandUtils.channelIDString before launching.
                CommandUtils.channelIDString = RemoteFragment.iconIdList.get(i);
                adManager.executeLaunchAppAndShowAdOrNot(getActivity(), CommandUtils.channelIDString);
                RemoteHome.startVibration();
        });

        prime.setOnClickListener(view -> {
            FirebaseConstants.logPurchaseShownEvent(requireActivity(),"channels_top_button");
            Intent i = new Intent(getActivity(), PurchaseScreen.class);
            startActivity(i);
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the client's dialog and cancels a still-pending connection check so it cannot
        // fire after the tab is left.
        webSocketClient.dismissDialog();

        try {
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }
        } catch (Exception e) {
            Log.e(TAG, "onPause:<---Exception---> " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CommandUtils.activity = requireActivity();

        // A fresh handler and runnable on each resume; the runnable rechecks isAdded and
        // isDetached because it runs 1000 ms later, possibly after the fragment has left.
        handler = new Handler();
        runnable = () -> {
            if (!PreferenceManager.getBoolean("deviceConnected") && isAdded() && !isDetached()) {
                webSocketClient.showErrorDialog();
            }
        };
        if (!isNotConnectedDialogShown) handler.postDelayed(runnable, 1000);

        if (PreferenceManager.getBoolean("purchased")) {
            prime.setVisibility(View.GONE);
        }
    }

}
