/*
 * Base class for the Robolectric tests. startProcess clears the singletons that a real new process
 * would start without. bindService creates VrClassroomService, registers its binder for the app's
 * own bindService calls and waits for the ready broadcast; installPlugin and playPlugin build on
 * it to reach the player screen. The other helpers read started activities and sent broadcasts
 * from the shadow application and drive the main looper, so each test binds before calling the
 * service and idles after calls that post work.
 */
package com.nd.vr.gearplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.dralerio.droidplugin.extra.VRResourceExtraInfoManager;
import com.dralerio.droidplugin.pm.PluginManager;
import com.nd.vr.gearplayer.classroom.ClassroomPlayerFixActivity;
import com.nd.vr.gearplayer.classroom.LoaderActivity;
import com.nd.vr.gearplayer.classroom.PlayerCache;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vr.gearplayer.sdk.MediaFileManager;
import com.nd.vr.gearplayer.sdk.VrClassroomService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part in the tests: each test is a fresh start of the app's process, a client
 * binds VrClassroomService as other apps do, and the main looper runs what the app posted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Package name of the test plug-in, against which the tests check installed and played
     * packages.
     */
    protected static final String PLUGIN = "com.nd.vredu_science_solarsystem";
    /** The VR app APK that the build makes from src/test/plugin. */
    protected static final String PLUGIN_APK = new File("target/test-plugins/solarsystem.apk").getAbsolutePath();
    /**
     * The subclasses read the package extra of this broadcast after an install.
     */
    protected static final String ACTION_INSTALL_RESULT = "com.nd.vr.gearplayer.ACTION_INSTALL_RESULT";

    protected Application app;
    /**
     * Both stay null until bindService runs, and playPlugin and installPlugin need them set.
     */
    protected ServiceController<VrClassroomService> controller;
    protected IVrClassroomService service;

    @Before
    public void startProcess() {
        // Robolectric keeps static fields from test to test; a new process starts without them.
        app = RuntimeEnvironment.getApplication();
        // The PluginManager singleton outlives each test, so its context is cleared and its
        // service connections are emptied.
        ReflectionHelpers.setField(PluginManager.getInstance(), "mContext", null);
        ((List<?>) ReflectionHelpers.getField(PluginManager.getInstance(), "mServiceConnections")).clear();
        // Resetting the MediaFileManager singleton and its cached sdcard folder makes the next
        // getInstance build a fresh one for this test's app.
        ReflectionHelpers.setStaticField(MediaFileManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MediaFileManager.class, "sSdcardBaseDir", null);
        // PlayerScreensTest also calls this method in the middle of a test, to act as the player's
        // own process where nothing is connected yet.
        PlayerCache.getInstance().clear();
        VRResourceExtraInfoManager.onDestory();
    }

    /** Binds the service and waits for its ACTION_SERVICE_READY. */
    protected IVrClassroomService bindService() {
        Intent intent = new Intent("android.intent.action.VR_SERVICE").setPackage(app.getPackageName());
        // create runs the service's onCreate; onBind is called directly because the test, not the
        // system, hands out the binder.
        controller = Robolectric.buildService(VrClassroomService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        // so that bindService from the app's own screens gets this binder too
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VrClassroomService.class), binder);
        service = IVrClassroomService.Stub.asInterface(binder);
        // If ACTION_SERVICE_READY never appears, runUntil fails the test after its rounds.
        runUntil(() -> !broadcasts("com.nd.vr.gearplayer.ACTION_SERVICE_READY").isEmpty());
        return service;
    }

    protected void installPlugin() throws Exception {
        service.install(PLUGIN_APK);
        // Lets the main looper run what the install posted before the caller checks the result.
        idle();
    }

    /** play(PLUGIN) through LoaderActivity to the player screen. */
    protected ClassroomPlayerFixActivity playPlugin() throws Exception {
        bindService();
        installPlugin();
        service.play(PLUGIN, null);
        idle();
        // LoaderActivity is only created, which is enough here for it to start the player screen
        // that the next line expects.
        Robolectric.buildActivity(LoaderActivity.class, nextStarted(LoaderActivity.class)).create();
        // setup drives the screen through create, start and resume, so the returned player is
        // fully shown.
        return Robolectric.buildActivity(ClassroomPlayerFixActivity.class, nextStarted(ClassroomPlayerFixActivity.class))
                .setup().get();
    }

    protected Intent nextStarted(Class<? extends Activity> screen) {
        // Each call takes one recorded start, so tests call this once for each screen they expect,
        // in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        // The shadow keeps the broadcasts in send order, so the last match is the newest.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    protected Intent lastBroadcast(String action) {
        List<Intent> sent = broadcasts(action);
        // Fails with the action name as its message when nothing with that action was sent.
        assertTrue(action, !sent.isEmpty());
        return sent.get(sent.size() - 1);
    }

    protected static void idle() {
        // Runs only what is already due on the main looper; delayed tasks stay queued until
        // idleFor moves the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the looper clock forward by millis and runs whatever falls due, which is how tests
        // reach delayed restarts and watches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, and lets background tasks run, until done. */
    protected static void runUntil(BooleanSupplier done) {
        // Runs at most 300 rounds of 100 ms looper time, about 30 s in all, plus a 10 ms real
        // sleep in each round so that background threads can make progress.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idleFor(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more, so one that never became true fails the test.
        assertTrue(done.getAsBoolean());
    }
}
