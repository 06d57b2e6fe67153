/*
 * Finds Roku devices on the local network by SSDP, fetches each one's description XML over HTTP
 * and lists it, then opens a remote-control session with the device the user picks or the IPv4
 * address they type. A Wi-Fi broadcast receiver registered in onStart starts a search when Wi-Fi
 * connects and empties every list when it drops. Each SSDP reply with a new IP goes to getXml and
 * then parseXML, which appends the four detail lists and adds a row to the adapter on the UI
 * thread. Nearly all state is static and shared between these callbacks, so initializer must run
 * first: it sets activity, adapter and mLoader, which the callbacks and startLoader use. A second
 * discovery path through Connect SDK, deviceDiscovery, fills the same row and device lists.
 */
package com.kd.rokuremote;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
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
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.DiscoveryOptions;
import io.resourcepool.ssdp.model.DiscoveryRequest;
import io.resourcepool.ssdp.model.SsdpRequest;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.w3c.dom.Document;

/**
 * This screen finds Roku devices on Wi-Fi through SSDP and lists them by friendly name. The user
 * can pick one or type an IPv4 address, and either choice starts a WebSocket session with that IP.
 */
public class PopupScreen extends AppCompatActivity {

    /**
     * Rows handed to the adapter, each holding a friendly name and an IP; the list click handler
     * reads the same position from this list and from the four detail lists.
     */
    static ArrayList<ItemClass> list = new ArrayList<>();
    /**
     * IPs already seen since the last clear; only a new IP leads to a description fetch, so
     * repeated SSDP replies from one device add one row.
     */
    static ArrayList<String> ipList = new ArrayList<>();
    /**
     * Connect SDK devices handed to the adapter next to list; the click handler finds a row's
     * position with indexOf on this list.
     */
    static ArrayList<ConnectableDevice> deviceList = new ArrayList<>();
    static TextView scanningText, chooseManuallyTVP1;
    static String TAG = "PopupScreenTAG";
    static Activity activity;
    static DevicesAdapter adapter;
    static SsdpClient client;
    static DiscoveryManager discoveryManager;
    static RecyclerView recyclerViewPopup1;
    static ImageView closeP1, tvGif;
    /**
     * Cycles 0 to 3 and sets how many dots follow the scanning text.
     */
    static int scanTextCounter = 0;
    /**
     * Passed to startSocketConnection: 1 when a listed device was clicked, 2 when the IP was typed
     * by hand.
     */
    static int selectedDeviceFromPopup = 0;
    static Loader mLoader;
    /**
     * Only mManufacturer has an initializer; the other three start as null until a row is clicked.
     */
    static String mFriendlyName, mModelName, mModelNumber, mManufacturer = "";
    static EditText ipEnterET;
    /**
     * Last SSDP reply's IP without its leading slash; every reply overwrites this one shared
     * value.
     */
    static String finalIp = "0.0.0.0";
    /**
     * Parallel detail lists filled by parseXML, each device adding one entry to all four.
     */
    static ArrayList<String> nameList = new ArrayList<>();
    static ArrayList<String> modelNameList = new ArrayList<>();
    static ArrayList<String> modelNumberList = new ArrayList<>();
    static ArrayList<String> manufacturerList = new ArrayList<>();
    /**
     * handler and runnable always refer to the scan-text callback posted last, which finish and
     * onDestroy remove.
     */
    Handler handler, discoveryHandler;
    Runnable runnable, discoveryRunnable;

