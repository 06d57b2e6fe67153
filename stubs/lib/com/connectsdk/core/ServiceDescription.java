// Stand-in for ConnectSDK's ServiceDescription (ConnectSDK is not served here): what a device's
// UPnP description says of it.
package com.connectsdk.core;

/**
 * Built whole by its constructor here, with no setters, unlike ConnectSDK's ServiceDescription,
 * which has setters and more fields.
 */
public class ServiceDescription {
    private final String ipAddress;
    private final String uuid;
    private final String friendlyName;
    private final String manufacturer;
    private final String modelName;
    private final String modelNumber;

    public ServiceDescription(String ipAddress, String uuid, String friendlyName, String manufacturer, String modelName, String modelNumber) {
        this.ipAddress = ipAddress;
        this.uuid = uuid;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.modelNumber = modelNumber;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUUID() {
        return uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }
}
