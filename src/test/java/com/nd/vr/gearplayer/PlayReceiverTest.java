/*
 * Tests how the service reacts to the player's PLAY_PACKAGE broadcasts and how it watches the
 * player. playing binds, installs and plays the plug-in, then takes the first LoaderActivity
 * start. playerSays sends a state for a package, and playerProcessRuns makes the activity manager
 * list the :plugin process. The cases cover restarts while no player process runs, restarts on
 * pause and destroy, recording use on create, quitting when nothing is set to play, ignoring other
 * packages, stopping the watch on destroy, and holding back while the headset is not mounted.
 */
package com.nd.vr.gearplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.dralerio.droidplugin.extra.VRResourceExtraInfoManager;
import com.nd.vr.gearplayer.classroom.LoaderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;

/**
 * The service's play broadcast receiver and its headset watch, which keep the player playing.
 */
public class PlayReceiverTest extends HostTest {

    private void playing() throws Exception {
        bindService();
        installPlugin();
        service.play(PLUGIN, null);
        idle();
        // Takes the first start so that later checks see only restarts.
        nextStarted(LoaderActivity.class);
    }

    private void playerSays(String pkg, String state) {
        app.sendBroadcast(new Intent("com.nd.vr.action.PLAY_PACKAGE").putExtra("package", pkg).putExtra("state", state));
        // Delivers the broadcast and runs what the receiver posted.
        idle();
    }

    /** The system lists the player's ":plugin" process as running, under this pid. */
    private void playerProcessRuns(int pid) {
        ActivityManager.RunningAppProcessInfo player = new ActivityManager.RunningAppProcessInfo();
        player.processName = app.getPackageName() + ":plugin";
        player.pid = pid;
        // The shadow ActivityManager now reports only this process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(player));
    }

    private int quits() {
        return broadcasts("com.nd.vr.action.QUIT_CURRENT_PLAYER").size();
    }

    @Test
    public void aPlayerWithoutItsProcessIsRestartedUntilThePlayerRuns() throws Exception {
        playing();
        // No :plugin process is listed yet, so isPlaying is false, and after 2 s the loader is
        // started again.
        assertFalse(service.isPlaying());
        idleFor(2000);
        nextStarted(LoaderActivity.class);

        // Once the process is listed, isPlaying turns true and 4 s of looper time starts nothing
        // more.
        playerProcessRuns(4242);
        assertTrue(service.isPlaying());
        idleFor(4000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pauseOrDestroyOfTheCurrentPackageRestartsIt() throws Exception {
        playing();
        // Each of the two states for the current package starts LoaderActivity again with the
        // plug-in's name.
        for (String state : new String[] {"pause", "destroy"}) {
            playerSays(PLUGIN, state);
            assertEquals(PLUGIN, nextStarted(LoaderActivity.class).getStringExtra("package"));
        }
    }

    @Test
    public void createOfTheCurrentPackageRecordsItsTime() throws Exception {
        playing();
        // The record is deleted first, so the one found afterwards comes from the create
        // broadcast.
        VRResourceExtraInfoManager.deleteResourceUsedLastTime(PLUGIN);
        playerSays(PLUGIN, "create");
        assertTrue(service.getAllPackageExtraInfo().contains(PLUGIN));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void createWhileNoneIsSetExitsThePlayer() throws Exception {
        playing();
        // After exit no package is set, so a create from the player is answered with one
        // QUIT_CURRENT_PLAYER broadcast.
        service.exit(PLUGIN);
        int quitsBefore = quits();
        playerSays(PLUGIN, "create");
        assertEquals(quitsBefore + 1, quits());
    }

    @Test
    public void anotherPackageIsIgnored() throws Exception {
        playing();
        // States from a package other than the current one cause neither a restart nor a quit.
        playerSays("com.nd.other", "pause");
        playerSays("com.nd.other", "create");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, quits());
    }

    @Test
    public void aDestroyedServiceStopsWatchingThePlayer() throws Exception {
        playing();
        // After destroy, a listed player process is not killed within 4 s.
        controller.destroy();
        playerProcessRuns(4242);
        idleFor(4000);
        assertFalse(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void aHeadsetThatIsNotMountedHoldsThePlayerBack() throws Exception {
        // With sys.hmt.mounted false, 5 s of looper time after play start no activity.
        ShadowSystemProperties.override("sys.hmt.mounted", "false");
        bindService();
        installPlugin();
        service.play(PLUGIN, null);
        idleFor(5000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