    /**
     * Reacts only to connectivity broadcasts about Wi-Fi: connected starts a fresh SSDP search,
     * and any other state empties the lists.
     */
    private final BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The default of -1 matches no network type, so a broadcast without the extra is
                // ignored.
                if (ConnectivityManager.TYPE_WIFI == intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            // searchForRoku stops any earlier client before making a new one, so a
                            // reconnect does not leave two searches running.
                            searchForRoku();
                        } else {
                            // ipList is cleared so that devices seen before the drop are fetched
                            // and listed again when Wi-Fi returns, with their details.
                            list.clear();
                            deviceList.clear();
                            ipList.clear();
                            nameList.clear();
                            modelNameList.clear();
                            modelNumberList.clear();
                            manufacturerList.clear();
                            // Notifying after the clears makes the RecyclerView drop rows whose
                            // data is gone.
                            adapter.notifyDataSetChanged();
                            Toast.makeText(activity, "Wi-Fi connection lost.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_device);
        // Lays the content out as if the status bar were hidden, so the screen draws behind it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        initializer();
    }

    /**
     * Sets activity before any other step, since the static callbacks and the adapter use it.
     * Binds the views, empties the shared lists, starts the scan-text loop and the GIF, then wires
     * the adapter and the click handlers.
     */
    public void initializer() {
        mLoader = new Loader(PopupScreen.this);
        activity = PopupScreen.this;
        recyclerViewPopup1 = findViewById(R.id.deviceListRVP1);
        closeP1 = findViewById(R.id.closePopup1);
        chooseManuallyTVP1 = findViewById(R.id.enterIPTextP1);
        tvGif = findViewById(R.id.tvGifImg);
        scanningText = findViewById(R.id.scanningTextP1);

        // The lists are static and outlive an earlier instance of this screen, so without these
        // clears its rows would show again.
        list.clear();
        deviceList.clear();
        ipList.clear();
        nameList.clear();
        modelNameList.clear();
        modelNumberList.clear();
        manufacturerList.clear();

        animateScanText();
        Glide.with(activity).asGif().load(R.drawable.tv).into(tvGif);

        // The adapter holds these two lists themselves, so the adds and clears made elsewhere
        // appear once notifyDataSetChanged is called.
        adapter = new DevicesAdapter(activity.getApplicationContext(), list, deviceList);
        recyclerViewPopup1.setAdapter(adapter);
        recyclerViewPopup1.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
        recyclerViewPopup1.setHasFixedSize(true);

        closeP1.setOnClickListener(view -> finish());
        chooseManuallyTVP1.setOnClickListener(view -> showManualIPDialog());

        adapter.setOnItemClick(new DevicesAdapter.OnClickItem() {
            @Override
            public void onClickItem(ConnectableDevice device) {
                int position = deviceList.indexOf(device);
                // The IP is read from the row itself, and the same position from the four detail
                // lists, which are appended in the same order as the rows.
                RemoteHome.deviceIP = list.get(position).getIp();
                CommandUtils.RokuIP = RemoteHome.deviceIP;
                mFriendlyName = nameList.get(position);
                mModelName = modelNameList.get(position);
                mModelNumber = modelNumberList.get(position);
                mManufacturer = manufacturerList.get(position);
                // An empty IP shows no loader and opens no connection.
                if (!RemoteHome.deviceIP.equals("")) {
                    startLoader();
                    Log.d(TAG, "onClickItem: <-- DEVICE INFO COMMAND -->");
                    selectedDeviceFromPopup = 1;
                    // Mode 1 tells the socket client the device came from the list; the loader
                    // stays up until dismissLoader is called.
                    CommandUtils.WebSocketClient.getInstance(activity.getApplicationContext()).startSocketConnection(RemoteHome.deviceIP, selectedDeviceFromPopup);
                }
            }
        });
    }

    private void showManualIPDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PopupScreen.this);
        View view = getLayoutInflater().inflate(R.layout.manual_ip_dialog, null);
        ipEnterET = view.findViewById(R.id.ipInputET);
        ipEnterET.requestFocus();

        TextView instructionText = view.findViewById(R.id.instructionText);
        // The single-argument fromHtml renders the font tags, so the menu path shows in the app's
        // purple.
        instructionText.setText(Html.fromHtml("Locate the IP address of your Roku device by going to <font color='#702fa1'>&quot;Settings&quot;</font> > <font color='#702fa1'>&quot;Network&quot;</font> > <font color='#702fa1'>&quot;About&quot;</font>, and then enter it here."));

        builder.setView(view).setPositiveButton("Connect", (dialog, id) -> {
                    String userIP = ipEnterET.getText().toString();
                    InetAddressValidator inetAdd = InetAddressValidator.getInstance();
                    // isEmpty is tested first, so empty input fails before the validator is asked.
                    if (userIP.isEmpty() || !inetAdd.isValidInet4Address(userIP)) {
                        Toast.makeText(activity, "Please enter valid IP Address.", Toast.LENGTH_SHORT).show();
                        ipEnterET.setText("");
                    } else {
                        RemoteHome.deviceIP = userIP;
                        CommandUtils.RokuIP = RemoteHome.deviceIP;
                        // Mode 2 marks a typed IP, then the loader is shown and the connection
                        // starts as in the list path.
                        selectedDeviceFromPopup = 2;
                        startLoader();
                        CommandUtils.WebSocketClient.getInstance(activity.getApplicationContext()).startSocketConnection(RemoteHome.deviceIP, selectedDeviceFromPopup);
                    }
                })

