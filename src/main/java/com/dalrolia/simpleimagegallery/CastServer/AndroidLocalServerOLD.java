/*
 * Serves a single media item from the device over HTTP so another device on the same Wi-Fi network
 * can fetch it. The constructor resolves the content URI's file path and MIME type, creates a
 * random numeric id and maps that id to the URI. getGeneratedUrl builds the address clients
 * request. serve answers only GET requests for /CastFile/<id>, looks up the id, resolves the path
 * again and streams the file whole or, when a Range header is sent, as a partial response. Any
 * failure along the way ends in a 404 text response.
 */
package com.dalrolia.simpleimagegallery.CastServer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AndroidLocalServerOLD extends NanoHTTPD {
    /**
     * The same port is passed to NanoHTTPD for listening and written into the generated URL, so
     * both always agree.
     */
    private static final int PORT = 8080;
    private static final String TAG = "AndroidLocalServerTAG";
    private static final String CAST_FILE = "CastFile";


    Context     context;
    private final Uri    uri;
    private final String filePath;
    private final String mimeType;
    /**
     * Eight-digit id that is both the last segment of the served URL and the only key in
     * idToUriMap.
     */
    private final String generatedId;

    // Map to store the mapping between ids and URIs
    private final Map<String, Uri> idToUriMap = new HashMap<>();

    public AndroidLocalServerOLD(Context context, Uri uri) {
        super(PORT);
        this.context = context;
        this.uri = uri;
        this.filePath = getRealPathFromURI(uri);
        this.mimeType = getMimeType(uri);
        String ipAddress = getIpAddress(this.context);
        String generatedUrl = getGeneratedUrl(ipAddress);

        // The id must be assigned before the map entry below, because it is the lookup key.
        this.generatedId = generateId();




        // Store the mapping between generated ID and URI
        idToUriMap.put(generatedId, uri);
    }

    public String getGeneratedUrl(String ipAddress) {
        return "http://" + ipAddress + ":" + PORT + "/" +CAST_FILE + "/"+ generatedId ;
    }

    @Override
    public Response serve(IHTTPSession session) {

        try {
            // Log requested URI
            Log.d(TAG, "serve:<---Requested URI:---> " + session.getUri());
            if (session.getMethod() == Method.GET) {
                String uri = session.getUri();
                if (uri.contains(CAST_FILE)) {
                    // Dropping the leading slash turns "/CastFile/12345678" into
                    // "CastFile/12345678", which splits into exactly two parts. Any extra or
                    // missing segment fails the length check below.
                    uri = uri.replaceFirst("/", "");
                    uri = uri.trim();
                    String[] parts = uri.split("/");
                    if(parts.length == 2 && parts[0].equals(CAST_FILE)) {
                        if (idToUriMap != null && idToUriMap.containsKey(parts[1])) {
                            Uri fileUri = idToUriMap.get(parts[1]);
                            if(fileUri != null) {

                                // The path is resolved again from the stored URI on each request
                                // rather than read from the filePath field.
                                String realPath = getRealPathFromURI(fileUri);
                                if(realPath != null){
                                    File file = new File(realPath);
                                    if (file.exists()) {
                                        // NanoHTTPD stores header names in lower case, so this
                                        // also matches a "Range" header.
                                        String range = session.getHeaders().get("range");
                                        if (range != null) {
                                            return getPartialResponse(getMimeType(fileUri), range, realPath);
                                        } else {
                                            FileInputStream fileInputStream = new FileInputStream(file);
                                            return newFixedLengthResponse(Response.Status.OK, getMimeType(fileUri), fileInputStream, file.length());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors such as a malformed Range number (NumberFormatException) or an unreadable
            // file end up here and then fall through to the 404 below.
            e.printStackTrace();
        }

            // Return a default response if the file is not found or not requested
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error! File not found.");
    }

    /**
     * Streams the whole file with chunked transfer encoding, so no Content-Length is sent. A
     * missing file gives a 404.
     */
    public Response responseVideoStream(IHTTPSession session, String realPath, String mimeType) {
        FileInputStream videoInputStream = null;
        try {
                videoInputStream = new FileInputStream(realPath);
                return newChunkedResponse(Response.Status.OK, mimeType, videoInputStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "File not found.");
        }
    }

    private Response getPartialResponse(String mimeType, String range, String realPath) throws IOException {
        // Extract the range values from the 'range' header
        final File file = new File(realPath);
        // substring(6) removes the "bytes=" prefix, and only the first of several ranges is kept.
        // For example, "bytes=100-199,300-" becomes "100-199".
        String startFrom = range.trim().substring(6).split(",")[0]; // Remove "bytes=" and later ranges
        long fileSize = file.length();
        long start = 0;
        long end = fileSize - 1;

        if (startFrom.startsWith("-")) {
            // Suffix range: the last N bytes of the file
            end = fileSize - 1;
            // For a 1000-byte file, "-200" gives start 800 and end 999. A suffix longer than the
            // file is clamped to start 0.
            start = fileSize - Long.parseLong(startFrom.substring(1));
            if (start < 0) {
                start = 0;
            }
        } else {
            String[] bounds = startFrom.split("-");
            start = Long.parseLong(bounds[0]);
            // An open range such as "500-" runs to the last byte, so it becomes 500 to 999 for a
            // 1000-byte file.
            end = bounds.length > 1 ? Long.parseLong(bounds[1]) : fileSize - 1;
        }

        // Clamps an end that lies past the file to the last byte, so "0-5000" on a 1000-byte file
        // serves bytes 0 to 999.
        if (end > fileSize - 1) {
            end = fileSize - 1;
        }

        // A start beyond the end, such as 1200 on a 1000-byte file, cannot be satisfied and gets a
        // 416 response.
        if (start <= end) {
            long contentLength = end - start + 1;
            FileInputStream fileInputStream = new FileInputStream(file);
            // After the skip, the response sends contentLength bytes from the stream. For
            // "100-199" on 1000 bytes, that is 100 bytes with Content-Range "bytes 100-199/1000".
            fileInputStream.skip(start);

            Response response = newFixedLengthResponse(
                    Response.Status.PARTIAL_CONTENT,
                    mimeType,
                    fileInputStream,
                    contentLength
            );

            response.addHeader("Content-Length", contentLength + "");
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileSize);
            response.addHeader("Content-Type", mimeType);
            return response;
        } else {
            return newChunkedResponse(Response.Status.RANGE_NOT_SATISFIABLE,  "text/html", null);
        }
    }


    private  String getRealPathFromURI(Uri contentUri) {
        String result;
        // When no cursor comes back, the URI's own path is used as the file path. Otherwise the
        // DATA column of the first row is used, or null when there is no row or no such column.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : null;
            cursor.close();
        }
        Log.d(TAG, "getRealPathFromURI:<---Uri to Path---> " + result);
        return result;
    }

    private  String getMimeType(Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // ContentResolver.getType returns null when the provider knows no type, and that null is
        // passed on as the response MIME type.
        String mimeType = contentResolver.getType(uri);

        Log.d(TAG, "getMimeType:<---MimeType---> " + mimeType);
        return mimeType;
    }



    private String generateId() {
        // Random 8-digit number
        int min = (int) Math.pow(10, 7);

        Random random = new SecureRandom();
        // With min at 10,000,000, nextInt(90,000,000) yields 0 to 89,999,999, so the id always
        // lies between 10,000,000 and 99,999,999, which is exactly eight digits.
        int identifier = min + random.nextInt(min * 9);
        String randomIdentifier = String.valueOf(identifier);

        return randomIdentifier;
    }

    public String getIpAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

                // WifiInfo gives the IPv4 address as an int with the first octet in the low byte.
                // For example, 0x0501A8C0 formats as 192.168.1.5.
                return String.format("%d.%d.%d.%d",
                        (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff),
                        (ipAddress >> 24 & 0xff));
            }
        } catch (Exception e) {
            Log.e(TAG, "getIpAddress:<---Exception---> " + e.getMessage());
        }
        // An empty string is returned when there is no WifiManager or the lookup throws, which
        // leaves the generated URL with no host.
        return "";
    }

}
