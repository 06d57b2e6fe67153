// Stand-in for ConnectSDK's ServiceCommandError (ConnectSDK is not served here).
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message, Throwable cause) {
        super(message, cause);
    }
}
