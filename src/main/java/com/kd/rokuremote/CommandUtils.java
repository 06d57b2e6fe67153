/*
 * Keeps a single WebSocket session to a streaming device on port 8060 and turns its JSON replies
 * into shared app state, saved preferences and UI changes. startSocketConnection opens the socket,
 * and each text or binary frame is posted to the main thread and routed by handleSocketResponse.
 * That method answers the authenticate challenge; on a 2xx authentication reply it subscribes to
 * events, asks for device info and, for purchased users, the app list. The Base64 content-data of
 * device-info, app-list and icon replies goes through decodeWebSocketMessage into the XML parsers
 * or into bitmap decoding. Most senders take ids from one shared request counter, and icon replies
 * are matched back to their channels through requestMap; the deviceConnected preference gates the
 * command senders.
 */
package com.kd.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintSet;

import com.dalrolia.simpleimagegallery.ImageDisplay;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommandUtils {
    private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(CommandUtils.class);

    private static final String TAG = "CommandUtilsTAG";
    static Response channelsResponse;
    /**
     * Last address passed to startSocketConnection. It is written before that method validates it,
     * so it can hold null or an empty string after a rejected call. The delayed block after a
     * successful authentication copies it into the savedIp preference.
     */
    static String RokuIP = "";
    static Response deviceInfoResponse;
    /**
     * Host activity used for all dialogs, toasts and screen changes here. Almost every UI step
     * first checks that it is non-null and neither finishing nor destroyed, and silently skips the
     * UI when it is gone.
     */
    static Activity activity;
    /**
     * size and counter are only reset to 0 here, in resetApplicationState.
     */
    static int size = 0;
    static int counter = 0;
    static String channelIDString = "";
    /**
     * Only appImageDownloadComplete has the explicit initializer; the other two start false as
     * Java field defaults. isDialogShown stops the Wi-Fi alert from repeating once onFailure has
     * shown it. appImageDownloadComplete becomes true when a parsed app list has been added to the
     * models, and false whenever the lists are cleared.
     */
    static boolean isDialogShown, channelsResponseOk, appImageDownloadComplete = false;
    /**
     * Only one apps-fetch error dialog is kept; showErrorDialog dismisses the previous one before
     * building another.
     */
    private static AlertDialog appsFetchErrorDialog;
    static String keyType;
    /**
     * Written by parseXMLForApps with the index of the last element node it saw. The UI-thread
     * lambda then compares this index with the node count to decide whether the list is complete.
     */
    static int finalI;
    static String command;
    static Handler handler;
    static Runnable runnable;

    /**
     * Process-wide singleton that owns the socket, the request-id counter and the icon
     * bookkeeping. Each sender builds a small JSON object and sends it on mWebSocket, or only logs
     * when the socket reference is null.
     */
    public static class WebSocketClient {
        private static WebSocketClient instance;
        private WebSocket mWebSocket;
        /**
         * Built once per instance and shared by every connection attempt. The interceptor only
         * logs the headers and URL of each request it sees and passes the request on unchanged.
         */
        private final OkHttpClient okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
            @NonNull
            @Override
            public Response intercept(@NonNull Chain chain) throws IOException {
                // Returns the result of chain.proceed directly, so responses and errors reach the
                // caller untouched.
                Request request = chain.request();
                Log.i(TAG, "intercept:<---Headers---> " + request.headers() + "\n<---Req URL--->" + request.url());
                return chain.proceed(request);
            }
        }).build();
        private AlertDialog reconnectDialog;
        Context context;
        /**
         * Appended to each challenge before hashing in authenticate. Any change to this text
         * changes every authentication response sent to the device.
         */
        private static final String KEY = "F3A278B8-1C6F-44A9-9D89-F1979CA4C6F1";
        /**
         * Shared source of numeric request ids. The postfix increment means the first request gets
         * id "0". fireCommand and castCommand do not use it; they send their own id strings
         * instead.
         */
        private int requestCounter = 0;
        /**
         * Maps a query-icon request id to its channel id, so the reply's response-id can find the
         * channel. Entries are added in getAppIcon and removed only by clearIconRequestCache.
         */
        private final Map<String, String> requestMap = new HashMap<>();
        /**
         * Channels whose icon bitmap has already been decoded. getAppIcon skips these channels,
         * and decodeWebSocketMessage ignores later replies for them.
         */
        private final Set<String> receivedIcons = new HashSet<>(); // Track received icons
        final Map<String, Bitmap> iconCache = new HashMap<>(); // Cache for storing icons
        /**
         * Set when a failure message contains "socket closed". In that case no dialog is shown and
         * the socket reference is dropped.
         */
        boolean isSocketClosedManually = false;
        /**
         * Set when the connection aborts; launchChannel and fireCommand read it once, clear it,
         * and show the reconnect dialog instead of the device popup.
         */
        boolean isSocketClosedDueToWifi = false;
        /**
         * Labels passed to analytics events. startSocketConnection overwrites both labels on every
         * attempt, and handleSocketResponse reads the current values rather than the per-socket
         * copies.
         */
        String connectionType = "N_A";
        String networkType = "N_A";
        /**
         * Set by the Try again button so that a "failed to connect to" error from that retry shows
         * the reconnect dialog again; the failure branch then clears it.
         */
        boolean isRetryConnect = false;

        /**
         * Creates the singleton lazily. The context from the first call is used to initialise
         * PreferenceManager and is kept for analytics and toasts; contexts passed on later calls
         * are ignored.
         */
        public static WebSocketClient getInstance(Context context) {
            if (instance == null) {
                synchronized (WebSocketClient.class) {
                    if (instance == null) {
                        instance = new WebSocketClient();
                        PreferenceManager.init(context);
                        instance.context = context;
                    }
                }
            }
            return instance;
        }


        /**
         * Called on the main thread once per channel, when that channel's icon is first decoded
         * and cached.
         */
        public interface AppIconCallback {
            void onIconReceived(String channelId, Bitmap icon);
        }

        /**
         * While this is null, decoded icons are neither cached nor marked as received, so a later
         * getAppIcon for the same channel sends a new request.
         */
        private AppIconCallback appIconCallback;

        public void setAppIconCallback(AppIconCallback callback) {
            appIconCallback = callback;
        }

        /**
         * Clearing all three collections makes every icon get requested and decoded again. A reply
         * still in flight whose id was cleared finds no channel and is only logged.
         */
        public void clearIconRequestCache() {
            receivedIcons.clear();
            iconCache.clear();
            requestMap.clear();
        }

        /**
         * Starts a new session without waiting for it: the socket object is returned at once, and
         * authentication happens later through the listener. source maps 1 to device_list, 2 to
         * manual_ip, 3 to autoconnect and 4 to retryconnect; anything else maps to N_A. For
         * example, source 4 sets both Source and connectionType to "retryconnect".
         */
        public void startSocketConnection(String RokuIP, int source) {
            String Source = "N_A";
            if (source == 1) {
                Source = "device_list";
                connectionType = "device_list";
            } else if (source == 2) {
                Source = "manual_ip";
                connectionType = "manual_ip";
            } else if (source == 3) {
                Source = "autoconnect";
                connectionType = "autoconnect";
            } else if (source == 4) {
                Source = "retryconnect";
                connectionType = "retryconnect";
            } else {
                Source = "N_A";
                connectionType = "N_A";
            }

            // Wi-Fi is checked before mobile data, so if both Splash flags are true the label is
            // "Wi-Fi".
            if (Splash.isWIFI) {
                networkType = "Wi-Fi";
            } else if (Splash.isMobileData) {
                networkType = "Mobile Data";
            } else {
                networkType = "Not Connected";
            }

            // Stored before the context and address checks, so even a rejected call replaces the
            // shared address.
            CommandUtils.RokuIP = RokuIP;
            // Final copies are captured by the listener, so a later call that changes networkType
            // or connectionType does not relabel this socket's open and failure events.
            final String finalSource = Source;
            final String finalNetworkType = networkType;
            // Without a context from getInstance there is nothing to attach analytics or toasts
            // to, so the call returns with no feedback.
            if (context == null)
                return;
            // A null or empty address opens the device-selection popup instead of connecting.
            if (RokuIP == null || RokuIP.isEmpty() | RokuIP.equals("")) {
                Log.e(TAG, "startSocketConnection:<---Roku Ip is null--->");
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    RemoteHome.showPopupScreen(activity);
                }
                return;
            }


            Request request = new Request.Builder().url("ws://" + RokuIP + ":8060/ecp-session").addHeader("Sec-WebSocket-Origin", "Android").addHeader("Sec-WebSocket-Protocol", "ecp-2").build();

            // OkHttp calls these callbacks on its own thread. Message and failure handling is
            // therefore posted to the main looper before touching views or the shared lists.
            mWebSocket = okHttpClient.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                    // Opening the socket only logs an analytics event. The session becomes usable
                    // only after the device sends an authenticate notify and the reply succeeds.
                    Log.d(TAG, "onOpen:<---WebSocket Open--->" + response);
                    if (response != null) {
                        FirebaseConstants.logWSOpenSuccessEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mManufacturer, finalNetworkType, finalSource, response.message(), String.valueOf(response.code()));
                    }
                }

                @Override
                public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                    Log.d(TAG, "onMessage:<---WebSocket Response--->" + text);
                    // Posting every text frame to the main thread keeps handleSocketResponse, the
                    // static lists and the views on a single thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleSocketResponse(context, text);
                        }
                    });
                }


                @Override
                public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                    // Binary frames are read as UTF-8 text and go through the same JSON path as
                    // text frames.
                    Log.d(TAG, "onMessage:<---WebSocket Response Bytes--->" + bytes);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleSocketResponse(context, bytes.utf8());
                        }
                    });
                }

                @Override
                public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable throwable, Response response) {
                    // The failure text is lowercased and then matched against fixed phrases in
                    // order. For example, a message starting "Failed to connect to" becomes
                    // lowercase and takes the second branch. A null message takes the first
                    // branch.
                    Log.e(TAG, "onFailure:<---WebSocketThrowableMsg---> " + throwable.getMessage());
                    // Checked before posting, because the analytics and toast calls inside the
                    // runnable need the context.
                    if (context == null) {
                        Log.e(TAG, "onFailure: Activity is null, cannot update UI.");
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Placeholder sent to analytics when the throwable has no message.
                                String ErrorMsg = "error_not_found";
                                if (throwable.getMessage() != null) {
                                    ErrorMsg = throwable.getMessage().toLowerCase();
                                }
                                FirebaseConstants.logWSAuthenticateFailedEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mManufacturer, finalNetworkType, finalSource, ErrorMsg, "N_A");
                                // Runs before any branch: the device is marked disconnected,
                                // loaders are dismissed and the app lists are emptied. This leaves
                                // the gated senders refusing to send on every failure path.
                                PreferenceManager.putBoolean("deviceConnected", false);
                                dismissAllLoaders();
                                resetApplicationState();
                                // A failure with no message drops the socket reference, so
                                // isSocketActive reports false, and then offers a reconnect.
                                if (throwable.getMessage() == null) {
                                    Log.e(TAG, "onFailure:<---Socket AutoClose--->");
                                    mWebSocket = null;
                                    showReconnectDialog();
                                } else if (ErrorMsg.contains("failed to connect to")) {
                                    FirebaseConstants.logWSOpenFailedEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mManufacturer, finalNetworkType, finalSource, ErrorMsg, "N_A");
                                    // During autoconnect, a refused connection closes the
                                    // progress, shows the popup and forgets the saved device
                                    // through clearSavedDeviceData. A retry started from the
                                    // reconnect dialog shows the dialog again. Any other attempt
                                    // just shows a toast over the search screen.
                                    if (RemoteHome.autoConnecting) {
                                        RemoteHome.autoConnecting = false;
                                        RemoteHome.dismissProgress();
                                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                            RemoteHome.showPopupScreen(activity);
                                        }
                                        clearSavedDeviceData();
                                    } else if (isRetryConnect) {
                                        showReconnectDialog();
                                        isRetryConnect = false;
                                    } else if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                        SearchDevice.dismissLoader(activity);
                                        Toast.makeText(context, activity.getResources().getString(R.string.connection_refused_please_try_again), Toast.LENGTH_SHORT).show();
                                    }
                                } else if (ErrorMsg.contains("software caused connection abort")) {
                                    // The Wi-Fi alert appears only while isDialogShown is false,
                                    // and this branch then sets it, so later aborts do not show it
                                    // again. The Wi-Fi flag makes the next command show the
                                    // reconnect dialog.
                                    if (!isDialogShown) {
                                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                            RemoteHome.showWiFiAlert(activity);
                                        }
                                        isDialogShown = true;
                                    }
                                    isSocketClosedDueToWifi = true;
                                } else if (ErrorMsg.contains("connection reset")) {
                                    Log.d(TAG, "onFailure:<---Connection Reset--->");
                                    showReconnectDialog();
                                } else if (ErrorMsg.contains("socket closed")) {
                                    Log.d(TAG, "onFailure:<--Socket is Closed--->");
                                    mWebSocket = null;
                                    isSocketClosedManually = true;
                                } else {
                                    // Any unrecognised failure is handled like a refused
                                    // connection, except that there is no retry path.
                                    if (RemoteHome.autoConnecting) {
                                        RemoteHome.autoConnecting = false;
                                        RemoteHome.dismissProgress();
                                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                            RemoteHome.showPopupScreen(activity);
                                        }
                                        clearSavedDeviceData();
                                    } else if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                        SearchDevice.dismissLoader(activity);
                                        Toast.makeText(context, activity.getResources().getString(R.string.connection_refused_please_try_again), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onFailure:<---Exception---> " + e.getMessage());
                                PreferenceManager.putBoolean("deviceConnected", false);
                                RemoteHome.dismissProgress();
                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                    RemoteHome.showPopupScreen(activity);
                                }
                            }
                        }
                    });
                }


                // Both closing and closed only update loaders. Autoconnect shows the popup, and
                // any other case dismisses the search loader. Unlike onFailure, these two
                // callbacks do not change the deviceConnected preference.
                @Override
                public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                    // Handle closing of the WebSocket connection
                    Log.d(TAG, "onClosing:<---WebSocket Closing---> " + reason);
                    if (code == 1000) {
                        reason.equals("client did not respond to ping");
                    }

                    // Uses activity.runOnUiThread rather than a main-looper Handler, so nothing
                    // happens when the activity is already gone.
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RemoteHome.autoConnecting) {
                                    RemoteHome.dismissProgress();
                                    RemoteHome.showPopupScreen(activity);
                                } else {
                                    SearchDevice.dismissLoader(activity);
                                }
                            }
                        });
                    }
                }


                @Override
                public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                    // Same UI handling as onClosing, after the superclass callback.
                    super.onClosed(webSocket, code, reason);
                    Log.d(TAG, "onClosed:<---WebSocket Closed---> " + reason);
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (RemoteHome.autoConnecting) {
                                    RemoteHome.dismissProgress();
                                    RemoteHome.showPopupScreen(activity);
                                } else {
                                    SearchDevice.dismissLoader(activity);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * Empties the shared app lists and resets the counters. The adapter is refreshed only if
         * the channels fragment exists, so a missing fragment is never touched.
         */
        private void resetApplicationState() {
            counter = 0;
            size = 0;
            RemoteFragment.iconIdList.clear();
            RemoteFragment.models.clear();
            RemoteFragment.channelNames.clear();
            if (ChannelsFragment.channelsFragmentCreated)
                ChannelsFragment.adapter.notifyDataSetChanged();
            appImageDownloadComplete = false;
        }

        /**
         * Removes the ten saved device keys and marks the device disconnected, so stored device
         * details are gone until a later authentication saves them again.
         */
        private void clearSavedDeviceData() {
            PreferenceManager.removePreference("savedIp");
            PreferenceManager.removePreference("savedDeviceName");
            PreferenceManager.removePreference("savedModelName");
            PreferenceManager.removePreference("savedManufacturer");
            PreferenceManager.removePreference("savedModelNumber");
            PreferenceManager.removePreference("savedModelRegion");
            PreferenceManager.removePreference("softwareVersion");
            PreferenceManager.removePreference("softwareBuild");
            PreferenceManager.removePreference("language");
            PreferenceManager.removePreference("country");
            PreferenceManager.putBoolean("deviceConnected", false);
        }

        /**
         * The RemoteHome progress is dismissed unconditionally, but the search loader only while
         * the activity is alive.
         */
        private void dismissAllLoaders() {
            RemoteHome.dismissProgress();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                SearchDevice.dismissLoader(activity);
            }
        }

        /**
         * Parses a frame as JSON and routes it by its "notify" or "response" field. Invalid JSON
         * is logged and dropped. A missing status becomes "-1", and a non-numeric one leaves
         * statusCode at -1; either way every 2xx check fails. For example, status "200" gives 200
         * and takes the success branches, while a missing status gives -1 and takes the failure
         * branches.
         */
        public void handleSocketResponse(Context context, String message) {
            if (context == null)
                return;

            JSONObject response = null;
            String status = "N_A";
            int statusCode = -1;
            String resMSG = "N_A";
            try {
                response = new JSONObject(message);
                Log.i(TAG, "handleSocketResponse:\n<---Socket JSON Response---> " + response);
                if (response.has("status"))
                    status = response.getString("status");
                else
                    status = "-1";

                if (response.has("status-msg"))
                    resMSG = response.getString("status-msg");
                else
                    resMSG = "N_A";
                try {
                    statusCode = Integer.parseInt(status);
                } catch (NumberFormatException NFE) {
                    Log.e(TAG, "handleSocketResponse:<---NumberFormatException1---> " + NFE.getMessage());

                }

            } catch (JSONException JE) {
                Log.e(TAG, "handleSocketResponse:<---JSONException1---> " + JE.getMessage());
                return;
            }
            try {
                // The device's challenge string is handed to authenticate. A notify without
                // param-challenge throws here and ends in the outer JSONException log.
                if (response.has("notify") && "authenticate".equals(response.getString("notify"))) {
                    String paramChallenge = response.getString("param-challenge");
                    authenticate(paramChallenge);
                } else if (response.has("response") && "authenticate".equals(response.getString("response"))) {
                    // Any status from 200 to 299 counts as success, here and in the branches
                    // below.
                    if (statusCode >= 200 && statusCode <= 299) {
                        Log.d(TAG, "handleSocketResponse:<---Roku Authentication Success--->");
                        RemoteHome.dismissProgress();
                        FirebaseConstants.logWSAuthenticateSuccessEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mManufacturer, networkType, connectionType, resMSG, status);
                        // Must be set before requestEvents and sendCommandRequest:
                        // sendCommandRequest only sends while this flag is true, so otherwise
                        // query-device-info would not go out.
                        PreferenceManager.putBoolean("deviceConnected", true);
                        requestEvents();
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            // The device-info request is sent right away, while the saving and
                            // navigation below wait 500 ms.
                            sendCommandRequest(activity, "query-device-info");
                            // new Handler() runs on the UI thread's looper here, and the block
                            // runs 500 ms later. The device-info reply may arrive before or after
                            // this block, and both write savedDeviceName, savedModelName and
                            // savedManufacturer. For a manual-IP device (selectedDeviceFromPopup
                            // 2), those keys end as "manual_ip" if this block runs last, and as
                            // the parsed values if the reply is handled last.
                            activity.runOnUiThread(() -> new Handler().postDelayed(() -> {
                                if (SearchDevice.selectedDeviceFromPopup == 1) {
                                    FirebaseConstants.logDeviceConnectSuccessEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mManufacturer);
                                } else if (SearchDevice.selectedDeviceFromPopup == 2) {
                                    FirebaseConstants.logDeviceConnectSuccessEvent(context, "manual_ip", "manual_ip", "manual_ip");
                                }
                                PreferenceManager.putString("savedIp", RokuIP);
                                if (SearchDevice.selectedDeviceFromPopup == 1) {
                                    PreferenceManager.putString("savedDeviceName", SearchDevice.mFriendlyName);
                                    PreferenceManager.putString("savedModelName", SearchDevice.mModelName);
                                    PreferenceManager.putString("savedManufacturer", SearchDevice.mManufacturer);
                                } else if (SearchDevice.selectedDeviceFromPopup == 2) {
                                    PreferenceManager.putString("savedDeviceName", "manual_ip");
                                    PreferenceManager.putString("savedModelName", "manual_ip");
                                    PreferenceManager.putString("savedManufacturer", "manual_ip");
                                }
                                // Users who have not purchased are sent to DummyScreen and get no
                                // app query. Purchased users get the model list cleared and a
                                // query-apps request.
                                if (!PreferenceManager.getBoolean("purchased")) {
                                    FirebaseConstants.logPurchaseShownEvent(context, "after_connection");
                                    Log.d(TAG, "handleSocketResponse:<---Going to Dummy Screen ");
                                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                        Intent PurchaseIntent = new Intent(activity, DummyScreen.class);
                                        activity.startActivity(PurchaseIntent);
                                    }
                                } else {
                                    RemoteFragment.models.clear();
                                    // getInstance returns this same singleton, so the request uses
                                    // the same socket and counter.
                                    WebSocketClient.getInstance(activity).sendCommandRequest(activity, "query-apps");
                                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ChannelsFragment.channelsFragmentCreated)
                                                    ChannelsFragment.adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                                // Autoconnect only closes the progress. A manual connection also
                                // dismisses the search loader and finishes the search screen,
                                // returning to the previous screen.
                                if (RemoteHome.autoConnecting) {
                                    RemoteHome.dismissProgress();
                                    RemoteHome.autoConnecting = false;
                                } else {
                                    SearchDevice.dismissLoader(activity);
                                    if (SearchDevice.activity != null && !SearchDevice.activity.isFinishing() && !SearchDevice.activity.isDestroyed()) {
                                        SearchDevice.activity.finish();
                                    }
                                }
                            }, 500));
                        } else {
                            Log.e(TAG, "handleSocketResponse:<---Activity is null While Authenticate--->");
                        }
                    } else {
                        Log.e(TAG, "handleSocketResponse:<---Roku Authentication Failed--->");
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (RemoteHome.autoConnecting) {
                                        RemoteHome.dismissProgress();
                                        RemoteHome.showPopupScreen(activity);
                                    } else {
                                        SearchDevice.dismissLoader(activity);
                                    }
                                }
                            });
                        }
                        FirebaseConstants.logWSAuthenticateFailedEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mManufacturer, networkType, connectionType, resMSG, status);
                    }
                } else if (response.has("response") && "query-device-info".equals(response.getString("response"))) {
                    if (statusCode >= 200 && statusCode <= 299) {
                        if (response.has("content-data")) {
                            Log.d(TAG, "handleSocketResponse:<---Device Info Command Fire--->");
                            decodeWebSocketMessage(context, message);
                        }
                    } else {
                        Log.e(TAG, "handleSocketResponse:<---Device Info Command Failed---> ");
                        FirebaseConstants.logWSDeviceInfoFailedEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mModelNumber, SearchDevice.mManufacturer, resMSG, status);
                    }
                } else if (response.has("response") && "query-apps".equals(response.getString("response"))) {
                    // Saved device fields are read only to label analytics. If any of the four is
                    // empty, all four become N_A, so a missing software build also hides a known
                    // model name.
                    String modelName = PreferenceManager.getString("savedModelName");
                    String modelNumber = PreferenceManager.getString("savedModelNumber");
                    String softwareVersion = PreferenceManager.getString("softwareVersion");
                    String softwareBuild = PreferenceManager.getString("softwareBuild");

                    // The reply is decoded first, so the app list is rebuilt before the success
                    // event is logged.
                    if (statusCode >= 200 && statusCode <= 299) {
                        if (response.has("content-data")) {
                            Log.d(TAG, "handleSocketResponse:<---Get Apps Command Fire--->");
                            decodeWebSocketMessage(context, message);
                        }
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCommandFireSuccessEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, "query_apps");
                    } else {
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCommandFireFailedEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, "query_apps");
                    }
                } else if (response.has("response") && "query-icon".equals(response.getString("response"))) {
                    // Icon replies only decode the image on success; the device fields are
                    // normalised, but no analytics event is sent for query-icon in either branch.
                    String modelName = PreferenceManager.getString("savedModelName");
                    String modelNumber = PreferenceManager.getString("savedModelNumber");
                    String softwareVersion = PreferenceManager.getString("softwareVersion");
                    String softwareBuild = PreferenceManager.getString("softwareBuild");

                    if (statusCode < 200 || statusCode > 299) {
                        Log.d(TAG, "handleSocketResponse:<---Failed to get App Icon--->");
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                    } else {
                        if (response.has("content-data")) {
                            Log.d(TAG, "handleSocketResponse:<---Get AppIcon Command Fire--->");
                            decodeWebSocketMessage(context, message);
                        }
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                    }
                } else if (response.has("response") && "launch".equals(response.getString("response"))) {
                    // Launch replies carry no content; only a success or failure event labelled
                    // query_app_launch is logged.
                    String modelName = PreferenceManager.getString("savedModelName");
                    String modelNumber = PreferenceManager.getString("savedModelNumber");
                    String softwareVersion = PreferenceManager.getString("softwareVersion");
                    String softwareBuild = PreferenceManager.getString("softwareBuild");

                    if (statusCode < 200 || statusCode > 299) {
                        Log.d(TAG, "handleSocketResponse:<---Failed to Launch App--->");
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCommandFireFailedEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, "query_app_launch");
                    } else {
                        Log.d(TAG, "handleSocketResponse:<---App Launch Command Fire--->");
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCommandFireSuccessEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, "query_app_launch");
                    }
                } else if ((response.has("response") && "key-press".equals(response.getString("response"))) || "key-up".equals(response.getString("response")) || "key-down".equals(response.getString("response"))) {
                    String modelName = PreferenceManager.getString("savedModelName");
                    String modelNumber = PreferenceManager.getString("savedModelNumber");
                    String softwareVersion = PreferenceManager.getString("softwareVersion");
                    String softwareBuild = PreferenceManager.getString("softwareBuild");
                    // For key commands the response-id echoes the key that fireCommand sent as
                    // request-id. So a key K sent as key-press is logged with the label
                    // "K_key-press".
                    String res_id = response.getString("response-id");
                    String keyEventType = response.getString("response");
                    if (statusCode < 200 || statusCode > 299) {
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCommandFireFailedEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, res_id + "_" + keyEventType);
                    } else {
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCommandFireSuccessEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, res_id + "_" + keyEventType);
                    }
                } else if (response.has("response") && "input".equals(response.getString("response"))) {
                    String modelName = PreferenceManager.getString("savedModelName");
                    String modelNumber = PreferenceManager.getString("savedModelNumber");
                    String softwareVersion = PreferenceManager.getString("softwareVersion");
                    String softwareBuild = PreferenceManager.getString("softwareBuild");
                    // castCommand sends the request-id "photos" or "videos", and these pass
                    // through as the cast label. Replies to stopCastCommand carry a numeric id and
                    // are labelled N_A.
                    String res_id = response.getString("response-id");
                    String CastResID = "N_A";
                    if ("photos".equals(res_id)) {
                        CastResID = "photos";
                    } else if ("videos".equals(res_id)) {
                        CastResID = "videos";
                    }
                    if (statusCode < 200 || statusCode > 299) {
                        Log.d(TAG, "handleSocketResponse:<---Failed to Launch App--->");
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCastFailedEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, CastResID);
                    } else {
                        Log.d(TAG, "handleSocketResponse:<---App Launch Command Fire--->");
                        if (modelName.equals("") || modelNumber.equals("") || softwareVersion.equals("") || softwareBuild.equals("")) {
                            modelName = "N_A";
                            modelNumber = "N_A";
                            softwareVersion = "N_A";
                            softwareBuild = "N_A";
                        }
                        FirebaseConstants.logWSCastSuccessEvent(context, modelName, modelNumber, softwareVersion, softwareBuild, resMSG, status, networkType, connectionType, CastResID);
                    }
                } else {
                    // Replies with other response names, such as query-media-player, are only
                    // logged here.
                    Log.e(TAG, "handleSocketResponse:<---Socket Response not matched--->");
                }
            } catch (
                    JSONException JE) {
                Log.e(TAG, "handleSocketResponse:<---JSONException2---> " + JE.getMessage());
            }
        }

        /**
         * Builds the challenge response: a SHA-1 hash of the challenge followed by KEY, as UTF-8
         * bytes. The 20-byte digest is then Base64-encoded without line breaks and sent with the
         * next counter id. Nothing is sent if encoding fails or the socket reference is null.
         */
        public void authenticate(String paramChallenge) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                String combinedInput = paramChallenge + KEY;
                md.update(combinedInput.getBytes(StandardCharsets.UTF_8));

                String paramResponse = null;
                try {
                    // java.util.Base64 needs API 26. The basic encoder and android.util.Base64
                    // with NO_WRAP both give the same single-line text, so the device sees the
                    // same value on every API level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Use java.util.Base64 for API level 26 and above
                        paramResponse = Base64.getEncoder().encodeToString(md.digest());
                    } else {
                        // Use android.util.Base64 for API level below 26
                        paramResponse = android.util.Base64.encodeToString(md.digest(), android.util.Base64.NO_WRAP);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "authenticate:<---Encoding Exception---> " + e.getMessage());
                }

                if (paramResponse != null) {
                    JSONObject request = new JSONObject();
                    request.put("param-response", paramResponse);
                    request.put("request", "authenticate");
                    // The postfix increment uses the current counter value and then advances it
                    // for the next request.
                    request.put("request-id", String.valueOf(requestCounter++));
                    Log.d(TAG, "authenticate:<---Auth Request Send---> " + request);
                    if (mWebSocket != null) {
                        mWebSocket.send(request.toString());
                    } else {
                        Log.e(TAG, "authenticate:<---WebSocket is null--->");
                    }
                } else {
                    Log.e(TAG, "authenticate:<---Param-response is null--->");
                }
            } catch (NoSuchAlgorithmException | JSONException e) {
                Log.e(TAG, "authenticate:<---Exception--->" + e.getMessage());
            }
        }

        /**
         * Decodes the Base64 content-data once and routes it by response name. A reply without
         * content-data throws here and is only logged by the catch below.
         */
        public void decodeWebSocketMessage(Context context, String message) {
            if (context == null)
                return;
            try {
                JSONObject response = new JSONObject(message);

                // Decode content-data
                byte[] data = android.util.Base64.decode(response.getString("content-data"), android.util.Base64.DEFAULT);
                // The text form feeds the XML parsers; the raw bytes are still used for icons,
                // because image bytes are not valid text.
                String decodedData = new String(data, StandardCharsets.UTF_8);

                if ("query-device-info".equals(response.getString("response"))) {
                    parseXMLForDeviceInfo(context, decodedData, message);
                }

                if ("query-apps".equals(response.getString("response"))) {
                    // The lists are cleared before parsing, so a repeated query-apps reply
                    // replaces the list instead of adding to it.
                    RemoteFragment.iconIdList.clear();
                    RemoteFragment.models.clear();
                    RemoteFragment.channelNames.clear();
                    appImageDownloadComplete = false;
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (ChannelsFragment.channelsFragmentCreated)
                                    ChannelsFragment.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    parseXMLForApps(context, decodedData);
                }

                if ("query-icon".equals(response.getString("response"))) {
                    String responseID = response.getString("response-id");
                    // Null when the id was never recorded or was removed by clearIconRequestCache;
                    // that case reaches the "No matching channel ID" log.
                    String channelID = requestMap.get(responseID);
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "run:<---channelID---> " + channelID + " <---ReceivedIcons---> " + receivedIcons);
                                // A second reply for a channel that already has an icon is
                                // dropped, so the callback fires at most once per channel until
                                // the cache is cleared.
                                if (channelID != null && !receivedIcons.contains(channelID)) {
                                    // Decode the image
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    // BitmapFactory returns null for bytes it cannot decode, and
                                    // then the icon is not cached or marked as received.
                                    if (bitmap != null && appIconCallback != null) {
                                        // Cache the bitmap
                                        iconCache.put(channelID, bitmap);
                                        receivedIcons.add(channelID); // Mark as received
                                        if (appIconCallback != null) {
                                            Log.d(TAG, "decodeWebSocketMessage:<---Icon Received--->");
                                            appIconCallback.onIconReceived(channelID, bitmap); // Notify callback
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "handleSocketResponse: No matching channel ID for response ID: " + responseID);
                                }

                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "decodeWebSocketMessage:<---Exception---> " + e.getMessage());
            }
        }


        /**
         * Parses the decoded app-list XML with DOM. Each app element adds its id to iconIdList,
         * its first text node to channelNames, and a ChannelsModel with a placeholder drawable to
         * a local list. The models are added to the shared list in one step on the UI thread.
         */
        public void parseXMLForApps(Context context, String xmlData) {
            if (context == null)
                return;
            Log.d(TAG, "parseXMLForApps: " + xmlData);
            try {
                InputStream xmlStream = new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                org.w3c.dom.Document doc = dBuilder.parse(xmlStream);
                // normalize merges adjacent text nodes, so getFirstChild below sees the whole name
                // of a plain app element.
                doc.getDocumentElement().normalize();

                NodeList appList = doc.getElementsByTagName("app");
                ArrayList<ChannelsModel> appModels = new ArrayList<>();

                System.out.println("Installed Apps:");
                for (int i = 0; i < appList.getLength(); i++) {
                    Node appNode = appList.item(i);
                    if (appNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element appElement = (Element) appNode;

                        String id = appElement.getAttribute("id");
                        // getTextContent concatenates all descendant text, while the lists below
                        // use only the first child node. For an element like <app
                        // id="x">Name</app> both give Name. An app element with no children throws
                        // in the lines below, and the catch ends parsing, so no models are added
                        // for that reply.
                        String name = appElement.getTextContent();
                        String version = appElement.getAttribute("version");
                        String type = appElement.getAttribute("type");

                        RemoteFragment.iconIdList.add(id);
                        RemoteFragment.channelNames.add(appNode.getFirstChild().getTextContent());
                        appModels.add(new ChannelsModel(R.drawable.like_deselected, appNode.getFirstChild().getTextContent(), appElement.getAttribute("id")));

                        Log.d(TAG, "parseXMLForApps: <-- APP NAME -->  <----------***** " + appNode.getFirstChild().getTextContent() + " *****---------->");
                        Log.d(TAG, "parseXMLForApps: <-- ID -->  " + id);
                        Log.d(TAG, "parseXMLForApps: <-- TYPE -->  " + type);
                        Log.d(TAG, "parseXMLForApps: <-- VERSION -->  " + version);

                        // Records the index of the last element node, for the completeness check
                        // run on the UI thread.
                        finalI = i;
                    }
                }
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(() -> {
                        RemoteFragment.models.addAll(appModels);

                        // With 5 nodes that are all elements, finalI ends at 4 and 5 − 4 = 1, so
                        // the list is marked complete and the adapter refreshes. If the last node
                        // were not an element, the difference would be larger than 1 and the flag
                        // would stay false.
                        if (appList.getLength() - finalI == 1) {
                            appImageDownloadComplete = true;
                            if (ChannelsFragment.channelsFragmentCreated)
                                ChannelsFragment.adapter.notifyDataSetChanged();
                        }
                        // The reload control becomes visible after every parse, whether or not the
                        // list was marked complete.
                        if (ChannelsFragment.channelsFragmentCreated)
                            ChannelsFragment.reload.setVisibility(View.VISIBLE);
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "parseXMLForApps:<---Exception---> " + e.getMessage());
            }
        }

        /**
         * Reads device details from the decoded XML into SearchDevice, the preferences and
         * analytics, then shows or hides the TV-only controls on the remote. The raw JSON s is
         * parsed again only for the status and status-msg sent with the analytics event.
         */
        public void parseXMLForDeviceInfo(Context context, String xmlData, String s) {
            if (context == null)
                return;
            try {
                JSONObject response = new JSONObject(s);
                String status = "N_A";
                if (response.has("status"))
                    status = response.getString("status");
                else {
                    status = "N_A";
                }
                String resMsg = "N_A";
                if (response.has("status-msg"))
                    resMsg = response.getString("status-msg");
                else
                    resMsg = "N_A";
                try {
                    Integer.parseInt(status);
                } catch (NumberFormatException NFE) {

                }
                InputStream xmlStream = new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(xmlStream);
                doc.getDocumentElement().normalize();

                // Extract values from XML tags
                String vendorName = getTagValue("vendor-name", doc);
                // getTagValue returns "N/A" with a slash for a missing tag, unlike the "N_A" used
                // elsewhere. A missing tag is therefore saved as "N/A", and the empty-string
                // checks in handleSocketResponse leave it as it is.
                String friendlyName = getTagValue("friendly-device-name", doc);
                String modelName = getTagValue("model-name", doc);
                String modelNumber = getTagValue("model-number", doc);
                String modelRegion = getTagValue("model-region", doc);
                String softwareVersion = getTagValue("software-version", doc);
                String softwareBuild = getTagValue("software-build", doc);
                String language = getTagValue("language", doc);
                String country = getTagValue("country", doc);
                String isTV = getTagValue("is-tv", doc);
                String isStick = getTagValue("is-stick", doc);

                // The shared SearchDevice fields are replaced, so later analytics events carry the
                // names the device reports.
                SearchDevice.mFriendlyName = friendlyName;
                SearchDevice.mModelName = modelName;
                SearchDevice.mModelNumber = modelNumber;
                SearchDevice.mManufacturer = vendorName;

                PreferenceManager.putString("savedDeviceName", friendlyName);
                PreferenceManager.putString("savedModelName", modelName);
                PreferenceManager.putString("savedModelNumber", modelNumber);
                PreferenceManager.putString("savedManufacturer", vendorName);
                PreferenceManager.putString("savedModelRegion", modelRegion);
                PreferenceManager.putString("softwareVersion", softwareVersion);
                PreferenceManager.putString("softwareBuild", softwareBuild);
                PreferenceManager.putString("language", language);
                PreferenceManager.putString("country", country);
                // is-tv is stored only when the text is exactly "true" or "false"; "N/A" keeps the
                // previous preference.
                if (isTV.equals("false")) {
                    PreferenceManager.putBoolean("is-tv", false);
                } else if (isTV.equals("true")) {
                    PreferenceManager.putBoolean("is-tv", true);
                }
                FirebaseConstants.logWSDeviceInfoSuccessEvent(context, modelName, modelNumber, modelRegion, softwareVersion, softwareBuild, language, country, resMsg, status);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Vendor Name---> " + vendorName);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Friendly Name---> " + friendlyName);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Model Name---> " + modelName);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Model Number---> " + modelNumber);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Model Region---> " + modelRegion);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Software Version---> " + softwareVersion);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Software Build---> " + softwareBuild);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Language---> " + language);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Country---> " + country);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Is TV---> " + isTV);
                Log.d(TAG, "parseXMLForDeviceInfo:<---Is Stick---> " + isStick);
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(() -> {
                        // Only the exact text "true" shows the TV controls; any other value,
                        // including "N/A", takes the hiding branch.
                        if (isTV.equals("true")) {
                            if (SettingsFragment.settingsCreated)
                                SettingsFragment.tvControlSwitch.setChecked(true);
                            if (RemoteFragment.isFragAdded) {
                                RemoteFragment.power.setVisibility(View.VISIBLE);
                                RemoteFragment.power.setClickable(true);
                                RemoteFragment.chUp.setVisibility(View.VISIBLE);
                                RemoteFragment.chUp.setClickable(true);
                                RemoteFragment.chDown.setVisibility(View.VISIBLE);
                                RemoteFragment.chDown.setClickable(true);
                                RemoteFragment.vUp.setVisibility(View.VISIBLE);
                                RemoteFragment.vUp.setClickable(true);
                                RemoteFragment.vDown.setVisibility(View.VISIBLE);
                                RemoteFragment.vDown.setClickable(true);
                                RemoteFragment.changeInput.setVisibility(View.VISIBLE);
                                RemoteFragment.changeInput.setClickable(true);
                                RemoteFragment.hdmiContent.setVisibility(View.VISIBLE);
                                RemoteFragment.chaParent.setVisibility(View.VISIBLE);
                                RemoteFragment.chaText.setVisibility(View.VISIBLE);
                                RemoteFragment.volParent.setVisibility(View.VISIBLE);
                                RemoteFragment.volText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (SettingsFragment.settingsCreated)
                                SettingsFragment.tvControlSwitch.setChecked(false);
                            if (RemoteFragment.isFragAdded) {
                                // Power, input and HDMI views become INVISIBLE and keep their
                                // space, while channel and volume views become GONE and release
                                // theirs.
                                RemoteFragment.power.setVisibility(View.INVISIBLE);
                                RemoteFragment.power.setClickable(false);
                                RemoteFragment.chUp.setVisibility(View.GONE);
                                RemoteFragment.chUp.setClickable(false);
                                RemoteFragment.chDown.setVisibility(View.GONE);
                                RemoteFragment.chDown.setClickable(false);
                                RemoteFragment.vUp.setVisibility(View.GONE);
                                RemoteFragment.vUp.setClickable(false);
                                RemoteFragment.vDown.setVisibility(View.GONE);
                                RemoteFragment.vDown.setClickable(false);
                                RemoteFragment.changeInput.setVisibility(View.INVISIBLE);
                                RemoteFragment.changeInput.setClickable(false);
                                RemoteFragment.hdmiContent.setVisibility(View.INVISIBLE);
                                RemoteFragment.chaParent.setVisibility(View.GONE);
                                RemoteFragment.chaText.setVisibility(View.GONE);
                                RemoteFragment.volParent.setVisibility(View.GONE);
                                RemoteFragment.volText.setVisibility(View.GONE);
                                // Clones the current constraints of wholeParent, attaches fav2's
                                // bottom to the parent's bottom, and applies the set back. The
                                // "true" branch does not remove this constraint.
                                ConstraintSet constraintSet = new ConstraintSet();
                                constraintSet.clone(RemoteFragment.wholeParent);
                                constraintSet.connect(RemoteFragment.fav2.getId(), ConstraintSet.BOTTOM, RemoteFragment.wholeParent.getId(), ConstraintSet.BOTTOM);
                                constraintSet.applyTo(RemoteFragment.wholeParent);
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                Log.e(TAG, "parseXMLForDeviceInfo:<---Exception---> " + e.getMessage());
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "parseXMLForDeviceInfo:<---ParserConfigurationException--->" + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "parseXMLForDeviceInfo:<---IOException--->" + e.getMessage());
            } catch (SAXException e) {
                Log.e(TAG, "parseXMLForDeviceInfo:<---SAXException--->" + e.getMessage());
            }
        }

        /**
         * Helper method to get the text content of a tag.
         */
        private String getTagValue(String tag, org.w3c.dom.Document doc) {
            // Takes the first element with this tag anywhere in the document.
            NodeList nodeList = doc.getElementsByTagName(tag);
            if (nodeList != null && nodeList.getLength() > 0) {
                Node node = nodeList.item(0);
                if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                    return node.getTextContent();
                }
            }
            return "N/A";
        }

        /**
         * Parses a full query-icon JSON reply and puts the decoded bitmap into the given view on
         * the UI thread. Only a status string of exactly "200" is accepted here, not the whole 2xx
         * range; decode failures and other statuses are only logged.
         */
        public void parseAppIcon(Context context, String jsonResponse, ImageView imageView) {
            if (context == null)
                return;
            Log.d(TAG, "appIconJsonResponse: " + jsonResponse);
            try {
                JSONObject jsonObject = new JSONObject(jsonResponse);
                if ("200".equals(jsonObject.getString("status"))) {
                    String contentData = jsonObject.getString("content-data");

                    // Decode the base64 content to bytes
                    byte[] imageData = android.util.Base64.decode(contentData, android.util.Base64.DEFAULT);

                    // Convert bytes to bitmap
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

                    if (bitmap != null) {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            activity.runOnUiThread(() -> {
                                imageView.setImageBitmap(bitmap);
                            });
                        }
                    } else {
                        Log.e(TAG, "handleAppIconResponse: Failed to decode image");
                    }
                } else {
                    Log.e(TAG, "parseAppIcon: Failed to retrieve app icon");
                }
            } catch (Exception e) {
                Log.e(TAG, "handleAppIconResponse:<---Exception---> " + e.getMessage());
            }
        }

        /**
         * Sends a bare request with the next counter id, but only while deviceConnected is true.
         * When disconnected, it shows the reconnect dialog for every command except
         * query-device-info.
         */
        public void sendCommandRequest(Activity activity, String command) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (PreferenceManager.getBoolean("deviceConnected")) {
                try {
                    JSONObject request = new JSONObject();
                    request.put("request", command);
                    request.put("request-id", String.valueOf(requestCounter++));
                    Log.d(TAG, "sendCommandRequest:<---Json Request---> " + request);
                    if (mWebSocket != null) {
                        mWebSocket.send(request.toString());
                    } else {
                        Log.e(TAG, "sendCommandRequest:<---Socket is null---> ");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "sendCommandRequest:<---Exception---> " + e.getMessage());
                }
            } else {
                if (!command.equals("query-device-info")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReconnectDialog();
                        }
                    });
                }
            }
        }

        /**
         * Has three outcomes. Connected and purchased sends the launch request. Connected but not
         * purchased opens PurchaseScreen without sending. Disconnected shows the reconnect dialog
         * once after a Wi-Fi abort, and the device popup otherwise.
         */
        public void launchChannel(Activity activity, String requestString, String paramChannelID) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (PreferenceManager.getBoolean("deviceConnected")) {
                if (PreferenceManager.getBoolean("purchased")) {
                    try {
                        JSONObject request = new JSONObject();
                        request.put("request", requestString);
                        request.put("param-channel-id", paramChannelID);
                        request.put("request-id", String.valueOf(requestCounter++));
                        Log.d(TAG, "launchChannel:<---Json Request---> " + request);
                        if (mWebSocket != null) {
                            mWebSocket.send(request.toString());
                        } else {
                            Log.e(TAG, "launchChannel:<---Socket is null--->");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "launchChannel:<---Exception---> " + e.getMessage());
                    }
                } else {
                    FirebaseConstants.logPurchaseShownEvent(context, "channel_launch_click");
                    Intent purchaseIntent = new Intent(activity, PurchaseScreen.class);
                    activity.startActivity(purchaseIntent);
                }
            } else {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isSocketClosedDueToWifi) {
                                isSocketClosedDueToWifi = false;
                                showReconnectDialog();
                            } else {
                                RemoteHome.showPopupScreen(activity);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Sends a key command whose request-id is the key itself rather than a counter value, so
         * the reply's response-id names the key. Not connected leads to the reconnect dialog after
         * a Wi-Fi abort, to nothing once when the cast-close flag is set, and to the device popup
         * otherwise.
         */
        public void fireCommand(Activity activity, String requestString, String keyType) {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (PreferenceManager.getBoolean("deviceConnected")) {
                try {
                    if (mWebSocket == null) {
                        Log.e(TAG, "fireCommand: WebSocket is null.");
                        return;
                    }
                    JSONObject requestObject = new JSONObject();
                    requestObject.put("request", requestString);
                    requestObject.put("param-key", keyType);
                    requestObject.put("request-id", keyType);

                    // Send the JSON request through the WebSocket
                    Log.d(TAG, "fireCommand:<---Json Request---> " + requestObject);
                    if (mWebSocket != null) {
                        mWebSocket.send(requestObject.toString());
                    } else {
                        Log.e(TAG, "fireCommand:<---WebSocket is null---> ");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "fireCommand:<---Exception---> " + e.getMessage());
                }
            } else {
                // Device not connected, show reconnect dialog or handle accordingly
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isSocketClosedDueToWifi) {
                                isSocketClosedDueToWifi = false;
                                showReconnectDialog();
                            } else if (ImageDisplay.isCastCloseClicked) {
                                // Clears the cast-close flag and shows nothing, so a single
                                // disconnected command after closing a cast does not open the
                                // popup.
                                ImageDisplay.isCastCloseClicked = false;
                            } else {
                                RemoteHome.showPopupScreen(activity);
                            }

                        }
                    });
                }
            }
        }


        /**
         * Icon requests skip the deviceConnected check. A second request for the same channel sent
         * before the first reply goes out with a new id; both ids map to the channel, and
         * decodeWebSocketMessage drops whichever reply arrives second.
         */
        public void getAppIcon(String requestString, String channelID) {
            // Skip if the icon for this channelID was already received
            if (receivedIcons.contains(channelID)) {
                Log.d(TAG, "getAppIcon:<---Skipping duplicate request for " + channelID);
                return;
            }
            try {
                JSONObject request = new JSONObject();
                request.put("request", requestString);
                request.put("param-channel-id", channelID);
                String requestId = String.valueOf(requestCounter++);
                request.put("request-id", requestId);

                // Recorded before sending, so the mapping exists even if the reply is handled
                // straight after send.
                requestMap.put(requestId, channelID);

                Log.d(TAG, "getAppIcon:<---Json Request---> " + request);
                if (mWebSocket != null) {
                    mWebSocket.send(request.toString());
                } else {
                    Log.e(TAG, "getAppIcon:<---WebSocket is null---> ");
                }
            } catch (JSONException e) {
                Log.e(TAG, "getAppIcon:<---Exception---> " + e.getMessage());
            }
        }

        /**
         * Builds the cast parameters under the short keys shown and hands them to castCommand with
         * 1, giving the request-id "photos".
         */
        public void castPhoto(String url) {
            JSONObject json = new JSONObject();
            try {
                json.put("a", "sta");
                json.put("u", url);
                json.put("h", "8080");
                json.put("t", "p");
            } catch (JSONException e) {
                Log.e(TAG, "castPhoto: Error creating JSON", e);
                return;
            }
            castCommand(json, 1); // Send the built JSON
        }

        /**
         * Same as castPhoto but with type "v", the URL repeated under "k" and a fixed videoname;
         * number 2 gives the request-id "videos".
         */
        public void castVideo(String url) {
            JSONObject json = new JSONObject();
            try {
                json.put("a", "sta");
                json.put("u", url);
                json.put("h", "8080");
                json.put("t", "v");
                json.put("k", url);
                json.put("videoname", "Video");
            } catch (JSONException e) {
                Log.e(TAG, "castVideo: Error creating JSON", e);
                return;
            }
            castCommand(json, 2); // Send the built JSON
        }

        /**
         * Fires the given JSON object via WebSocket to the Roku device.
         *
         * @param jsonCommand The command data as a JSONObject.
         * @param number      1 for Photos, 2 for Videos.
         */
        public void castCommand(JSONObject jsonCommand, int number) {
            // Any number other than 1 gives "videos"; for example, both 2 and 0 do. The fixed
            // request-id lets handleSocketResponse tell photo and video cast replies apart.
            String response_id = "N_A";
            if (number == 1) {
                response_id = "photos";
            } else {
                response_id = "videos";
            }
            JSONObject requestObject = new JSONObject();
            try {
                requestObject.put("request", "input");
                requestObject.put("param-channel-id", "15985");
                // The parameters are put in as a JSON string, not a nested object, so the device
                // receives them as one escaped string value.
                requestObject.put("param-params", jsonCommand.toString());
                requestObject.put("request-id", response_id);
            } catch (JSONException e) {
                Log.e(TAG, "castCommand: Error building request JSON", e);
                return;
            }

            Log.d(TAG, "castCommand: Sending JSON -> " + requestObject.toString());
            if (mWebSocket != null) {
                mWebSocket.send(requestObject.toString());
            } else {
                Log.e(TAG, "castCommand: WebSocket is null");
            }
        }

        /**
         * Subscribes to the listed device events as one comma-separated string, each name prefixed
         * with "+". It skips the deviceConnected check and is called right after authentication
         * succeeds. handleSocketResponse has no branch written for these notifications.
         */
        public void requestEvents() {
            JSONObject jsonCommand = new JSONObject();
            try {
                jsonCommand.put("request", "request-events");
                jsonCommand.put("request-id", String.valueOf(requestCounter++));
                jsonCommand.put("param-events",
                        "+tv-channel-changed," +
                                "+tvinput-ui-run," +
                                "+tvinput-ui-exit," +
                                "+plugin-ui-run," +
                                "+plugin-ui-run-script," +
                                "+plugin-ui-exit," +
                                "+screensaver-run," +
                                "+screensaver-exit," +
                                "+plugins-changed," +
                                "+sync-completed," +
                                "+power-mode-changed," +
                                "+volume-changed," +
                                "+textedit-opened," +
                                "+textedit-closed," +
                                "+textedit-changed," +
                                "+device-name-changed," +
                                "+device-location-changed," +
                                "+audio-setting-changed," +
                                "+audio-settings-invalidated," +
                                "+language-changed," +
                                "+language-changing," +
                                "+media-player-state-changed"
                );
            } catch (JSONException e) {
                Log.e(TAG, "requestEvents:<---Exceptoion---> building JSON", e);
                return;
            }
            Log.d(TAG, "requestEvents:<---Sending JSON---> " + jsonCommand);
            if (mWebSocket != null) {
                mWebSocket.send(jsonCommand.toString());
            } else {
                Log.e(TAG, "requestEvents: WebSocket is null");
            }
        }

        /**
         * Sends the stop parameters as a string to the same channel id as castCommand. It uses a
         * counter id, so its reply is labelled N_A in the input branch.
         */
        public void stopCastCommand() {
            JSONObject requestObject = new JSONObject();
            JSONObject param = new JSONObject();
            try {
                param.put("a", "sto");
                param.put("t", "v");
                requestObject.put("request", "input");
                requestObject.put("param-channel-id", "15985");
                requestObject.put("param-params", param.toString());
                requestObject.put("request-id", String.valueOf(requestCounter++));
            } catch (JSONException e) {
                Log.e(TAG, "castVideo: Error creating JSON", e);
                return;
            }
            Log.d(TAG, "stopCastCommand:<---Sending JSON---> " + requestObject);
            if (mWebSocket != null) {
                mWebSocket.send(requestObject.toString());
            } else {
                Log.e(TAG, "castCommand: WebSocket is null");
            }
        }

        /**
         * Requests media player state with the next counter id. Its reply has no branch of its own
         * in handleSocketResponse and is only logged.
         */
        public void queryMediaPlayer() {
            JSONObject request = new JSONObject();
            try {
                request.put("request", "query-media-player");
                request.put("request-id", String.valueOf(requestCounter++));
            } catch (JSONException e) {
                Log.e(TAG, "queryMediaPlayer:<---Exception--->; " + e.getMessage());
            }
            Log.d(TAG, "queryMediaPlayer:<---Json Request--->; " + request);
            if (mWebSocket != null) {
                mWebSocket.send(request.toString());
            } else {
                Log.e(TAG, "queryMediaPlayer:<---WebSocket is null--->");
            }
        }

        /**
         * cancel() drops the connection at once, without a close handshake. The reference is kept,
         * so isSocketActive still reports true in the log here; in this file it becomes false only
         * where onFailure sets mWebSocket to null.
         */
        public void closeSocket() {
            if (mWebSocket != null) {
                mWebSocket.cancel();
                Log.d(TAG, "closeSocketCalled:<---Roku Socket Disconnect--->" + isSocketActive());
            }
        }

        /**
         * Checks only whether a socket object is held, not whether it is open or authenticated.
         */
        public boolean isSocketActive() {
            return mWebSocket != null;
        }

        /**
         * Shows one non-cancelable dialog, replacing any that is showing. Try again reconnects to
         * the saved IP as source 4; Cancel closes the socket and forgets the device.
         */
        public void showReconnectDialog() {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }

            // Dismiss existing dialog if it is already shown
            if (reconnectDialog != null && reconnectDialog.isShowing()) {
                reconnectDialog.dismiss();
                reconnectDialog = null; // Set to null so a fresh dialog is created
            }

            if (activity == null || activity.isDestroyed() || activity.isFinishing())
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.error));
            builder.setMessage(activity.getResources().getString(R.string.unable_to_connect_to_roku_device));
            builder.setCancelable(false);

            // Create "Try again" button
            builder.setPositiveButton(activity.getResources().getString(R.string.try_again), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String savedIP = PreferenceManager.getString("savedIp");
                    if (savedIP != null) {
                        RemoteHome.startProgress();
                        // isRetryConnect is set just after this call. Connection failures are
                        // posted to the main thread, which is busy running this click, so the flag
                        // is already set when any failure branch reads it.
                        startSocketConnection(savedIP, 4);
                        isRetryConnect = true;
                        FirebaseConstants.logTryToConnectEvent(context, SearchDevice.mFriendlyName, SearchDevice.mModelName, SearchDevice.mModelNumber, SearchDevice.mManufacturer, networkType, "retryconnect");
                    }

                    dialog.dismiss();  // Close the dialog after clicking
                }
            });

            // Create "Cancel" button
            builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling also clears the saved device data, so the saved IP the Try again
                    // button relies on is removed.
                    dialog.dismiss();  // Close the dialog
                    closeSocket();
                    clearSavedDeviceData();
                }
            });
            try {
                // Show the dialog
                reconnectDialog = builder.create();  // Create the dialog
                if (reconnectDialog != null)
                    if (!reconnectDialog.isShowing()) {
                        reconnectDialog = builder.show();  // Assign it to reconnectDialog after showing
                    }
            } catch (Exception e) {
                Log.e(TAG, "showReconnectDialog:<---Exception---> " + e.getMessage());
            }
        }


        public void dismissReconnectDialog() {
            if (reconnectDialog != null && reconnectDialog.isShowing()) {
                reconnectDialog.dismiss();  // Dismiss the reconnect dialog
                reconnectDialog = null; // Set to null so a fresh dialog is created
            }
        }

        /**
         * Shows a non-cancelable "device not connected" dialog, replacing any previous one. OK
         * opens the device popup and records on ChannelsFragment that the dialog was shown.
         */
        public void showErrorDialog() {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Check if the appsFetchErrorDialog is already showing
            if (appsFetchErrorDialog != null && appsFetchErrorDialog.isShowing()) {
                appsFetchErrorDialog.dismiss();
                appsFetchErrorDialog = null;
            }

            // Chain the method calls to configure the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.device_not_connected)).setMessage(activity.getResources().getString(R.string.please_connect_to_your_roku_device)).setCancelable(false).setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();  // Dismiss the dialog when OK is clicked
                    RemoteHome.showPopupScreen(activity);
                    ChannelsFragment.isNotConnectedDialogShown = true;
                }
            });
            try {
                // Show the dialog
                appsFetchErrorDialog = builder.create();
                if (appsFetchErrorDialog != null)
                    if (!appsFetchErrorDialog.isShowing()) {
                        appsFetchErrorDialog.show();
                    }
            } catch (Exception e) {
                Log.e(TAG, "showErrorDialog:<---Exception---> " + e.getMessage());
            }
        }


        /**
         * Does nothing while the activity is gone, and clears the reference only when the dialog
         * was actually showing.
         */
        public void dismissDialog() {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (appsFetchErrorDialog != null) {
                if (appsFetchErrorDialog.isShowing()) {
                    appsFetchErrorDialog.dismiss();
                    appsFetchErrorDialog = null;
                }
            }
        }

    }
}
