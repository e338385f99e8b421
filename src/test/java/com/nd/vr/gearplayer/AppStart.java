package com.nd.vr.gearplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.nd.vr.gearplayer.cls.R;
import com.nd.vr.gearplayer.dev.MainActivity;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vr.gearplayer.sdk.VrClassroomService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its Android host, Robolectric (not a test: the default test run leaves it out).
 * Robolectric creates PlayerApplication from the manifest; a client binds VrClassroomService by its
 * action as another app would, waits for ACTION_SERVICE_READY, calls launchTraceView with the
 * folder given as -DrootDir, opens the MainActivity that the service started and prints what its
 * two pages list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private IVrClassroomService mService;
    private boolean mReady;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.intent.action.VR_SERVICE").setPackage(app.getPackageName());
        // The host's part: it creates the service and hands its binder to each client that binds it.
        IBinder binder = Robolectric.buildService(VrClassroomService.class, bind).create().get().onBind(bind);
        ComponentName component = new ComponentName(app, VrClassroomService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);

        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReady = true;
            }
        }, new IntentFilter("com.nd.vr.gearplayer.ACTION_SERVICE_READY"));
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IVrClassroomService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        HostTest.runUntil(() -> mReady && mService != null);

        mService.launchTraceView(System.getProperty("rootDir"));
        Intent started = shadowOf(app).getNextStartedActivity();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        ViewPager pager = screen.findViewById(R.id.pager);
        PagerAdapter pages = pager.getAdapter();
        for (int position = 0; position < pages.getCount(); position++) {
            ListAdapter rows = ((ListFragment) pages.instantiateItem(pager, position)).getListAdapter();
            System.out.println(pages.getPageTitle(position) + " (" + rows.getCount() + ")");
            for (int row = 0; row < rows.getCount(); row++) {
                System.out.println("  " + rows.getItem(row));
            }
        }
    }
}
