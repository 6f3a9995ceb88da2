/*
 * Reports statistics by turning each field of a stat object into a lower-cased key with a string
 * value. It adds app and system details to those entries and passes them, with an action name, to
 * the installed HiidoSDK. The SDK must first be installed through setHiidoSdk. Until then, and
 * while StatConfig reports disabled, every report is dropped. The three typed report methods
 * differ only in the action string they pass to the shared reflective reporter.
 */
package com.yy.yycloud.bs2.stat;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.hiidostatis.api.dkf;
import com.yy.yycloud.bs2.conf.AppInfo;
import com.yy.yycloud.bs2.conf.StatConfig;
import com.yy.yycloud.bs2.stat.model.ClientStat;
import com.yy.yycloud.bs2.stat.model.RequestStat;
import com.yy.yycloud.bs2.stat.model.TxUploadStat;
import com.yy.yycloud.bs2.utility.Bs2Logger;

import java.lang.reflect.Field;

public class StatReporter {
    private static Bs2Logger log = Bs2Logger.forClass(StatReporter.class);

    /**
     * Shared by all report calls; while it is null, reportStat returns before doing any work.
     */
    private static HiidoSDK hiidoSdk = null;

    public static void setHiidoSdk(HiidoSDK sdk) {
        hiidoSdk = sdk;
    }

    public static void reportRequestStat(RequestStat stat) {
        reportStat(stat, "bs2requeststat");
    }

    public static void reportClientStat(ClientStat stat) {
        reportStat(stat, "bs2client");
    }

    public static void reportTxUploadStat(TxUploadStat stat) {
        reportStat(stat, "bs2txupload");
    }

    /**
     * Exceptions raised inside are logged and swallowed, including one from a null stat, so
     * reporting never throws back into its caller.
     */
    private static void reportStat(Object stat, String action) {
        if (hiidoSdk == null) {
            return;
        }

        try {
            if (!StatConfig.isEnabled()) {
                return;
            }
            // Only used to build the debug log line; the reported values go into statParamMap.
            String content = "";
            Class<?> statClass = stat.getClass();
            dkf statParamMap = new dkf();
            // Every declared field of the stat object is reported under its lower-cased name.
            for (Field f: statClass.getDeclaredFields()) {
                f.setAccessible(true);
                String value = null;
                try {
                    // An unset field makes toString throw, and catching it leaves value null, so
                    // the key is still reported. For example, a RequestStat with only operation
                    // set reports every other field as null.
                    value = f.get(stat).toString();
                } catch (NullPointerException e) {}

                // Lower-casing turns requestId into the key requestid.
                content += String.format("%s = %s\n", f.getName().toLowerCase(), value);
                statParamMap.put(f.getName().toLowerCase(), value);
            }
            log.debug("do report, stat act: %s, content: %s", action, content);

            log.debug("app info, appid :%s , appversion :%s , deviceid :%s , network :%d", AppInfo.getAppId(), AppInfo.getAppVersion(), AppInfo.getDeviceId(), AppInfo.getNetwork());
            statParamMap.put("appid", AppInfo.getAppId());
            statParamMap.put("appversion", AppInfo.getAppVersion());
            statParamMap.put("deviceid", AppInfo.getDeviceId());
            // network is added only when known, since intValue on a null Integer would throw and
            // abort the whole report.
            if (AppInfo.getNetwork() != null) {
                statParamMap.put("network", AppInfo.getNetwork().intValue());
            }

            String vendorUrl = System.getProperties().getProperty("java.vendor.url");
            String os = null;
            // platform: 0 on Android, 1 on any other system
            int platform = -1;
            // Android is detected from the JVM vendor URL, and its release is read through
            // reflection so this class does not need Android classes to load.
            if(vendorUrl.equals("http://www.android.com/")) {
                platform = 0;
                try {
                    Class<?> buildClass = Class.forName("android.os.Build$VERSION");
                    String androidVersion = buildClass.getDeclaredField("RELEASE").get(null).toString();
                    os = "android" + ":" + androidVersion;
                } catch (Exception e) {
                    log.warn("get android version failed, exception: %s", e.toString());
                }
            } else {
                platform = 1;
                // Non-Android systems report sysver as os.name and os.version joined by a colon,
                // such as Linux:5.4.
                os = System.getProperties().getProperty("os.name") + ":" + System.getProperties().getProperty("os.version");
            }
            String sdkVersion = "1.1.8";

            log.debug("sys info, platform: %d, sysver: %s , sdkversion: %s", platform, os, sdkVersion);
            statParamMap.put("platform", platform);
            statParamMap.put("sysver", os);
            statParamMap.put("bs2sdkver", sdkVersion);

            // A ClientStat, for example, goes out under the action bs2client with its fields plus
            // the app and system entries.
            hiidoSdk.aefg(action, statParamMap);
        } catch (Exception e) {
            e.printStackTrace();
            log.warn("report stat failed, stat act: %s, exception: %s", action, e.toString());
        }
    }

}
