/*
 * Stand-in for the crash-report service's SDK (outside code: the real SDK reaches for its vendor's
 * upload server, and no run here may send traffic off this machine). It logs that crash reporting
 * is on for the app id; it sends nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("CrashReport", "crash reporting on for " + appId + (isDebug ? " (debug)" : ""));
    }
}
