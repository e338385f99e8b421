/*
 * Shows the package name of each plug-in that PluginManager reports as installed. The list is read
 * once, when the activity is created, in the order the manager returns it.
 */
package com.nd.vr.gearplayer.dev;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.dralerio.droidplugin.pm.PluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装：列出PluginManager已安装的插件包名
 */
public class InstalledFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<String> packageNames = new ArrayList<String>();
        for (PackageInfo packageInfo : PluginManager.getInstance().getInstalledPackages(0)) {
            // Only packageName is kept from each PackageInfo, so the adapter shows plain strings.
            packageNames.add(packageInfo.packageName);
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, packageNames));
    }
}
