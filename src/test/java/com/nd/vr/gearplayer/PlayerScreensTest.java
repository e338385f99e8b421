/*
 * Tests the player screens from start to finish. playPlugin reaches ClassroomPlayerFixActivity,
 * whose content view holds a UnityPlayerWrapper with the plug-in's UnityPlayer inside. The cases
 * check the plug-in class loader, the Application and Resources wrappers, lifecycle and input
 * passed on to Unity, VR media played in UnityPlayerNativeActivity, exit, the deprecated
 * ClassroomPlayerActivity and a wrapper with no player. Unity calls are read back from log lines
 * under the UnityPlayer tag, so checks look for messages such as resume or injectEvent key 29.
 */
package com.nd.vr.gearplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dralerio.droidplugin.core.PluginClassLoader;
import com.dralerio.droidplugin.core.PluginProcessManager;
import com.dralerio.droidplugin.pm.PluginManager;
import com.nd.vr.gearplayer.classroom.ApplicationWrapper;
import com.nd.vr.gearplayer.classroom.ClassroomPlayerActivity;
import com.nd.vr.gearplayer.classroom.ClassroomPlayerFixActivity;
import com.nd.vr.gearplayer.classroom.ResourcesWrapper;
import com.nd.vr.gearplayer.classroom.UnityPlayerWrapper;
import com.nd.vrplayer.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class PlayerScreensTest extends HostTest {

    @Test
    public void playingAVrAppShowsItsUnityPlayerAndPassesLifecycleAndInput() throws Exception {
        ClassroomPlayerFixActivity player = playPlugin();
        assertTrue(PluginProcessManager.getPluginClassLoader(PLUGIN) instanceof PluginClassLoader);
        assertEquals(UnityPlayer.class.getName(), playerView(player).getClass().getName());
        // Setting the player screen up sends a create state for the plug-in.
        assertEquals("create", lastBroadcast("com.nd.vr.action.PLAY_PACKAGE").getStringExtra("state"));

        player.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        player.onWindowFocusChanged(true);
        // Key 29 is KEYCODE_A; the log shows that the key and the focus change reached Unity after
        // created and resume.
        assertTrue(unityCalls().containsAll(List.of("created", "resume", "injectEvent key 29", "windowFocusChanged true")));
    }

    @Test
    public void aLoadedPluginAnswersThroughTheWrappers() throws Exception {
        ClassroomPlayerFixActivity player = playPlugin();
        assertTrue(player.getApplicationContext() instanceof ApplicationWrapper);
        assertTrue(player.getResources() instanceof ResourcesWrapper);
        // a lookup under the host's package name finds the plug-in's resource
        int appName = player.getResources().getIdentifier("app_name", "string", app.getPackageName());
        assertEquals("Solar System", player.getApplicationContext().getResources().getString(appName));
        // The qualified host:string/app_name form resolves to the same id.
        assertEquals(appName, player.getResources().getIdentifier(app.getPackageName() + ":string/app_name", null, null));
    }

    @Test
    public void playerScreenPausesAndDestroysTheUnityPlayer() throws Exception {
        playPlugin();
        // A second player screen for the same package is built so that its whole lifecycle can be
        // driven.
        ActivityController<ClassroomPlayerFixActivity> screen = Robolectric.buildActivity(ClassroomPlayerFixActivity.class,
                new Intent().putExtra("package", PLUGIN)).setup();
        // The receiver is read before destroy so the test can check that exactly this one is
        // unregistered.
        BroadcastReceiver quit = ReflectionHelpers.getField(screen.get(), "mQuitBroadcastReceiver");
        screen.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver == quit));
        // pause and destroy reach Unity as pause and quit, and the last two PLAY_PACKAGE states
        // are pause, then destroy.
        assertTrue(unityCalls().containsAll(List.of("pause", "quit")));
        List<Intent> states = broadcasts("com.nd.vr.action.PLAY_PACKAGE");
        assertEquals("pause", states.get(states.size() - 2).getStringExtra("state"));
        assertEquals("destroy", states.get(states.size() - 1).getStringExtra("state"));
    }

    @Test
    public void playingVrMediaOpensTheUnityScreenWithTheBundleAndSwallowsBack() throws Exception {
        bindService();
        Bundle data = new Bundle();
        data.putInt("mediaType", 2);
        data.putString("PLAY_CONTEXT", "lesson-3");
        // With mediaType 2 the play opens UnityPlayerNativeActivity instead of LoaderActivity, and
        // PLAY_CONTEXT comes back through getPlayResContext.
        service.play("solar.mp4", data);
        idle();
        Intent intent = nextStarted(UnityPlayerNativeActivity.class);
        assertEquals("solar.mp4", intent.getStringExtra("package"));
        UnityPlayerNativeActivity player = Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup().get();
        assertEquals("lesson-3", player.getPlayResContext());

        // Back down and Back up both return true, and key 4 never reaches Unity, while KEYCODE_A
        // (29) does.
        assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(player.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(unityCalls().contains("injectEvent key 4"));
        player.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(unityCalls().containsAll(List.of("resume", "injectEvent key 29")));
    }

    @Test
    public void exitQuitsThePlayerScreen() throws Exception {
        ClassroomPlayerFixActivity player = playPlugin();
        service.exit(PLUGIN);
        idle();
        // exit finishes the screen and kills the current process, which under Robolectric is the
        // test's own pid.
        assertTrue(player.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deprecatedPlayerConnectsThePluginManagerItself() throws Exception {
        bindService();
        installPlugin();
        // startProcess clears PluginManager, so the activity must connect it again by itself.
        startProcess(); // the player's own process, where the plug-in manager is not connected yet
        ClassroomPlayerActivity player = Robolectric.buildActivity(ClassroomPlayerActivity.class,
                new Intent().putExtra("package", PLUGIN)).setup().get();
        assertTrue(PluginManager.getInstance().isConnected());
        assertEquals(UnityPlayer.class.getName(), playerView(player).getClass().getName());
        // its resources and assets come from the plug-in's APK, through one asset manager
        int appName = player.getResources().getIdentifier("app_name", "string", app.getPackageName());
        assertEquals("Solar System", player.getResources().getString(appName));
        // Resources and the activity share one AssetManager, so asset reads and resource reads see
        // the same APK.
        assertSame(player.getResources().getAssets(), player.getAssets());
    }

    @Test
    public void wrapperWithoutAPlayerOnlyWarns() {
        // The wrapper holds no UnityPlayer, so each of the four calls logs one line under its TAG,
        // and both injectEvent calls return false.
        UnityPlayerWrapper wrapper = new UnityPlayerWrapper(app);
        wrapper.quit();
        wrapper.windowFocusChanged(true);
        assertFalse(wrapper.injectEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        long now = SystemClock.uptimeMillis();
        assertFalse(wrapper.injectEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertEquals(4, ShadowLog.getLogsForTag(UnityPlayerWrapper.TAG).size());
    }

    private static View playerView(android.app.Activity player) {
        ViewGroup content = player.findViewById(android.R.id.content);
        // The wrapper is the first child of the content view, and the Unity view is the wrapper's
        // first child.
        return ((UnityPlayerWrapper) content.getChildAt(0)).getChildAt(0);
    }

    private static List<String> unityCalls() {
        List<String> calls = new ArrayList<>();
        // Each message under the UnityPlayer tag is one recorded call, kept in log order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
