/*
 * Tests the trace-view screen that the service opens. Its pager shows installed plug-ins on the
 * first page and the .apk files of the given folder on the second, and a tap on an apk installs
 * it. A LAUNCH broadcast plays the plug-in through the bound service, does nothing when no service
 * is bound, and its receiver is gone once the screen is destroyed. launchTraceView and page need
 * bindService to have run first.
 */
package com.nd.vr.gearplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dralerio.droidplugin.pm.PluginManager;
import com.nd.vr.gearplayer.classroom.LoaderActivity;
import com.nd.vr.gearplayer.cls.R;
import com.nd.vr.gearplayer.dev.ApkFragment;
import com.nd.vr.gearplayer.dev.InstalledFragment;
import com.nd.vr.gearplayer.dev.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

public class MainActivityTest extends HostTest {

    /**
     * Checks that the service starts MainActivity with rootDir as an extra, then sets that
     * activity up so that its fragments exist.
     */
    private MainActivity launchTraceView(String rootDir) throws Exception {
        service.launchTraceView(rootDir);
        Intent intent = nextStarted(MainActivity.class);
        assertEquals(rootDir, intent.getStringExtra("rootDir"));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns the list of the first fragment of the given class held by the support fragment
     * manager, and fails the test if there is none.
     */
    private static ListView page(MainActivity screen, Class<? extends ListFragment> page) {
        for (Object fragment : screen.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return ((ListFragment) fragment).getListView();
            }
        }
        throw new AssertionError(page + " not shown");
    }

    @Test
    public void traceViewListsInstalledPluginsAndTheApksToInstall() throws Exception {
        bindService();
        installPlugin();
        File rootDir = new File(app.getCacheDir(), "apks");
        rootDir.mkdirs();
        // The folder holds one apk and one text file, so the apk page must show exactly one entry.
        Files.copy(new File(PLUGIN_APK).toPath(), new File(rootDir, "solarsystem.apk").toPath());
        new File(rootDir, "notes.txt").createNewFile();

        MainActivity screen = launchTraceView(rootDir.getPath());
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals("已安装", pager.getAdapter().getPageTitle(0));
        assertEquals("待安装", pager.getAdapter().getPageTitle(1));
        ListView installed = page(screen, InstalledFragment.class);
        // Only the plug-in that installPlugin installed is listed.
        assertEquals(1, installed.getCount());
        assertEquals(PLUGIN, installed.getItemAtPosition(0));
        ListView apks = page(screen, ApkFragment.class);
        assertEquals(1, apks.getCount());
        assertEquals("solarsystem.apk", apks.getItemAtPosition(0));

        // MainActivity must be the activity the package manager resolves for ACTION_PLUGIN_DEBUG.
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(MainActivity.ACTION_PLUGIN_DEBUG), 0).activityInfo.name);

        // LAUNCH plays the solar system through the bound service
        app.sendBroadcast(new Intent("LAUNCH"));
        idle();
        assertEquals(PLUGIN, nextStarted(LoaderActivity.class).getStringExtra("package"));
    }

    @Test
    public void aLaunchBeforeTheServiceIsBoundIsIgnoredAndTheHookGoesWithTheScreen() {
        // No intent and no bindService, so there is no service for LAUNCH to reach.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(new Intent("LAUNCH"));
        idle();
        // Nothing was started, so the broadcast did not lead to a play.
        assertNull(shadowOf(app).getNextStartedActivity());
        screen.destroy();
        // After destroy, no registered receiver still listens for LAUNCH.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction("LAUNCH")));
    }

    @Test
    public void aTapOnAnApkInstallsIt() throws Exception {
        bindService();
        // Uses the build's folder of test plug-ins; position 0 is the first name in sorted order.
        File rootDir = new File(PLUGIN_APK).getParentFile();
        ListView apks = page(launchTraceView(rootDir.getPath()), ApkFragment.class);
        shadowOf(apks).performItemClick(0);
        idle();
        // The result broadcast names the package, and PluginManager then reports it as installed.
        assertEquals(PLUGIN, lastBroadcast(ACTION_INSTALL_RESULT).getStringExtra("package"));
        assertEquals(PLUGIN, PluginManager.getInstance().getInstalledPackages(0).get(0).packageName);
    }

    @Test
    public void theApkPageIsEmptyWithoutAFolder() throws Exception {
        bindService();
        // A null folder and a missing one both give an empty apk page instead of an error.
        assertEquals(0, page(launchTraceView(null), ApkFragment.class).getCount());
        assertEquals(0, page(launchTraceView("/no/such/folder"), ApkFragment.class).getCount());
    }
}
