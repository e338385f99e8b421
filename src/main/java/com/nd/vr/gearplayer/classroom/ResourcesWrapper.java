/*
 * Resources built on a plug-in's AssetManager, with the original screen metrics and configuration,
 * that send identifier lookups aimed at the host package to the plug-in package instead.
 */
package com.nd.vr.gearplayer.classroom;

import android.content.res.AssetManager;
import android.content.res.Resources;

/**
 * 插件的资源：读插件APK的assets，沿用原Resources的显示参数与配置。
 * 插件代码按宿主包名查找资源时，改为在插件包名下查找。
 */
public class ResourcesWrapper extends Resources {

    private final String mHostPackage;
    private final String mPluginPackage;

    public ResourcesWrapper(AssetManager pluginAssets, Resources original, String hostPackage, String pluginPackage) {
        super(pluginAssets, original.getDisplayMetrics(), original.getConfiguration());
        mHostPackage = hostPackage;
        mPluginPackage = pluginPackage;
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        if (name.startsWith(mHostPackage + ":")) {
            // A qualified name such as host:string/app_name becomes plugin:string/app_name,
            // because the substring keeps the colon and everything after it.
            name = mPluginPackage + name.substring(mHostPackage.length());
        }
        // A defPackage equal to the host is swapped as well; any other package passes through
        // unchanged.
        return super.getIdentifier(name, defType, mHostPackage.equals(defPackage) ? mPluginPackage : defPackage);
    }
}
