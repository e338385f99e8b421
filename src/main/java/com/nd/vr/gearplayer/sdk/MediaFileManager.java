/*
 * Keeps a process-wide index of media files stored under a "Media" directory on external storage,
 * keyed by a bare file name. init starts a background task once; that task sets up the directory,
 * deletes entries that break the VR_ naming rule and records the rest, and on completion it flips
 * the state flags on the UI thread and notifies the registered callback. installFile copies a
 * source file into the directory and indexes it, deleteFile removes it, and both announce the
 * change with package broadcasts. Lookups prune index entries whose files have vanished.
 */
package com.nd.vr.gearplayer.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralerio.droidplugin.extra.VRResourceExtraInfoManager;
import com.dralerio.helper.Log;
import com.dralerio.helper.Utils;
import com.nd.vr.gearplayer.PlayerApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaFileManager {

    private static final String TAG = MediaFileManager.class.getSimpleName();

    /**
     * Prefix that every stored file name carries; it is stripped to form the index key.
     */
    private static final String VR_FILE_KEY = "VR_";

    /**
     * Set by the init task, and buildFilePath depends on it, so installs belong after init has
     * completed.
     */
    private String mMediaFileInstallDirectory = "";

    private static MediaFileManager sInstance = null;

    /**
     * The key is the file name without the prefix. PackageInfo serves only as a holder, with
     * packageName carrying the absolute file path and versionName the file's MD5. The map is
     * synchronized because the init task fills it on a background thread.
     */
    private Map<String, PackageInfo> mFileCache = Collections.synchronizedMap(new HashMap<String, PackageInfo>(20));

    /**
     * Read by init and written by onPostExecute; together the flags make init start its task at
     * most once until it succeeds, since calls during the scan and after success return early.
     */
    private volatile boolean isInit = false;
    private volatile boolean isInitializing = false;

    public boolean isInit() {
        return isInit;
    }

    private InitTask mInitTask;

    private IMediaFileManagerInitCallBack mInitCallBack;

    // SD card base directory for media files
    private static File sSdcardBaseDir = null;


    /*****************************************************************
     * Utils
     *****************************************************************/

    private static String enforceDirExists(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized MediaFileManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediaFileManager();
        }
        return sInstance;
    }


    public synchronized void setInitCallBack(IMediaFileManagerInitCallBack callBack) {
        mInitCallBack = callBack;
    }

    /**
     * Runs under the instance lock, so two racing calls cannot both pass the flag check and start
     * two scans.
     */
    public synchronized void init() {
        if (isInit || isInitializing) {
            Log.d(TAG, "媒体文件管理 已初始化 或正在初始化");
            return ;
        } else {
            VRResourceExtraInfoManager.init(PlayerApplication.getInstance());
            isInitializing = true;
        }
        Log.d(TAG, "初始化 媒体文件管理");
        if (mInitTask != null) {
            mInitTask.cancel(true);
        }
        mInitTask = new InitTask();
        mInitTask.execute();
    }

    private class InitTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "媒体安装管理 初始化");
            if (sSdcardBaseDir == null) {
                final Context appContext = PlayerApplication.getInstance();
                // Media sits under the parent of the app's external cache directory; it is
                // resolved once and kept in the static field for later runs.
                // It is null while external storage is not mounted; init then reports false and
                // runs again on the next call.
                File externalCacheDir = appContext.getExternalCacheDir();
                File sdcardDir = externalCacheDir != null ? externalCacheDir.getParentFile() : null;
                if(sdcardDir != null) {
                    sSdcardBaseDir = new File(sdcardDir, "Media");
                    enforceDirExists(sSdcardBaseDir);
                } else {
                    Log.e(TAG, "初始化 异常");
                    return false;
                }
            }

            mMediaFileInstallDirectory = sSdcardBaseDir.getPath();

            Log.d(TAG, "创建媒体管理目录");

            onFindMediaFile();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // onPostExecute runs on the main thread, so the callback is called there; it receives
            // false when no media directory could be set up.
            isInit = aBoolean;
            isInitializing = false;
            if (mInitCallBack != null) {
                mInitCallBack.initResult(aBoolean);
            }
        }

        /**
         * Rebuilds the index from disk, deleting subdirectories, unnamed files and names without
         * VR_ rather than just skipping them. Example: "VR_solar.mp4" is indexed as "solar.mp4";
         * replace removes every occurrence, so "VR_aVR_b" becomes "ab", and a file named exactly
         * "VR_" reduces to nothing and is deleted.
         */
        private void onFindMediaFile() {
            File[] files = sSdcardBaseDir.listFiles();
            for (File f : files) {
                // HMT 文件管理，只允许有文件，不允许有目录
                if (!f.isFile()) {
                    f.delete();
                    continue;
                }

                String fileName = f.getName();
                if (TextUtils.isEmpty(fileName)) {
                    // 错误 文件, 进行删除
                    f.delete();
                    continue;
                }

                if (!fileName.contains(VR_FILE_KEY)) {
                    // 非插件 本地文件
                    f.delete();
                    continue;
                }

                String finalFileName = fileName.replace(VR_FILE_KEY, "");
                if (TextUtils.isEmpty(finalFileName)) {
                    // 错误 文件, 进行删除
                    f.delete();
                    continue;
                }

                PackageInfo packageInfo = new PackageInfo();
                packageInfo.packageName = f.getPath();
                // Each file is read in full to hash it, so the scan's cost grows with the total
                // size of the media.
                packageInfo.versionName = FileUtils.getFileMD5(f);

                mFileCache.put(finalFileName, packageInfo);
            }
        }
    }


    /*****************************************************************
     * public
     *****************************************************************/

    public void deleteFile(String fileName) {
        // Acts only on names already in the index; an unknown name does nothing.
        String filePath = getFilePath(fileName);

        if (!TextUtils.isEmpty(filePath)) {
            File f = new File(filePath);
            boolean deleted = false;

            if (f.exists()) {
                deleted = f.delete();
            }

            // The removal broadcast goes out only when a file was actually deleted, while the
            // index entry is dropped either way, so a file that is already gone simply leaves the
            // index.
            if (deleted) {
                sendUninstalledBroadcast(fileName);
            } else {
                Log.e(TAG, "安装文件删除失败 fileName：" + fileName);
            }

            mFileCache.remove(fileName);
        }
    }

    public void installFile(String filepath, String fileName) {
        File installSrcFile = new File(filepath);
        // The destination is the Media directory plus VR_ and fileName, the same rule the scan
        // uses, so the next init indexes this file under fileName again.
        String installFilePath = buildFilePath(fileName);
        File desFile = null;

        // 检查原文件
        if (!installSrcFile.exists()) {
            // Result codes in install_ret are -2 for a missing source (sent with an empty package
            // name), -3 for a failed copy and 1 for success.
            sendInstalledBroadcast("", -2);

            Log.e(TAG, "安装源文件不存在");
            return;
        }

        // 删除已安装文件
        String filePath = getFilePath(fileName);
        File installedFile = new File(filePath);
        if (installedFile.exists()) {
            installedFile.delete();
        }

        desFile = new File(installFilePath);
        if (desFile.exists()) {
            desFile.delete();
        }

        try {
            // On a copy failure any partial destination file is removed and the index is left
            // unchanged.
            Utils.copyFile(filepath, installFilePath);
        } catch (Exception e) {
            Log.e(TAG, "移动包失败！");

            if (installFilePath != null) {
                desFile = new File(installFilePath);
                desFile.delete();
            }

            sendInstalledBroadcast(installSrcFile.getName(), -3);
            return;
        }

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = installFilePath;

        File f = new File(installFilePath);
        packageInfo.versionName = FileUtils.getFileMD5(f);

        // Reinstalling under the same name replaces the earlier index entry.
        mFileCache.put(fileName, packageInfo);
        Log.d(TAG, "安装成功 filepath：" + filepath);

         /* notify package installed to all subscribers */
        sendInstalledBroadcast(fileName, 1);
    }

    /**
     * Returns null for names not in the index, and also drops the entry and returns null when its
     * file no longer exists.
     */
    public PackageInfo getMediaFileInfo(String fileName) {
        String filePath = getFilePath(fileName);
        PackageInfo info = null;

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);

            if (file.exists()) {
                info = mFileCache.get(fileName);
            } else {
                mFileCache.remove(fileName);
            }
        }

        return info;
    }

    public List<PackageInfo> getAllMediaFileInfo() {
        // Entries whose files have vanished are removed first, so the list describes only files
        // that existed at the time of the check.
        enforcePluginFileExists();

        List<PackageInfo> packageInfoList = new ArrayList<PackageInfo>();
        // The values are copied into a new list, so callers get a snapshot instead of a live view
        // of the map.
        synchronized (mFileCache) {
            for (PackageInfo info : mFileCache.values()) {
                packageInfoList.add(info);
            }
        }
        return  packageInfoList;
    }

    private void enforcePluginFileExists() {
        // Names are collected first and removed afterwards, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException. Each name goes
        // through deleteFile, which finds no file, logs the failed deletion and drops the entry
        // without sending a removal broadcast.
        List<String> removedPkg = new ArrayList<String>();
        synchronized (mFileCache) {
            for (String fileName : mFileCache.keySet()) {
                PackageInfo info = mFileCache.get(fileName);
                File f = new File(info.packageName);
                if (!f.exists()) {
                    removedPkg.add(fileName);
                }
            }
        }

        for (String fileName : removedPkg) {
            deleteFile(fileName);
        }
    }

    private String getFilePath(String fileName) {
        PackageInfo packageInfo = mFileCache.get(fileName);
        String filePath = "";

        if (packageInfo != null) {
            filePath = packageInfo.packageName;
        }
        return filePath;
    }

    private String buildFilePath(String fileName) {
        StringBuilder buildPath = new StringBuilder(mMediaFileInstallDirectory);
        buildPath.append(File.separator);
        buildPath.append(VR_FILE_KEY);
        buildPath.append(fileName);
        return buildPath.toString();
    }

    private void sendUninstalledBroadcast(String packageName) {
        Intent intent = new Intent("com.dralerio.doirplugin.PACKAGE_REMOVED");
        Uri uri = Uri.parse("package://" + packageName);
        intent.setData(uri);
        PlayerApplication.getInstance().sendBroadcast(intent);
    }

    private void sendInstalledBroadcast(String packageName, int ret) {
        Intent intent = new Intent("com.dralerio.doirplugin.PACKAGE_ADDED");
        Uri uri = Uri.parse("package://" + packageName);
        intent.setData(uri);
        intent.putExtra("install_ret", ret);
        PlayerApplication.getInstance().sendBroadcast(intent);
    }



    /**
     * Implemented by the caller of setInitCallBack and called once, when the init task completes.
     */
    public interface IMediaFileManagerInitCallBack {
        void initResult(boolean flag);
    }
}
