/*
 * Hosts a UnityPlayer full screen and forwards lifecycle, focus, configuration, touch and key
 * events to it, except BACK. On create it registers a receiver for the quit action, which finishes
 * the activity and kills the process. Unless the launch intent's debug extra is true, it also
 * broadcasts the play action with the launching package and the create state. On destroy it
 * unregisters the receiver and broadcasts destroy in every mode before quitting the player.
 * mUnityPlayer is built only at the end of onCreate, so every later callback relies on that having
 * run.
 */
package com.nd.vrplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * unity播放器入口
 * 
 */
public class UnityPlayerNativeActivity extends Activity
{
	private static final String PLAY_CONTEXT = "PLAY_CONTEXT";
	private static final String TAG = UnityPlayerNativeActivity.class.getSimpleName();
	protected UnityPlayer mUnityPlayer;
	
	/**
	 * 当前播放的包名
	 */
	private String mPackageName;

	private BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive quitBroadcastReceiver");
			// finish() only requests the close, and the process is killed right after it.
			finish();
			Process.killProcess(Process.myPid());
		}
	};

	/**
	 * 监听quit播放器
	 */
	private void registerQuitReceiver() {
		IntentFilter filter = new IntentFilter(Constants.ACTION_QUIT_CURRENT_PLAYER);
		try {
			// A failure is only logged, so the activity keeps running without quit handling.
			registerReceiver(quitBroadcastReceiver, filter);
		} catch (Exception e) {
			Log.e(TAG, "registerQuitReceiver error");
		}
	}

	/**
	 * 取消监听quit播放器
	 */
	private void unregisterQuitReceiver() {
		try {
			// Exceptions are swallowed, for example when registration failed earlier and the
			// receiver was never registered.
			unregisterReceiver(quitBroadcastReceiver);
		} catch (Exception e) {

		}
	}


@Override protected void onCreate (Bundle savedInstanceState)
	{
		// The window feature must be requested before any content is set, so this runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		getWindow().takeSurface(null);
		getWindow().setFormat(PixelFormat.RGBX_8888);
		// Mask and value are the same, so exactly these four flags are switched on: keep the
		// screen on, full screen, show over the lock screen and turn the screen on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				 WindowManager.LayoutParams.FLAG_FULLSCREEN |
				 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				 WindowManager.LayoutParams.FLAG_FULLSCREEN |
				 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// 注册退出广播
		registerQuitReceiver();

		// A missing debug extra counts as false, so an ordinary launch sends the create broadcast.
		boolean isDebug = getIntent().getBooleanExtra(Constants.KEY_DEBUG, false);
		// 获得包名
		mPackageName = getIntent().getStringExtra(Constants.KEY_PACKAGE);
		Log.i(TAG, "isDebug" + isDebug);
		// 如果不是Debug状态
		if (!isDebug) {
			// 发送开始播放的广播
			onSendBroadcast(ActivityState.CREATE);
			Log.i(TAG, "onCreate package :" + mPackageName);
		}
    
		mUnityPlayer = new UnityPlayer(this);
      setContentView(mUnityPlayer);
      mUnityPlayer.requestFocus();
	}
 
	// Quit Unity
	@Override protected void onDestroy ()
	{
		unregisterQuitReceiver();
		// Sent even in debug mode; if no package extra was given, mPackageName is null and the
		// broadcast carries a null package.
		onSendBroadcast(ActivityState.DESTROY);
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
	}

	// Swallow BACK; pass other key events straight to UnityPlayer
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		// Returning true consumes BACK, so the Activity's default back handling is skipped and
		// Unity never sees the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			result = true;
			Log.i(TAG, "onKeyDown KEYCODE_BACK");
		}else{
			Log.i(TAG, "onKeyDown mUnityPlayer injectEvent");
			result = mUnityPlayer.injectEvent(event);
		}
        return result;
    }
	
	// Swallow BACK; pass other key events straight to UnityPlayer
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		boolean result = false;
		// Mirrors onKeyDown, so neither the down nor the up event of BACK reaches Unity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			result = true;
			Log.i(TAG, "onKeyUp KEYCODE_BACK");
		}else{
			Log.i(TAG, "onKeyUp mUnityPlayer injectEvent");
			result = mUnityPlayer.injectEvent(event);
		}
        return result;
    }
	
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	/*API12*/ @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	@Override 
    public boolean dispatchKeyEvent(KeyEvent event) { 
           return super.dispatchKeyEvent(event); 
    } 
	
	/**
	 * 发送播放时广播
	 * 
	 *@param state
	 */
	private void onSendBroadcast(ActivityState state) {
		// For DESTROY, the intent carries mPackageName under "package" and "destroy" under
		// "state".
		Intent intent = new Intent(Constants.ACTION_PLAY);
		intent.putExtra(Constants.KEY_PACKAGE, mPackageName);
		intent.putExtra(Constants.KEY_STATE, state.getKey());
		Log.i(TAG, "state" + state.getKey() + "package :" + mPackageName);
		sendBroadcast(intent);
	}
	
	/**
	 * Caches the PLAY_CONTEXT extra once a non-empty value has been read.
	 */
	private String playResContext = null;
	
	/**
	 * Never returns null: a non-empty cached value is returned directly, and otherwise the launch
	 * intent is checked again on each call.
	 */
	public String getPlayResContext() {
		 Log.i("@@@", "playResContext:" + this.playResContext);

		 if (!TextUtils.isEmpty(playResContext))
			 return this.playResContext;
		
		Intent intent = getIntent();
		if (intent.hasExtra(PLAY_CONTEXT)) {
			this.playResContext = intent.getStringExtra(PLAY_CONTEXT);
			if (!TextUtils.isEmpty(this.playResContext))
				return this.playResContext;
		}
		// Reached when PLAY_CONTEXT is absent or empty; for example, with no such extra the field
		// stays null and every call returns an empty string.
		return "";
	}
	
}
