/*
 * A GLSurfaceView renderer that drives a native engine through Utils. When the surface is created
 * it initialises the engine with paths, camera presence, RAM size and UI language; it then resizes
 * the engine and renders each frame. Input handlers, queued by the view onto the GL thread, pass
 * events to native code. Most native calls return a bit mask that setAnim uses to switch between
 * continuous and on-demand rendering. After drawing, and after each down or up event, GetFunction
 * polls native code for a pending command string and runs it on the activity.
 */
package com.ralladex.PhotoViva;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.ralladex.Utils.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {
    /**
     * The last animation bit applied; 0 means the view renders only on request.
     */
    int animating;

    GLSurfaceView surfaceview;

    Display display;

    /**
     * Cached once per process: -1 means unknown, then it becomes 1 if a back or front camera
     * feature exists, or 0 if neither does.
     */
    private static int haveCamera = -1;

    private Context context;

    public DemoRenderer(Context context) {
        this.context = context;
    }

    /**
     * Parses the first line of /proc/meminfo into megabytes. For example, "MemTotal:  1906892 kB"
     * yields the token "1906892", and integer division by 1024 gives 1862. On IOException it
     * returns 0.
     */
    static public synchronized int readTotalRam() {
        RandomAccessFile reader;
        String trm[];
        int tm = 0;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            trm = reader.readLine().split(" kB")[0].split(" ");
            reader.close();
            tm = Integer.parseInt(trm[trm.length - 1]);
            tm = Math.round(tm/1024);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return tm;
    }

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        PackageManager packMgmr = context.getPackageManager();
        ApplicationInfo appInfo;
        try {
			// The application info supplies the APK path that native code is given. Without it,
			// initialisation aborts with a RuntimeException.
			appInfo = packMgmr.getApplicationInfo("com.ralladex.PhotoViva", 0);
			if(haveCamera < 0){
				if (packMgmr.hasSystemFeature("android.hardware.camera")) {
					haveCamera = 1;
				} else if (packMgmr.hasSystemFeature("android.hardware.camera.front")) {
					haveCamera = 1;
				} else
					haveCamera = 0;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
        String apkFilePath = appInfo.sourceDir;
        String filesDir = context.getFilesDir().getAbsolutePath();
        String externalFilesDir;
        try {
            // If this throws, including the NullPointerException raised when no external directory
            // is returned, the internal files directory is used instead.
            externalFilesDir = context.getExternalFilesDir(null).getAbsolutePath();
        } catch(Exception e) {
            Log.d("PhotoViva: ", "getExternalFilesDir failed");
            externalFilesDir = filesDir;
        }
        Log.d("PhotoViva: FilesDir: ", filesDir);
        Log.d("PhotoViva: externalFilesDir: ", externalFilesDir);
        Log.d("PhotoViva: ", "calling nativeInit");
        Log.d("PhotoViva: ", "Total RAM: " + readTotalRam());
        String logPrefix = "PhotoViva:";
        String uilanguagestr = Locale.getDefault().getLanguage();
        Utils.nativeInit(apkFilePath, filesDir, externalFilesDir, logPrefix, haveCamera, readTotalRam(), uilanguagestr);
    }

    /**
     * Runs on each size change, passing the size in pixels, the x and y dpi and the display
     * rotation.
     */
    public void onSurfaceChanged(GL10 gl, final int w, final int h) {
        
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);    	
        int orientation = display.getOrientation();
        final float xdpi = displaymetrics.xdpi;
        final float ydpi = displaymetrics.ydpi;
        
        Utils.nativeResize(w,h,xdpi,ydpi,orientation);
    }

	public void onDrawFrame(GL10 gl) {
        {
            setAnim(Utils.nativeRender());

            GetFunction();
        }
	}

	public void handleOnMyKeyDown(int i) {
        setAnim(Utils.nativeMenuKey(i));
	}

    /**
     * Native code returns a space-separated command. One token means start a picker; two tokens
     * mean a command plus its argument. An argument that contains spaces yields more tokens and
     * matches nothing, so it is only logged. An empty string gives one empty token and matches
     * nothing.
     */
    private void GetFunction() {
        String ret[] = Utils.nativeGetFunction().split(" ");
        Log.d("PhotoViva: ", "GetFunction");
        if(ret.length ==1){
            if(ret[0].equals("GetAlbumImage")){
            	Log.d("PhotoViva: ", "Do GetAlbumImage");
            	PhotoViva.myactivity.getAlbumImage();
            }
            if(ret[0].equals("GetCameraImage")){
            	Log.d("PhotoViva: ", "Do GetCameraImage");
            	PhotoViva.myactivity.getCameraImage();
            }        	
        }
        if(ret.length == 2){
            if(ret[0].equals("OpenURL")){
            	Log.d("PhotoViva: ", "Do UpenURL");
            	PhotoViva.myactivity.openURL(ret[1]);
            	// After the URL is handed off, native code is told to save and exit.
            	Utils.nativeSaveExit();
            }
            if (ret[0].equals("UpdateGallery")){
            	Log.d("PhotoViva: ", "Do UpdateGallery");            	
            	PhotoViva.myactivity.updateGallery(ret[1]);
            }        	
        }

        for(int i = 0;i<ret.length;i++)Log.d("PhotoViva: ", ret[i]);
    }

	public void handleActionDown(int i, int[] ids, float[] x, float[] y, int et[], int downtime) {
        setAnim(Utils.nativeClickDown(i,ids, x, y, et, downtime));
        GetFunction();
	}

    public void handleActionUp(int i, int[] ids, float[] x, float[] y, int et[]) {
        setAnim(Utils.nativeClickUp(i,ids, x, y, et));
        GetFunction();
    }

    public void handleActionCancel(int[] ids, float[] x, float[] y, int et[]) {
    	Utils.nativeCancel(ids, x, y, et);
    }

	public void handleActionMove(int[] ids, float[] x, float[] y, int et[]) {
        setAnim(Utils.nativeMove(ids, x, y, et));
	}

    public void handleOnPause() {
        Log.d("PhotoViva: ", "before handleOnPause");
        Utils.nativePause();
        Log.d("PhotoViva: ", "after handleOnPause");
    }

    /**
     * A frame is requested so the resumed state is drawn even in on-demand mode.
     */
    public void handleOnResume() {
        Utils.nativeResume();
        surfaceview.requestRender();
    }

    /**
     * Bit 0 selects animation and bit 1 requests one frame. For example, 3 switches to continuous
     * rendering and requests a frame, 2 gives on-demand mode with one frame, and 0 gives on-demand
     * mode with none. The render mode changes only when bit 0 differs from the stored value.
     */
    private void setAnim(int val) {
        int anim = val & 1;
        int dorender = val & 2;

        if(animating != anim){
            animating = anim;
            if(animating == 0)surfaceview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            else surfaceview.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        if(dorender != 0)surfaceview.requestRender();
     
        return;
    }
}
