/*
 * Makes an Application object whose Context calls go to the base context, which the constructor
 * attaches before any caller can use the object.
 */
package com.nd.vr.gearplayer.classroom;

import android.app.Application;
import android.content.Context;

/**
 * 插件加载后播放器交出的Application Context：
 * 未覆盖的调用都交给被包装的Context（播放器Activity，它给出插件的ClassLoader与ApplicationInfo），
 * 使用处的匿名子类覆盖getAssets和getResources，给出插件的资源。
 */
public class ApplicationWrapper extends Application {

    public ApplicationWrapper(Application application, Context base) {
        attachBaseContext(base);
    }
}
