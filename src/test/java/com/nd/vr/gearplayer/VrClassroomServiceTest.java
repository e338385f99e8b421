/*
 * Tests the app's service through its bound binder: app start, bind and unbind broadcasts, plug-in
 * install and uninstall with the last-used records that follow them, and media-file install and
 * uninstall. Each test binds first and reads results from the broadcasts' "package" and
 * "install_ret" extras. After uninstall and media calls, idle() runs before anything is checked.
 */
package com.nd.vr.gearplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ServiceConnection;
import android.content.pm.PackageInfo;

import com.dralerio.droidplugin.extra.VRResourceRecordData;
import com.google.gson.Gson;
import com.nd.vr.gearplayer.sdk.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VrClassroomServiceTest extends HostTest {

    @Test
    public void appStartPublishesTheInstanceAfterCrashReporting() {
        assertTrue(app instanceof PlayerApplication);
        assertEquals(app, PlayerApplication.getInstance());
        // The CrashReport init logs under the tag "CrashReport", so a non-empty log shows that
        // crash reporting was started during app start.
        assertFalse(ShadowLog.getLogsForTag("CrashReport").isEmpty());
    }

    @Test
    public void bindingAnnouncesReadyUnbindingIsAliveAndADisconnect() {
        bindService();
        controller.unbind();
        // One bind followed by one unbind must yield exactly one IS_ALIVE broadcast.
        assertEquals(1, broadcasts("com.nd.vr.gearplayer.IS_ALIVE").size());
        // the plug-in manager's connection goes down
        ((ServiceConnection) service.asBinder()).onServiceDisconnected(null);
        // The binder doubles as the service's ServiceConnection to the plug-in manager, and a
        // single disconnect must yield exactly one broadcast.
        assertEquals(1, broadcasts("com.nd.vr.gearplayer.ACTION_SERVICE_UNDISCONNECTED").size());
    }

    @Test
    public void installAnnouncesThePluginAndRecordsItsTime() throws Exception {
        bindService();
        installPlugin();
        assertEquals(PLUGIN, lastBroadcast(ACTION_INSTALL_RESULT).getStringExtra("package"));
        // The plug-in manager reports 1 for success and -2 or -3 for failure; the default of 0
        // makes a missing extra fail this check.
        assertEquals(1, lastBroadcast(ACTION_INSTALL_RESULT).getIntExtra("install_ret", 0));
        // A successful install also writes a last-used record, so the package shows up in the
        // extra-info JSON.
        assertTrue(service.getAllPackageExtraInfo().contains(PLUGIN));
    }

    @Test
    public void uninstallAnnouncesItAndDropsTheRecord() throws Exception {
        bindService();
        installPlugin();
        service.uninstall(PLUGIN);
        idle();
        assertEquals(PLUGIN, lastBroadcast("com.nd.vr.gearplayer.ACTION_UNINSTALL_RESULT").getStringExtra("package"));
        // After uninstall, the lookup returns null and the package's record is gone.
        assertNull(service.getPackageInfo(PLUGIN));
        assertFalse(service.getAllPackageExtraInfo().contains(PLUGIN));
    }

    @Test
    public void installedPluginsAreListedAndLookedUp() throws Exception {
        bindService();
        assertTrue(service.getInstalledApps().isEmpty());
        installPlugin();
        assertEquals(PLUGIN, service.getInstalledApps().get(0).packageName);
        assertEquals("1.0.3", service.getPackageInfo(PLUGIN).versionName);
        // A package that was never installed yields null, not an exception.
        assertNull(service.getPackageInfo("com.nd.not_installed"));
    }

    @Test
    public void extraInfoIsTheJsonOfLastUsedRecords() throws Exception {
        bindService();
        installPlugin();
        VRResourceRecordData records = new Gson().fromJson(service.getAllPackageExtraInfo(), VRResourceRecordData.class);
        // The extra info is the same JSON that VRResourceExtraInfoManager keeps, and the first
        // record is the plug-in's.
        assertEquals(PLUGIN, records.getRecordItems().get(0).getPackageName());
    }

    @Test
    public void mediaFileIsCopiedHashedListedAndUninstalled() throws Exception {
        bindService();
        File source = new File(app.getCacheDir(), "dl_8812.tmp");
        Files.write(source.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        service.installMediaFile(source.getPath(), "solar.mp4");
        idle();
        assertEquals(1, lastBroadcast(ACTION_INSTALL_RESULT).getIntExtra("install_ret", 0));
        assertEquals("solar.mp4", lastBroadcast(ACTION_INSTALL_RESULT).getStringExtra("package"));
        PackageInfo info = service.getMediaFileInfo("solar.mp4");
        // The returned PackageInfo's packageName holds the stored copy's path, and the copy's name
        // is the media name with a "VR_" prefix.
        assertEquals("VR_solar.mp4", new File(info.packageName).getName());
        // versionName holds the MD5, and it matches the source's, so the copy has the same bytes
        // ("abc").
        assertEquals(FileUtils.getFileMD5(source), info.versionName);
        assertEquals(1, service.getAllMediaFilesInfo().size());

        service.uninstallMediaFile("solar.mp4");
        idle();
        assertEquals("solar.mp4", lastBroadcast("com.nd.vr.gearplayer.ACTION_UNINSTALL_RESULT").getStringExtra("package"));
        // Uninstalling must delete the stored copy itself, not only its entry.
        assertFalse(new File(info.packageName).exists());
        assertNull(service.getMediaFileInfo("solar.mp4"));
    }
}
