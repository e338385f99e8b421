/*
 * Stand-in for the plug-in framework's loader of plug-ins into a process (outside code, not served
 * under this name): makes and keeps one PluginClassLoader for each plug-in, with the app's class
 * loader as its parent.
 */
package com.dralerio.droidplugin.core;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

public class PluginProcessManager {

    private static final Map<String, ClassLoader> sPluginClassLoaders = new HashMap<>();

    public static synchronized void preLoadApk(Context context, PackageInfo packageInfo) {
        String pluginPackage = packageInfo.packageName;
        sPluginClassLoaders.put(pluginPackage, new PluginClassLoader(
                PluginDirHelper.getPluginApkFile(context, pluginPackage),
                PluginDirHelper.getPluginNativeLibraryDir(context, pluginPackage),
                PluginProcessManager.class.getClassLoader()));
    }

    /**
     * Returns null until preLoadApk has run for the plug-in.
     */
    public static synchronized ClassLoader getPluginClassLoader(String pluginPackage) {
        return sPluginClassLoaders.get(pluginPackage);
    }
}
