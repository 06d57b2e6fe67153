/*
 * Defines the event names, parameter keys and fixed parameter values used for analytics, plus
 * static helpers that send them through Firebase Analytics. Each helper fetches the
 * FirebaseAnalytics instance for the given Context into the shared static analytics field. It then
 * packs its arguments into a Bundle under the key constants, logs the event under one tag
 * constant, and echoes the bundle to Logcat. Because each helper reassigns the field itself, no
 * call order is required, and initAnalytics only primes it. The WS stage helpers that take a
 * status shorten long values before sending them.
 */
package com.kd.rokuremote;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * All members are static, so callers use the class name directly, and the only mutable shared
 * state is the analytics field below.
 */
public class FirebaseConstants {
    /**
     * Event names passed as the first argument to logEvent. Each one is used by exactly one helper
     * below, so changing a value changes the event name recorded for that helper.
     */
    public static final String PurchaseInitTag = "Purchase_init";
    public static final String PurchaseShownTag = "PurchaseShown";
    public static final String AdvertiseTag = "Advertise";

    public static final String ConnectFailedTag = "ConnectFailed";
    public static final String ConnectSuccessTag = "ConnectSuccess";

    public static final String IAPCheckTag = "IAPCheck";

    public static final String DeviceAddedTag = "DeviceAdded";

    public static final String WS_OpenSuccessTag = "WS_OpenSuccess";
    public static final String WS_OpenFailedTag = "WS_OpenFailed";

    public static final String WS_AuthenticateSuccessTag = "WS_AuthenticateSuccess";
    public static final String WS_AuthenticateFailedTag = "WS_AuthenticateFailed";

    public static final String WS_DeviceInfoSuccessTag = "WS_DeviceInfoSuccess";
    public static final String WS_DeviceInfoFailedTag = "WS_DeviceInfoFailed";

    public static final String WS_CommandFireSuccessTag = "WS_CommandFireSuccess";
    public static final String WS_CommandFireFailedTag = "WS_CommandFireFailed";

    public static final String WS_IAPCheckPurchasedTag = "WS_IAPCheckPurchased";
    public static final String WS_IAPCheckNotPurchasedTag = "WS_IAPCheckNotPurchased";
    public static final String WS_IAPCheckFailedTag = "WS_IAPCheckFailed";

    public static final String WS_TryToConnectTag = "WS_TryToConnect";

    public static final String WS_CastSuccessTag = "WS_CastSuccess";
    public static final String WS_CastFailedTag = "WS_CastFailed";

    /**
     * Logcat tag for the debug echo that each helper prints after logging. It is never sent to
     * Firebase.
     */
    private static final String TAG = "FirebaseConstantsTAG";

    //Connection Type values
    public static final String WSConnectionTypeDeviceListValue = "device_list";
    public static final String WSConnectionTypeManualIpValue = "manual_ip";
    public static final String WSConnectionTypeAutoConnectValue = "autoconnect";
    public static final String WSConnectionTypeRetryConnectValue = "retryconnect";

    /**
     * No helper in this class puts these, or the query values below, into a bundle. They reach
     * Firebase only when a caller passes one as an argument such as status or place.
     */
    public static final String castPhotoValue = "photos";
    public static final String castVideoValue = "videos";

    public static final String queryFetchAppsValue = "query_apps";
    public static final String queryFetchAppIconValue = "query_icon";
    public static final String queryAppLaunchValue = "query_app_launch";

    /**
     * Fixed Status values for the three WS IAP-check helpers, which pick the value by method
     * instead of taking it as an argument. logIAPCheckEvents instead sends whatever status it is
     * given.
     */
    public static final String WSIAPCheckPurchasedValue = "purchased";
    public static final String WSIAPCheckNotPurchasedValue = "not_purchased";
    public static final String WSIAPCheckFailedValue = "purchase_check_failed ";

    //Key / Value pairs Set**************************************

    public static final String ConnectionTypeKey = "ConnectionType";
    /**
     * Bundle parameter keys. Each helper adds a fixed set of keys, so one event name always
     * carries the same key set, but different events carry different sets.
     */
    public static final String NetworkKey = "Network";
    public static final String ManufacturerKey = "Manufacturer";

