/*
 * Stand-in for the native engine libPhotoVivaLib, a renderer that is not rebuilt: a Robolectric
 * shadow of Utils that keeps the activity it is handed, records every call with its arguments in
 * order and prints it, and answers with the config, render flags and commands that a test or the
 * start sets.
 */
package com.ralladex.Utils;

import com.ralladex.PhotoViva.PhotoViva;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Unlike Utils, whose native methods throw UnsatisfiedLinkError until the library is loaded, these
 * bodies run with no library at all.
 */
@Implements(Utils.class)
public class ShadowUtils {
    /** Each call as its name followed by its arguments, for example "nativeMenuKey[3]". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** Commands that nativeGetFunction hands out, one a call. */
    public static final Queue<String> functions = new ConcurrentLinkedQueue<>();
    public static volatile int config;
    /** Render flags answered by nativeRender, nativeMenuKey, nativeClickDown, nativeClickUp and nativeMove. */
    public static volatile int flags;
    public static volatile PhotoViva activity;

    @Resetter
    public static void reset() {
        calls.clear();
        functions.clear();
        config = 0;
        flags = 0;
        activity = null;
    }

    private static void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args);
        System.out.println("engine: " + call);
        calls.add(call);
    }

    @Implementation
    protected static int nativeGetConfig() {
        record("nativeGetConfig");
        return config;
    }

    @Implementation
    protected static void nativeInit(String apkFilePath, String filesDir, String externalFilesDir,
            String logPrefix, int haveCamera, int totalRam, String uiLanguage) {
        record("nativeInit", apkFilePath, filesDir, externalFilesDir, logPrefix, haveCamera, totalRam, uiLanguage);
    }

    @Implementation
    protected static void nativeResize(int w, int h, float xdpi, float ydpi, int orientation) {
        record("nativeResize", w, h, xdpi, ydpi, orientation);
    }

    @Implementation
    protected static int nativeRender() {
        record("nativeRender");
        return flags;
    }

    @Implementation
    protected static int nativeMenuKey(int key) {
        record("nativeMenuKey", key);
        return flags;
    }

    @Implementation
    protected static String nativeGetFunction() {
        record("nativeGetFunction");
        String function = functions.poll();
        return function == null ? "" : function;
    }

    @Implementation
    protected static void nativeSaveExit() {
        record("nativeSaveExit");
    }

    @Implementation
    protected static int nativeClickDown(int i, int[] ids, float[] x, float[] y, int[] et, int downtime) {
        record("nativeClickDown", i, ids, x, y, et, downtime);
        return flags;
    }

    @Implementation
    protected static int nativeClickUp(int i, int[] ids, float[] x, float[] y, int[] et) {
        record("nativeClickUp", i, ids, x, y, et);
        return flags;
    }

    @Implementation
    protected static void nativeCancel(int[] ids, float[] x, float[] y, int[] et) {
        record("nativeCancel", ids, x, y, et);
    }

    @Implementation
    protected static int nativeMove(int[] ids, float[] x, float[] y, int[] et) {
        record("nativeMove", ids, x, y, et);
        return flags;
    }

    @Implementation
    protected static void nativePause() {
        record("nativePause");
    }

    @Implementation
    protected static void nativeResume() {
        record("nativeResume");
    }

    @Implementation
    protected static void nativeSaveThis(PhotoViva activity) {
        record("nativeSaveThis", activity);
        ShadowUtils.activity = activity;
    }

    @Implementation
    protected static void nativeOpenImage(String path, int selected) {
        record("nativeOpenImage", path, selected);
    }
}
