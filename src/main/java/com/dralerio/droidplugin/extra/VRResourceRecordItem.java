/*
 * Holds one resource's package name and the time it was last used; the name is fixed by the
 * constructor, while setLastTime can replace the time.
 */
package com.dralerio.droidplugin.extra;

/**
 * Vr资源的最后使用时间记录项
 */
public class VRResourceRecordItem {
    /**
     * 资源的包名
     */
    private String packageName;
    /**
     * 资源的最后使用时间
     */
    private long lastTime;

    public VRResourceRecordItem(String packageName, long lastTime) {
        this.packageName = packageName;
        this.lastTime = lastTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
