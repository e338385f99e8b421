/*
 * Shared string constants: two action names and the key names that go with them, so senders and
 * receivers use identical values.
 */
package com.nd.vr.gearplayer;

public class Constants {

    /** 播放的Action */
    public static final String ACTION_PLAY = "com.nd.vr.action.PLAY_PACKAGE";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_PACKAGE_INFO = "packageInfo";

    public static final String KEY_DEBUG = "debug";

    public static final String KEY_STATE = "state";
    public static final String ACTION_QUIT_CURRENT_PLAYER = "com.nd.vr.action.QUIT_CURRENT_PLAYER";
}
