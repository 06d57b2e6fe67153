// Stand-in for ConnectSDK's SSDPDiscoveryProvider (ConnectSDK is not served here): it sends SSDP
// M-SEARCH requests for one search target, again every few seconds while it runs, reads the
// answers and fetches the UPnP description behind each new LOCATION.
package com.connectsdk.discovery.provider;

import android.util.Log;

import com.connectsdk.core.ServiceDescription;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class SSDPDiscoveryProvider {
    /**
     * The system property that holds the SSDP address as host:port.
     */
    public static final String ADDRESS_PROPERTY = "connectsdk.ssdp.address";
    private static final String DEFAULT_ADDRESS = "239.255.255.250:1900";
    private static final long SEARCH_INTERVAL = 3000;
    private static final String TAG = "SSDPDiscoveryProvider";

    public interface Listener {
        void onServiceFound(ServiceDescription description);

        void onFailed(Exception e);
    }

    private final String searchTarget;
    private final Listener listener;
    private volatile boolean running;
    private volatile DatagramSocket socket;

    /**
     * Here the provider takes one search target and a listener of its own, while ConnectSDK's
     * provider is built from a Context and reports to a DiscoveryProviderListener.
     */
    public SSDPDiscoveryProvider(String searchTarget, Listener listener) {
        this.searchTarget = searchTarget;
        this.listener = listener;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this::search, "ssdp-" + searchTarget);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        DatagramSocket s = socket;
        if (s != null) s.close();
    }

    private void search() {
        Set<String> locations = new HashSet<>();
        // The address comes from a system property here, which ConnectSDK does not read; unset, it
        // is the standard SSDP multicast group and port.
        String[] address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS).split(":");
        try (DatagramSocket s = new DatagramSocket()) {
            socket = s;
            s.setSoTimeout(300);
            InetAddress host = InetAddress.getByName(address[0]);
            int port = Integer.parseInt(address[1]);
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address[0] + ":" + port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                    + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            byte[] buffer = new byte[4096];
            long nextSearch = 0;
            while (running) {
                if (System.currentTimeMillis() >= nextSearch) {
                    s.send(new DatagramPacket(request, request.length, host, port));
                    nextSearch = System.currentTimeMillis() + SEARCH_INTERVAL;
                }
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String location = header(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII), "LOCATION");
                // Each LOCATION is reported once per run and no device is ever reported as gone,
                // while ConnectSDK also drops devices that stop answering.
                if (location != null && locations.add(location)) {
                    try {
                        listener.onServiceFound(describe(answer.getAddress().getHostAddress(), location));
                    } catch (Exception e) {
                        // Asked again on the next answer from this device.
                        locations.remove(location);
                        Log.w(TAG, "description of " + location + " failed: " + e);
                    }
                }
            }
        } catch (IOException e) {
            if (running) listener.onFailed(e);
        }
    }

    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static ServiceDescription describe(String ip, String location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream in = connection.getInputStream()) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return new ServiceDescription(ip, text(doc, "UDN"), text(doc, "friendlyName"), text(doc, "manufacturer"),
                    text(doc, "modelName"), text(doc, "modelNumber"));
        } finally {
            connection.disconnect();
        }
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
