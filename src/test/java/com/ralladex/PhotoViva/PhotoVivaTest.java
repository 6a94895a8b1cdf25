package com.ralladex.PhotoViva;

import static com.ralladex.Utils.ShadowUtils.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.opengl.GLSurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.ralladex.Utils.ShadowUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PhotoVivaTest {
    private PhotoViva activity;
    private DemoGLSurfaceView view;

    /** Starts the activity and waits until the GL thread has run what the start queued. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(PhotoViva.class).setup().get();
        view = PhotoVivaLauncher.view(activity);
        gl(() -> {});
    }

    private void gl(Runnable task) throws Exception {
        PhotoVivaLauncher.onGlThread(activity, task);
    }

    private Object eglConfigChooser() {
        return getField(view, "mEGLConfigChooser");
    }

    @Test
    public void startOpensFullScreenGlViewOnDemandForTheEngineWithItsDepthBuffer() throws Exception {
        ShadowUtils.config = DemoGLSurfaceView.CONFIG_ZBUFFER;
        start();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        assertSame(activity, ShadowUtils.activity);
        assertSame(activity, PhotoViva.myactivity);
        Object chooser = eglConfigChooser();
        assertEquals(16, (int) getField(chooser, "mDepthSize"));
        assertEquals(8, (int) getField(chooser, "mAlphaSize"));
    }

    @Test
    @Config(qualifiers = "ja-xhdpi")
    public void surfaceSetUpGivesTheEnginePathsCameraRamLanguageAndScreen() throws Exception {
        start();
        calls.clear();
        gl(() -> {
            view.mRenderer.onSurfaceCreated(null, null);
            view.mRenderer.onSurfaceChanged(null, 480, 800);
        });

        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertEquals(List.of(
                "nativeInit[" + activity.getApplicationInfo().sourceDir + ", " + activity.getFilesDir() + ", "
                        + activity.getExternalFilesDir(null) + ", PhotoViva:, 0, " + Long.parseLong(memTotal) / 1024 + ", ja]",
                "nativeResize[480, 800, 320.0, 320.0, 0]"), calls);
    }

    @Test
    public void renderTextDrawsTheStringAsOneAlphaByteAPixel() throws Exception {
        start();
        byte[] pixels = new byte[64 * 16];
        activity.renderText(pixels, 64, 16, "Hi", 12, 2, 12);

        int underText = 0;
        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 64; column++) {
                if (column < 16) underText |= pixels[row * 64 + column];
                else assertEquals(0, pixels[row * 64 + column]);
            }
        }
        assertTrue(underText != 0);
    }
}
