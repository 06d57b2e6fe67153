/*
 * String constants for remote keys, key event types and query or launch commands, used by other
 * classes, such as onResume passing queryApps to sendCommandRequest.
 */
package com.kd.rokuremote;

public class RokuCommandKeys {
    public static final String Home = "Home";
    public static final String Rev = "Rev";
    public static final String Fwd = "Fwd";
    public static final String Play = "Play";
    public static final String Select = "Select";
    public static final String Left = "Left";
    public static final String Right = "Right";
    public static final String Down = "Down";
    public static final String Up = "Up";
    public static final String Back = "Back";
    public static final String InstantReplay = "InstantReplay";
    public static final String Info = "Info";
    public static final String Backspace = "Backspace";
    public static final String Enter = "Enter";
    public static final String ChannelUp = "ChannelUp";
    public static final String ChannelDown = "ChannelDown";
    public static final String VolumeDown = "VolumeDown";
    public static final String VolumeUp = "VolumeUp";
    /**
     * Some values differ from their field names: Mute holds VolumeMute and Input holds lowercase
     * input, and callers receive the value, not the name.
     */
    public static final String Mute = "VolumeMute";
    public static final String PowerOff = "PowerOff";
    public static final String Input = "input";
    public static final String InputTuner = "InputTuner";
    public static final String InputHDMI1 = "InputHDMI1";
    public static final String InputHDMI2 = "InputHDMI2";
    public static final String InputHDMI3 = "InputHDMI3";
    public static final String InputHDMI4 = "InputHDMI4";
    public static final String InputAV1 = "InputAV1";
    public static final String launchChannel = "launch";
    public static final String queryApps = "query-apps";
    public static final String queryIcon = "query-icon";
    public static final String queryDeviceInfo = "query-device-info";
    /**
     * The three key-event types; RemoteHome resets CommandUtils.keyType to an empty string between
     * connections.
     */
    public static final String keyType_DOWN = "key-down";
    public static final String keyType_UP = "key-up";
    public static final String keyType_PRESS = "key-press";
    /**
     * Both this field and Lit_encoded hold the same prefix.
     */
    public static final String Lit_lastChar = "Lit_";
    public static final String Lit_encoded = "Lit_";
}