                .setNegativeButton("Cancel", (dialog1, id1) -> dialog1.dismiss())
                .setCancelable(false)
                .create()
                .show();
    }


    /**
     * Sends an SSDP search for the roku:ecp service type, repeating the request every 10000 ms and
     * waiting up to 3 seconds for replies.
     */
    public static void searchForRoku() {
        // Stopping the old client before replacing the static reference ends its request loop,
        // which could not be reached after the swap.
        if (client != null) client.stopDiscovery();
        client = SsdpClient.create();
        DiscoveryOptions options = DiscoveryOptions.builder().intervalBetweenRequests(10000L).maxWaitTimeSeconds(3).userAgent("Resourcepool SSDP Client").build();
        DiscoveryRequest request = SsdpRequest.builder().serviceType("roku:ecp").discoveryOptions(options).build();
        client.discoverServices(request, new DiscoveryListener() {
            @Override
            public void onServiceDiscovered(SsdpService service) {
                Log.d(TAG, "onServiceDiscovered: <--- SERVICE ---> " + service.getOriginalResponse());
                Log.d(TAG, "onServiceDiscovered: <--- SERVICE ---> " + service.getRemoteIp());
                if (service.getRemoteIp().toString().length() > 1) {
                    // InetAddress.toString() starts with "/"
                    finalIp = service.getRemoteIp().toString().substring(1);
                    if (!ipList.contains(finalIp)) {
                        ipList.add(finalIp);
                        // The location is the description URL from the reply's LOCATION header;
                        // parseXML later takes the row's IP from its host.
                        getXml(service.getLocation());
                    }
                }
                System.out.println("Found service: " + service);
            }

            @Override
            public void onServiceAnnouncement(SsdpServiceAnnouncement announcement) {
                System.out.println("Service announced something: " + announcement);
            }

            @Override
            public void onFailed(Exception ex) {

            }
        });
    }

    /**
     * Fetches the description URL with a new OkHttpClient that shadows the static SSDP client
     * field, with 30-second connect and call timeouts. FirebasePerfOkHttpClient enqueues the call
     * so Firebase Performance records it, and the response is handed to parseXML on OkHttp's
     * callback thread. A failure is only logged, and the IP stays in ipList, so that device is not
     * fetched again until the lists are cleared.
     */
    public static void getXml(String location) {

        OkHttpClient client = new OkHttpClient().newBuilder()
                .callTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder().url(location).get().build();

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(@NonNull okhttp3.Call call, @NonNull IOException e) {
                Log.d(TAG, "onFailure: <--- EXCEPTION ---> " + e);
            }

            @Override
            public void onResponse(@NonNull okhttp3.Call call, @Nullable okhttp3.Response response) throws IOException {
                parseXML(response);
            }
        });
    }

    /**
     * Reads the first friendlyName, modelNumber, modelName and manufacturer elements before
     * appending anything, so a document missing any of them throws, is logged, and adds nothing to
     * any list. The detail lists grow on this thread, while the row is added later on the UI
     * thread.
     */
    public static void parseXML(okhttp3.Response response) {
        if (response != null) {
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Together with the next feature, this makes the parser reject a DOCTYPE
                // declaration and leave entity references unexpanded; a parser that lacks the
                // feature keeps only this setting.
                documentBuilderFactory.setExpandEntityReferences(false);
                try {
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // not every parser supports this feature
                }
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                Document doc = documentBuilder.parse(response.body().byteStream());
                // Merges adjacent text nodes so getTextContent returns each value as one string.
                doc.getDocumentElement().normalize();

                String friendlyName = doc.getElementsByTagName("friendlyName").item(0).getTextContent();
                String modelNumber = doc.getElementsByTagName("modelNumber").item(0).getTextContent();
                String modelName = doc.getElementsByTagName("modelName").item(0).getTextContent();
                String manufacturer = doc.getElementsByTagName("manufacturer").item(0).getTextContent();

                nameList.add(friendlyName);
                modelNameList.add(modelName);
                modelNumberList.add(modelNumber);
                manufacturerList.add(manufacturer);

                Log.d(TAG, "parseXML: <--- NAME ---> " + friendlyName);
                Log.d(TAG, "parseXML: <--- MODEL NAME ---> " + modelName);
                Log.d(TAG, "parseXML: <--- MODEL NUMBER ---> " + modelNumber);
                Log.d(TAG, "parseXML: <--- MANUFACTURER ---> " + manufacturer);

                // Adapter changes must happen on the main thread. The row's IP is the host of the
                // fetched URL rather than finalIp, which a later reply may already have
                // overwritten.
                activity.runOnUiThread(() -> {

                    Bundle bundle = new Bundle();
                    bundle.putString("DeviceName", friendlyName);
                    bundle.putString("ModelNumber", modelNumber);
                    bundle.putString("ModelName", modelName);
                    bundle.putString("Manufacturer", manufacturer);
                    FirebaseAnalytics.getInstance(activity).logEvent("DeviceAdded", bundle);

                    list.add(new ItemClass(friendlyName, response.request().url().host()));
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception e) {
                Log.d(TAG, "parseXML: <--- EXCEPTION ---> " + e.getMessage());
            } finally {
                // Closes the response in every case, including after a parse error, so the
                // connection is released.
                response.close();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onStop, so the receiver is active only while the
        // screen is visible.
        registerReceiver(wifiStateReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(wifiStateReceiver);
        if (client != null) {
            // Stops the SSDP requests while the screen is hidden; the next Wi-Fi-connected
            // broadcast after onStart starts a new search.
            client.stopDiscovery();
        }
    }

//--------------------------------- Connect SDK--------------------------------------//

    public static void deviceDiscovery() {
        // Starts Connect SDK discovery of Roku services over SSDP with pairing on. Each added
        // device joins deviceList and gets a row, and the adapter's click handler is replaced
        // again.
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
        discoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        discoveryManager.addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {

                // Adding to deviceList and list together keeps the two at the same positions on
                // this path.
                deviceList.add(device);

                Bundle bundle = new Bundle();
                bundle.putString("DeviceName", device.getFriendlyName());
                bundle.putString("ModelNumber", device.getModelNumber());
                bundle.putString("ModelName", device.getModelName());
                // The manufacturer is not read from the device, so this event always records the
                // constant.
                bundle.putString("Manufacturer", "NotFound");
                FirebaseAnalytics.getInstance(activity).logEvent("DeviceAdded", bundle);

                list.add(new ItemClass(device.getFriendlyName(), device.getIpAddress()));
                adapter.notifyDataSetChanged();
                // Replaces the handler set in initializer. This one does not read the clicked row;
                // it connects to whatever RemoteHome.deviceIP already holds.
                adapter.setOnItemClick(new DevicesAdapter.OnClickItem() {
                    @Override
                    public void onClickItem(ConnectableDevice device) {
                        CommandUtils.RokuIP = RemoteHome.deviceIP;
                        if (!RemoteHome.deviceIP.equals("")) {
                            startLoader();
                            Log.d(TAG, "onDeviceAdded: <-- DEVICE INFO COMMAND -->");
                            selectedDeviceFromPopup = 1;
                            // new Handler() binds to the looper of the calling thread, here the
                            // main thread that delivered the click, so the socket opens there
                            // after 200 ms.
                            new Handler().postDelayed(() -> CommandUtils.WebSocketClient.getInstance(activity.getApplicationContext()).startSocketConnection(RemoteHome.deviceIP, selectedDeviceFromPopup), 200);
                            Log.d(TAG, "onItemClick: <-- Device IP --> " + RemoteHome.deviceIP);
                        }
                    }
                });
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                Log.d("connection", "onDiscoveryFailed: no device found...");
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            }
        });

        discoveryManager.start();
    }

    /**
     * Each call shows the text with counter dots and schedules itself again in 500 ms, so one
     * cycle of no, one, two and three dots takes 2 seconds. A new Handler and runnable replace the
     * old ones on each call.
     */
    public void animateScanText() {
        if (scanTextCounter == 0) {
            scanningText.setText("Scanning for Roku Devices");
            scanTextCounter++;
        } else if (scanTextCounter == 1) {
            scanningText.setText("Scanning for Roku Devices.");
            scanTextCounter++;
        } else if (scanTextCounter == 2) {
            scanningText.setText("Scanning for Roku Devices..");
            scanTextCounter++;
        } else if (scanTextCounter == 3) {
            scanningText.setText("Scanning for Roku Devices...");
            scanTextCounter = 0;
        }
        handler = new Handler();
        runnable = () -> animateScanText();
        handler.postDelayed(runnable, 500);
    }

    /**
     * Needs initializer to have set mLoader. Shows a non-cancelable loader with a transparent
     * window background.
     */
    public static void startLoader() {
        mLoader.setCancelable(false);
        mLoader.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mLoader.show();
    }

    /**
     * The null and isShowing checks let a caller dismiss the loader when none was created or it is
     * already hidden.
     */
    public static void dismissLoader() {
        if (mLoader != null && mLoader.isShowing()) {
            mLoader.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (handler != null) {
            // hasCallbacks exists only from API 29, so on older versions these callbacks are left
            // in place here; onDestroy removes the scan text one on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (handler.hasCallbacks(runnable)) {
                    handler.removeCallbacks(runnable);
                }
            }
        }
        // Both must be non-null before hasCallbacks is asked; like the scan-text check, this
        // removal only runs on API 29 and later.
        if (discoveryHandler != null && discoveryRunnable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (discoveryHandler.hasCallbacks(discoveryRunnable)) {
                    discoveryHandler.removeCallbacks(discoveryRunnable);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the runnable posted last stops the loop, since each run posts only its own
        // successor.
        handler.removeCallbacks(runnable);
    }
}
