/*
 * Hosts a player view that lives in a separately installed plugin APK inside this activity.
 * onCreate sets up a fullscreen window, registers a quit receiver and reads the plugin package
 * name from the intent. It then builds the player at once if the plugin manager service is already
 * connected; otherwise it waits for onServiceConnected. Once mIsPluginInited is set, the class
 * loader, assets, resources, application info, code path and application context overrides point
 * at the plugin APK, so the player created by reflection resolves the plugin's code and resources.
 * Lifecycle and input events are forwarded to UnityPlayerWrapper, and state changes are broadcast
 * with the package name.
 */
package com.nd.vr.gearplayer.classroom;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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

@Deprecated
public class ClassroomPlayerActivity extends Activity implements ServiceConnection {

	public static final String TAG =ClassroomPlayerActivity.class.getSimpleName();

	/**
	 * Package of the plugin to host, taken from the intent extra; it keys every plugin lookup
	 * below and is null if the extra is absent.
	 */
	protected String mPackageName;

	protected View mUnityPlayer;

	protected UnityPlayerWrapper mPlayerWrapper;

	/**
	 * Switches the context overrides between host and plugin. It is set true at the start of
	 * initUnityPlayer and cleared in onServiceDisconnected.
	 */
	private boolean mIsPluginInited;

	/**
	 * Created lazily by getAssets on first plugin use and then reused.
	 */
	private AssetManager mAssetManager;

