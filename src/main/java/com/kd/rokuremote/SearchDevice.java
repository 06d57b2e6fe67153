/*
 * Discovers Roku devices on the local network over SSDP, lists them, and opens a websocket
 * connection to a device picked from the list or typed in as an IPv4 address. A connectivity
 * broadcast receiver, registered in onStart and unregistered in onStop, starts discovery when
 * Wi-Fi reports connected and stops it when Wi-Fi drops; onPause also stops discovery and empties
 * the list. The discovery listener appends each device with an unseen IP to two parallel lists
 * that the adapter shares. A tap or a valid manual IP copies the address into RemoteHome and
 * CommandUtils, shows a loader and starts the socket. The loader and several views live in static
 * fields, so the public static startLoader and dismissLoader work across instances.
 */
package com.kd.rokuremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.commons.validator.routines.InetAddressValidator;

public class SearchDevice extends BaseActivity {

    /**
     * One shared loader dialog: startLoader dismisses any showing instance before creating a new
     * one, and dismissLoader sets it back to null after closing it.
     */
    static Loader mLoader;
    static RecyclerView recyclerViewPopup1;
    /**
     * Parallel to connectableDevicesList, so the same index holds the display item and the device
     * for one entry. Both lists are cleared together in initializer, startSearchForRoku and
     * stopSearchForRoku. Being static, this list can still hold a previous instance's entries
     * until initializer clears it.
     */
    static ArrayList<ItemClass> list = new ArrayList<>();
    static DevicesAdapter adapter;
    DiscoveryManager discoveryManager;
    DiscoveryManagerListener searchListener;
    static ImageView closeP1;
    static TextView chooseManuallyTVP1, scanningText, inst1, inst2, inst3;
    static ImageView tvGif;
    /**
     * Cycles 0 to 3 to choose how many trailing dots the scanning text shows. It is static, so a
     * new instance continues the cycle from wherever the last one left it.
     */
    static int scanTextCounter = 0;
    /**
     * Records how the current connection attempt began: 1 for a list tap, 2 for a manual IP. The
     * same number is passed as the second argument to startSocketConnection.
     */
    static int selectedDeviceFromPopup = 0;
    static FirebaseAnalytics analytics;
    /**
     * Details of the device chosen last. They are filled on a list tap or a manual connect and
     * passed to the analytics event. Only mManufacturer starts non-null.
     */
    static String mFriendlyName,mManufacturer = "",mModelNumber,mModelName;
    ArrayList<ConnectableDevice> connectableDevicesList = new ArrayList<>();
    Handler discoveryHandler;
    Runnable discoveryRunnable;
    Handler handler;
    Runnable runnable;
    /**
     * Kept so that onPause can close the manual IP dialog if it is still open.
     */
    private AlertDialog manualIpDialog;
     private static final String TAG = "PopupScreenTAG";
    /**
     * Weak reference to the activity that last showed the loader; dismissLoader closes the dialog
     * through this activity.
     */
    private static WeakReference<Activity> activityRef;
    static Activity activity;
    static EditText ipEnterET;
    static boolean isSearchShown = false;

    CommandUtils.WebSocketClient webSocketClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        // One client instance, fetched with the application context, serves both the list tap
        // handler and the manual IP dialog.
        webSocketClient = CommandUtils.WebSocketClient.getInstance(getApplicationContext());

