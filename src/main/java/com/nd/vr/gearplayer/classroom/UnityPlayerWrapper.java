/*
 * Hosts one player view that fills this frame and forwards lifecycle, configuration, focus and
 * input calls to it by method name through MethodUtils reflection, so no compile-time player type
 * is needed. setPlayerView must run before any forwarding call so that mUnityPlayer is set. Every
 * forwarding method catches any exception and logs it as a warning instead of rethrowing.
 */
package com.nd.vr.gearplayer.classroom;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dralerio.droidplugin.reflect.MethodUtils;
import com.dralerio.helper.Log;

/***
 * 包装实际的unity player view，通过反射调用其方法。
 */
public class UnityPlayerWrapper extends FrameLayout {

    public static final String TAG = UnityPlayerWrapper.class.getSimpleName();
    /**
     * Receives every reflective call; it is replaced each time setPlayerView runs.
     */
    private View mUnityPlayer;

    public UnityPlayerWrapper(Context context) {
        super(context);
    }

    public UnityPlayerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnityPlayerWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayerView(View unityPlayer) {
        // Removes any earlier player so the frame holds only the new one.
        this.removeAllViews();
        mUnityPlayer = unityPlayer;
        addView(unityPlayer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void quit() {
        try {
            MethodUtils.invokeMethod(mUnityPlayer, "quit");
        } catch (Exception e) {
            Log.w(TAG, "error on quit", e);
        }
    }

    protected void pause() {
        try {
            MethodUtils.invokeMethod(mUnityPlayer, "pause");
        } catch (Exception e) {
            Log.w(TAG, "error on pause", e);
        }
    }

    protected void resume() {
        try {
            MethodUtils.invokeMethod(mUnityPlayer, "resume");
            // Asks the player to take focus again after resuming; if resume throws, requestFocus
            // is skipped.
            MethodUtils.invokeMethod(mUnityPlayer, "requestFocus");
        } catch (Exception e) {
            Log.w(TAG, "error on resume", e);
        }
    }

    public void configurationChanged(Configuration newConfig) {
        try {
            MethodUtils.invokeMethod(mUnityPlayer, "configurationChanged", newConfig);
        } catch (Exception e) {
            Log.w(TAG, "error on configurationChanged", e);
        }
    }

    public void windowFocusChanged(boolean hasFocus) {
        try {
            MethodUtils.invokeMethod(mUnityPlayer, "windowFocusChanged", hasFocus);
        } catch (Exception e) {
            Log.w(TAG, "error on windowFocusChanged", e);
        }
    }

    public boolean injectEvent(KeyEvent e) {
        // Stays false when the reflective call throws, so a failed dispatch reads as an unhandled
        // key.
        boolean ret = false;
        try {
            // Unboxes the returned Boolean; a null return throws inside the try, so the result is
            // also false.
            ret = (Boolean) MethodUtils.invokeMethod(mUnityPlayer, "injectEvent", e);
        } catch (Exception ee) {
            Log.w(TAG, "error on injectEvent1", ee);
        }
        return ret;
    }

    /**
     * Works like the key overload; the different log message tells the two apart.
     */
    public boolean injectEvent(MotionEvent event) {
        boolean ret = false;
        try {
            ret = (Boolean) MethodUtils.invokeMethod(mUnityPlayer, "injectEvent", event);
        } catch (Exception ee) {
            Log.w(TAG, "error on injectEvent2", ee);
        }
        return ret;
    }
}
