/*
 * Gson-mapped list of records, each pairing a package name with a last-used time in milliseconds.
 * The list stays null until something is added, because Gson leaves it unset when the JSON has no
 * such field, so every method checks for null. Entries are matched by exact package name, and only
 * the first match is used.
 */
package com.dralerio.droidplugin.extra;

import com.dralerio.helper.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Vr资源的最后使用时间列表
 */
public class VRResourceRecordData {
    private static final String TAG = "VR资源记录";
    /**
     * 资源的使用记录列表
     */
    private List<VRResourceRecordItem> recordItems;

    public VRResourceRecordData() {

    }

    public List<VRResourceRecordItem> getRecordItems() {
        return recordItems;
    }

    public void setRecordItems(List<VRResourceRecordItem> recordItems) {
        this.recordItems = recordItems;
    }

    /**
     * 添加一个资源项
     *
     * @param item
     */
    public void addItem(VRResourceRecordItem item) {
        // Created on first add, since Gson may leave the field null.
        if (recordItems == null) {
            recordItems = new LinkedList<>();
        }
        recordItems.add(item);
    }

    /**
     * 删除指定资源项
     *
     * @param packageName
     */
    public void deleteItem(String packageName) {
            if (recordItems != null) {
                for (VRResourceRecordItem vrResourceRecordItem : recordItems) {
                    // packageName must not be null; the manager checks this before calling.
                    if (packageName.equals(vrResourceRecordItem.getPackageName())) {
                        // Breaking right after remove stops the for-each from stepping on after
                        // the list changed, which would throw ConcurrentModificationException.
                        recordItems.remove(vrResourceRecordItem);
                        break;
                    }
            }
        }
    }

    /**
     * 更新资源项的最后使用时间
     *
     * @param packageName
     */
    public void updateItem(String packageName) {
        // The same timestamp is used for an update and for a new entry.
        long lastTime = System.currentTimeMillis();
        Log.d(TAG, "最后使用时间：" + lastTime);
        boolean isExist = false;//该资源是否已经存在
        if (recordItems != null) {
            for (VRResourceRecordItem vrResourceRecordItem : recordItems) {
                if (packageName.equals(vrResourceRecordItem.getPackageName())) {
                    vrResourceRecordItem.setLastTime(lastTime);
                    isExist = true;
                    break;
                }
            }
            // A package not yet listed is added at the end.
            if (!isExist) {
                addItem(new VRResourceRecordItem(packageName, lastTime));
            }
        } else {
            addItem(new VRResourceRecordItem(packageName, lastTime));
        }
    }
}