    public static final String DeviceNameKey = "DeviceName";
    public static final String ModelNameKey = "ModelName"; //Roku model Name
    public static final String ModelNumberKey = "ModelNumber"; //Roku model Number
    public static final String ModelRegionKey = "ModelRegion";

    public static final String SoftwareVersionKey = "SoftwareVersion"; //Device software version
    public static final String SoftwareBuildKey = "SoftwareBuild"; //Device software build

    public static final String LanguageKey = "Language";
    public static final String CountryKey = "Country";
    public static final String StatusKey = "Status"; //Used for refined info

    public static final String StatusCodeKey = "StatusCode"; //Used for refined error info
    public static final String PlaceKey = "Place"; //Use for showing ad/ purchase dialog place in the app
    /**
     * Shared FirebaseAnalytics reference. Every log helper overwrites it with getInstance(context)
     * before using it. The value set by initAnalytics is therefore replaced on the next log call,
     * and a helper works without initAnalytics having run first.
     */
    public static FirebaseAnalytics analytics;

    //Event set
    public static void initAnalytics(Context context){
        // Only primes the shared field. Calling it is optional, because each helper fetches the
        // instance again.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Sends IAPCheck with a caller-chosen status and network, unlike the WS variants further down,
     * which each fix the status value. Nothing is sent or printed if analytics is null after the
     * fetch.
     */
    public static void logIAPCheckEvents(Context context, String status, String network){
        analytics = FirebaseAnalytics.getInstance(context);

        //IAPCheck
        Bundle bundle = new Bundle();
        bundle.putString(StatusKey, status);
        bundle.putString(NetworkKey, network);

        if (analytics != null) {
            analytics.logEvent(IAPCheckTag, bundle);
            Log.d(TAG, "logIAPCheckEvents:" + "\n" + bundle);
        }
    }

    /**
     * Sends Purchase_init with the Status parameter only. The status string goes out as given,
     * with no clipping.
     */
    public static void logPurchaseInitEvent(Context context, String status){
        analytics = FirebaseAnalytics.getInstance(context);

        //Purchase init
        Bundle bundle = new Bundle();
        bundle.putString(StatusKey, status);

        if (analytics != null) {
            analytics.logEvent(PurchaseInitTag, bundle);
            Log.d(TAG, "logPurchaseInitEvent:" + "\n "  + bundle);
        }
    }

    /**
     * Records where a purchase dialog appeared by sending PurchaseShown with only the Place
     * parameter.
     */
    public static void logPurchaseShownEvent(Context context, String place){
        analytics = FirebaseAnalytics.getInstance(context);

        //PurchaseShown
        Bundle bundle = new Bundle();
        bundle.putString(PlaceKey, place);

        if (analytics != null) {
            analytics.logEvent(PurchaseShownTag, bundle);
            Log.d(TAG, "logPurchaseShownEvent: " + "\n" + bundle);
        }
    }

    /**
     * Sends Advertise with the status string as its single parameter, unclipped.
     */
    public static void logAdvertiseShownEvent(Context context, String status){
        analytics = FirebaseAnalytics.getInstance(context);

        //Advertise
        Bundle bundle = new Bundle();
        bundle.putString(StatusKey, status);

        if (analytics != null) {
            analytics.logEvent(AdvertiseTag, bundle);
            Log.d(TAG, "logAdvertiseShownEvent: " + "\n" + bundle);
        }
    }
    /**
     * Connect success and failure share the DeviceName, ModelName and Manufacturer keys. The
     * failure variant below adds Status, so the two events can be compared on the device fields.
     */
    public static void logDeviceConnectSuccessEvent(Context context, String deviceName, String modelName, String manufacturer){
        analytics = FirebaseAnalytics.getInstance(context);

        //Connect Success
        Bundle bundle = new Bundle();
        bundle.putString(DeviceNameKey, deviceName);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ManufacturerKey, manufacturer);

        if (analytics != null) {
            analytics.logEvent(ConnectSuccessTag, bundle);
            Log.d(TAG, "logDeviceConnectSuccessEvent: " + "\n" + bundle);
        }
    }
    public static void logDeviceConnectFailureEvent(Context context, String deviceName, String modelName, String manufacturer, String status){
        analytics = FirebaseAnalytics.getInstance(context);

        //Connect Failed
        Bundle bundle = new Bundle();
        bundle.putString(StatusKey, status);
        bundle.putString(DeviceNameKey, deviceName);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ManufacturerKey, manufacturer);

