/*
 * Acts as a launcher trampoline. It reads the package name, the plugin PackageInfo and the debug
 * flag from the intent, stores the PackageInfo in PlayerCache, starts ClassroomPlayerFixActivity
 * with the name and flag, and finishes. Unless debugging, a CREATE state is broadcast first. The
 * quit receiver is registered in onCreate and removed in init before the player starts, so it is
 * active only briefly.
 */
package com.nd.vr.gearplayer.classroom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.dralerio.helper.Log;
import com.nd.vr.gearplayer.Constants;

public class LoaderActivity extends Activity {
    public static final String TAG = LoaderActivity.class.getSimpleName();
    private String mPackageName;
    /**
     * Passed on to the player, where it also suppresses the player's own CREATE broadcast.
     */
    private boolean isDebug;
    private PackageInfo mPackageInfo;

    private BroadcastReceiver mQuitBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive quitBroadcastReceiver");
            if (null != context) {
                Log.i(TAG, "quitBroadcastReceiver package " + context.getPackageName());
            }
            // Killing the process right after finish also ends any player activity running in it.
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        registerQuitReceiver();
        mPackageName = getIntent().getStringExtra(Constants.KEY_PACKAGE);
        android.util.Log.d("TEST", mPackageName + ",onCreate");
        // Arrives as a parcelable extra. A missing extra leaves it null, and the player's context
        // methods then fall back to the host's values.
        mPackageInfo = getIntent().getParcelableExtra(Constants.KEY_PACKAGE_INFO);
        isDebug = getIntent().getBooleanExtra(Constants.KEY_DEBUG, false);

        Log.i(TAG, "mPackageName:" + mPackageName + ",isDebug" + isDebug + ",packageInfo:" + mPackageInfo);
        if (!isDebug) {
            onSendBroadcast(ActivityState.CREATE);
        }
        init();
    }

    private void registerQuitReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_QUIT_CURRENT_PLAYER);
        try {
            registerReceiver(mQuitBroadcastReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, " registerQuitReceiver");
        }
    }

    private void unregisterQuitReceiver() {
        try {
            unregisterReceiver(mQuitBroadcastReceiver);
        } catch (Exception e) {
            Log.e(TAG, " unregisterReceiver");
        }
    }

    private void onSendBroadcast(ActivityState state) {
        Intent intent = new Intent(Constants.ACTION_PLAY);
        intent.putExtra(Constants.KEY_PACKAGE, mPackageName);
        intent.putExtra(Constants.KEY_STATE, state.getKey());
        Log.i(TAG, "state" + state.getKey() + "package :" + mPackageName);
        sendBroadcast(intent);
    }

    private void init() {
        // Removed before handing over, so this activity no longer reacts to quit broadcasts; the
        // later call in onDestroy then fails quietly inside its catch.
        unregisterQuitReceiver();
        // Must happen before startActivity, because the player's context methods read this cache.
        PlayerCache.getInstance().setPackageInfo(mPackageInfo);
        Intent intent = new Intent(getApplicationContext(), ClassroomPlayerFixActivity.class);
        intent.putExtra(Constants.KEY_PACKAGE, mPackageName);
        intent.putExtra(Constants.KEY_DEBUG, isDebug);
        startActivity(intent);

        Log.i(TAG, "start PlayerActivity,package :" + mPackageName + ",isDebug" + isDebug);
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        unregisterQuitReceiver();
        mPackageInfo = null;
        mPackageName = null;

        super.onDestroy();
    }
}
