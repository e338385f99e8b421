/*
 * Hosts a Unity player whose classes, assets and native libraries come from a plugin APK loaded
 * through the plugin framework. When PlayerCache holds a PackageInfo, the overridden context
 * methods (application info, class loader, assets, resources, code path, application context)
 * point at that plugin's files, so the player built in initUnityPlayer loads from it. With no
 * cached info, each falls back to the normal activity behaviour. LoaderActivity fills PlayerCache
 * before starting this activity. Lifecycle, configuration, focus, key and motion events go to the
 * UnityPlayerWrapper, and CREATE, PAUSE and DESTROY states are broadcast under
 * Constants.ACTION_PLAY with the package name.
 */
package com.nd.vr.gearplayer.classroom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.core.PluginProcessManager;
import com.dralerio.droidplugin.pm.PluginManager;
import com.dralerio.droidplugin.reflect.MethodUtils;
import com.dralerio.helper.Log;
import com.nd.vr.gearplayer.Constants;

import java.lang.reflect.Method;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ClassroomPlayerFixActivity extends Activity {
    public static final String TAG = ClassroomPlayerFixActivity.class.getSimpleName();
    /**
     * Package name from the launching intent. It selects the plugin class loader in
     * initUnityPlayer and is sent with every state broadcast, while the context overrides read the
     * package name held in PlayerCache instead.
     */
    protected String mPackageName;
    /**
     * Instance of the plugin's UnityPlayer class, built by reflection and handed to
     * mPlayerWrapper.
     */
    protected View mUnityPlayer;
    protected UnityPlayerWrapper mPlayerWrapper;

    /**
     * On Constants.ACTION_QUIT_CURRENT_PLAYER the cache is cleared before the process is killed,
     * because killProcess ends the process at once and onDestroy, which would otherwise clear it,
     * need not run.
     */
    private BroadcastReceiver mQuitBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive quitBroadcastReceiver");
            if (null != context) {
                Log.i(TAG, "quitBroadcastReceiver package " + context.getPackageName());
            }
            finish();
            PlayerCache.getInstance().clear();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
    /**
     * Built lazily by getResources and reused afterwards; mApplicationWrapper and mAssetManager
     * are cached the same way by getApplicationContext and getAssets.
     */
    private Resources mResources;
    private ApplicationWrapper mApplicationWrapper;
    private AssetManager mAssetManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        // Must come before setContentView, which happens later in initUnityPlayer.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        // The same bit set is passed as both flags and mask, so exactly these four flags are
        // turned on: fullscreen, screen kept on, shown over the lock screen, and screen turned on
        // at launch.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Registered before the player is built, so a quit broadcast that arrives during
        // initialization still closes the activity.
        registerQuitReceiver();
        mPackageName = getIntent().getStringExtra(Constants.KEY_PACKAGE);
        android.util.Log.d("TEST", mPackageName + ",onCreate");
        boolean isDebug = getIntent().getBooleanExtra(Constants.KEY_DEBUG, false);

        Log.i(TAG, "mPackageName:" + mPackageName + ",isDebug" + isDebug + ",packageInfo:"
                + PlayerCache.getInstance().getPackageInfo());
        // Debug launches skip only the CREATE broadcast; PAUSE and DESTROY are still sent.
        if (!isDebug) {
            onSendBroadcast(ActivityState.CREATE);
        }
        // On failure this finishes the activity and returns without setting a content view.
        initUnityPlayer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mPlayerWrapper != null) {
            mPlayerWrapper.quit();
        }
        unregisterQuitReceiver();
        // After clear, getInstance hands out a fresh empty cache, so the context overrides stop
        // redirecting to the plugin from here on.
        PlayerCache.getInstance().clear();
        onSendBroadcast(ActivityState.DESTROY);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        if (null != mPlayerWrapper) {
            mPlayerWrapper.pause();
        }

        // isFinishing is false when this activity is covered by another rather than closing, so
        // only in that case is the foreground package looked up and PAUSE broadcast.
        if (!isFinishing()) {
            Log.i(TAG, "Player is paused by other activities, restarting");
            try {
                // The result is only logged. If the lookup throws, the PAUSE broadcast below is
                // skipped, but the Throwable is caught so onPause still completes.
                String topActivity = getProcess();
                Log.i(TAG, "top package is:" + topActivity);
                onSendBroadcast(ActivityState.PAUSE);
            } catch (Throwable e) {
                Log.i(TAG, "Exception on restarting..", e);
            }
        }
    }

    private String getProcess() throws Exception {
        // From Lollipop on, the usage stats path returns a package name; older releases return the
        // top activity's class name instead, so the logged value differs in kind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getProcessNew();
        }

        return getProcessOld();
    }

    private String getProcessNew() throws Exception {
        String topActivity = null;
        UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // We get usage stats for the last 10 seconds
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);

        if (null != stats) {
            // Keying by last-used time sorts the entries, so lastKey is the most recently used
            // app. Equal timestamps overwrite, keeping the later list entry. Example: A used at
            // 1000 and B at 1400 gives B's package.
            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            // A null stats list and an empty one both yield null.
            if (runningTask.isEmpty()) {
                topActivity = null;
            } else {
                topActivity = runningTask.get(runningTask.lastKey()).getPackageName();
            }
        }

        return topActivity;
    }

    private String getProcessOld() throws Exception {
        String topActivity = null;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only one task is requested, the foreground one.
        List<RunningTaskInfo> runningTask = am.getRunningTasks(1);
        if (runningTask != null) {
            RunningTaskInfo taskTop = runningTask.get(0);
            // 运行的栈顶Activity
            ComponentName componentTop = taskTop.topActivity;
            topActivity = componentTop.getClassName();
        }

        return topActivity;
    }

    private void finishMonoActivity() {
        Intent intent = new Intent("com.samsung.intent.action.HMT_FINISH_MONO_ACTIVITY");
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        if (null != mPlayerWrapper) {
            mPlayerWrapper.resume();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged:" + newConfig);
        super.onConfigurationChanged(newConfig);
        if (null != mPlayerWrapper) {
            mPlayerWrapper.configurationChanged(newConfig);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
        if (null != mPlayerWrapper) {
            mPlayerWrapper.windowFocusChanged(hasFocus);
        }
    }

    private void registerQuitReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_QUIT_CURRENT_PLAYER);
        try {
            // A registration failure is only logged, and the activity then has no quit handling.
            registerReceiver(mQuitBroadcastReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, " registerQuitReceiver");
        }
    }

    private void unregisterQuitReceiver() {
        try {
            // The catch absorbs the IllegalArgumentException thrown when the receiver is not
            // registered, for example after a failed registration or a second call.
            unregisterReceiver(mQuitBroadcastReceiver);
        } catch (Exception e) {
            Log.e(TAG, " unregisterReceiver");
        }
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        // With a cached PackageInfo, the returned info gets the plugin's APK path and native
        // library directory, so code reading sourceDir or nativeLibraryDir from this activity
        // finds the plugin's files rather than the host's.
        ApplicationInfo info = super.getApplicationInfo();
        if (PlayerCache.getInstance().getPackageInfo() == null) {
            Log.d(TAG, "super.getApplicationInfo()");
        } else {
            String packageName = PlayerCache.getInstance().getPackageInfo().packageName;

            info.sourceDir = PluginDirHelper.getPluginApkFile(getBaseContext(), packageName);
            info.publicSourceDir = info.sourceDir;
            info.nativeLibraryDir = PluginDirHelper.getPluginNativeLibraryDir(getBaseContext(), packageName);
            Log.d(TAG, "super.getApplicationInfo() fix  info.publicSourceDir :" + info.publicSourceDir
                    + "info.nativeLibraryDir" + info.nativeLibraryDir);
        }
        return info;
    }

    @Override
    public ClassLoader getClassLoader() {
        ClassLoader classLoader = null;
        if (PlayerCache.getInstance().getPackageInfo() == null) {
            Log.d(TAG, "super.getClassLoader()");
            classLoader = super.getClassLoader();
        } else {
            String packageName = PlayerCache.getInstance().getPackageInfo().packageName;
            ClassLoader tempClassLoader;
            try {
                // The loader from super is set first, so it remains the result when the plugin
                // loader is null. An exception also falls back to it.
                classLoader = super.getClassLoader();
                tempClassLoader = PluginProcessManager.getPluginClassLoader(packageName);
                if (tempClassLoader != null) {
                    classLoader = tempClassLoader;

                    Log.i(TAG, "getClassLoader " + classLoader);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "getClassLoader " + e);
                classLoader = super.getClassLoader();
            }
        }

        return classLoader;
    }

    /**
     * Reads packageName from the cached PackageInfo; its only caller, getAssets, reaches it only
     * when that info is present.
     */
    private void addAssetPath(AssetManager mAssetManager) {
        if (PlayerCache.getInstance().getPackageInfo() == null) {
            Log.w(TAG, "super addAssetPath null");
        }
        String packageName = PlayerCache.getInstance().getPackageInfo().packageName;

        // vr app plugin apk
        String apkPath = PluginDirHelper.getPluginApkFile(this, packageName);

        Log.d(TAG, "getResources  mAssetManager addAssetPath:" + apkPath);
        try {
            // addAssetPath is called by reflection because it is not public SDK API. On failure
            // the error is logged and the manager is left without the plugin APK path.
            Method addAssetPath = mAssetManager.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(mAssetManager, apkPath);
        } catch (Exception e) {
            Log.e(TAG, "getResources  mAssetManager addAssetPath" + e);
            e.printStackTrace();
        }
    }

    @Override
    public AssetManager getAssets() {
        AssetManager assetManager = null;
        if (PlayerCache.getInstance().getPackageInfo() == null) {
            Log.d(TAG, "super.getAssets()");
            assetManager = super.getAssets();
        } else {
            // The manager is built once and reused for the activity's life, with the plugin APK
            // path added by addAssetPath. If creation throws, null is returned.
            if (null != mAssetManager) {
                assetManager = mAssetManager;
                Log.d(TAG, "getResources  mAssetManager");
            } else {
                try {
                    mAssetManager = AssetManager.class.newInstance();
                    addAssetPath(mAssetManager);
                    assetManager = mAssetManager;
                    Log.d(TAG, "getResources  mAssetManager newInstance");
                } catch (Exception e) {

                    Log.e(TAG, "mAssetManager newInstance error");
                }
            }
        }

        return assetManager;
    }

    @Override
    public Resources getResources() {
        // Resources from super are fetched on every call and returned unchanged when no
        // PackageInfo is cached.
        Resources originResources = super.getResources();

        if (PlayerCache.getInstance().getPackageInfo() == null) {
            Log.d(TAG, "super.getResources()");
        } else {
            String packageName = PlayerCache.getInstance().getPackageInfo().packageName;
            if (null != mResources) {
                Log.d(TAG, "getResources mResources");
            } else {
                Log.d(TAG, "getResources new ResourcesWrapper mPackageName:" + packageName);
                // Built once from the plugin asset manager, the original resources, the package
                // name reported by getApplicationContext() (the ApplicationWrapper at this point)
                // and the plugin package name. Calling getAssets() here creates the asset manager
                // if needed.
                mResources = new ResourcesWrapper(getAssets(), originResources, getApplicationContext().getPackageName(),
                        packageName);
            }

            originResources = mResources;
        }

        return originResources;
    }

    private void initUnityPlayer() {
        // The wrapper exists before loading, so the lifecycle and input forwarders have a target
        // even if loading fails.
        mPlayerWrapper = new UnityPlayerWrapper(this);
        try {
            PluginDirHelper.getBaseDir(this);

            // Registers the cached PackageInfo with the plugin framework. The class loader is then
            // looked up by mPackageName, so the intent's package name must match the cached one.
            PluginProcessManager.preLoadApk(this, PlayerCache.getInstance().getPackageInfo());
            ClassLoader classLoader = PluginProcessManager.getPluginClassLoader(mPackageName);
            Class<?> playerCls = classLoader.loadClass("com.unity3d.player.UnityPlayer");
            // Passing this activity as the constructor's context makes the player use the
            // overridden context methods, so it sees the plugin's resources, assets, code path and
            // native library directory.
            mUnityPlayer = (View) MethodUtils.invokeConstructor(playerCls, this);
            if (null == mUnityPlayer) {
                Log.i(TAG, "finish mUnityPlayer null");
                finish();
            }

            mPlayerWrapper.setPlayerView(mUnityPlayer);
            mPlayerWrapper.requestFocus();
        } catch (Exception e) {
            Log.i(TAG, "Error on initing UnityPlayer", e);
            if (!TextUtils.isEmpty(mPackageName)) {
                try {
                    Log.i(TAG, "删除初始化失败的包", e);
                    // A plugin that fails to initialize is deleted from the plugin manager. The
                    // toast uses the application context and is posted to the UI thread, because
                    // this activity is about to finish.
                    PluginManager.getInstance().deletePackage(mPackageName, 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ClassroomPlayerFixActivity.this.getApplication(),
                                    "资源包错误,请重新安装", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            finish();
            return;
        }

        // Reached only after a successful load; the wrapper holding the player view becomes the
        // whole content.
        setContentView(mPlayerWrapper);

        mPlayerWrapper.resume();
        Log.d(TAG, "initUnityPlayer resume");
    }

    @Override
    public String getPackageCodePath() {
        String filePath;
        if (PlayerCache.getInstance().getPackageInfo() == null) {
            Log.d(TAG, "super.getPackageCodePath()");
            filePath = super.getPackageCodePath();
        } else {
            String packageName = PlayerCache.getInstance().getPackageInfo().packageName;
            // With cached info, code that reads the package code path opens the plugin APK instead
            // of the host's.
            filePath = PluginDirHelper.getPluginApkFile(this, packageName);
            Log.d(TAG, "getPackageCodePath getPluginApkFile" + filePath);
        }

        return filePath;
    }

    @Override
    public Context getApplicationContext() {
        Context pContext = null;

        if (PlayerCache.getInstance().getPackageInfo() == null) {
            Log.d(TAG, "super.getApplicationContext()");
            pContext = super.getApplicationContext();
        } else {
            if (null == mApplicationWrapper) {
                // The wrapper sends getAssets and getResources back to this activity, so callers
                // going through the application context still get the plugin's resources. It is
                // created once and then reused.
                mApplicationWrapper = new ApplicationWrapper(getApplication(), ClassroomPlayerFixActivity.this) {
                    @Override
                    public AssetManager getAssets() {
                        return ClassroomPlayerFixActivity.this.getAssets();
                    }

                    @Override
                    public Resources getResources() {
                        return ClassroomPlayerFixActivity.this.getResources();
                    }
                };

                Log.i(TAG, "new ApplicationWrapper");
            }
            Log.i(TAG, "getApplicationContext ApplicationWrapper");
            pContext = mApplicationWrapper;
        }

        return pContext;
    }


    // KeyEvents
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        Log.i(TAG, "dispatchKeyEvent:" + keyEvent.getKeyCode());
        // Down and up events go through super, which calls onKeyDown and onKeyUp below; only
        // ACTION_MULTIPLE events are injected here directly.
        if (keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE && null != mPlayerWrapper) {
            return mPlayerWrapper.injectEvent(keyEvent);
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        Log.i(TAG, "onKeyUp:" + keyCode);
        // Once the wrapper exists, every key event goes to it and its result is returned, so the
        // default handling in super, such as back finishing the activity, is skipped.
        if (null != mPlayerWrapper) {
            return mPlayerWrapper.injectEvent(keyEvent);
        }
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.i(TAG, "onKeyDown:" + keyCode);
        if (null != mPlayerWrapper) {
            return mPlayerWrapper.injectEvent(keyEvent);
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    // Touch events
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events likewise go only to the wrapper once it exists.
        if (null != mPlayerWrapper) {
            return mPlayerWrapper.injectEvent(event);
        }
        return super.onTouchEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (null != mPlayerWrapper) {
            return mPlayerWrapper.injectEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    private void onSendBroadcast(ActivityState state) {
        // mPackageName is sent as is, so it is null if the launching intent lacked it.
        Intent intent = new Intent(Constants.ACTION_PLAY);
        intent.putExtra(Constants.KEY_PACKAGE, mPackageName);
        intent.putExtra(Constants.KEY_STATE, state.getKey());
        Log.i(TAG, "state" + state.getKey() + "package :" + mPackageName);
        sendBroadcast(intent);
    }
}
