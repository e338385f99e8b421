/*
 * Runs a bound service that lets client apps install, uninstall and launch VR content, either
 * plugin APKs through PluginManager or picture and video files through MediaFileManager. Every
 * bind, rebind or start calls handleCommand on the single VrClassroomServiceImpl binder, which
 * initialises both managers and broadcasts readiness once both are up. play records the target
 * package, type and extras in volatile fields, then posts mHmtMountedRunnable. That runnable polls
 * on the main looper every 2000 ms and, when the headset is mounted and nothing is playing, calls
 * playVR. playVR kills old player processes and sends MSG_START_ACTIVITY to launch the matching
 * activity.
 */
package com.nd.vr.gearplayer.sdk;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dralerio.droidplugin.extra.VRResourceExtraInfoManager;
import com.dralerio.droidplugin.pm.PluginManager;
import com.dralerio.helper.Log;
import com.nd.vr.gearplayer.Constants;
import com.nd.vr.gearplayer.classroom.ActivityState;
import com.nd.vr.gearplayer.classroom.LoaderActivity;
import com.nd.vr.gearplayer.dev.MainActivity;
import com.nd.vrplayer.UnityPlayerNativeActivity;

import java.util.List;

public class VrClassroomService extends Service {

    public static final String TAG = VrClassroomService.class.getSimpleName();
    /**
     * Actions of the broadcasts this service sends to report readiness, disconnection, install and
     * uninstall results, and the keep-alive signal sent on unbind.
     */
    private static final String ACTION_SERVICE_READY = "com.nd.vr.gearplayer.ACTION_SERVICE_READY";
    private static final String ACTION_SERVICE_DISCONNECTED = "com.nd.vr.gearplayer.ACTION_SERVICE_UNDISCONNECTED";
    private static final String ACTION_INSTALL_RESULT = "com.nd.vr.gearplayer.ACTION_INSTALL_RESULT";
    private static final String ACTION_UNINSTALL_RESULT = "com.nd.vr.gearplayer.ACTION_UNINSTALL_RESULT";
    private static final String ACTION_IS_ALIVE = "com.nd.vr.gearplayer.IS_ALIVE";
    public static final int MSG_START_ACTIVITY = 1000;
    /**
     * Key in the play() Bundle that selects the content type; a missing key or a null Bundle means
     * TYPE_VR_APK.
     */
    private static final String VR_TYPE_KEY = "mediaType";
    private static final int TYPE_VR_APK = 0;
    private static final int TYPE_VR_PICTURE = 1;
    /**
     * TYPE_VR_PICTURE and TYPE_VR_VIDEO both go to the Unity player activity; -1 is written on
     * exit and destroy to mean no content, and it falls into the handler's unknown-type branch.
     */
    private static final int TYPE_VR_VIDEO = 2;
    /**
     * Created once in onCreate and returned from every onBind, so all clients share one binder and
     * one set of playback fields.
     */
    private VrClassroomServiceImpl mService;
    private PackageBroadcastReceiver mReceiver;

    /**
     * Package currently requested for playback; an empty string means nothing should play, and
     * both the handler and the polling runnable check it with TextUtils.isEmpty. Volatile because
     * binder threads write it in play and exit while the main thread reads it.
     */
    private volatile String mPackageName;
    private volatile int mVrType;
    /**
     * Extras passed to play(), copied into the Unity player intent by onPlayVRMedia; null for APK
     * playback.
     */
    private volatile Bundle mVRData;
    /**
     * True when the content should be (re)launched on the next poll; it starts true so the first
     * mounted poll launches the requested package. It is cleared when a launch begins and set
     * again on pause, destroy, failed lookup or exit.
     */
    private volatile boolean isPause = true;