        if (analytics != null) {
            analytics.logEvent(ConnectFailedTag, bundle);
            Log.d(TAG, "logDeviceConnectFailureEvent: " + "\n" + bundle);
        }
    }


    // WS Queries *******

    public static void logWSIAPCheckPurchasedEvents(Context context, String network){
        // The three WS IAP helpers differ only in event name and the fixed Status value they
        // insert, and each takes just the network. For example,
        // logWSIAPCheckNotPurchasedEvents(ctx, "wifi") sends WS_IAPCheckNotPurchased with
        // Status=not_purchased and Network=wifi.
        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(StatusKey, WSIAPCheckPurchasedValue);
        bundle.putString(NetworkKey, network);

        analytics.logEvent(WS_IAPCheckPurchasedTag, bundle);
        Log.d(TAG, "logWSIAPCheckPurchasedEvents: " + "\n" + bundle);
    }
    public static void logWSIAPCheckNotPurchasedEvents(Context context, String network){
        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(StatusKey, WSIAPCheckNotPurchasedValue);
        bundle.putString(NetworkKey, network);

        analytics.logEvent(WS_IAPCheckNotPurchasedTag, bundle);
        Log.d(TAG, "logWSIAPCheckNotPurchasedEvents: "  + "\n" + bundle);
    }
    public static void logWSIAPCheckFailedPurchasedEvents(Context context, String network){
        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(StatusKey, WSIAPCheckFailedValue);
        bundle.putString(NetworkKey, network);

        analytics.logEvent(WS_IAPCheckFailedTag, bundle);
        Log.d(TAG, "logWSIAPCheckFailedPurchasedEvents: "  + "\n" + bundle);
    }

    /**
     * DeviceAdded carries ModelNumber in addition to the three device keys used by the connect
     * events.
     */
    public static void logDeviceAddedEvent(Context context, String deviceName, String modelName, String modelNumber,  String manufacturer){
        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(DeviceNameKey, deviceName);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelNumberKey, modelNumber );
        bundle.putString(ManufacturerKey, manufacturer);

        if (analytics != null) {
            analytics.logEvent(DeviceAddedTag, bundle);
            Log.d(TAG, "logDeviceAddedEvent: " + "\n" + bundle);
        }
    }
    /**
     * The four WSConnectionType constants are the listed values for connectionType. Any other
     * string is still sent as given.
     */
    public static void logTryToConnectEvent(Context context, String deviceName, String modelName, String modelNumber, String manufacturer, String network, String connectionType){
        // Sends WS_TryToConnect with all six device and connection parameters, none of them
        // clipped. Only the later WS stage helpers shorten their status.
        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(DeviceNameKey, deviceName);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelNumberKey, modelNumber);
        bundle.putString(ManufacturerKey, manufacturer);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);

        if (analytics != null) {
            analytics.logEvent(WS_TryToConnectTag, bundle);
            Log.d(TAG, "logTryToConnectEvent: " + "\n" + bundle);
        }
    }

    /**
     * The open, authenticate and device-info helpers follow one pattern: clip status, fetch the
     * instance, fill the bundle, then log only if analytics is non-null.
     */
    public static void logWSOpenSuccessEvent(Context context, String modelName, String modelNumber, String manufacturer, String network, String connectionType, String status, String statusCode){
        // Status must be non-null, because length() is called before anything else. Values longer
        // than 100 characters are cut to their first 95, which keeps them within the 100-character
        // limit Firebase applies to parameter values. A 130-character error message is sent as 95
        // characters, while one of exactly 100 is sent whole.
        if (status.length() > 100) status = status.substring(0, 95); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNumberKey, modelNumber);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ManufacturerKey, manufacturer);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);
        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);


        if (analytics != null) {
            analytics.logEvent(WS_OpenSuccessTag, bundle);
            Log.d(TAG, "logWSOpenSuccessEvent: " + "\n" + bundle);
        }
    }
    /**
     * Same parameters and clipping as the success event above; only the event name differs. A
     * failed and a successful open can therefore be compared field by field.
     */
    public static void logWSOpenFailedEvent(Context context, String modelName, String modelNumber, String manufacturer, String network, String connectionType, String status, String statusCode){
        if (status.length() > 100) status = status.substring(0, 95); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNumberKey, modelNumber);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ManufacturerKey, manufacturer);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);
        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);


        if (analytics != null) {
            analytics.logEvent(WS_OpenFailedTag, bundle);
            Log.d(TAG, "logWSOpenFailedEvent: " + "\n" + bundle);
        }
    }

    /**
     * Authentication success uses the same seven parameters and the same clipping as the open
     * events, under its own event name.
     */
    public static void logWSAuthenticateSuccessEvent(Context context, String modelName, String modelNumber, String manufacturer, String network, String connectionType, String status, String statusCode){
        if (status.length() > 100) status = status.substring(0, 95); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNumberKey, modelNumber);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ManufacturerKey, manufacturer);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);
        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);


        if (analytics != null) {
            analytics.logEvent(WS_AuthenticateSuccessTag, bundle);
            Log.d(TAG, "logWSAuthenticateSuccessEvent: " + "\n" + bundle);
        }
    }
    /**
     * Mirrors the authentication success helper key for key, so only the event name separates a
     * failed attempt from a successful one.
     */
    public static void logWSAuthenticateFailedEvent(Context context, String modelName, String modelNumber, String manufacturer, String network, String connectionType, String status, String statusCode){
        if (status.length() > 100) status = status.substring(0, 95); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNumberKey, modelNumber);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ManufacturerKey, manufacturer);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);
        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);


        if (analytics != null) {
            analytics.logEvent(WS_AuthenticateFailedTag, bundle);
            Log.d(TAG, "logWSAuthenticateFailedEvent: " + "\n" + bundle);
        }
    }

    /**
     * Device-info success reports region, software version and build, language and country instead
     * of manufacturer, network and connection type.
     */
    public static void logWSDeviceInfoSuccessEvent(Context context, String modelName, String modelNumber, String modelRegion, String softwareVersion, String softwareBuild, String language, String country, String status, String statusCode){
        // Same rule as the other stage helpers: over 100 characters becomes the first 95,
        // otherwise unchanged. A null status throws here before any event is built.
        if (status.length() > 100) status = status.substring(0, 95); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNumberKey, modelNumber);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelRegionKey, modelRegion);

        bundle.putString(SoftwareVersionKey, softwareVersion);
        bundle.putString(SoftwareBuildKey, softwareBuild);

        bundle.putString(LanguageKey, language);
        bundle.putString(CountryKey, country);
        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);


        if (analytics != null) {
            analytics.logEvent(WS_DeviceInfoSuccessTag, bundle);
            Log.d(TAG, "logWSDeviceInfoSuccessEvent: " + "\n" + bundle);
        }
    }
    /**
     * The failure variant carries DeviceName and Manufacturer rather than the region, software and
     * locale fields of the success event. The two device-info events therefore have different key
     * sets.
     */
    public static void logWSDeviceInfoFailedEvent(Context context, String deviceName, String modelName, String modelNumber,  String manufacturer, String status, String statusCode){
        if (status.length() > 100) status = status.substring(0, 95); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();

        bundle.putString(DeviceNameKey, deviceName);
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelNumberKey, modelNumber);
        bundle.putString(ManufacturerKey, manufacturer);
        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);


        if (analytics != null) {
            analytics.logEvent(WS_DeviceInfoFailedTag, bundle);
            Log.d(TAG, "logWSDeviceInfoFailedEvent: " + "\n" +bundle);
        }
    }

    /**
     * The command-fire and cast helpers take the same nine values besides the context, including
     * Place for where in the app the action started. They differ only in event name.
     */
    public static void logWSCommandFireSuccessEvent(Context context, String modelName, String modelNumber, String softwareVersion, String softwareBuild, String status, String statusCode, String network, String connectionType, String place){
        // Here clipping also rewrites the text, and only when status exceeds 100 characters: it is
        // cut to 95, hyphens become underscores, and the result is lowercased. A 120-character
        // "Socket-Timeout ..." message is sent as a 95-character "socket_timeout ...". A short
        // "Socket-Timeout" is sent unchanged, so Status values for the same error can differ in
        // case and separators.
        if (status.length() > 100) status = status.substring(0, 95).replaceAll("-","_").toLowerCase(); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelNumberKey, modelNumber);

        bundle.putString(SoftwareVersionKey, softwareVersion);
        bundle.putString(SoftwareBuildKey, softwareBuild);
        bundle.putString(PlaceKey, place);

        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);


        analytics.logEvent(WS_CommandFireSuccessTag, bundle);
        Log.d(TAG, "logWSCommandFireSuccessEvent: " + "\n" + bundle);

    }
    public static void logWSCommandFireFailedEvent(Context context, String modelName, String modelNumber, String softwareVersion, String softwareBuild, String status, String statusCode, String network ,String connectionType, String place){
        // Same clipping and rewriting as the command-fire success event. A null status fails at
        // length() before anything is sent.
        if (status.length() > 100) status = status.substring(0, 95).replaceAll("-","_").toLowerCase(); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelNumberKey, modelNumber);

        bundle.putString(SoftwareVersionKey, softwareVersion);
        bundle.putString(SoftwareBuildKey, softwareBuild);
        bundle.putString(PlaceKey, place);

        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);


        analytics.logEvent(WS_CommandFireFailedTag, bundle);
        Log.d(TAG, "logWSCommandFireFailedEvent: " + "\n" + bundle);
    }

    /**
     * Cast events reuse the command-fire parameter set, and no media-type key exists. The
     * castPhotoValue and castVideoValue strings appear in the bundle only if passed in as one of
     * the arguments.
     */
    public static void logWSCastSuccessEvent(Context context, String modelName, String modelNumber, String softwareVersion, String softwareBuild, String status, String statusCode, String network, String connectionType, String place){
        if (status.length() > 100) status = status.substring(0, 95).replaceAll("-","_").toLowerCase(); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelNumberKey, modelNumber);

        bundle.putString(SoftwareVersionKey, softwareVersion);
        bundle.putString(SoftwareBuildKey, softwareBuild);
        bundle.putString(PlaceKey, place);

        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);


        analytics.logEvent(WS_CastSuccessTag, bundle);
        Log.d(TAG, "logWSCastSuccessEvent: " + "\n" + bundle);

    }
    public static void logWSCastFailedEvent(Context context, String modelName, String modelNumber, String softwareVersion, String softwareBuild, String status, String statusCode, String network ,String connectionType, String place){
        // Clipping matches logWSCastSuccessEvent: a status over 100 characters becomes 95
        // characters with underscores and lowercase, and a shorter one is sent untouched.
        if (status.length() > 100) status = status.substring(0, 95).replaceAll("-","_").toLowerCase(); //clip off

        analytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(ModelNameKey, modelName);
        bundle.putString(ModelNumberKey, modelNumber);

        bundle.putString(SoftwareVersionKey, softwareVersion);
        bundle.putString(SoftwareBuildKey, softwareBuild);
        bundle.putString(PlaceKey, place);

        bundle.putString(StatusKey, status);
        bundle.putString(StatusCodeKey, statusCode);
        bundle.putString(NetworkKey, network);
        bundle.putString(ConnectionTypeKey, connectionType);


        analytics.logEvent(WS_CastFailedTag, bundle);
        Log.d(TAG, "logWSCastFailedEvent: " + "\n" + bundle);
    }

}
