// Stand-in for ConnectSDK's RokuService (ConnectSDK is not served here): it names the SSDP search
// target of Roku devices, which DiscoveryManager searches for once this service is registered.
package com.connectsdk.service;

public class RokuService {
    public static final String ID = "Roku";
    public static final String SEARCH_TARGET = "roku:ecp";
}