	/**
	 * Cached ResourcesWrapper, built once by getResources after plugin init.
	 */
	private Resources mResources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"onCreate");
		// Window features must be requested before any content is set, so this comes first.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		// The mask equals the flags, so only these four bits change: keep screen on, fullscreen,
		// show over the lock screen and turn the screen on.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		registerQuitReceiver();

		mPackageName = getIntent().getStringExtra(Constants.KEY_PACKAGE);

		boolean isDebug = getIntent().getBooleanExtra(Constants.KEY_DEBUG, false);

		Log.i(TAG, "mPackageName:"+mPackageName+",isDebug"+isDebug);

		// The CREATE broadcast is skipped in debug mode, although DESTROY in onDestroy is always
		// sent.
		if(!isDebug) {
			onSendBroadcast(ActivityState.CREATE);
		}

		if (PluginManager.getInstance().isConnected()) {
			Log.i(TAG,"initUnityPlayer 1");
			initUnityPlayer();
		} else {
			Log.i(TAG,"PluginManager init");
			// Registers this activity as a listener before starting the manager;
			// onServiceConnected then builds the player.
			PluginManager.getInstance().addServiceConnection(this);
			PluginManager.getInstance().init(this);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG,"onRestart");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG,"onNewIntent");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG,"onStart");
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG,"onStop");
	}

	@Override
	protected void onDestroy () {
		Log.i(TAG, "onDestroy");
		// The wrapper is null when the player was never built, for example while still waiting for
		// the service.
		if (mPlayerWrapper != null) {
			mPlayerWrapper.quit();
		}
		unregisterQuitReceiver();
		// Removed here so later connection callbacks do not reach a destroyed activity.
		PluginManager.getInstance().removeServiceConnection(this);
		onSendBroadcast(ActivityState.DESTROY);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i(TAG,"onPause");
		super.onPause();
		if (mPlayerWrapper != null) {
			mPlayerWrapper.pause();
		}

		// A pause while not finishing means another activity came to the front. The foreground
		// lookup runs before the PAUSE broadcast inside the try, so a lookup failure is only
		// logged and also skips the broadcast.
		if (!isFinishing()) {
			Log.i(TAG, "Player is paused by other activities, restarting");
			try {

				Log.i(TAG, "top package is:"+getProcess());
				onSendBroadcast(ActivityState.PAUSE);
			} catch (Throwable e) {
				Log.i(TAG, "Exception on restarting..", e);
			}
		}

	}

	/**
	 * Chooses the lookup by API level: usage stats from Lollipop on, running tasks before it.
	 */
	private String getProcess() throws Exception{

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			return getProcessNew();
		}else{
			return getProcessOld();
		}


	}

	/**
	 * Queries usage over the last 10 seconds and keys entries by last-used time in a TreeMap, so
	 * lastKey is the most recent. With entries used at 1000 and 1500, the package of the 1500
	 * entry is returned; equal times overwrite each other. Returns null when nothing was recorded.
	 */
	private String getProcessNew() throws Exception {
		String result =null;

		UsageStatsManager usm = (UsageStatsManager)this.getSystemService(Context.USAGE_STATS_SERVICE);
		long time = System.currentTimeMillis();
		List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 10 * 1000, time);
		if(appList!=null){
			SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
			for (UsageStats usageStats : appList) {
				mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
			}
			if(mySortedMap!=null && !mySortedMap.isEmpty()){
				result =  mySortedMap.get(mySortedMap.lastKey()).getPackageName();
			}
		}

		return result;
	}

	/**
	 * Returns the class name of the top activity of the most recent task, not a package name.
	 */
	private String getProcessOld() throws Exception {
		String result =null;
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager
				.getRunningTasks(1);
		if(runningTaskInfo!=null){
			ActivityManager.RunningTaskInfo objActivity = runningTaskInfo.get(0);
			 ComponentName objRunningActivity = objActivity.topActivity;
			result =objRunningActivity.getClassName();
		}

		return result;
	}

	private void finishMonoActivity() {
		Intent i = new Intent("com.samsung.intent.action.HMT_FINISH_MONO_ACTIVITY" );
		sendBroadcast(i);
	}

	@Override
	protected void onResume() {
		Log.i(TAG,"onResume");
		super.onResume();
		if (mPlayerWrapper != null) {
			mPlayerWrapper.resume();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG,"onConfigurationChanged:"+newConfig);
		super.onConfigurationChanged(newConfig);
		if (mPlayerWrapper != null) {
			mPlayerWrapper.configurationChanged(newConfig);
		}
	}

	@Override public void onWindowFocusChanged (boolean hasFocus) {
		Log.i(TAG,"onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		if (mPlayerWrapper != null) {
			mPlayerWrapper.windowFocusChanged(hasFocus);
		}
	}

	/**
	 * On the quit action it finishes the activity and then kills its own process, so onDestroy may
	 * not run.
	 */
	private BroadcastReceiver quitBroadcastReceiver =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i(TAG, "onReceive quitBroadcastReceiver");
					if (context != null) {
						Log.i(TAG, "quitBroadcastReceiver package "+context.getPackageName());
					}
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			};

	/**
	 * Registration errors are only logged; unregisterQuitReceiver likewise swallows the error if
	 * the receiver was never registered.
	 */
	private void registerQuitReceiver() {
		IntentFilter filter = new IntentFilter(Constants.ACTION_QUIT_CURRENT_PLAYER);
		try {
			registerReceiver(quitBroadcastReceiver, filter);
		} catch (Exception e) {
			Log.e(TAG, " registerQuitReceiver");
		}
	}

	private void unregisterQuitReceiver() {
		try {
			unregisterReceiver(quitBroadcastReceiver);
		} catch (Exception e) {
			Log.e(TAG, " unregisterReceiver");
		}
	}

	/**
	 * After plugin init, the source paths and native library directory on the info from super are
	 * pointed at the plugin's APK and library folder; before init the info is returned unchanged.
	 */
	@Override
	public ApplicationInfo getApplicationInfo() {
		ApplicationInfo info = super.getApplicationInfo();

		if (!mIsPluginInited) {
			Log.d(TAG, "super.getApplicationInfo()");
		} else {
			info.publicSourceDir = info.sourceDir = PluginDirHelper.getPluginApkFile(getBaseContext(), mPackageName);
			info.nativeLibraryDir = PluginDirHelper.getPluginNativeLibraryDir(getBaseContext(), mPackageName);
			//noinspection ConstantConditions
			Log.d(TAG, "super.getApplicationInfo() fix  info.publicSourceDir :"+info.publicSourceDir+"info.nativeLibraryDir"+info.nativeLibraryDir);
		}
		//noinspection ConstantConditions
		return info;
	}

	/**
	 * Uses the host loader before init and the plugin's loader after it; if fetching the plugin
	 * loader throws, null is returned.
	 */
	@Override
	public ClassLoader getClassLoader() {

		ClassLoader classLoader = null;
		if (!mIsPluginInited) {
			Log.d(TAG, "super.getClassLoader() :"+super.getClassLoader());
			classLoader = super.getClassLoader();
		} else {
			try {
				classLoader = PluginProcessManager.getPluginClassLoader(mPackageName);
				Log.d(TAG, "getClassLoader :"+classLoader);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "getClassLoader "+e);
			}
		}
		return classLoader;
	}

	/**
	 * Adds the plugin APK to the manager through the reflective addAssetPath method; if that
	 * fails, the error is logged and the manager is left without the plugin path.
	 */
	private void addAssetPath(AssetManager assetManager) {
		String apkPath = PluginDirHelper.getPluginApkFile(this, mPackageName);
		Log.d(TAG, "getResources  mAssetManager addAssetPath:"+apkPath);
		Method method;
		try {
			method = assetManager.getClass().getMethod("addAssetPath",
					String.class);
			method.invoke(assetManager, apkPath);
		} catch (Exception e) {
			Log.e(TAG, "getResources  mAssetManager addAssetPath"+e);
			e.printStackTrace();
		}
	}

	/**
	 * After init, returns a cached AssetManager created by reflection and filled with the plugin
	 * APK path; if creation throws, it falls back to the host assets.
	 */
	@Override
	public AssetManager getAssets() {
		if (mIsPluginInited) {
			Log.i(TAG, "getAssets, packageName="+mPackageName);
			if (null != mAssetManager) {
				Log.d(TAG, "getResources  mAssetManager");
				return mAssetManager;
			} else {
				try {
					mAssetManager = AssetManager.class.newInstance();
					addAssetPath(mAssetManager);
					Log.d(TAG, "getResources  mAssetManager newInstance");
					return mAssetManager;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(TAG, "getAssets");
		return super.getAssets();
	}

	/**
	 * After init, returns a cached ResourcesWrapper combining the plugin assets, the host
	 * resources, the host package name and the plugin package name; before init, the host
	 * resources.
	 */
	@Override
	public Resources getResources() {
		Resources original = super.getResources();

		if (!mIsPluginInited) {
			Log.d(TAG, "getResources original");
		} else {
			if (mResources != null) {
				Log.d(TAG, "getResources mResources");
			} else {
				Log.d(TAG, "getResources new ResourcesWrapper");
				mResources = new ResourcesWrapper(getAssets(), original, getApplicationContext().getPackageName(), mPackageName);
			}
			original = mResources;
		}
		return original;
	}

	/**
	 * The flag is set before loading so the overrides already serve plugin code and resources
	 * while the player constructor runs. The APK is preloaded, the player class is loaded by name
	 * through the plugin loader, and it is constructed with this activity.
	 */
	private void initUnityPlayer() {
		mIsPluginInited = true;
		mPlayerWrapper = new UnityPlayerWrapper(this);

		// Create content
		try {
			PluginProcessManager.preLoadApk(this, PluginManager.getInstance().getPackageInfo(mPackageName, 0));
			Class<?> playerCls = PluginProcessManager.getPluginClassLoader(mPackageName).loadClass("com.unity3d.player.UnityPlayer");
			mUnityPlayer = (View) MethodUtils.invokeConstructor(playerCls, this);
			if(mUnityPlayer == null){
				Log.i(TAG, "finish mUnityPlayer null");
				finish();
			}
			mPlayerWrapper.setPlayerView(mUnityPlayer);
			mPlayerWrapper.requestFocus();
		}catch (Exception e) {
			Log.i(TAG, "Error on initing UnityPlayer", e);
			// On any load failure a named plugin package is deleted and a toast is shown on the UI
			// thread; the activity finishes in every failure case.
			if(!TextUtils.isEmpty(mPackageName)){
				try {
					Log.i(TAG, "删除初始化失败的包", e);
					PluginManager.getInstance().deletePackage(mPackageName, 0);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplication(), "资源包错误,请重新安装", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			finish();
			return;
		}

		// The wrapper, not the raw player view, becomes the content, and resume starts it.
		setContentView(mPlayerWrapper);
		mPlayerWrapper.resume();

		Log.d(TAG, "initUnityPlayer resume");
	}

	/**
	 * Needs both the init flag and a live manager connection, unlike the asset and resource
	 * overrides, which check only the flag.
	 */
	@Override
	public String getPackageCodePath() {
		String filePath;
		if (mIsPluginInited && PluginManager.getInstance().isConnected()) {
			filePath = PluginDirHelper.getPluginApkFile(this, mPackageName);
			Log.d(TAG, "getPackageCodePath getPluginApkFile"+filePath);
		} else {
			Log.d(TAG, "super.getPackageCodePath");
			filePath = super.getPackageCodePath();
		}
		//noinspection ConstantConditions
		return filePath;
	}

	@Override
	public Context getApplicationContext() {
		Context context;
		if (mIsPluginInited && PluginManager.getInstance().isConnected()) {
			Log.d(TAG, "getApplicationContext ApplicationWrapper");
			// A new wrapper is built on every call; its assets and resources delegate back to this
			// activity's plugin-aware overrides.
			context = new ApplicationWrapper(getApplication(), this) {
				@Override
				public AssetManager getAssets() {
					return ClassroomPlayerActivity.this.getAssets();
				}

				@Override
				public Resources getResources() {
					return ClassroomPlayerActivity.this.getResources();
				}
			};
		} else {
			Log.d(TAG, "super.getApplicationContext");
			context = super.getApplicationContext();
		}
		//noinspection ConstantConditions
		return context;
	}

	/**
	 * Only ACTION_MULTIPLE events go straight to the wrapper; others take normal dispatch and
	 * reach onKeyDown or onKeyUp below.
	 */
	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		Log.i(TAG,"dispatchKeyEvent:"+event.getKeyCode());
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE && mPlayerWrapper != null) {
			return mPlayerWrapper.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG,"onKeyUp:"+keyCode);
		return mPlayerWrapper != null ? mPlayerWrapper.injectEvent(event) : super.onKeyUp(keyCode, event);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG,"onKeyDown:"+keyCode);
		return mPlayerWrapper != null ? mPlayerWrapper.injectEvent(event) : super.onKeyDown(keyCode, event);
	}

	/**
	 * Touch and generic motion events go to the wrapper once it exists, otherwise to default
	 * handling.
	 */
	@Override public boolean onTouchEvent(MotionEvent event) {
		return mPlayerWrapper != null ? mPlayerWrapper.injectEvent(event) : super.onTouchEvent(event);
	}

	@Override public boolean onGenericMotionEvent(MotionEvent event) {
		return mPlayerWrapper != null ? mPlayerWrapper.injectEvent(event) : super.onGenericMotionEvent(event);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "Service Connected");
		// initUnityPlayer sets the content view, so it is run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG,"initUnityPlayer 2 ");
				initUnityPlayer();
			}
		});

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i(TAG, "onServiceDisconnected  ");
		// Clearing the flag returns the overrides to host values, but the cached mAssetManager and
		// mResources are kept for a later init.
		mIsPluginInited = false;
	}



	/**
	 * Sends the play action with the plugin package and the state key, so listeners can tell which
	 * package changed state.
	 */
	private void onSendBroadcast(ActivityState state) {
		Intent i = new Intent(Constants.ACTION_PLAY);
		i.putExtra(Constants.KEY_PACKAGE, mPackageName);
		i.putExtra(Constants.KEY_STATE, state.getKey());
		Log.i(TAG, "state"+state.getKey()+"package :"+mPackageName);
		sendBroadcast(i);
	}

}
