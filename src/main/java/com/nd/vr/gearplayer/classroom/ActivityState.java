/*
 * Lifecycle states of the Activity for the package being played, each carrying a lowercase text
 * key returned by getKey.
 */
package com.nd.vr.gearplayer.classroom;

/**
 * 待播放包的Activity的状态
 *
 */
public enum ActivityState {
    /**
     * activity的onCreate方法被执行
     */
    CREATE("create"),
    /**
     * activity的onPause方法被执行
     */
    PAUSE("pause"),
    /**
     * Activity 被销毁
     */
    DESTROY("destroy");

    private String key;

    public String getKey() {
        return key;
    }

    private ActivityState(String key) {
        this.key = key;
    }
}
