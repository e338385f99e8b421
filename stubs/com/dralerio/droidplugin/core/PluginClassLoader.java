/*
 * Stand-in for the plug-in framework's class loader (outside code, not served under this name):
 * a DexClassLoader over the plug-in's APK.
 */
package com.dralerio.droidplugin.core;

import dalvik.system.DexClassLoader;

public class PluginClassLoader extends DexClassLoader {

    public PluginClassLoader(String apkFile, String libraryPath, ClassLoader parent) {
        super(apkFile, null, libraryPath, parent);
    }
}
