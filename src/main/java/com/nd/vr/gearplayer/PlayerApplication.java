package com.nd.vr.gearplayer;

import com.dralerio.droidplugin.PluginApplication;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Application entry point that runs the parent plugin setup, then starts Bugly crash reporting and
 * keeps a static reference to itself.
 */
public class PlayerApplication extends PluginApplication {

    private static PlayerApplication instance;
    public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        // The last argument turns off Bugly's debug mode.
        CrashReport.initCrashReport(this, BUGLY_APP_ID, false);

        // getInstance returns null until this line has run.
        instance = this;
    }

    public static PlayerApplication getInstance() {
        return instance;
    }
}
