/*
 * Lists, sorted by name, the files ending in .apk in a folder that setRootDir must set before the
 * activity is created, and installs the tapped one through PluginManager. The list holds bare file
 * names, so the path is rebuilt on click.
 */
package com.nd.vr.gearplayer.dev;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dralerio.droidplugin.pm.PluginManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * 待安装：列出rootDir下的apk文件，点击一项即通过PluginManager安装
 */
public class ApkFragment extends ListFragment {

    private String mRootDir;

    public void setRootDir(String rootDir) {
        mRootDir = rootDir;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] apkNames = null;
        if (mRootDir != null) {
            apkNames = new File(mRootDir).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only the suffix is checked, and case matters, so notes.txt is left out and
                    // so is a name ending in .APK.
                    return name.endsWith(".apk");
                }
            });
        }
        // With no folder set, or when list returns null because the path is not a readable
        // directory, the page shows an empty list rather than failing.
        if (apkNames == null) {
            apkNames = new String[0];
        }
        Arrays.sort(apkNames);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, apkNames));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item is a bare file name, so it is joined back onto mRootDir to get the path that
        // installPackage needs.
        String apkPath = new File(mRootDir, (String) l.getItemAtPosition(position)).getPath();
        PluginManager.getInstance().installPackage(apkPath, 2);
    }
}
