/*
 * Drives the PhotoViva activity under Robolectric, with Utils' native calls answered by
 * ShadowUtils, and checks what reaches the engine and what the activity does with its answers.
 * start() builds the activity, and gl() runs work on the view's GL thread and waits, so calls is
 * read only after the queued engine calls ran. Flags, config and commands go into ShadowUtils
 * before the step that reads them.
 */
package com.ralladex.PhotoViva;

import static com.ralladex.Utils.ShadowUtils.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.os.BackgroundThread;
import com.ralladex.Utils.ShadowUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PhotoVivaTest {
    /**
     * The only URI MediaProvider resolves; query answers any other with null, which makes the
     * activity fall back to the URI's own path.
     */
    private static final String PICKED = "content://media/external/images/media/42";

    private ActivityController<PhotoViva> controller;
    private PhotoViva activity;
    private DemoGLSurfaceView view;

    /** Plays Android's media provider: knows one picked image and takes scan requests. */
    public static class MediaProvider extends ContentProvider {
        /**
         * One entry per call(), as method and argument; it is static and not reset between tests,
         * so the gallery test clears it first.
         */
        static final List<String> scanned = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.toString().equals(PICKED)) return null;
            // The row has a single value, so this works only when the activity asks for one
            // column: MatrixCursor rejects a row whose length differs from the projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"/sdcard/DCIM/picked.jpg"});
            return cursor;
        }
        /**
         * The gallery test expects a media scan to arrive here as MediaStore.SCAN_FILE_CALL with
         * the file path as argument.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(method + " " + arg);
            return new Bundle();
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts the activity and waits until the GL thread has run what the start queued. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(PhotoViva.class).setup();
        activity = controller.get();
        view = PhotoVivaLauncher.view(activity);
        // An empty task waits out whatever start queued on the GL thread, so the start's engine
        // calls are all in calls before a test clears or reads it.
        gl(() -> {});
    }

    private void gl(Runnable task) throws Exception {
        PhotoVivaLauncher.onGlThread(activity, task);
    }

    /** Runs one frame with these commands queued in the engine, and clears what was recorded before. */
    private void frame(String... functions) throws Exception {
        // Cleared first so calls then holds only this frame's work, e.g. [nativeRender[],
        // nativeGetFunction[]] when no command is queued.
        calls.clear();
        // Each nativeGetFunction takes one command, so commands beyond the first wait for later
        // frames; an empty queue answers an empty string.
        ShadowUtils.functions.addAll(List.of(functions));
        gl(() -> view.mRenderer.onDrawFrame(null));
    }

    /** Whether a frame was requested since the last look; each look clears the request. */
    private boolean frameRequested() {
        Object glThread = getField(view, "mGLThread");
        boolean requested = getField(glThread, "mRequestRender");
        // Clearing the flag makes the next look count only requests made after this one; tests
        // look once up front to drop requests left from start.
        setField(glThread, "mRequestRender", false);
        return requested;
    }

    private IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void touch(long downTime, long eventTime, int action, float... xy) throws Exception {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids start at 10 so they never equal pointer indexes: the expected calls then show
            // ids, e.g. 11 for the pointer at index 1.
            properties[i].id = 10 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        gl(() -> {});
    }

    private void key(int action, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private Object eglConfigChooser() {
        // GLSurfaceView's private chooser; when setRenderer runs without one set, the platform
        // puts in its SimpleEGLConfigChooser.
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
        // CONFIG_ZBUFFER makes the activity install a chooser asking for a 16-bit depth buffer and
        // 8-bit alpha.
        assertEquals(16, (int) getField(chooser, "mDepthSize"));
        assertEquals(8, (int) getField(chooser, "mAlphaSize"));
    }

    @Test
    public void eglConfigKeepsTheDefaultChooserWithoutTheDepthBufferBit() throws Exception {
        ShadowUtils.config = DemoGLSurfaceView.CONFIG_DOUBLEBUFFER;
        start();

        assertEquals("SimpleEGLConfigChooser", eglConfigChooser().getClass().getSimpleName());
    }

    /**
     * The ja-xhdpi qualifier gives language ja and 320 dpi, which reach the engine as the
     * uiLanguage ja and xdpi and ydpi of 320.0.
     */
    @Test
    @Config(qualifiers = "ja-xhdpi")
    public void surfaceSetUpGivesTheEnginePathsCameraRamLanguageAndScreen() throws Exception {
        start();
        calls.clear();
        gl(() -> {
            // Robolectric never makes an EGL surface, so the test calls the renderer's surface
            // callbacks itself, on the GL thread as the platform would.
            view.mRenderer.onSurfaceCreated(null, null);
            view.mRenderer.onSurfaceChanged(null, 480, 800);
        });

        // The first line of /proc/meminfo is MemTotal in kB, so the host needs that file; e.g.
        // 16303264 kB divided by 1024 gives 15921 MB.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        assertEquals(List.of(
                "nativeInit[" + activity.getApplicationInfo().sourceDir + ", " + activity.getFilesDir() + ", "
                        + activity.getExternalFilesDir(null) + ", PhotoViva:, 0, " + Long.parseLong(memTotal) / 1024 + ", ja]",
                "nativeResize[480, 800, 320.0, 320.0, 0]"), calls);
    }

    @Test
    public void frameRendersThenPollsTheEngineAndFollowsItsFlags() throws Exception {
        start();
        // 3 sets both bits: bit 0 turns on continuous rendering and bit 1 requests a frame.
        ShadowUtils.flags = 3;
        frameRequested();
        frame();

        assertEquals(List.of("nativeRender[]", "nativeGetFunction[]"), calls);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        assertTrue(frameRequested());
    }

    @Test
    public void renderFlagsSwitchModeOnBitZeroAndRequestAFrameOnBitOne() throws Exception {
        start();
        frameRequested();
        // Bit 0 alone switches to continuous mode but makes no frame request.
        ShadowUtils.flags = 1;
        frame();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        assertFalse(frameRequested());

        // With bit 0 clear the view goes back to rendering on demand.
        ShadowUtils.flags = 0;
        frame();
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());

        // Bit 1 alone requests a frame and keeps on-demand mode.
        ShadowUtils.flags = 2;
        frame();
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        assertTrue(frameRequested());
    }

    @Test
    public void emptyCommandOrAnArgumentHoldingASpaceDoesNothing() throws Exception {
        start();
        // The first frame takes the empty command; the URL command, whose argument holds a space,
        // stays queued for the next draw.
        frame("", "OpenURL http://example.com/a b");
        gl(() -> view.mRenderer.onDrawFrame(null));

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither command starts an activity or makes an engine call beyond the render and poll of
        // each frame.
        assertEquals(List.of("nativeRender[]", "nativeGetFunction[]", "nativeRender[]", "nativeGetFunction[]"), calls);
    }

    @Test
    public void touchReachesTheEngineWithIdsCoordinatesAndTimesFromTheFirstDown() throws Exception {
        start();
        calls.clear();
        touch(1000, 1000, MotionEvent.ACTION_DOWN, 1, 2);
        // Pointer index 1 shifted into the action marks the second pointer as the one going down,
        // so the call names its id 11.
        touch(1000, 1040, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1, 2, 3, 4);
        touch(1000, 1060, MotionEvent.ACTION_MOVE, 5, 6, 7, 8);
        touch(1000, 1080, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 5, 6, 7, 8);
        touch(1000, 1100, MotionEvent.ACTION_UP, 5, 6);
        touch(1500, 1500, MotionEvent.ACTION_DOWN, 9, 9);
        touch(1500, 1600, MotionEvent.ACTION_CANCEL, 9, 9);

        // Ids are 10 and 11 and et is eventTime less the first down at 1000, e.g. 1040 gives 40;
        // downs and ups poll for a command, moves do not; the down at 1500 gives 500 for et and
        // downtime, so times are not reset per gesture.
        assertEquals(List.of(
                "nativeClickDown[10, [10], [1.0], [2.0], [0], 0]", "nativeGetFunction[]",
                "nativeClickDown[11, [10, 11], [1.0, 3.0], [2.0, 4.0], [40, 40], 0]", "nativeGetFunction[]",
                "nativeMove[[10, 11], [5.0, 7.0], [6.0, 8.0], [60, 60]]",
                "nativeClickUp[11, [10, 11], [5.0, 7.0], [6.0, 8.0], [80, 80]]", "nativeGetFunction[]",
                "nativeClickUp[10, [10], [5.0], [6.0], [100]]", "nativeGetFunction[]",
                "nativeClickDown[10, [10], [9.0], [9.0], [500], 500]", "nativeGetFunction[]",
                "nativeCancel[[10], [9.0], [9.0], [600]]"), calls);
    }

    @Test
    public void menuSettingsAndSearchKeysReachTheEngine() throws Exception {
        start();
        calls.clear();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH);
        gl(() -> {});

        // MENU, SETTINGS and SEARCH reach the engine as keys 3, 1 and 4.
        assertEquals(List.of("nativeMenuKey[3]", "nativeMenuKey[1]", "nativeMenuKey[4]"), calls);
    }

    @Test
    public void backKeyIsNotSentToTheEngineAndFinishesTheActivity() throws Exception {
        start();
        calls.clear();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        gl(() -> {});

        // Back in both directions reaches no engine call; the activity finishes instead.
        assertTrue(calls.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheEngineAndResumeRequestsAFrame() throws Exception {
        start();
        calls.clear();
        frameRequested();
        // Pause only tells the engine; resume also requests a frame so the view redraws.
        controller.pause();
        gl(() -> {});
        assertEquals(List.of("nativePause[]"), calls);
        assertFalse(frameRequested());

        controller.resume();
        gl(() -> {});
        assertEquals(List.of("nativePause[]", "nativeResume[]"), calls);
        assertTrue(frameRequested());
    }

    @Test
    public void albumCommandOpensThePickerAndHandsThePickedImagesPathToTheEngine() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();
        // The engine's GetAlbumImage command makes the activity start a chooser that wraps a pick
        // intent for images in external storage.
        frame("GetAlbumImage");

        IntentForResult picker = started();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/*", pick.getType());

        calls.clear();
        frameRequested();
        // A good result with PICKED gives nativeOpenImage with the provider's path and 1, plus a
        // frame request.
        shadowOf(activity).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse(PICKED)));
        assertEquals(List.of("nativeOpenImage[/sdcard/DCIM/picked.jpg, 1]"), calls);
        assertTrue(frameRequested());
    }

    @Test
    public void albumResultWithoutAnImageGivesNoSelectAndAnUnknownUriGivesItsOwnPath() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();
        frame("GetAlbumImage");
        int requestCode = started().requestCode;
        calls.clear();
        frameRequested();

        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent().setData(Uri.parse(PICKED)));
        assertTrue(frameRequested());
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The cancelled result, the OK result with no intent and the one with no data each give no
        // select and 0; an unknown URI gives its own path, scheme and authority dropped.
        assertEquals(List.of("nativeOpenImage[no select, 0]", "nativeOpenImage[no select, 0]",
                "nativeOpenImage[no select, 0]", "nativeOpenImage[/external/images/media/7, 1]"), calls);
    }

    @Test
    public void cameraCommandCapturesIntoItsFileAndHandsItsPathToTheEngine() throws Exception {
        start();
        frame("GetCameraImage");

        File photo = new File(Environment.getExternalStorageDirectory(), "PHOTOVIVAcamerapic.jpg");
        IntentForResult capture = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(Uri.fromFile(photo), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The activity has created the capture file by the time the capture starts.
        assertTrue(photo.exists());

        calls.clear();
        // Data may be null for a capture, since the path comes from the file, not the intent; a
        // cancel gives no select and 0.
        shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        shadowOf(activity).callOnActivityResult(capture.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("nativeOpenImage[" + photo.getPath() + ", 1]", "nativeOpenImage[no select, 0]"), calls);
    }

    @Test
    public void urlCommandOpensTheUrlAndTellsTheEngineToSaveAndExit() throws Exception {
        start();
        // OpenURL takes the rest after its space as the URL, starts a VIEW intent and calls
        // nativeSaveExit in that same frame.
        frame("OpenURL http://example.com/page");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://example.com/page"), opened.getData());
        assertEquals(List.of("nativeRender[]", "nativeGetFunction[]", "nativeSaveExit[]"), calls);
    }

    @Test
    public void urlWithNothingToOpenItIsLoggedAndTheEngineStillSavesAndExits() throws Exception {
        start();
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so the open fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        frame("OpenURL http://example.com/page");

        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("openurl [http://example.com/page] FAILED")));
        assertTrue(calls.contains("nativeSaveExit[]"));
    }

    @Test
    public void galleryCommandScansTheFileAndDisconnectsWhenDone() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MediaProvider.scanned.clear();
        start();
        frame("UpdateGallery /sdcard/DCIM/saved.jpg");
        // The scan and its callback, disconnect included, run on Android's background thread: a
        // task queued behind them runs only if they finished without throwing.
        FutureTask<Void> scanned = new FutureTask<>(() -> {}, null);
        BackgroundThread.getExecutor().execute(scanned);
        scanned.get(10, TimeUnit.SECONDS);

        assertEquals(List.of(MediaStore.SCAN_FILE_CALL + " /sdcard/DCIM/saved.jpg"), MediaProvider.scanned);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Finished scanning!")));
    }

    @Test
    public void renderTextDrawsTheStringAsOneAlphaByteAPixel() throws Exception {
        start();
        byte[] pixels = new byte[64 * 16];
        activity.renderText(pixels, 64, 16, "Hi", 12, 2, 12);

        int underText = 0;
        for (int row = 0; row < 16; row++) {
            for (int column = 0; column < 64; column++) {
                // OR-ing makes underText non-zero if any pixel in the first 16 columns was drawn;
                // every byte right of them must stay zero.
                if (column < 16) underText |= pixels[row * 64 + column];
                else assertEquals(0, pixels[row * 64 + column]);
            }
        }
        assertTrue(underText != 0);
    }

    @Test
    public void pickedImagePathComesFromTheMediaDataColumnOrTheUrisOwnPath() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();

        // A URI the provider knows gives the value from its cursor; an unknown one gets null from
        // query and falls back to the URI's path.
        assertEquals("/sdcard/DCIM/picked.jpg", activity.newGetPath(Uri.parse(PICKED)));
        assertEquals("/external/images/media/7", activity.newGetPath(Uri.parse("content://media/external/images/media/7")));
    }
}
