/*
 * Keeps a JSON text file of per-package last-used times under the plugin base directory. init
 * stores the Context used to find that directory, and onDestory clears it. recordUsedLastTime and
 * deleteResourceUsedLastTime each read the whole file, parse it into VRResourceRecordData, change
 * one entry and write the whole object back. Both are synchronized on the class, so two such
 * read-modify-write cycles cannot interleave and drop each other's change.
 */
package com.dralerio.droidplugin.extra;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dralerio.droidplugin.core.PluginDirHelper;
import com.dralerio.helper.Log;
import com.dralerio.helper.Utils;

import java.io.File;
import java.io.IOException;

/**
 * VR资源的额外信息记录器
 * 对VR资源的最后使用时间的读取、更新等
 *
 */
public final class VRResourceExtraInfoManager {
    private static final String TAG = "VR资源记录";
    private static final String RECORD_FILE_NAME = "vr_resource_used_last_time.txt";
    private static boolean sHasInit = false;
    private static Context sContext;

    private VRResourceExtraInfoManager() {
    }

    /**
     * Only the first Context is kept; later calls do nothing until onDestory resets the flag.
     */
    public static void init(Context context) {
        if (!sHasInit) {
            logDebug("Vr资源的额外信息情况管理器 初始化");
            sContext = context;
            sHasInit = true;
        }
    }

    public static void onDestory() {
        if (sHasInit) {
            logDebug("Vr资源的额外信息情况管理器 销毁");
            sContext = null;
            sHasInit = false;
        }
    }

    /**
     * 更新某个资源的最后使用时间
     *
     * @param packageName
     */
    public synchronized static void recordUsedLastTime(String packageName) {
        if (packageName != null) {
            logDebug("记录资源：" + packageName + " 的最后使用时间");
            // The parse never returns null, so updateItem and the rewrite that follows can always
            // run, even on a fresh or unreadable file.
            VRResourceRecordData vrResourceRecordData = getVRResourceRecordDataFromFile();
            vrResourceRecordData.updateItem(packageName);
            updateVRResourceRecordDataToFile(vrResourceRecordData);
        } else {
            logDebug("更新资源记录失败，packageName为空");
        }
    }

    /**
     * 删除某个资源的最后使用时间
     *
     * @param packageName
     */
    public synchronized static void deleteResourceUsedLastTime(String packageName) {
        if (packageName != null) {
            logDebug("删除资源：" + packageName + " 的最后使用时间");
            VRResourceRecordData vrResourceRecordData = getVRResourceRecordDataFromFile();
            vrResourceRecordData.deleteItem(packageName);
            updateVRResourceRecordDataToFile(vrResourceRecordData);
        } else {
            logDebug("删除资源记录失败，packageName为空");
        }
    }

    /**
     * 从文件中读取vr资源的最后使用时间记录，读取失败时返回空记录
     */
    private static VRResourceRecordData getVRResourceRecordDataFromFile() {
        String recordItemsData = getAllVRResourceRecords();
        VRResourceRecordData vrResourceRecordData = null;
        // An empty or missing file gives an empty record rather than a parse attempt.
        if (recordItemsData != null && !"".equals(recordItemsData)) {
            logDebug("文件内容：" + recordItemsData);
            try {
                Gson gson = new Gson();
                vrResourceRecordData = gson.fromJson(recordItemsData, VRResourceRecordData.class);
                // Gson can return null without throwing, so that case also falls back to an empty
                // record.
                if (vrResourceRecordData == null) {
                    logError("json数据转换失败！");
                    vrResourceRecordData = new VRResourceRecordData();
                }
                return vrResourceRecordData;
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                logError("转换数据失败：" + e.getMessage());
            } finally {
                // This also runs after a JsonSyntaxException, so malformed text yields an empty
                // record, and the next write replaces the file with it.
                if (vrResourceRecordData == null) {
                    logError("json数据转换失败！");
                    vrResourceRecordData = new VRResourceRecordData();
                }
            }
        } else {
            logDebug("文件内容为空。");
            vrResourceRecordData = new VRResourceRecordData();
        }
        return vrResourceRecordData;
    }

    /**
     * 获取Vr资源最后使用时间记录文件的所有内容
     */
    public static String getAllVRResourceRecords() {
        // Public raw accessor that returns the unparsed file text, which the parser above also
        // uses.
        String path = PluginDirHelper.getBaseDir(sContext);
        logDebug("文件路径：" + path);
        // Resolving the path creates the directory and an empty file if they are missing, so a
        // first read sees empty text.
        String recordFileAbsolutePath = getRecordFilePath(path, RECORD_FILE_NAME);
        return Utils.readTxtFile(recordFileAbsolutePath);
    }

    /**
     * 把VRResourceRecordData写入到文件中
     *
     * @param vrResourceRecordData
     */
    private static boolean updateVRResourceRecordDataToFile(VRResourceRecordData vrResourceRecordData) {
        String path = PluginDirHelper.getBaseDir(sContext);
        Gson gson = new Gson();
        // The whole list is serialized. Because Gson leaves out null fields by default, a record
        // with no items is written as {}.
        String data = gson.toJson(vrResourceRecordData, VRResourceRecordData.class);
        logDebug("写入文件：" + data);
        boolean result = Utils.writeToSDCardFile(getRecordFilePath(path, RECORD_FILE_NAME), data);
        logDebug("文件操作结果：" + result);
        return result;
    }

    /**
     * 获取文档子文件的绝对路径
     *
     * @param dirPath 父文件夹路径
     * @param fileName    子文件名称
     * @return 子文件的绝对路径
     */
    private static String getRecordFilePath(String dirPath, String fileName) {
        File file = new File(dirPath);
        if (!file.exists()) {
            Utils.createDirectory(dirPath);
        }

        // Plain concatenation with no separator added, so the file sits inside dirPath only when
        // dirPath ends with one, e.g. "/base/" gives "/base/vr_resource_used_last_time.txt".
        String absolutePathStr = dirPath + fileName;
        File updateDataFile = new File(absolutePathStr);
        if (!updateDataFile.exists()) {
            try {
                // A creation failure is only logged; the path is still returned and the later read
                // or write deals with the missing file.
                Utils.createFile(updateDataFile);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "创建本地Vr资源记录课件文件错误:" + android.util.Log.getStackTraceString(e));
            }
        }
        return updateDataFile.getAbsolutePath();
    }

    /**
     * 输出日志
     *
     * @param msg
     */
    private static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * 输出错误日志
     *
     * @param msg
     */
    private static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
