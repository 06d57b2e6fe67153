// Stand-in for a Roku device (no device is here). It does a device's part for real on one address:
// ECP-2 over a WebSocket at port 8060 (/ecp-session) with the authenticate challenge, ECP over HTTP
// on the same port (the UPnP description, keypress and input), and SSDP answers on UDP port 1900.
// An input to the cast channel 15985 fetches the photo or video that its u names, as a TV does.
// It keeps each command it receives, in order, and prints it. Run alone: java roku.RokuDevice [host].
package roku;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class RokuDevice extends NanoWSD {
    public static final int ECP_PORT = 8060;
    public static final int SSDP_PORT = 1900;
    /**
     * The protocol key that ECP-2 clients hash with the challenge.
     */
    static final String KEY = "F3A278B8-1C6F-44A9-9D89-F1979CA4C6F1";

    private final String host;
    /**
     * The key this device checks authenticate answers against.
     */
    public volatile String key = KEY;
    public volatile String friendlyName = "Living Room TV";
    public volatile boolean tv = true;
    public final Map<String, String> apps = new LinkedHashMap<>();
    public volatile String activeApp = "";
    private final List<String> commands = new ArrayList<>();
    private DatagramSocket ssdp;

    public RokuDevice(String host) {
        super(host, ECP_PORT);
        this.host = host;
        apps.put("12", "Netflix");
        apps.put("837", "YouTube");
        apps.put("2285", "Hulu");
        apps.put("13", "Prime Video");
    }

    public static void main(String[] args) throws Exception {
        RokuDevice device = new RokuDevice(args.length > 0 ? args[0] : "127.0.0.1");
        device.begin();
        System.out.println("Device stand-in on " + device.host + ":" + ECP_PORT);
        Thread.currentThread().join();
    }

    public void begin() throws IOException {
        start(0, true);
        ssdp = new DatagramSocket(new InetSocketAddress(host, SSDP_PORT));
        Thread thread = new Thread(this::answerSearches, "ssdp-device");
        thread.setDaemon(true);
        thread.start();
    }

    public void end() {
        stop();
        if (ssdp != null) ssdp.close();
    }

    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    void record(String command) {
        synchronized (commands) {
            commands.add(command);
        }
        System.out.println("[device] " + command);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (message.startsWith("M-SEARCH") && (message.contains("ST: roku:ecp") || message.contains("ST: ssdp:all"))) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCache-Control: max-age=3600\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:" + serial()
                            + "\r\nEXT:\r\nLOCATION: http://" + host + ":" + ECP_PORT + "/\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getAddress(), packet.getPort()));
                }
            } catch (IOException e) {
                if (!ssdp.isClosed()) System.out.println("[device] ssdp: " + e);
            }
        }
    }

    /**
     * The serial here is a hash of friendlyName, so renaming changes the USN and UDN; a real Roku
     * reports a serial number of its own.
     */
    private String serial() {
        return Integer.toHexString(friendlyName.hashCode());
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String[] path = session.getUri().split("/");
        // Over HTTP only this description, keypress and input are answered; other ECP paths a Roku
        // serves, such as the app list, launch and device info queries, get 404 here.
        if (session.getMethod() == Method.GET && path.length == 0) {
            return newFixedLengthResponse(Response.Status.OK, "text/xml", "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:roku-com:device:player:1-0</deviceType><friendlyName>" + friendlyName + "</friendlyName>"
                    + "<manufacturer>Roku</manufacturer><modelName>" + modelName() + "</modelName><modelNumber>" + modelNumber()
                    + "</modelNumber><UDN>uuid:" + serial() + "</UDN></device></root>");
        }
        if (session.getMethod() == Method.POST && path.length == 3 && path[1].equals("keypress")) {
            // A real Roku acts on the key; here keys are only recorded and change no state, not
            // even activeApp.
            record("http keypress " + path[2]);
            return newFixedLengthResponse(Response.Status.OK, "text/plain", "");
        }
        if (session.getMethod() == Method.POST && path.length == 3 && path[1].equals("input")) {
            record("http input " + path[2] + " " + session.getQueryParameterString());
            Map<String, List<String>> params = session.getParameters();
            String type = params.containsKey("t") ? params.get("t").get(0) : "";
            if (path[2].equals("15985") && (type.equals("p") || type.equals("v")) && params.containsKey("u")) {
                // The cast channel shows the photo or plays the video that u names, so it fetches it.
                String u = params.get("u").get(0);
                new Thread(() -> fetch(u), "cast-fetch").start();
            }
            return newFixedLengthResponse(Response.Status.OK, "text/plain", "");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
    }

    private void fetch(String u) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(u).openConnection();
            int code = connection.getResponseCode();
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                record("fetched " + u + " " + code + " " + (in == null ? 0 : in.readAllBytes().length) + " bytes");
            }
        } catch (IOException e) {
            record("fetch " + u + " failed: " + e);
        }
    }

    private String modelName() {
        return tv ? "Roku TV" : "Roku Stick";
    }

    private String modelNumber() {
        return tv ? "7000X" : "3800X";
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new EcpSession(handshake);
    }

    private class EcpSession extends WebSocket {
        private final String challenge;
        private boolean authenticated;

        EcpSession(IHTTPSession handshake) {
            super(handshake);
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            challenge = Base64.getEncoder().encodeToString(random);
        }

        @Override
        protected void onOpen() {
            try {
                reply(new JSONObject().put("notify", "authenticate").put("param-challenge", challenge));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            try {
                answer(new JSONObject(frame.getTextPayload()));
            } catch (JSONException e) {
                record("unreadable request " + frame.getTextPayload());
            }
        }

        private void answer(JSONObject request) throws JSONException {
            String name = request.optString("request");
            JSONObject answer = new JSONObject().put("response", name).put("response-id", request.optString("request-id"));
            if (name.equals("authenticate")) {
                authenticated = expectedResponse().equals(request.optString("param-response"));
                record(authenticated ? "authenticate" : "authenticate refused");
                status(answer, authenticated ? 200 : 401);
            } else if (!authenticated) {
                record(name + " refused");
                status(answer, 401);
            } else {
                handle(name, request, answer);
            }
            reply(answer);
        }

        private String expectedResponse() {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                return Base64.getEncoder().encodeToString(sha1.digest((challenge + key).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private void handle(String name, JSONObject request, JSONObject answer) throws JSONException {
            String channel = request.optString("param-channel-id");
            switch (name) {
                case "key-press":
                case "key-down":
                case "key-up":
                    record(name + " " + request.optString("param-key"));
                    status(answer, 200);
                    break;
                case "query-device-info":
                    record(name);
                    content(answer, ("<device-info><vendor-name>Roku</vendor-name><friendly-device-name>" + friendlyName
                            + "</friendly-device-name><model-name>" + modelName() + "</model-name><model-number>" + modelNumber()
                            + "</model-number><model-region>US</model-region><software-version>12.5.0</software-version>"
                            + "<software-build>4178</software-build><language>en</language><country>US</country><is-tv>" + tv
                            + "</is-tv><is-stick>" + !tv + "</is-stick></device-info>").getBytes(StandardCharsets.UTF_8));
                    break;
                case "query-apps":
                    record(name);
                    StringBuilder xml = new StringBuilder("<apps>");
                    for (Map.Entry<String, String> app : apps.entrySet()) {
                        xml.append("<app id=\"").append(app.getKey()).append("\" type=\"appl\" version=\"1.0.0\">").append(app.getValue()).append("</app>");
                    }
                    content(answer, xml.append("</apps>").toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "query-icon":
                    record(name + " " + channel);
                    // Icons are generated solid-colour 32 by 24 PNGs rather than the channel
                    // artwork a Roku returns.
                    if (apps.containsKey(channel)) content(answer, icon(channel));
                    else status(answer, 404);
                    break;
                case "launch":
                    record(name + " " + channel);
                    if (apps.containsKey(channel)) {
                        activeApp = channel;
                        status(answer, 200);
                    } else {
                        status(answer, 404);
                    }
                    break;
                case "input":
                    record(name + " " + channel + " " + request.optString("param-params"));
                    status(answer, 200);
                    break;
                case "query-media-player":
                    record(name);
                    // Only close or play is reported, based on whether any launch has happened; a
                    // real Roku also reports states such as pause.
                    content(answer, ("<player state=\"" + (activeApp.isEmpty() ? "close" : "play") + "\"/>").getBytes(StandardCharsets.UTF_8));
                    break;
                case "request-events":
                    record(name);
                    status(answer, 200);
                    break;
                default:
                    record(name + " unknown");
                    status(answer, 400);
            }
        }

        private void content(JSONObject answer, byte[] data) throws JSONException {
            status(answer, 200);
            answer.put("content-data", Base64.getEncoder().encodeToString(data));
        }

        private void status(JSONObject answer, int status) throws JSONException {
            answer.put("status", String.valueOf(status));
            answer.put("status-msg", status == 200 ? "OK" : status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Bad Request");
        }

        private void reply(JSONObject message) {
            try {
                send(message.toString());
            } catch (IOException e) {
                System.out.println("[device] send failed: " + e);
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            record("session closed");
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }

    /**
     * A small PNG in a colour of its own for each app.
     */
    static byte[] icon(String channel) {
        BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(channel.hashCode() * 40503 & 0xFFFFFF));
        g.fillRect(0, 0, 32, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
