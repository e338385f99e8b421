/*
 * Reads boolean system properties through reflection on android.os.SystemProperties, which is
 * looked up once when the class loads.
 */
package com.nd.vr.gearplayer.sdk;

import android.util.Log;

import java.lang.reflect.Method;

public class SystemProps
{
    private static Class<?> sSystemPropertiesClass = null;

    static {
        try {
            sSystemPropertiesClass = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean getHmtMounted() {
        // Reports true unless the property says otherwise.
        return getBool("sys.hmt.mounted", true);
    }

    public static boolean getBool(String key, boolean defaultValue) {
        boolean bool = defaultValue;
        try {
            Method method = sSystemPropertiesClass.getMethod("getBoolean", String.class, Boolean.TYPE);
            bool = (Boolean) method.invoke(null, key, defaultValue);

        } catch (Exception e) {
            Log.d("SystemProps", "getBool() returning default " + defaultValue);
        }
        return bool;
    }
}
