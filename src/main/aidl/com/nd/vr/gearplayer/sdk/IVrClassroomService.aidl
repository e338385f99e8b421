package com.nd.vr.gearplayer.sdk;

import android.os.Bundle;
import android.content.pm.PackageInfo;

interface IVrClassroomService {
    void launchTraceView(String rootDir);
    void install(String apkPath);
    void uninstall(String packageName);
    boolean play(String packageName, in Bundle data);
    boolean isPlaying();
    boolean exit(String packageName);
    List<PackageInfo> getInstalledApps();
    PackageInfo getPackageInfo(String packagename);
    String getAllPackageExtraInfo();
    void installMediaFile(String mediaFilePath, String fileName);
    void uninstallMediaFile(String fileName);
    PackageInfo getMediaFileInfo(String packagename);
    List<PackageInfo> getAllMediaFilesInfo();
}
