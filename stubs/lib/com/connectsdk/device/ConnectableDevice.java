// Stand-in for ConnectSDK's ConnectableDevice (ConnectSDK is not served here): one device that
// discovery found, with its address and description.
package com.connectsdk.device;

import com.connectsdk.core.ServiceDescription;

public class ConnectableDevice {
    private final ServiceDescription description;
    private final String serviceId;

    public ConnectableDevice(ServiceDescription description, String serviceId) {
        this.description = description;
        this.serviceId = serviceId;
    }

    public String getIpAddress() {
        return description.getIpAddress();
    }

    public String getFriendlyName() {
        return description.getFriendlyName();
    }

    public String getModelName() {
        return description.getModelName();
    }

    public String getModelNumber() {
        return description.getModelNumber();
    }

    public String getId() {
        return description.getUUID();
    }

    public String getServiceId() {
        return serviceId;
    }

    public ServiceDescription getServiceDescription() {
        return description;
    }
}
