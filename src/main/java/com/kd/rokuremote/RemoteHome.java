/*
 * Hosts the remote's bottom-navigation screen, swaps in one fragment per tab, and on a fresh start
 * tries to reconnect to the last saved TV over a web socket. initializer runs from onCreate. If no
 * socket is active, it resets the shared static command and fragment state. It then opens the
 * device picker, shows a no-Wi-Fi alert, or starts a spinner and schedules startSocketConnection
 * 500 ms later with the saved IP. The static fields activity, progressDialog, wifiAlertDialog and
 * deviceIP are shared with other classes, so the static helpers act on whichever instance last ran
 * initializer or onResume. A connectivity receiver, registered in onResume and removed in onPause,
 * shows or clears the alert and closes the socket when the network drops.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;

public class RemoteHome extends BaseActivity implements AdManager.AdvertiseCallback {
    static BottomNavigationView navigationView;
     /**
      * Cleared in initializer whenever no socket is active, so entries never outlive a reconnect
      * attempt.
      */
     static ArrayList<ItemClass> list = new ArrayList<>();
    public static final String TAG = "RemoteHomeTAG";
    static ProgressDialog progressDialog;
    /**
     * Address the next connection attempt targets; startProgress appends it to the spinner text,
     * so it must be set before startProgress is called.
     */
    static String deviceIP = "";
    CommandUtils.WebSocketClient webSocketClient;
    /**
     * True only when initializer found a saved IP and started an automatic connection; false when
     * it fell back to the device picker.
     */
    public static boolean autoConnecting = false;
    /**
     * Assigned in initializer and again in every onResume; the static helpers check that it is not
     * finishing or destroyed before touching it.
     */
    static Activity activity;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "selectedTab" and read back by initializer when the activity is recreated.
        outState.putInt("selectedTab", navigationView.getSelectedItemId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_home);
        // Lets content draw behind the status bar while keeping the layout insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        initializer(savedInstanceState);
        clickListeners();
    }

    static int fullScreenAdCounter = 0;
    static ReviewManager reviewManager;
    public static boolean isAnimated = false;
    public static AlertDialog wifiAlertDialog;
    /**
     * Set true when the user taps the settings button and false when the receiver sees a
     * connection; while true, the receiver does not reopen the alert on a network loss.
     */
    private static boolean isWiFiAlertShown = false;
    private AdManager adManager;

    /**
     * Order matters: the socket client and PreferenceManager are set up before any preference
     * read, and activity is assigned before startProgress, which returns early while activity is
     * null.
     */
    public void initializer(Bundle savedInstanceState) {
        webSocketClient = CommandUtils.WebSocketClient.getInstance(getApplicationContext());
        PreferenceManager.init(getApplicationContext());
        adManager = AdManager.getInstance(this);
        adManager.loadInterstitialAdvertise(this);
        activity = this;
        CommandUtils.activity = this;
        ChannelsFragment.channelsFragmentCreated = false;
        reviewManager = ReviewManagerFactory.create(this);
        navigationView = findViewById(R.id.bottomNavigationView);
        // On a fresh start the remote tab is placed directly; after recreation the fragment
        // manager restores the fragment itself, so only the tab selection is set.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.remoteHomeParent, new RemoteFragment(), "RemoteFragment").commit();
        } else {
            int selectedTab = savedInstanceState.getInt("selectedTab", R.id.remoteMenu);
            navigationView.setSelectedItemId(selectedTab);
        }
        // Both setSelectedItemId calls run before clickListeners attaches the listener, so they
        // change only the highlighted item, not the shown fragment.
        navigationView.setSelectedItemId(R.id.remoteMenu);
        navigationView.setItemIconTintList(null);
        bannerLayout = findViewById(R.id.bannerLLMain);
        mAdView = findViewById(R.id.adViewMain);
        adManager.showBannerAdvertise(this, mAdView);
