/*
 * Lazily created, process-wide singleton holding the one PackageInfo that LoaderActivity passes on
 * to the player activity.
 */
package com.nd.vr.gearplayer.classroom;

import android.content.pm.PackageInfo;

public class PlayerCache {
    private static PlayerCache mPlayerCache = null;
    public synchronized static PlayerCache getInstance(){
        if(null == mPlayerCache){
            mPlayerCache = new PlayerCache();
        }

        return mPlayerCache;
    }

    private PlayerCache(){
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public void setPackageInfo(PackageInfo mPackageInfo) {
        this.mPackageInfo = mPackageInfo;
    }

    private PackageInfo mPackageInfo;

    /**
     * Dropping the instance as well means the next getInstance builds a fresh, empty cache.
     */
    public void clear(){
        mPlayerCache = null;
        mPackageInfo = null;
    }
}
