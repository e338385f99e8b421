/*
 * Stand-in for the crash-report service's SDK (outside code: the real SDK reaches for its vendor's
 * upload server, and no run here may send traffic off this machine). It keeps the app id and logs
 * that crash reporting is on; it sends nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private static String sAppId;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        sAppId = appId;
        Log.i("CrashReport", "crash reporting on for " + sAppId + (isDebug ? " (debug)" : ""));
    }
}
