/*
 * Stand-in for the plug-in framework's manager (outside code, not served under this name): it
 * installs VR app APKs as plug-ins in PluginDirHelper's folders, reads the installed ones when it
 * connects and keeps them, and announces each change with the framework's package broadcasts. It
 * runs in the app's own process, so init connects at once.
 */
package com.dralerio.droidplugin.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.RemoteException;

import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.extra.VRResourceExtraInfoManager;
import com.dralerio.helper.Log;
import com.dralerio.helper.Utils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginManager {

    private static final String TAG = PluginManager.class.getSimpleName();
    private static final String ACTION_PACKAGE_ADDED = "com.dralerio.doirplugin.PACKAGE_ADDED";
    private static final String ACTION_PACKAGE_REMOVED = "com.dralerio.doirplugin.PACKAGE_REMOVED";
    /**
     * install_ret values: 1 installed, -2 the APK can't be read, -3 it can't be copied.
     */
    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    private static final int INSTALL_FAILED_COPY = -3;

    private static final PluginManager sInstance = new PluginManager();

    private final List<ServiceConnection> mServiceConnections = new CopyOnWriteArrayList<>();
    private final Map<String, PackageInfo> mPlugins = Collections.synchronizedMap(new LinkedHashMap<String, PackageInfo>());
    private volatile Context mContext;

    public static PluginManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mPlugins.clear();
        File[] pluginDirs = new File(PluginDirHelper.getBaseDir(mContext)).listFiles();
        if (pluginDirs != null) {
            for (File pluginDir : pluginDirs) {
                PackageInfo info = readApk(PluginDirHelper.getPluginApkFile(mContext, pluginDir.getName()));
                if (info != null) {
                    mPlugins.put(info.packageName, info);
                }
            }
        }
        ComponentName name = new ComponentName(mContext, PluginManager.class);
        for (ServiceConnection connection : mServiceConnections) {
            connection.onServiceConnected(name, null);
        }
    }

    public boolean isConnected() {
        return mContext != null;
    }

    public void addServiceConnection(ServiceConnection connection) {
        mServiceConnections.add(connection);
    }

    public void removeServiceConnection(ServiceConnection connection) {
        mServiceConnections.remove(connection);
    }

    /**
     * Installs or replaces the plug-in that the APK holds; the result goes out as PACKAGE_ADDED
     * with install_ret, and with an empty package when the install failed.
     */
    public void installPackage(String apkPath, int flags) {
        PackageInfo info = readApk(apkPath);
        if (info == null) {
            Log.e(TAG, "not an APK: " + apkPath);
            mContext.sendBroadcast(packageIntent(ACTION_PACKAGE_ADDED, "").putExtra("install_ret", INSTALL_FAILED_INVALID_APK));
            return;
        }
        String pluginApk = PluginDirHelper.getPluginApkFile(mContext, info.packageName);
        try {
            Utils.copyFile(apkPath, pluginApk);
        } catch (IOException e) {
            Log.e(TAG, "can't copy " + apkPath, e);
            mContext.sendBroadcast(packageIntent(ACTION_PACKAGE_ADDED, "").putExtra("install_ret", INSTALL_FAILED_COPY));
            return;
        }
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = pluginApk;
        mPlugins.put(info.packageName, info);
        Log.i(TAG, "installed " + info.packageName);
        mContext.sendBroadcast(packageIntent(ACTION_PACKAGE_ADDED, info.packageName).putExtra("install_ret", INSTALL_SUCCEEDED));
    }

    public void deletePackage(String pluginPackage, int flags) {
        if (mPlugins.remove(pluginPackage) != null) {
            FileUtils.deleteQuietly(new File(PluginDirHelper.getPluginApkFile(mContext, pluginPackage)).getParentFile());
            Log.i(TAG, "deleted " + pluginPackage);
            mContext.sendBroadcast(packageIntent(ACTION_PACKAGE_REMOVED, pluginPackage));
        }
    }

    /**
     * Returns null when the plug-in is not installed.
     */
    public PackageInfo getPackageInfo(String pluginPackage, int flags) throws RemoteException {
        return mPlugins.get(pluginPackage);
    }

    public List<PackageInfo> getInstalledPackages(int flags) {
        synchronized (mPlugins) {
            return new ArrayList<>(mPlugins.values());
        }
    }

    /**
     * The last-used records of the plug-ins, as the JSON that VRResourceExtraInfoManager keeps.
     */
    public String getAllPackageExtraInfo() {
        return VRResourceExtraInfoManager.getAllVRResourceRecords();
    }

    private PackageInfo readApk(String apkPath) {
        return new File(apkPath).isFile() ? mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0) : null;
    }

    private static Intent packageIntent(String action, String pluginPackage) {
        return new Intent(action, Uri.parse("package://" + pluginPackage));
    }
}
