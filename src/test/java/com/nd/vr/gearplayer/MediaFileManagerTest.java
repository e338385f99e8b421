/*
 * Tests MediaFileManager against the Media folder that sits beside the app's external cache dir.
 * The cases cover the start-up scan, the init callback when external storage is absent, the
 * installFile result codes carried by PACKAGE_ADDED broadcasts, lookups of files deleted behind
 * the manager's back, and FileUtils.getFileMD5. Each test that uses the manager first runs init
 * and waits for isInit, because the scan runs in the background.
 */
package com.nd.vr.gearplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nd.vr.gearplayer.sdk.FileUtils;
import com.nd.vr.gearplayer.sdk.MediaFileManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MediaFileManagerTest extends HostTest {
    /**
     * Expected digest of a file whose bytes are the text abc, as md5OfAKnownFileAndOfAMissingOne
     * checks directly.
     */
    private static final String MD5_OF_ABC = "900150983cd24fb0d6963f7d28e17f72";

    private final MediaFileManager media = MediaFileManager.getInstance();

    private File mediaDir() {
        // Media is a sibling of the external cache dir, not a folder inside it.
        return new File(app.getExternalCacheDir().getParentFile(), "Media");
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing parent folders, so tests can write into Media before init has run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void init() {
        media.init();
        // The scan runs in the background, so the looper is driven until isInit reports true.
        runUntil(media::isInit);
    }

    private int installResult() {
        // The newest PACKAGE_ADDED broadcast carries the result in install_ret; 0 comes back when
        // the extra is absent.
        return lastBroadcast("com.dralerio.doirplugin.PACKAGE_ADDED").getIntExtra("install_ret", 0);
    }

    @Test
    public void startUpScanKeepsOnlyVrFilesAndIndexesThemWithTheirMd5() throws Exception {
        // A folder, a file without the VR_ prefix and VR_solar.mp4 are laid down; the scan deletes
        // the first two and indexes the third without its prefix, as solar.mp4.
        File folder = new File(mediaDir(), "folder");
        folder.mkdirs();
        File plain = write(new File(mediaDir(), "plain.mp4"), "x");
        write(new File(mediaDir(), "VR_solar.mp4"), "abc");
        init();
        assertFalse(folder.exists());
        assertFalse(plain.exists());
        // The digest of the file's content is kept in versionName.
        assertEquals(MD5_OF_ABC, media.getMediaFileInfo("solar.mp4").versionName);
        assertEquals(1, media.getAllMediaFileInfo().size());
    }

    @Test
    public void withoutExternalStorageInitReportsFailureAndRunsAgainLater() {
        // Replacing the static app instance makes getExternalCacheDir return null while the first
        // init runs.
        ReflectionHelpers.setStaticField(PlayerApplication.class, "instance", new PlayerApplication() {
            @Override
            public File getExternalCacheDir() {
                return null; // external storage is not mounted
            }
        });
        List<Boolean> results = new ArrayList<>();
        // Collects each value the init callback reports, in order.
        media.setInitCallBack(results::add);
        media.init();
        runUntil(() -> !results.isEmpty());
        // The first init reports false once, and isInit stays false.
        assertEquals(List.of(false), results);
        assertFalse(media.isInit());

        // Restoring the real app lets a second init succeed, and the callback adds true after the
        // earlier false.
        ReflectionHelpers.setStaticField(PlayerApplication.class, "instance", app);
        init();
        assertEquals(List.of(false, true), results);
    }

    @Test
    public void installReportsSuccessAMissingSourceAndAFailedCopyAndKeepsEarlierFiles() throws Exception {
        init();
        media.installFile(write(new File(app.getCacheDir(), "a.jpg"), "abc").getPath(), "a.jpg");
        // A successful copy reports 1 and stores the file in Media under the VR_ prefix.
        assertEquals(1, installResult());
        assertTrue(new File(mediaDir(), "VR_a.jpg").isFile());

        media.installFile(new File(app.getCacheDir(), "missing.jpg").getPath(), "b.jpg");
        // A missing source reports -2, and the broadcast's data has an empty authority.
        assertEquals(-2, installResult());
        assertEquals("", lastBroadcast("com.dralerio.doirplugin.PACKAGE_ADDED").getData().getAuthority());

        media.installFile(app.getCacheDir().getPath(), "c.jpg"); // a folder can't be copied as a file
        // The failed copy reports -3, adds no entry and leaves the one earlier file indexed.
        assertEquals(-3, installResult());
        assertNull(media.getMediaFileInfo("c.jpg"));
        assertEquals(1, media.getAllMediaFileInfo().size());

        // a source named like an installed file, installed under another name, leaves that file
        media.installFile(write(new File(app.getFilesDir(), "a.jpg"), "abc").getPath(), "d.jpg");
        // Both a.jpg and d.jpg are now indexed.
        assertEquals(2, media.getAllMediaFileInfo().size());
    }

    @Test
    public void lookupsDropFilesThatVanished() throws Exception {
        init();
        media.installFile(write(new File(app.getCacheDir(), "a.jpg"), "abc").getPath(), "a.jpg");
        media.installFile(write(new File(app.getCacheDir(), "b.jpg"), "abc").getPath(), "b.jpg");
        // Deleting both files directly makes the next lookups drop them from the index.
        new File(mediaDir(), "VR_a.jpg").delete();
        new File(mediaDir(), "VR_b.jpg").delete();
        assertNull(media.getMediaFileInfo("a.jpg"));
        assertTrue(media.getAllMediaFileInfo().isEmpty());
        // Dropping a vanished file sends no PACKAGE_REMOVED broadcast.
        assertTrue(broadcasts("com.dralerio.doirplugin.PACKAGE_REMOVED").isEmpty());
    }

    @Test
    public void md5OfAKnownFileAndOfAMissingOne() throws Exception {
        assertEquals(MD5_OF_ABC, FileUtils.getFileMD5(write(new File(app.getCacheDir(), "abc"), "abc")));
        // A missing file gives null instead of an exception.
        assertNull(FileUtils.getFileMD5(new File(app.getCacheDir(), "missing")));
    }
}
