/*
 * Tests VRResourceExtraInfoManager's store of last-used package records. Each test records or
 * deletes package names, then reads the stored JSON back with Gson and compares the names in list
 * order.
 */
package com.nd.vr.gearplayer;

import static org.junit.Assert.assertEquals;

import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.droidplugin.extra.VRResourceExtraInfoManager;
import com.dralerio.droidplugin.extra.VRResourceRecordData;
import com.dralerio.droidplugin.extra.VRResourceRecordItem;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VRResourceExtraInfoManagerTest extends HostTest {

    @Before
    public void init() {
        // Runs before each test, so the manager always works against the app context inherited
        // from HostTest.
        VRResourceExtraInfoManager.init(app);
    }

    private static List<String> recorded() {
        // Parses the JSON from getAllVRResourceRecords into VRResourceRecordData and keeps only
        // the package names in stored order, so the checks cover order as well as membership.
        VRResourceRecordData records = new Gson().fromJson(VRResourceExtraInfoManager.getAllVRResourceRecords(),
                VRResourceRecordData.class);
        List<String> packageNames = new ArrayList<>();
        for (VRResourceRecordItem item : records.getRecordItems()) {
            packageNames.add(item.getPackageName());
        }
        return packageNames;
    }

    @Test
    public void aKnownItemIsUpdatedNotAddedAgain() {
        VRResourceExtraInfoManager.recordUsedLastTime("a");
        VRResourceExtraInfoManager.recordUsedLastTime("b");
        // Recording "a" again must update its entry in place: the list stays [a, b], with no
        // second "a" and no move to the end.
        VRResourceExtraInfoManager.recordUsedLastTime("a");
        assertEquals(List.of("a", "b"), recorded());
    }

    @Test
    public void deleteDropsOnlyThatItem() {
        VRResourceExtraInfoManager.recordUsedLastTime("a");
        VRResourceExtraInfoManager.recordUsedLastTime("b");
        VRResourceExtraInfoManager.deleteResourceUsedLastTime("a");
        // Deleting a name that was never recorded must change nothing and must not throw.
        VRResourceExtraInfoManager.deleteResourceUsedLastTime("unknown");
        assertEquals(List.of("b"), recorded());
    }

    @Test
    public void aDamagedRecordFileIsReplaced() throws Exception {
        // getBaseDir ends with a separator, so the file name is joined on directly, giving
        // files/Plugin/vr_resource_used_last_time.txt.
        File recordFile = new File(PluginDirHelper.getBaseDir(app) + "vr_resource_used_last_time.txt");
        // The Plugin folder may not exist yet, and the write would fail without it.
        recordFile.getParentFile().mkdirs();
        // Truncated JSON: recordUsedLastTime must start a new list holding only "a" rather than
        // fail on the unreadable content.
        Files.write(recordFile.toPath(), "{\"recordItems\": [".getBytes(StandardCharsets.UTF_8));
        VRResourceExtraInfoManager.recordUsedLastTime("a");
        assertEquals(List.of("a"), recorded());
    }
}
