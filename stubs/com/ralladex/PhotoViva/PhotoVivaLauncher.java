/*
 * Start: runs PhotoViva in Robolectric, its host here, with the engine stand-in ShadowUtils.
 * Robolectric's GL thread never makes an EGL surface, so this plays that part: it queues the
 * surface and frame callbacks on the view's own GL thread, then prints what reached the engine.
 * Run it with: mvn -q test -Dtest=PhotoVivaLauncher
 */
package com.ralladex.PhotoViva;

import android.view.ViewGroup;

import com.ralladex.Utils.ShadowUtils;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoVivaLauncher {
    static DemoGLSurfaceView view(PhotoViva activity) {
        return (DemoGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Queues the task on the view's GL thread and waits until it, and all queued before it, ran. */
    static void onGlThread(PhotoViva activity, Runnable task) throws Exception {
        FutureTask<Void> done = new FutureTask<>(task, null);
        view(activity).queueEvent(done);
        done.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void start() throws Exception {
        PhotoViva activity = Robolectric.buildActivity(PhotoViva.class).setup().get();
        DemoRenderer renderer = view(activity).mRenderer;
        onGlThread(activity, () -> {
            // Passes null GL10 and EGLConfig, where GLSurfaceView's own GL thread passes its live
            // GL object and chosen config.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 1920);
            renderer.onDrawFrame(null);
        });
        System.out.println("Engine calls:");
        for (String call : ShadowUtils.calls) System.out.println("  " + call);
    }
}
