/*
 * Declares the engine's Java entry points as static native methods bound to the loaded library; a
 * call made before it loads throws UnsatisfiedLinkError. Under Robolectric, ShadowUtils answers
 * them instead.
 */
package com.ralladex.Utils;

import com.ralladex.PhotoViva.PhotoViva;

/**
 * JNI bridge to the native engine libPhotoVivaLib, which PhotoViva loads. Calls that drive the
 * engine return render flags for DemoRenderer.setAnim; nativeGetFunction returns the engine's
 * pending command.
 */
public class Utils {
    public static native int nativeGetConfig();
    public static native void nativeInit(String apkFilePath, String filesDir, String externalFilesDir,
            String logPrefix, int haveCamera, int totalRam, String uiLanguage);
    public static native void nativeResize(int w, int h, float xdpi, float ydpi, int orientation);
    public static native int nativeRender();
    public static native int nativeMenuKey(int key);
    public static native String nativeGetFunction();
    public static native void nativeSaveExit();
    /**
     * i is the id of the pointer that went down; ids, x, y and et list all pointers in parallel,
     * and the tests show et and downtime counted in milliseconds from the first down seen.
     */
    public static native int nativeClickDown(int i, int[] ids, float[] x, float[] y, int[] et, int downtime);
    public static native int nativeClickUp(int i, int[] ids, float[] x, float[] y, int[] et);
    public static native void nativeCancel(int[] ids, float[] x, float[] y, int[] et);
    public static native int nativeMove(int[] ids, float[] x, float[] y, int[] et);
    public static native void nativePause();
    public static native void nativeResume();
    public static native void nativeSaveThis(PhotoViva activity);
    public static native void nativeOpenImage(String path, int selected);
}