// A socket that is still active means the connection outlived the activity, so shared state is
// kept; otherwise every shared command, model and list value is reset before reconnecting.
if (!webSocketClient.isSocketActive()) {
    CommandUtils.counter = 0;
    RemoteFragment.models.clear();
    RemoteFragment.iconIdList.clear();
    RemoteFragment.channelNames.clear();
    CommandUtils.command = "";
    CommandUtils.keyType = "";
    fullScreenAdCounter = 0;
    // Marked disconnected so onResume skips the app query until a connection is made again.
    PreferenceManager.putBoolean("deviceConnected", false);
    deviceIP = "256.256.256.256";
    list.clear();
    // Without Wi-Fi no connection is tried; the else branch shows the settings alert instead.
    if (Splash.isWIFI) {
        // An empty saved IP means no earlier device, so the picker opens and the rest of
        // initializer is skipped, including the analytics event.
        if (!PreferenceManager.getString("savedIp").isEmpty()) {
            autoConnecting = true;
            deviceIP = PreferenceManager.getString("savedIp");
            Log.d(TAG, "initializer:<---AutoConnect Start---> " + deviceIP);
        } else {
            autoConnecting = false;
            showPopupScreen(RemoteHome.this);
            return;
        }
        // Evaluated only inside the Splash.isWIFI branch, so it always yields Wi-Fi here.
        String connectionType = Splash.isWIFI ? "Wi-Fi" : (Splash.isMobileData ? "Mobile Data" : "Not Connected");

        String mModelName = null, mModelNumber = null, mFriendlyName = null, mManufacturer = null;

        // A saved name of manual_ip selects the manual path: all four descriptive fields take that
        // marker and selectedDeviceFromPopup becomes 2, versus 1 on the discovered path.
        if (PreferenceManager.getString("savedDeviceName").equals("manual_ip")) {
            Log.d(TAG, "initializer: <--- Manual IP --->");

            mModelName = "manual_ip";
            mModelNumber = "manual_ip";
            mFriendlyName = "manual_ip";
            mManufacturer = "manual_ip";

            CommandUtils.RokuIP = deviceIP;
            SearchDevice.selectedDeviceFromPopup = 2;
            startProgress();

            // The connection starts 500 ms after the spinner is requested; the Handler is bound to
            // the UI thread's looper because onCreate runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webSocketClient.startSocketConnection(deviceIP, 3);
                }
            }, 500);

        } else {
            Log.d(TAG, "initializer: <--- Discovered IP --->");

            // Restores the four saved fields, copies three of them into SearchDevice, and keeps
            // the model number only for the analytics event.
            mFriendlyName = PreferenceManager.getString("savedDeviceName");
            mModelName = PreferenceManager.getString("savedModelName");
            mModelNumber = PreferenceManager.getString("savedModelNumber");
            mManufacturer = PreferenceManager.getString("savedManufacturer");

            SearchDevice.mFriendlyName = mFriendlyName;
            SearchDevice.mModelName = mModelName;
            SearchDevice.mManufacturer = mManufacturer;

            startProgress();
            SearchDevice.selectedDeviceFromPopup = 1;
            CommandUtils.RokuIP = deviceIP;
            // The discovered path also sets RemoteFragment.RokuIP; the manual path sets only
            // CommandUtils.RokuIP.
            RemoteFragment.RokuIP = deviceIP;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webSocketClient.startSocketConnection(deviceIP, 3);
                }
            }, 500);
        }

        // Logged for both paths once the connection is scheduled, tagged autoconnect.
        FirebaseConstants.logTryToConnectEvent(RemoteHome.this, mFriendlyName, mModelName, mModelNumber, mManufacturer, connectionType, "autoconnect");

    } else {
        showWiFiAlert(RemoteHome.this);
    }
}

    }


    /**
     * Maps each tab id to a new fragment and a tag; any other id falls back to the remote tab.
     */
    public void clickListeners() {
        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            // Fields of the listener itself, overwritten on every tap before use.
            Fragment fragment = null;
            String tag = null;

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.castMenu:
                        tag = "CastFragment";
                        fragment = new CastFragment();
                        break;

                    case R.id.channelsMenu:
                        tag = "ChannelsFragment";
                        fragment = new ChannelsFragment();
                        break;

                    case R.id.remoteMenu:
                        tag = "RemoteFragment";
                        fragment = new RemoteFragment();
                        break;

                    case R.id.settingsMenu:
                        tag = "SettingsFragment";
                        fragment = new SettingsFragment();
                        break;

                    case R.id.touchpadMenu:
                        tag = "TouchpadFragment";
                        fragment = new TouchpadFragment();
                        break;

                    default:
                        tag = "RemoteFragment";
                        fragment = new RemoteFragment();
                        break;
                }

                // The destroyed check avoids committing a transaction to a dead activity. Tapping
                // the tab already on screen is a no-op: for example, tapping Remote while
                // RemoteFragment is visible keeps its state, and the new instance built above is
                // dropped.
                if (fragment != null && !isDestroyed()) {
                    Fragment existing = getSupportFragmentManager().findFragmentByTag(tag);
                    if (existing != null && existing.isVisible()) {
                        return true;
                    } else {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.remoteHomeParent, fragment, tag)
                                .commit();
                    }
                }
                // Returning true marks the tapped item as selected.
                return true;
            }
        });
    }

    /**
     * Runs a 100 ms vibration, using VibrationEffect on API 26 and later and the older long-based
     * call below that; any exception is only printed.
     */
    public static void startVibration() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens SearchDevice, the device picker; a null activity does nothing.
     */
    public static void showPopupScreen(Activity activity) {
        if (activity != null) {
            Intent openScanner = new Intent(activity, SearchDevice.class);
            activity.startActivity(openScanner);
        }
    }

    /**
     * Watches CONNECTIVITY_ACTION broadcasts and keeps the alert, the connected flag and the
     * socket in line with the network.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // -1 when the extra is absent, which falls through to the final else branch.
                int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
                // Wi-Fi network event
                if (ConnectivityManager.TYPE_WIFI == networkType) {
                    // Set true on any Wi-Fi event, including a disconnect.
                    Splash.isWIFI = true;
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        boolean isConnected = networkInfo.isConnected();
                        // On loss the alert is shown and the device is marked disconnected. The
                        // socket is closed on a new thread so its network I/O stays off the main
                        // thread.
                        if (!isConnected) { // Wi-Fi lost
                            if (!isWiFiAlertShown) {
                                showWiFiAlert(RemoteHome.this);
                            }
                            PreferenceManager.putBoolean("deviceConnected", false);
                            webSocketClient = CommandUtils.WebSocketClient.getInstance(getApplicationContext());
                            new Thread(() -> webSocketClient.closeSocket()).start();
                        } else { // Wi-Fi connected
                            isWiFiAlertShown = false; // Reset the flag once connected
                            // Dismissal is posted to the main looper because broadcasts can arrive
                            // before the UI is ready.
                            new Handler(Looper.getMainLooper()).post(() -> dismissWiFiAlertDialogSafely(RemoteHome.this));
                        }
                    }
                    // Mobile data network event
                } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                    Splash.isMobileData = true;
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        boolean isConnected = networkInfo.isConnected();
                        // Mobile data lost, with no other network such as Wi-Fi left
                        if (!isConnected && intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                            if (!isWiFiAlertShown) {
                                showWiFiAlert(RemoteHome.this);
                            }
                            PreferenceManager.putBoolean("deviceConnected", false);
                            webSocketClient = CommandUtils.WebSocketClient.getInstance(getApplicationContext());
                            new Thread(() -> webSocketClient.closeSocket()).start();
                        } else if (isConnected) { // Mobile data connected
                            isWiFiAlertShown = false; // Reset the flag once connected
                            new Handler(Looper.getMainLooper()).post(() -> dismissWiFiAlertDialogSafely(RemoteHome.this));
                        }
                    }
                } else {
                    // Other network types only fetch the client and log.
                    webSocketClient = CommandUtils.WebSocketClient.getInstance(getApplicationContext());
                    Log.d(TAG, "onReceive:<---No Internet Close Socket--->");
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        dismissWiFiAlertDialogSafely(RemoteHome.this);
        // Pairs with the registration in onResume, so at most one registration exists at a time.
        unregisterReceiver(wifiStateReceiver);
        adManager.pauseBannerAd();
        dismissProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiStateReceiver, intentFilter);
        activity = this;
        CommandUtils.activity = this;
        // A purchase removes the banner ad and hides its layout; otherwise the banner resumes.
        if (PreferenceManager.getBoolean("purchased")) {
            adManager.destroyBannerAd();
            bannerLayout.setVisibility(View.GONE);
        } else {
            adManager.resumeBannerAd();
            bannerLayout.setVisibility(View.VISIBLE);
        }
        CommandUtils.isDialogShown = false;
        boolean isRokuConnected = PreferenceManager.getBoolean("deviceConnected");
        if (isRokuConnected) {
            CommandUtils.activity = this;
            // If connected but app images have not finished downloading, the app list is requested
            // again with queryApps.
            if (!CommandUtils.appImageDownloadComplete) {
                CommandUtils.WebSocketClient.getInstance(getApplicationContext())
                        .sendCommandRequest(this, RokuCommandKeys.queryApps);
            }
        }
    }

    LinearLayout bannerLayout;
    com.google.android.gms.ads.AdView mAdView = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adManager.destroyBannerAd();
        dismissProgress();
        // Clears every dialog this screen may own so none outlives the window.
        webSocketClient.dismissReconnectDialog();
        dismissWiFiAlertDialogSafely(RemoteHome.this);
        Log.d(TAG, "onDestroy: <--- Activity Destroyed --->");
    }

    /**
     * Replaces any visible spinner with a new non-cancelable one reading connecting_to plus
     * deviceIP. The work is posted with runOnUiThread, so it can be called from a background
     * thread.
     */
    public static void startProgress() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                try {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getResources().getString(R.string.connecting_to) + deviceIP);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, "run:StartProgress<---Exception---> " + e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike startProgress, this dismisses on the calling thread. It nulls the field so the next
     * startProgress builds a fresh dialog.
     */
    public static void dismissProgress() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Dismisses an old alert only while its window still has a token, then builds a new
     * non-cancelable alert on the UI thread. Its single button opens the system Wi-Fi settings.
     */
    public static void showWiFiAlert(final Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (wifiAlertDialog != null && wifiAlertDialog.isShowing()) {
            if (wifiAlertDialog.getWindow() != null && wifiAlertDialog.getWindow().getDecorView().getWindowToken() != null) {
                wifiAlertDialog.dismiss();
                wifiAlertDialog = null;
            }
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity can finish between posting and running.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.not_connected_to_wi_fi));
                builder.setMessage(activity.getResources().getString(R.string.you_need_to_be_connected_to_the_same_wi_fi_network_as_your_roku_tv_stick));
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getResources().getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Set so the receiver does not reopen the alert while the user is in
                        // settings.
                        isWiFiAlertShown = true;
                        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });

                try {
                    wifiAlertDialog = builder.create();
                    if (wifiAlertDialog != null && !wifiAlertDialog.isShowing()) {
                        wifiAlertDialog.show();
                    }
                } catch (WindowManager.BadTokenException e) {
                    android.util.Log.e(TAG, "Failed to show dialog: Activity is not valid", e);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "Unexpected exception while showing WiFi alert", e);
                }
            }
        });
    }

    /**
     * Posts the dismissal to the UI thread and dismisses only while the dialog's window still has
     * a token; an already detached window raises IllegalArgumentException, which is logged.
     */
    private void dismissWiFiAlertDialogSafely(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (wifiAlertDialog != null && wifiAlertDialog.isShowing()) {
                    if (wifiAlertDialog.getWindow() != null && wifiAlertDialog.getWindow().getDecorView().getWindowToken() != null) {
                        wifiAlertDialog.dismiss();
                        wifiAlertDialog = null;
                    }
                }
            } catch (IllegalArgumentException e) {
                android.util.Log.e(TAG, "Dialog window already removed", e);
            } catch (Exception e) {
                android.util.Log.e(TAG, "dismissWiFiAlertDialogSafely:<---Exception---> " + e.getMessage());
            }
        });
    }

    @Override
    public void onAdvertiseComplete(int advertisementID) {
        // Only logs the advertisement id; no further action follows a completed ad here.
        Log.d(TAG, "onAdvertiseComplete:<---RemoteHome--->" + advertisementID);
    }
}