    /**
     * Starts with an empty package so the handler and the runnable treat the service as idle until
     * play() is called.
     */
    public VrClassroomService() {
        this.mPackageName = "";
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again.
     * Each unbind also sends the keep-alive broadcast.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        Log.i(TAG,"发送保活广播");
        Intent intentLive = new Intent(ACTION_IS_ALIVE);
        sendBroadcast(intentLive);
        return true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
        super.onStart(intent, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.i(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Clears all playback state and stops the polling loop. The receiver is unregistered inside
     * try because unregisterReceiver throws if it was never registered, for example when
     * registration failed in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPackageName = "";
        mVrType = -1;
        mVRData = null;
        isPause = true;
        mStartActivityHandler.removeCallbacks(mHmtMountedRunnable);
        Log.i(TAG, "onDestroy");
        try {
            unregisterReceiver(mReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(mService != null){
            mService.destroy();
        }
    }

    /**
     * Registers the package receiver before any client can bind. A receiver left over on this
     * instance is unregistered first so the same object is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        mService = new VrClassroomServiceImpl();
        mStartActivityHandler.removeCallbacks(mHmtMountedRunnable);
        try {
            if(mReceiver != null){
                mReceiver.unregisterReceiver(this);
            }
            mReceiver = new PackageBroadcastReceiver();
            mReceiver.registerReceiver(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebinding reruns handleCommand, so a returning client gets a fresh ACTION_SERVICE_READY
     * broadcast when both managers are already initialised.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i(TAG, "onRebind");
        mService.handleCommand();
    }

    /**
     * Binding starts manager initialisation as a side effect; the client learns that the service
     * is usable from the ready broadcast, not from the bind itself.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        mService.handleCommand();
        return mService;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        mService.handleCommand();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns the plugin framework's package-added and package-removed broadcasts into this
     * service's install and uninstall result broadcasts. It also keeps the last-used record in
     * VRResourceExtraInfoManager in step.
     */
    private class PackageBroadcastReceiver extends BroadcastReceiver {

        void registerReceiver(Context con) {
            IntentFilter f = new IntentFilter();
            f.addAction("com.dralerio.doirplugin.PACKAGE_ADDED");
            f.addAction("com.dralerio.doirplugin.PACKAGE_REMOVED");
            // With a data scheme in the filter, only intents that carry a "package" URI match, so
            // the package name can be read from the URI.
            f.addDataScheme("package");
            con.registerReceiver(this, f);
        }

        void unregisterReceiver(Context con) {
            con.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dralerio.doirplugin.PACKAGE_ADDED".equals(intent.getAction())) {
                try{
                    Intent broadcastIntent = new Intent(ACTION_INSTALL_RESULT);
                    String installKey = "install_ret";
                    // The package name is taken from the authority of the data URI; a null
                    // getData() throws here and is caught below.
                    String pkg = intent.getData().getAuthority();
                    // When no package can be read, clients still get the install result code, only
                    // without a "package" extra.
                    if(TextUtils.isEmpty(pkg)){
                        Log.i(TAG,"pkg is null, maybe get pkg info failed");
                        int ret = intent.getIntExtra(installKey, 1);
                        broadcastIntent.putExtra(installKey, ret);
                        sendBroadcast(broadcastIntent);
                        return;
                    }
                    // The name is looked up as a plugin first; the media file index is queried
                    // only when no plugin matches.
                    PackageInfo info = PluginManager.getInstance().getPackageInfo(pkg, 0);
                    PackageInfo mediaInfo = null;
                    if(info == null){
                        mediaInfo = MediaFileManager.getInstance().getMediaFileInfo(pkg);
                    }
                    Log.i(TAG, "packaged installed:" + pkg);
                    Log.i(TAG, "sendingBroadcast=" + broadcastIntent.getAction());
                    // A plugin match reports the plugin's own packageName, while a media match
                    // reports the name received in the URI. If neither lookup succeeds, the result
                    // is still sent but without a package.
                    if(info != null && info.packageName != null && !"".equals(info.packageName)){
                        broadcastIntent.putExtra("package", info.packageName);
                    } else if(mediaInfo != null && !TextUtils.isEmpty(mediaInfo.packageName)){
                        broadcastIntent.putExtra("package", pkg);
                    } else {
                        Log.i(TAG, "get PackageInfo is invalid :" + pkg);
                    }
                    // A missing install_ret extra defaults to 1, and only a value of 1 records a
                    // last-used time for the package.
                    int ret = intent.getIntExtra(installKey, 1);
                    broadcastIntent.putExtra(installKey, ret);
                    sendBroadcast(broadcastIntent);
                    if(ret == 1){
                        Log.i(TAG, "recordUsedLastTime :"+pkg);
                        VRResourceExtraInfoManager.recordUsedLastTime(pkg);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            } else if ("com.dralerio.doirplugin.PACKAGE_REMOVED".equals(intent.getAction())) {
                String pkg = intent.getData().getAuthority();
                Log.i(TAG, "packaged uninstalled:" + pkg);
                Intent broadcastIntent = new Intent(ACTION_UNINSTALL_RESULT);
                Log.i(TAG, "sendingBroadcast=" + broadcastIntent.getAction());
                broadcastIntent.putExtra("package", pkg);
                sendBroadcast(broadcastIntent);
                VRResourceExtraInfoManager.deleteResourceUsedLastTime(pkg);
            }
        }
    }

    /**
     * Binder implementation of IVrClassroomService. It also acts as the ServiceConnection passed
     * to PluginManager and as the init callback for MediaFileManager, so both managers report back
     * here and the last one to finish triggers onReady.
     */
    private class VrClassroomServiceImpl extends IVrClassroomService.Stub implements ServiceConnection, MediaFileManager.IMediaFileManagerInitCallBack {

        /**
         * Called from the outer onDestroy; it stops PluginManager callbacks and drops the play
         * receiver that onReady registered.
         */
        public void destroy(){
            PluginManager.getInstance().removeServiceConnection(this);
            try {
                VrClassroomService.this.unregisterReceiver(mPlayReceiver);
            } catch (Throwable e) {
                Log.d(TAG, "Error on unregisterReceiver", e);
            }
        }
        /**
         * If both managers are ready, it goes straight to onReady. Otherwise it starts only the
         * managers that are not yet up; when PluginManager connects it calls onServiceConnected,
         * and when MediaFileManager finishes it calls initResult, and each of these calls onReady
         * only if the other manager is ready too.
         */
        public void handleCommand() {
            // 初始化 PluginManager
            if(PluginManager.getInstance().isConnected() && MediaFileManager.getInstance().isInit()){
                onReady();
                Log.d(TAG,"PluginManager isConnected and MediaFileManager init onReady");
            } else {
                if(!PluginManager.getInstance().isConnected()){
                    Log.d(TAG,"PluginManager init ");
                    PluginManager.getInstance().addServiceConnection(this);
                    PluginManager.getInstance().init(VrClassroomService.this);
                }
                if(!MediaFileManager.getInstance().isInit()){
                    Log.d(TAG,"MediaFileManager init ");
                    MediaFileManager.getInstance().setInitCallBack(this);
                    MediaFileManager.getInstance().init();
                }
            }
        }

        /**
         * Listens for ACTION_PLAY state reports from the player activities and compares the
         * reported package with mPackageName to decide whether to relaunch, record usage or force
         * an exit.
         */
        private BroadcastReceiver mPlayReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(context != null){
                    Log.i(TAG, "play broadcast package " + context.getPackageName());
                }
                if (intent.getAction().equals(Constants.ACTION_PLAY)) {
                    String pkg = intent.getStringExtra(Constants.KEY_PACKAGE);
                    String state = intent.getStringExtra(Constants.KEY_STATE);
                    try {

                        Log.i(TAG, "pkg ："+pkg);
                        // Reports without a package are ignored.
                        if (TextUtils.isEmpty(pkg)) {
                            Log.i(TAG, "pkg is null throw ");
                        } else if(TextUtils.equals(mPackageName, pkg)){
                            // For the current package, a missing state or DESTROY or PAUSE means
                            // the player is gone. Setting isPause and reposting the runnable right
                            // away makes the next poll relaunch it if the headset is still
                            // mounted.
                            if (TextUtils.isEmpty(state) || state.equals(ActivityState.DESTROY.getKey()) || state.equals(ActivityState.PAUSE.getKey())) {
                                isPause = true;
                                mStartActivityHandler.removeCallbacks(mHmtMountedRunnable);
                                mStartActivityHandler.post(mHmtMountedRunnable);
                                Log.i(TAG, "state is " + state);
                            } else {
                                Log.i(TAG, "mPackageName is not null 允许播放，不处理");
                                // Any other state for the current package means playback
                                // continues; CREATE also stores the time it was last used.
                                if (!TextUtils.isEmpty(state) && state.equals(ActivityState.CREATE.getKey())){
                                    VRResourceExtraInfoManager.init(VrClassroomService.this);
                                    VRResourceExtraInfoManager.recordUsedLastTime(pkg);
                                    Log.i(TAG, "记录最后播放时间 pkg：" + pkg);
                                }
                            }
                        }else if(TextUtils.isEmpty(mPackageName)){
                            if (!TextUtils.isEmpty(state) && state.equals(ActivityState.CREATE.getKey())) {
                                Log.i(TAG, "mPackageName is null exit play pkg :" + pkg);
                                exit(pkg);
                            }
                        }else{
                            Log.e(TAG,"mPackageName 与 pkg 不一致 异常" + mPackageName);
                        }
                    } catch (Throwable e) {
                        Log.i(TAG, "error on restarting", e);
                    }
                }
            }
        };

        /**
         * MediaFileManager init callback; the result flag is ignored and readiness depends only on
         * whether PluginManager is connected.
         */
        @Override
        public void initResult(boolean result) {
            if(PluginManager.getInstance().isConnected()){
                onReady();
            }
        }

        /**
         * Synchronized because both manager callbacks and handleCommand can reach it. The play
         * receiver is unregistered and registered again so repeated calls leave exactly one
         * registration; the first unregister throws and is caught.
         */
        private synchronized void onReady() {
            try {
                if(mPlayReceiver != null){
                    VrClassroomService.this.unregisterReceiver(mPlayReceiver);
                }
            } catch (Throwable e) {
                Log.d(TAG, "Error on unregisterReceiver", e);
            }
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Constants.ACTION_PLAY);
                VrClassroomService.this.registerReceiver(mPlayReceiver, filter);
            } catch (Throwable e) {
                Log.i(TAG, "Error on registerReceiver", e);
            }
            // ACTION_SERVICE_READY is sent 300 ms after the receiver is registered, posted on the
            // main looper.
            final long delayTime = 300;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent broadcastIntent = new Intent(ACTION_SERVICE_READY);
                    Log.i(TAG, "sendingBroadcast=" + broadcastIntent.getAction());
                    sendBroadcast(broadcastIntent);
                }
            },delayTime);

        }

        /**
         * Triggered only by the PluginManager connection dropping; MediaFileManager has no
         * matching path.
         */
        private void onDisconnected() {
            Intent broadcastIntent = new Intent(ACTION_SERVICE_DISCONNECTED);
            Log.i(TAG, "sendingBroadcast=" + broadcastIntent.getAction());
            sendBroadcast(broadcastIntent);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if(MediaFileManager.getInstance().isInit()){
                onReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onDisconnected();
        }

        /**
         * Opens MainActivity in a new task with the given root directory; FLAG_ACTIVITY_NEW_TASK
         * is needed because a Service context has no task to start into.
         */
        @Override
        public void launchTraceView(String rootDir) {
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("rootDir",rootDir);
            startActivity(intent);
        }

        /**
         * Install and uninstall return at once; their results arrive later through
         * PackageBroadcastReceiver as ACTION_INSTALL_RESULT and ACTION_UNINSTALL_RESULT.
         */
        @Override
        public void install(String apkPath) throws RemoteException {
            Log.i(TAG, "installing:" + apkPath);
            PluginManager.getInstance().installPackage(apkPath, 2);
        }

        @Override
        public void uninstall(String packageName) throws RemoteException {
            Log.i(TAG, "uninstalling:" + packageName);
            PluginManager.getInstance().deletePackage(packageName, 0);
        }

        /**
         * Only stores the request and wakes the polling runnable, so it returns true whether or
         * not anything launches. The launch happens on the main thread once the headset is mounted
         * and either isPause is set or no player process is running. Example: play("x", null) sets
         * mPackageName "x" and mVrType 0, and the next poll with the headset mounted and isPause
         * true calls playVR.
         */
        @Override
        public synchronized boolean play(String packageName, Bundle data) throws RemoteException {
            Log.i(TAG,"plugin service connected:" + PluginManager.getInstance().isConnected());
            Log.i(TAG,"mediaFileManager init :" + MediaFileManager.getInstance().isInit());
            Log.i(TAG, "playing:" + packageName + " with extras:" + data);
            mPackageName = packageName;
            if (data == null) {
                mVrType = TYPE_VR_APK;
                mVRData = null;
            } else {
                mVrType = data.getInt(VR_TYPE_KEY, TYPE_VR_APK);
                mVRData = data;
            }
            // Removing before posting keeps a single runnable in the queue and restarts the 2000
            // ms polling cycle from now.
            mStartActivityHandler.removeCallbacks(mHmtMountedRunnable);
            mStartActivityHandler.post(mHmtMountedRunnable);
            return true;
        }

        /**
         * Counts as playing when a process named after the app package with the ":plugin" or
         * ":unityPlayer" suffix is running; a null process list means not playing.
         */
        @Override
        public boolean isPlaying() throws RemoteException {
            String processNameService = getApplicationContext().getPackageName() + ":plugin";
            String processNamePlayer = getApplicationContext().getPackageName() + ":unityPlayer";
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo running : processes) {
                    if (running.processName.equals(processNameService)) {
                        Log.i(TAG, "isPlaying=" + processNameService + "true");
                        return true;
                    }
                    if (running.processName.equals(processNamePlayer)) {
                        Log.i(TAG, "isPlaying=" + processNamePlayer + "true");
                        return true;
                    }
                }
            }
            Log.i(TAG, "isPlaying=false");
            return false;
        }

        /**
         * Clears the request and stops the polling loop, which starts again only after another
         * play() or a pause report for a current package. It then broadcasts
         * ACTION_QUIT_CURRENT_PLAYER so any open player closes.
         */
        @Override
        public boolean exit(String packageName) throws RemoteException {
            Log.i(TAG, "exiting:" + packageName);
            mPackageName = "";
            mVrType = -1;
            mVRData = null;
            isPause = true;
            mStartActivityHandler.removeCallbacks(mHmtMountedRunnable);
            Intent intent = new Intent(Constants.ACTION_QUIT_CURRENT_PLAYER);
            sendBroadcast(intent);
            return true;
        }

        /**
         * Plain pass-throughs to PluginManager; the results go back to the client unchanged.
         */
        @Override
        public List<PackageInfo> getInstalledApps() throws RemoteException {
            Log.i(TAG, "getInstalledApps enter");
            List<PackageInfo> packageInfos = PluginManager.getInstance().getInstalledPackages(0);
            Log.i(TAG, "getInstalledApps.size=" + packageInfos.size());
            return packageInfos;
        }

        @Override
        public PackageInfo getPackageInfo(String packagename) throws RemoteException {
            Log.i(TAG, "getPackageInfo enter");
            PackageInfo packageInfo = PluginManager.getInstance().getPackageInfo(packagename, 0);
            Log.i(TAG, "getPackageInfo=" + packageInfo);
            return packageInfo;
        }

        @Override
        public String getAllPackageExtraInfo() throws RemoteException {
            Log.i(TAG, "getAllPackageExtraInfo");
            return PluginManager.getInstance().getAllPackageExtraInfo();
        }

        /**
         * Media file calls pass straight to MediaFileManager; installMediaFile's completion is not
         * reported here.
         */
        @Override
        public void installMediaFile(String mediaFilePath, String fileName) throws RemoteException {
            Log.i(TAG, "installMediaFile path:" + mediaFilePath);
            MediaFileManager.getInstance().installFile(mediaFilePath,fileName);
        }

        @Override
        public void uninstallMediaFile(String fileName) throws RemoteException {
            Log.i(TAG, "uninstallMediaFile fileName:" + fileName);
            MediaFileManager.getInstance().deleteFile(fileName);
        }

        @Override
        public PackageInfo getMediaFileInfo(String packagename) throws RemoteException {
            Log.i(TAG, "getMediaFileInfo fileName:" + packagename);
            return MediaFileManager.getInstance().getMediaFileInfo(packagename);
        }

        @Override
        public List<PackageInfo> getAllMediaFilesInfo() throws RemoteException {
            Log.i(TAG, "getAllMediaFilesInfo");
            return MediaFileManager.getInstance().getAllMediaFileInfo();
        }
    }

    /**
     * Resolves the requested plugin and launches it through LoaderActivity in a cleared new task.
     * If the lookup returns null or throws, isPause is set again so the next mounted poll retries.
     */
    private void onPlayVRApk() {
        Log.i(TAG,"onPlayVRApk");
        try {
            String packageName = mPackageName;
            PackageInfo packageInfo = PluginManager.getInstance().getPackageInfo(mPackageName, 0);
            if (packageInfo != null) {
                Intent intent = new Intent(VrClassroomService.this, LoaderActivity.class);
                intent.putExtra(Constants.KEY_PACKAGE, packageName);
                intent.putExtra(Constants.KEY_PACKAGE_INFO, packageInfo);
                intent.putExtra(Constants.KEY_DEBUG, false);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                isPause = true;
                Log.w(TAG, "getPackageInfo null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getPackageInfo error ");
            isPause = true;
        }
    }

    /**
     * Launches the Unity player with the client's extras plus the package name; when mVRData is
     * null it only logs and isPause stays false.
     */
    private void onPlayVRMedia() {
        Log.i(TAG,"onPlayVRMedia");
        if (mVRData != null) {
            Intent intent = new Intent(VrClassroomService.this, UnityPlayerNativeActivity.class);
            intent.putExtras(mVRData);
            intent.putExtra(Constants.KEY_PACKAGE, mPackageName);
            intent.putExtra(Constants.KEY_DEBUG, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Log.i(TAG,"mVRData is null");
        }

    }

    /**
     * Kills any running ":plugin" or ":unityPlayer" process so the new launch starts fresh. When
     * something was killed, the start is delayed 1500 ms, otherwise it is sent with no delay.
     */
    private void playVR(){
        String processNameService = getApplicationContext().getPackageName()+":plugin";
        String processNamePlayer = getApplicationContext().getPackageName()+":unityPlayer";
        boolean isPlay = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo running : processes) {
                if (running.processName.equals(processNameService)){
                    android.os.Process.killProcess(running.pid);
                    isPlay = true;
                }
                if (running.processName.equals(processNamePlayer)){
                    android.os.Process.killProcess(running.pid);
                    isPlay = true;
                }
            }
        }
        Log.i(TAG, "isPlaying=" + isPlay);

        int startActivityDelay = 0;
        if(isPlay){
            startActivityDelay = 1500;
        }
        // Dropping pending start messages means two quick calls produce only one activity launch.
        mStartActivityHandler.removeMessages(MSG_START_ACTIVITY);
        Message msg = new Message();
        msg.what = MSG_START_ACTIVITY;
        mStartActivityHandler.sendMessageDelayed(msg,startActivityDelay);
    }

    /**
     * Runs on the main looper, so launches happen on the main thread even though play() arrives on
     * a binder thread.
     */
    private Handler mStartActivityHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_START_ACTIVITY:
                    if (!TextUtils.isEmpty(mPackageName)) {
                        Log.i(TAG, "package is " + mPackageName);
                        Log.i(TAG,"mVrType is "+ mVrType);

                        // isPause is cleared before dispatching; the APK path sets it again on
                        // lookup failure, while an unknown type leaves it false.
                        isPause = false;
                        switch (mVrType){
                            case TYPE_VR_APK:
                                onPlayVRApk();
                                break;
                            case TYPE_VR_PICTURE:
                            case TYPE_VR_VIDEO:
                                onPlayVRMedia();
                                break;
                            default:
                                Log.i(TAG, "unknown type");
                        }
                    } else {
                        // The request was cleared before the delayed message ran (for example by
                        // exit), so the service goes back to waiting for a launch.
                        isPause = true;
                        Log.i(TAG, "mPackageName is null");
                    }
                    break;
            }
        }
    };

    /**
     * Polling loop that reposts itself every 2000 ms for as long as it is not removed. Mounted and
     * paused always leads to a relaunch. Mounted and not paused leads to a relaunch only if no
     * player process is running and a package is requested.
     */
    Runnable mHmtMountedRunnable = new Runnable() {
        @Override
        public void run() {
            boolean isHmtMounted = SystemProps.getHmtMounted();
            boolean isPlaying;
            if(isHmtMounted && isPause){
                isPause = false;
                Log.d(TAG,"isHmtMounted true playVR");
                playVR();
            } else {
                Log.d(TAG,"isPause :" + isPause);
                Log.d(TAG,"isHmtMounted :" + isHmtMounted);
                try {
                    isPlaying = mService.isPlaying();
                    Log.d(TAG, "mHmtMountedRunnable isPlaying:" + isPlaying);
                } catch (RemoteException e) {
                    Log.e(TAG,"mHmtMountedRunnable isPlaying: RemoteException");
                    // A RemoteException is counted as still playing, so a failed check never
                    // triggers a relaunch.
                    isPlaying = true;
                }
                if(isHmtMounted && !isPlaying && !TextUtils.isEmpty(mPackageName)){
                    playVR();
                }
            }
            // Remove then post keeps exactly one pending instance even when play() or the play
            // receiver posted one early.
            mStartActivityHandler.removeCallbacks(mHmtMountedRunnable);
            mStartActivityHandler.postDelayed(mHmtMountedRunnable,2000);
        }
    };
}
