/*
 * Holds shared string keys, one of which, AppLaunchCount, is read through PreferenceManager. It
 * also holds mutable static flags that the gate activities use to remember whether the purchase
 * and surprise screens were already opened.
 */
package com.kd.rokuremote;

public class ConstantsProject {
    public static final String LikedChannels =
            "likedChannels";  // Liked channels name
    public static final String LikedPositions
            = "liked"; // Positions of liked channels
    public static final String LikedIconIds
            = "likedIconId"; // Icon Ids of liked Channels
    public static final String SavedDeviceName = "savedDeviceName";
    public static final String SavedModelRegion = "savedModelRegion";
    public static final String SavedModelName = "savedModelName";
    public static final String SavedSoftwareName = "softwareBuild";
    public static final String SavedSoftwareVersion = "softwareVersion";
    public static final String SavedIp = "savedIp";
    public static final String SavedModelNumber = "savedModelNumber";
    public static final String SavedManufacturer = "savedManufacturer";
    public static final String SavedLanguageName = "language";
    public static final String SavedCountryName = "country";
    public static final String IsTv = "is-tv";
    public static final String SoftwareVersion = "software-version";
    public static final String PREF_SELECTED_LANGUAGE = "SelectedLanguage";
    public static final String DeviceConnected = "deviceConnected";
    public static final String AppLaunchCount = "AppLaunchCount";
    public static final String isIntroShown = "isIntroShown";

    /**
     * Static, so the value lasts only as long as the process; DummyScreen clears it in onCreate
     * and sets it once the purchase screen is started.
     */
    public static boolean isPurchaseShown = false;
    public static boolean isPurchaseShownInitially = false;
    /**
     * Once true, DummyScreen stops opening SurpriseActivity; nothing shown here sets it back.
     */
    public static boolean isGoneToSurprise = false;
}
