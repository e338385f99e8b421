/*
 * Stand-in for the plug-in framework's folder layout (outside code, not served under this name):
 * each plug-in keeps its APK and native libraries in a folder of its own under the app's storage.
 */
package com.dralerio.droidplugin.core;

import android.content.Context;

import java.io.File;

public class PluginDirHelper {

    /**
     * The plug-ins' base folder, ending with a separator.
     */
    public static String getBaseDir(Context context) {
        return new File(context.getFilesDir(), "Plugin").getPath() + File.separator;
    }

    public static String getPluginApkFile(Context context, String pluginPackage) {
        return getBaseDir(context) + pluginPackage + File.separator + "base.apk";
    }

    public static String getPluginNativeLibraryDir(Context context, String pluginPackage) {
        return getBaseDir(context) + pluginPackage + File.separator + "lib";
    }
}
