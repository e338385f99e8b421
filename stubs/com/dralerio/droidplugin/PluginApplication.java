/*
 * Stand-in for the plug-in framework's Application (outside code, not served under this name):
 * the host app's Application class extends it.
 */
package com.dralerio.droidplugin;

import android.app.Application;

public class PluginApplication extends Application {
}
