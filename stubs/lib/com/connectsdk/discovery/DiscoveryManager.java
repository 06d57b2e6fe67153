// Stand-in for ConnectSDK's DiscoveryManager (ConnectSDK is not served here): start() searches for
// each registered device service over SSDP and reports each device found, once, to the listeners
// on the main thread; stop() ends the search.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.ServiceDescription;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {

    public enum PairingLevel {
        OFF,
        ON
    }

    private static DiscoveryManager instance;
    private final Set<Class<?>> deviceServices = new LinkedHashSet<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<SSDPDiscoveryProvider> providers = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored here, while ConnectSDK's manager keeps it to watch Wi-Fi and
     * connectivity state.
     */
    public static synchronized void init(Context context) {
        if (instance == null) instance = new DiscoveryManager();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) throw new IllegalStateException("Call DiscoveryManager.init(Context) first");
        return instance;
    }

    /**
     * The service class names its search target in SEARCH_TARGET; the provider class is always
     * SSDP here.
     */
    public void registerDeviceService(Class<?> deviceClass, Class<?> discoveryClass) {
        deviceServices.add(deviceClass);
    }

    /**
     * Nothing is paired here: discovery only finds devices.
     */
    public void setPairingLevel(PairingLevel pairingLevel) {
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each service's ID and SEARCH_TARGET are read by reflection here; each provider reports a
     * device once per start, and only onDeviceAdded and onDiscoveryFailed are ever called.
     */
    public synchronized void start() {
        stop();
        for (Class<?> service : deviceServices) {
            String serviceId;
            String searchTarget;
            try {
                serviceId = (String) service.getField("ID").get(null);
                searchTarget = (String) service.getField("SEARCH_TARGET").get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(service + " names no search target", e);
            }
            SSDPDiscoveryProvider provider = new SSDPDiscoveryProvider(searchTarget, new SSDPDiscoveryProvider.Listener() {
                @Override
                public void onServiceFound(ServiceDescription description) {
                    ConnectableDevice device = new ConnectableDevice(description, serviceId);
                    mainHandler.post(() -> {
                        for (DiscoveryManagerListener listener : listeners) listener.onDeviceAdded(DiscoveryManager.this, device);
                    });
                }

                @Override
                public void onFailed(Exception e) {
                    mainHandler.post(() -> {
                        for (DiscoveryManagerListener listener : listeners)
                            listener.onDiscoveryFailed(DiscoveryManager.this, new ServiceCommandError(e.getMessage(), e));
                    });
                }
            });
            providers.add(provider);
            provider.start();
        }
    }

    public synchronized void stop() {
        for (SSDPDiscoveryProvider provider : providers) provider.stop();
        providers.clear();
    }
}
