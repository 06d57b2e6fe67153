package com.kd.rokuremote;

/**
 * One row of the device list: the device's name and its IP address.
 */
public class ItemClass {
    private final String name;
    private final String ip;

    public ItemClass(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }
}
