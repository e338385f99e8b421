/*
 * Hosts a two-page pager listing installed plugins and pending APKs, and binds to the VR classroom
 * service so that a "LAUNCH" broadcast can start playback. onCreate registers the receiver and
 * inflates the layout, then calls init either at once, if PluginManager is already connected, or
 * from the connection callback after starting PluginManager. init moves to the UI thread, attaches
 * the adapter and binds the service, whose proxy lands in mService for the receiver to use.
 */
package com.nd.vr.gearplayer.dev;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.dralerio.droidplugin.pm.PluginManager;
import com.nd.vr.gearplayer.cls.R;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;

public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";
    public static final String ACTION_PLUGIN_DEBUG = "android.intent.action.PLUGIN_DEBUG";

    /**
     * Assigned only by the bind callback in init, so it stays null until that service connection
     * completes.
     */
    IVrClassroomService mService;
    private ServiceConnection mConnection;

    private FragmentStatePagerAdapter mFragmentStatePagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

        @Override
        public Fragment getItem(int position) {
            // Page 0 is the installed list; every other position, which given getCount is only 1,
            // is the APK page, whose root directory comes from the launching intent's "rootDir"
            // extra and is null when that extra is absent.
            if (position == 0) {
                return new InstalledFragment();
            } else {
                ApkFragment fragment = new ApkFragment();
                fragment.setRootDir(getIntent().getStringExtra("rootDir"));
                return fragment;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles read "Installed" for page 0 and "To install" for page 1.
            return position == 0 ? "已安装" : "待安装";
        }

        @Override
        public int getCount() {
            return 2;
        }
    };
    private ViewPager mViewPager;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "Received:" + intent);
            try {
                // Any broadcast matching the filter plays one fixed package with an empty Bundle,
                // once the service is bound; a RemoteException from the remote call is only logged.
                if (mService != null) {
                    mService.play("com.nd.vredu_science_solarsystem", new Bundle());
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error", e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("LAUNCH");
        try {
            // Registration failures are swallowed, so the activity still opens without the LAUNCH
            // hook.
            registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            // ignored.
        }
        setContentView(R.layout.main);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // init runs only after PluginManager reports a connection, either here or in the callback
        // registered below, which is added before init(this) starts the connection.
        if (PluginManager.getInstance().isConnected()) {
            init();
        } else {
            PluginManager.getInstance().addServiceConnection(new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    init();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            });
            PluginManager.getInstance().init(this);
        }
    }

    private void init() {
        // Wrapped in runOnUiThread because init is also reached from the PluginManager connection
        // callback, and the adapter must be attached on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewPager.setAdapter(mFragmentStatePagerAdapter);
                Intent intent = new Intent("android.intent.action.VR_SERVICE");
                // The explicit class name targets the service inside this same package, and
                // binding through the application context ties the binding to the app rather than
                // to this activity, so onDestroy releases it.
                intent.setClassName(getPackageName(), "com.nd.vr.gearplayer.sdk.VrClassroomService");
                mConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        mService = IVrClassroomService.Stub.asInterface(service);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                };
                getApplicationContext().bindService(intent, mConnection, BIND_AUTO_CREATE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // ignored.
        }
        if (mConnection != null) {
            getApplicationContext().unbindService(mConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