        // Must run after setContentView, because initializer looks up views from that layout.
        initializer();
    }

    public void initializer() {
        // Both static activity references point at this instance. onResume sets them again, so
        // they follow whichever instance is in front.
        CommandUtils.activity = this;
        activity = this;
        recyclerViewPopup1 = findViewById(R.id.deviceListRVP1);
        closeP1 = findViewById(R.id.closePopup1);
        chooseManuallyTVP1 = findViewById(R.id.enterIPTextP1);
        tvGif = findViewById(R.id.tvGifImg);
        scanningText = findViewById(R.id.scanningTextP1);

        inst1 = findViewById(R.id.inst1);
        inst2 = findViewById(R.id.inst2);
        inst3 = findViewById(R.id.inst3);

        // Emptied before the adapter is built, so entries left from an earlier instance are not
        // shown.
        list.clear();
        connectableDevicesList.clear();
        isSearchShown = true;
        RemoteHome.autoConnecting = false;

        analytics = FirebaseAnalytics.getInstance(this);

        // Starts a text animation that reschedules itself every 500 ms until onDestroy removes the
        // pending callback.
        animateScanText();
        manageInstructionText();

        Glide.with(this).asGif().load(R.drawable.tv).into(tvGif);


        // The adapter gets these same list objects. Later add and clear calls followed by
        // notifyDataSetChanged refresh the view without a new adapter.
        adapter = new DevicesAdapter(this, list, connectableDevicesList);
        recyclerViewPopup1.setAdapter(adapter);
        recyclerViewPopup1.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewPopup1.setHasFixedSize(true);

        closeP1.setOnClickListener(v -> {
            dismissLoader(SearchDevice.this);
            finish();
        });

        chooseManuallyTVP1.setOnClickListener(v -> {
            showManualIPDialog();
        });

        adapter.setOnItemClick(new DevicesAdapter.OnClickItem() {
            @SuppressLint("CheckResult")
            @Override
            public void onClickItem(ConnectableDevice device) {

                // The IP is stored in both places before anything else, so the code that handles
                // the socket connection can find the target.
                RemoteHome.deviceIP = device.getIpAddress();
                CommandUtils.RokuIP = device.getIpAddress();

                // The service description's fields are preferred. Without one, the device's own
                // getters are used and the manufacturer is reported as "noManufacturer".
                if(device.getServiceDescription() != null) {
                    mFriendlyName = device.getServiceDescription().getFriendlyName();
                    mModelNumber = device.getServiceDescription().getModelNumber();
                    mModelName = device.getServiceDescription().getModelName();
                    mManufacturer = device.getServiceDescription().getManufacturer();
                }else {
                    mFriendlyName = device.getFriendlyName();
                    mModelNumber = device.getModelNumber();
                    mModelName = device.getModelName();
                    mManufacturer = "noManufacturer";
                }

                // An empty IP skips the loader, the socket attempt and the analytics event; the
                // chosen details are still overwritten above.
                if (!RemoteHome.deviceIP.equals("")) {

                    // The loader is shown only while this activity is alive; startLoader repeats
                    // the same checks before it shows the dialog.
                    if  (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        startLoader(SearchDevice.this);
                    }

                    Log.d(TAG, "onClickItem: <-- DEVICE INFO COMMAND -->");
                    selectedDeviceFromPopup = 1;
                    webSocketClient.startSocketConnection(device.getIpAddress(), 1);

                    String connectionType;
                    // Wi-Fi wins when both flags are set. Both flags are set by the receiver below
                    // and are not reset anywhere in this class.
                    if (Splash.isWIFI) {
                        connectionType = "Wi-Fi";
                    } else if (Splash.isMobileData) {
                        connectionType = "Mobile Data";
                    } else {
                        connectionType = "Not Connected";
                    }

                    // The last argument marks the source of the attempt, "device_list" here and
                    // "manual_ip" in the manual dialog.
                    FirebaseConstants.logTryToConnectEvent(SearchDevice.this,mFriendlyName,mModelName,mModelNumber,mManufacturer,connectionType,"device_list");
                }
            }
        });

    }

    @SuppressLint("CheckResult")
    public void startSearchForRoku() {
        Log.d(TAG, "startSearchForRoku:<---Searching Start--->");
        // Clearing first means each new Wi-Fi connect rebuilds the list from nothing, instead of
        // adding to devices found on a network that may have changed.
        list.clear();
        connectableDevicesList.clear();
        adapter.notifyDataSetChanged();

        // This runs on every Wi-Fi connect broadcast. It registers only the Roku service, found
        // over SSDP, and one listener, which replaces the one added before.
        DiscoveryManager.init(getApplicationContext());
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
        discoveryManager.removeListener(searchListener);
        discoveryManager.addListener(searchListener = new DiscoveryManagerListener() {

            @SuppressLint("CheckResult")
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                Log.d(TAG, "onDeviceAdded:<---Device Added--->" +
                        "Name - " + device.getFriendlyName() + " - IP Add - " + device.getIpAddress() +
                        " - ID - " + device.getId() + " - Service ID - " + device.getServiceId() +
                        " - model name - " + device.getModelName());
                // Check if the device is already in the list
                boolean isDeviceAlreadyInList = false;
                for (ConnectableDevice existingDevice : connectableDevicesList) {
                    if (existingDevice.getIpAddress().equals(device.getIpAddress())) {
                        Log.d(TAG, "onDeviceAdded: Device with IP " + device.getIpAddress() + " is already in the list.");
                        isDeviceAlreadyInList = true;
                        break;
                    }
                }
                if (!isDeviceAlreadyInList) {
                    // Add the device to the list if it is not already present
                    ItemClass ic = new ItemClass(device.getFriendlyName(), device.getIpAddress());
                    list.add(ic);
                    connectableDevicesList.add(device);
                    adapter.notifyDataSetChanged();

                    // An analytics failure is caught and logged. The device is already listed by
                    // this point, so the failure does not remove it or stop the callback.
                    try {
                        if(device.getServiceDescription() != null) {
                            FirebaseConstants.logDeviceAddedEvent(SearchDevice.this,device.getServiceDescription().getFriendlyName(),
                                    device.getServiceDescription().getModelName(),
                                    device.getServiceDescription().getModelNumber(),
                                    device.getServiceDescription().getManufacturer());
                        }else {
                            FirebaseConstants.logDeviceAddedEvent(SearchDevice.this,device.getFriendlyName(),
                                    device.getModelName(),
                                    device.getModelNumber(),
                                    "noManufacturer");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onDeviceAdded:<---Exception---> " + e);
                    }
                }
            }

            // Updates and removals are only logged. A removed device stays in the list until the
            // next clear.
            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                Log.d(TAG, "onDeviceUpdated:<---Device Updated--->" +
                        "Name - " + device.getFriendlyName() + " - IP Add - " + device.getIpAddress() +
                        " - ID - " + device.getId() + " - Service ID - " + device.getServiceId() +
                        " - model name - " + device.getModelName());
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                Log.d(TAG, "onDeviceRemoved:<---Device Removed--->" +
                        "Name - " + device.getFriendlyName() + " - IP Add - " + device.getIpAddress() +
                        " - ID - " + device.getId() + " - Service ID - " + device.getServiceId() +
                        " - model name - " + device.getModelName());
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                Log.d(TAG, "onDiscoveryFailed: " + error.getLocalizedMessage());
            }
        });

        // If start throws, the stack trace is printed and the list stays empty until another
        // connect broadcast.
        try {
            discoveryManager.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopSearchForRoku() {
        Log.d(TAG, "stopSearchForRoku:<---Stop Device Searching--->");
        // removeListener runs only if stop returns normally. Either exception is logged, and the
        // lists are cleared in both cases.
        try {
            DiscoveryManager.getInstance().stop();
            DiscoveryManager.getInstance().removeListener(searchListener);
        } catch (Exception e) {
            Log.e(TAG, "stopSearchForRoku:<---Exception---> " + e.getMessage());
        }
        list.clear();
        connectableDevicesList.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // No search starts in onCreate; discovery begins when this receiver reports a connected
        // Wi-Fi network.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiStateReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reassigned on every resume, so the static references track the instance now in front.
        activity = this;
        CommandUtils.activity = this;

    }

    @SuppressLint("SuspiciousIndentation")
    @Override
    protected void onPause() {
        super.onPause();
        // onPause closes the loader and the manual dialog, then stops discovery. onResume does not
        // restart discovery; only the receiver does.
        dismissLoader(SearchDevice.this);
        if (manualIpDialog != null && manualIpDialog.isShowing()) {
            manualIpDialog.dismiss();
            manualIpDialog = null;
        }
        stopSearchForRoku();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop:<---PopupScreen stop---> ");
        dismissLoader(SearchDevice.this);
        // Mirrors the registration in onStart, so each start and stop pair registers the receiver
        // once.
        unregisterReceiver(wifiStateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoader(SearchDevice.this);
        // runnable is replaced on every tick, so it always names the pending callback; removing it
        // ends the animation loop.
        if (runnable != null && scanningText != null) {
            scanningText.removeCallbacks(runnable);
        }
    }

    public static void startLoader(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.e(TAG, "startLoader: Activity is not valid, skipping dialog.");
            return;
        }

        // Saved so dismissLoader can later reach the activity that owns this dialog.
        activityRef = new WeakReference<>(activity);
        Activity safeActivity = activityRef.get();

        if (safeActivity == null || safeActivity.isFinishing() || safeActivity.isDestroyed()) {
            Log.e(TAG, "startLoader: SafeActivity is not valid, skipping dialog.");
            return;
        }

        if (mLoader != null && mLoader.isShowing()) {
            Log.d(TAG, "startLoader: Loader already showing");
            mLoader.dismiss();
            mLoader = null;
        }

        try {
            mLoader = new Loader(activity);
            mLoader.setCancelable(false);

            if (mLoader.getWindow() != null) {
                mLoader.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            if (safeActivity != null && !safeActivity.isFinishing() && !safeActivity.isDestroyed()) {
                Log.d(TAG, "startLoader:<---Search Device Loader showing---> ");
                // On the UI thread, runOnUiThread calls show at once, so a BadTokenException from
                // show reaches the catch below. From another thread, show runs later, outside this
                // try.
                safeActivity.runOnUiThread(() -> mLoader.show());
            }

        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "startLoader:<---Exception---> Failed to show dialog - " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "startLoader:<---Exception---> " + e.getMessage());
        }
    }


    public static void dismissLoader(Activity activity) {

        // The loader is dismissed on the activity that showed it, not on the one passed in
        Activity safeActivity = (activityRef != null) ? activityRef.get() : null;

        // Does nothing if no loader was ever started or if its activity is finishing or destroyed.
        if (safeActivity == null || safeActivity.isFinishing() || safeActivity.isDestroyed()) {
            return;
        }

        // The check and the dismissal run on the UI thread. Nulling mLoader lets the next
        // startLoader build a fresh dialog.
        safeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mLoader != null && mLoader.isShowing()) {
                        mLoader.dismiss();
                        mLoader = null;
                        Log.d(TAG, "dismissLoader:<---SearchDevice Loader dismiss---> ");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "dismissLoader:<---Exception---> " + e.getMessage());
                }
            }
        });
    }

    public void manageInstructionText(){

        // Each highlighted phrase is wrapped in a font colour tag. Html.fromHtml turns that tag
        // into a coloured span inside the plain sentence around it.
        String tv_power_on = "<font color='#702fa1'>"+getResources().getString(R.string.make_sure)+"</font>";
        String d_bold = "<font color='#702fa1'>"+getResources().getString(R.string.turned_on)+"</font>";
        inst1.setText(Html.fromHtml(tv_power_on+getResources().getString(R.string.your_roku_device_is)+d_bold));

        String same_wifi = "<font color='#702fa1'>"+getResources().getString(R.string.same_wi_fi_network)+"</font>";
        String roku_smartphone = "<font color='#702fa1'>"+getResources().getString(R.string.your_roku_device)+"</font>";
        inst2.setText(Html.fromHtml(getResources().getString(R.string.ensure_you_are_connected_to_the)+same_wifi+getResources().getString(R.string.as)+roku_smartphone));

        String control_by = "<font color='#702fa1'>"+"\""+getResources().getString(R.string.control_by_mobile_apps)+"\""+"</font>";
        // The settings path is built from string resources, with ">" between the steps, as one
        // coloured span.
        String os_path = "<font color='#702fa1'>"+getResources().getString(R.string.settings)+" > "+getResources().getString(R.string.system)+"> "+getResources().getString(R.string.advanced)+
                getResources().getString(R.string.system_settings)+"> "+getResources().getString(R.string.control_by_mobile_apps)+" > "+getResources().getString(R.string.enabled)+"</font>";
        inst3.setText(Html.fromHtml(getResources().getString(R.string.for_the_latest_roku_os_enable)+control_by+getResources().getString(R.string.by_going_to)+os_path));
    }

    private void showManualIPDialog() {

        // Returns early instead of building a dialog for an activity that can no longer show one.
        if (isFinishing() || isDestroyed()) {
            Log.e(TAG, "Activity is not valid. Not showing dialog.");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchDevice.this);

                View view = getLayoutInflater().inflate(R.layout.manual_ip_dialog, null);

                // The input field is stored in a static field so the Connect button's handler can
                // read its text.
                ipEnterET = view.findViewById(R.id.ipInputET);
                ipEnterET.requestFocus();

                TextView instructionText = view.findViewById(R.id.instructionText);
                String settings = "<font color='#702fa1'>\"" + getResources().getString(R.string.settings) + "\"</font>";
                String network = "<font color='#702fa1'>\"" + getResources().getString(R.string.network) + "\"</font>";
                String about = "<font color='#702fa1'>\"" + getResources().getString(R.string.about) + "\"</font>";

                instructionText.setText(Html.fromHtml(
                        getResources().getString(R.string.locate_the_ip_address_of_your_roku_device_by_going_to) + settings +
                                " > " + network + " > " + about + getResources().getString(R.string.and_then_enter_it_here)
                ));


                builder.setView(view)
                        .setPositiveButton(getResources().getString(R.string.connect), (dialog, which) -> {
                            String enteredIP = ipEnterET.getText().toString();

                            InetAddressValidator validator = InetAddressValidator.getInstance();

                            if (!enteredIP.isEmpty() && validator.isValidInet4Address(enteredIP)) {

                                RemoteHome.deviceIP = enteredIP;
                                CommandUtils.RokuIP = RemoteHome.deviceIP;
                                // Marks the manual path, matching the 2 passed to
                                // startSocketConnection below.
                                selectedDeviceFromPopup = 2;

                                startLoader(SearchDevice.this);
                                webSocketClient.startSocketConnection(enteredIP, 2);

                                String connectionType;
                                if (Splash.isWIFI) {
                                    connectionType = "Wi-Fi";
                                } else if (Splash.isMobileData) {
                                    connectionType = "Mobile Data";
                                } else {
                                    connectionType = "Not Connected";
                                }

                                // Manual connections have no device details, so the fixed value
                                // "manual_ip" fills them. mModelName is passed as both the
                                // friendly name and the model name.
                                mModelNumber = "manual_ip";
                                mManufacturer = "manual_ip";
                                mModelName = "manual_ip";

                                FirebaseConstants.logTryToConnectEvent(SearchDevice.this, mModelName, mModelName, mModelNumber, mManufacturer, connectionType, "manual_ip");


                            } else {
                                Toast.makeText(SearchDevice.this, getResources().getString(R.string.please_enter_valid_ip_address), Toast.LENGTH_SHORT).show();
                                ipEnterET.setText("");
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
                        .setCancelable(false);

                // The dialog is shown only if the activity is still alive and this new dialog is
                // not already showing.
                manualIpDialog = builder.create();
                if (!isFinishing() && !isDestroyed() && !manualIpDialog.isShowing()) {
                    manualIpDialog.show();
                }
            }
        });
    }



    /**
     * Each call sets the text from the counter, then advances it. Counter 0 shows no dots, 1 shows
     * ".", 2 shows "..", and 3 shows "..." and resets to 0, so a full cycle takes four ticks, or 2
     * seconds.
     */
    public void animateScanText() {
        if (scanTextCounter == 0) {
            scanningText.setText(getResources().getString(R.string.discovering_roku_devices));
            scanTextCounter++;
        } else if (scanTextCounter == 1) {
            scanningText.setText(getResources().getString(R.string.discovering_roku_devices) + ".");
            scanTextCounter++;
        } else if (scanTextCounter == 2) {
            scanningText.setText(getResources().getString(R.string.discovering_roku_devices) + "..");
            scanTextCounter++;
        } else if (scanTextCounter == 3) {
            scanningText.setText(getResources().getString(R.string.discovering_roku_devices) + "...");
            scanTextCounter = 0;
        }

        // The callback is posted to the text view's message queue, which is why onDestroy removes
        // it through the same view.
        runnable = this::animateScanText;
        scanningText.postDelayed(runnable, 500);
    }

    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // A missing extra gives -1, which matches neither type, so the broadcast is
                // ignored.
                int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                if (ConnectivityManager.TYPE_WIFI == networkType) {
                    // The flag is set for any Wi-Fi broadcast, including one that reports a
                    // disconnect.
                    Splash.isWIFI = true;
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Without network info, the broadcast neither starts nor stops discovery.
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            startSearchForRoku();
                        } else {
                            stopSearchForRoku();
                            Toast.makeText(SearchDevice.this, getResources().getString(R.string.wi_fi_connection_lost),Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (ConnectivityManager.TYPE_MOBILE == networkType) {
                    // Mobile data only sets the flag; discovery is left as it is.
                    Splash.isMobileData = true;
                }
            }
        }
    };

    //This method is to avoid memory leaks by removing all callbacks which are associated with the main looper Handler object.

    @Override
    public void finish() {
        // Handler.hasCallbacks exists only from API 29 (Q). Below that the version check skips
        // removal, and each handler is touched only if it is set.
        super.finish();
        if (handler != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && handler.hasCallbacks(runnable))
            handler.removeCallbacks(runnable);
        if (discoveryHandler != null && discoveryRunnable != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && discoveryHandler.hasCallbacks(discoveryRunnable))
            discoveryHandler.removeCallbacks(discoveryRunnable);
    }

}
