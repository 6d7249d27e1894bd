/*
 * Exercises the scanner screen end to end. MainActivity is started and unlocked, and the camera
 * permission is granted or refused. Synthetic NV21 preview frames holding encoded barcodes are fed
 * to the Robolectric camera, and the test checks the started result activity, the stored entry,
 * the beep, the vibration and the logged analytics event. Two shadows fill gaps: one gives the
 * preview's SurfaceHolder a Surface, and one lets a test make autoFocus throw. setUp registers a
 * back camera at 90 degrees, clears the store and the logged events, and resets busy. Main-looper
 * time is advanced by hand, so decoding, preview restarts and focus retries run only when a test
 * idles.
 */
package com.valvanix.scandroid.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.camera.CameraManager;
import com.valvanix.scandroid.dao.ScanResultDao;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;
import com.valvanix.scandroid.ui.camera.CameraPreview;
import com.valvanix.scandroid.ui.camera.ViewfinderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both custom shadows replace Robolectric's own for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScanFragmentTest.ShadowSurfaceViewWithSurface.class, ScanFragmentTest.ShadowBusyCamera.class})
public class ScanFragmentTest {

    /** As on a device, the preview's holder has a surface (Robolectric's fake holder has none). */
    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * One Surface and one holder are kept per view, so every getHolder call returns the same
         * holder with the same surface.
         */
        private final Surface surface = new Surface();
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A camera whose autofocus the device refuses while busy is set. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instances; tests set it directly, and
         * setUp clears it so one test's value does not carry into the next.
         */
        static boolean busy;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Thrown before super records the callback, so a refused cycle leaves no focus
            // callback pending.
            if (busy) throw new RuntimeException("autoFocus failed");
            super.autoFocus(callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is back-facing at 90 degrees; the first scan test expects display orientation
        // 90 because of this.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowBusyCamera.busy = false;
        SDApplication.getInstance().getDatabase().deleteAll();
        // Cleared so each test's first logged event is its own scan.
        FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).clearLoggedEvents();
    }

    /** MainActivity after the refused licence, then continued as when a licence is allowed. */
    private void startLicensed(boolean rationale) {
        // setup runs create, start and resume, during which the licence check is refused.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Set before the app is enabled, so the value is in place when the scanner asks for the
        // camera permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        idle();
        activity.appEnabled = true;
        activity.propagateAppEnabled();
        // The second idle lets the scanner fragment react to being enabled.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CameraPreview preview() {
        ViewGroup previewLayout = activity.findViewById(R.id.previewLayout);
        // Null when no preview was added, as when the permission is refused.
        return previewLayout.getChildCount() == 0 ? null : (CameraPreview) previewLayout.getChildAt(0);
    }

    /** With permission granted: the host creates the preview's surface; returns the camera showing it. */
    private Camera startScanner() {
        // Granted before the start so the fragment adds the preview without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startLicensed(false);
        CameraPreview preview = preview();
        // The surface callbacks are called by hand in the host's order, created and then changed,
        // so the camera opens and the preview starts.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, preview.getWidth(), preview.getHeight());
        // Reads CameraManager's static instance field by reflection to reach the Camera it opened.
        return ((CameraManager) ReflectionHelpers.getStaticField(CameraManager.class, "instance")).getCamera();
    }

    /** A 640x480 NV21 preview frame whose luminance plane holds the code at (x0, y0), or centred. */
    private static byte[] frame(String text, BarcodeFormat format, int width, int height, int x0, int y0) throws Exception {
        int w = 640, h = 480;
        // NV21 is a w*h luminance plane followed by interleaved chroma of half that size:
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Chroma is set to the neutral 128 and luminance to white 255, giving a blank white
        // picture.
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        // Null text returns the blank frame.
        if (text == null) return nv21;
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        // A negative x0 means centred: a 200x200 QR gives x0 = (640-200)/2 = 220 and y0 =
        // (480-200)/2 = 140.
        if (x0 < 0) {
            x0 = (w - code.getWidth()) / 2;
            y0 = (h - code.getHeight()) / 2;
        }
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) nv21[(y0 + y) * w + x0 + x] = 0;
        return nv21;
    }

    private static byte[] qr(String text) throws Exception {
        return frame(text, BarcodeFormat.QR_CODE, 200, 200, -1, -1);
    }

    /** Delivers a frame as the camera does and lets the fragment decode it; returns the started activity. */
    private Intent scan(Camera camera, byte[] frame) {
        // Hands the bytes to the registered preview callback; the following 400 ms of looper time
        // lets the decode result be handled, and the return is null if nothing started.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ScanResultDao dao() {
        return SDApplication.getInstance().getDatabase();
    }

    @Test
    public void scanOfQrCodeIsStoredAndOpensTheResult() throws Exception {
        Camera camera = startScanner();
        ViewGroup uiLayout = activity.findViewById(R.id.uiLayout);
        // The viewfinder is the first child of the UI layout and is shown.
        assertEquals(View.VISIBLE, uiLayout.getChildAt(0).getVisibility());
        assertTrue(uiLayout.getChildAt(0) instanceof ViewfinderView);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        Intent started = scan(camera, qr("https://example.org/a"));

        assertEquals(ScanResultViewActivity.class.getName(), started.getComponent().getClassName());
        ScanResultEntity stored = dao().getByTime(started.getLongExtra("sc_id", 0));
        assertEquals("https://example.org/a", stored.getData());
        assertEquals(64, stored.getType());
        // One beep and a 250 ms vibration follow a successful scan with the default preferences.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The first logged event is the scan's select_content event with category scan.
        FirebaseAnalytics.LoggedEvent event = FirebaseAnalytics.getInstance(activity).getLoggedEvents().get(0);
        assertEquals("select_content", event.name);
        assertEquals("scan", event.params.getString("item_category"));
        // the preview runs again for the next code
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void codeScannedAgainKeepsItsFirstTime() throws Exception {
        Camera camera = startScanner();
        // A 300x80 EAN-13 symbol, centred at x0 = 170, y0 = 200.
        byte[] ean = frame("4006381333931", BarcodeFormat.EAN_13, 300, 80, -1, -1);

        long first = scan(camera, ean).getLongExtra("sc_id", 0);
        // the preview restarts with a focus cycle; frames count again once the camera has focused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Completes the pending focus cycle as successful, after which frames are decoded again.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        Intent again = scan(camera, ean);

        // Same sc_id and a single stored entry: the repeat scan keeps the first entry and its time
        // instead of adding a new one.
        assertEquals(first, again.getLongExtra("sc_id", 0));
        assertEquals(1, dao().getAll().size());
        assertEquals(13, dao().getByTime(first).getType());
    }

    @Test
    public void codeIsReadWhileLaterFramesWaitBehindIt() throws Exception {
        Camera camera = startScanner();
        // Delivered without idling, so its decode is still pending when the blank frame arrives.
        shadowOf(camera).invokePreviewCallback(qr("first frame"));

        Intent started = scan(camera, frame(null, null, 0, 0, 0, 0));

        // The result is the first frame's code, not the blank frame that came after it.
        assertEquals("first frame", dao().getByTime(started.getLongExtra("sc_id", 0)).getData());
    }

    @Test
    public void refusedFocusCycleLetsFramesThrough() throws Exception {
        Camera camera = startScanner();
        // Runs 300 ms of scanner work before the camera becomes busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowBusyCamera.busy = true;
        // the focus cycle after this one is refused
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // 1600 ms of looper time covers the next focus attempt, which throws while busy is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        ShadowBusyCamera.busy = false;

        // A frame still decodes after the thrown autoFocus, so frame handling goes on.
        assertNotNull(scan(camera, qr("after a refused focus")));
    }

    @Test
    public void leavingTheScannerEndsThePreviewsFocusRetries() {
        startScanner();
        CameraPreview preview = preview();
        // Pause comes first, then the surface is destroyed, the order a host uses when the screen
        // is left.
        controller.pause();
        preview.surfaceDestroyed(preview.getHolder());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A zero next-task time means nothing is queued on the looper, so no focus retry is left.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // back on the scanner, a new preview shows the camera
        controller.resume();
        // Resume builds a new CameraPreview instead of reusing the old one.
        assertNotSame(preview, preview());
    }

    @Test
    public void preferencesOffStoreNothingAndStaySilent() throws Exception {
        // commit writes synchronously, so all three preferences are off before the scanner starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_addtohistory", false).putBoolean("pref_key_beep", false)
                .putBoolean("pref_key_vibrate", false).commit();
        Camera camera = startScanner();

        Intent started = scan(camera, qr("plain text"));

        // A positive id is still passed on even though nothing is stored.
        assertTrue(started.getLongExtra("sc_id", 0) > 0);
        assertNull(dao().getAll());
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
        assertFalse(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void onlyTheCaptureFrameIsScanned() throws Exception {
        Camera camera = startScanner();

        // no code, then a code in the frame's corner, outside the part the viewfinder marks
        assertNull(scan(camera, frame(null, null, 0, 0, 0, 0)));
        // A 120x120 code in the top-left corner lies outside the capture frame, so no result
        // starts.
        assertNull(scan(camera, frame("corner", BarcodeFormat.QR_CODE, 120, 120, 0, 0)));

        // Frames that yield nothing leave the preview running.
        assertTrue(shadowOf(camera).isPreviewing());
        assertNull(dao().getAll());
        // the same code inside the capture frame is read
        assertNotNull(scan(camera, frame("corner", BarcodeFormat.QR_CODE, 120, 120, 260, 180)));
    }

    @Test
    public void refusedCameraPermissionShowsTheInfo() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        startLicensed(false);

        // With no rationale, the request goes out at once; the test feeds the answer back by
        // calling onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_no_permission_info).getVisibility());
        assertNull(preview());
    }

    @Test
    public void rationaleDialogComesBeforeThePermissionRequest() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        startLicensed(true);

        // With the rationale flag set, no request has been made yet; the dialog comes first.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains(activity.getString(R.string.perm_camera)));
        // The positive button sends the permission request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted in the shadow too, so later permission checks agree with the delivered result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertNotNull(preview());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_no_permission_info).getVisibility());
    }

    @Test
    public void torchMenuItemSwitchesTheFlash() {
        // Declares a camera flash on the device before the scanner starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera camera = startScanner();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // shown below Android 6 only
        assertFalse(toolbar.getMenu().findItem(R.id.action_lightOnOff).isVisible());

        // The click runs even though the item is hidden; each click toggles the flash mode between
        // torch and off.
        shadowOf(activity).clickMenuItem(R.id.action_lightOnOff);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        shadowOf(activity).clickMenuItem(R.id.action_lightOnOff);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }
}
