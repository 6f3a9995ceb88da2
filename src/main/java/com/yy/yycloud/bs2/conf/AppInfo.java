/*
 * Holds the app identity as static state, so every upload and statistics event in the class loader
 * sees the last values set, and nothing here checks them.
 */
package com.yy.yycloud.bs2.conf;

/**
 * The app's identity, sent with every statistics event. Set by the app; unset values are null.
 */
public class AppInfo {
    private static String appId;
    private static String appVersion;
    private static String deviceId;
    /**
     * Boxed so that null means unset; StatReporterTest expects an event to have no network field
     * while this is null.
     */
    private static Integer network;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        AppInfo.appId = appId;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String appVersion) {
        AppInfo.appVersion = appVersion;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        AppInfo.deviceId = deviceId;
    }

    public static Integer getNetwork() {
        return network;
    }

    public static void setNetwork(Integer network) {
        AppInfo.network = network;
    }
}
