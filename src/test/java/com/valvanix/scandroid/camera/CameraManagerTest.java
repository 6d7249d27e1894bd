/*
 * Checks which camera CameraManager.openCamera picks when several are present. A custom shadow
 * wraps Camera.open to record every camera opened. This lets the test see that cameras tried
 * before the chosen one are released, while the chosen one stays open. Camera infos are registered
 * with the shadow by id before the call.
 */
package com.valvanix.scandroid.camera;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraManagerTest.ShadowOpenedCameras.class)
public class CameraManagerTest {

    /** Keeps each camera the app opens, as the device's camera service knows them. */
    @Implements(Camera.class)
    public static class ShadowOpenedCameras extends ShadowCamera {
        /**
         * Static, so it collects opens across calls; the test clears it before acting.
         */
        static final List<Camera> opened = new ArrayList<>();

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to the stock shadow so its last-opened id and release tracking keep
            // working.
            Camera camera = ShadowCamera.open(cameraId);
            opened.add(camera);
            return camera;
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensTheFirstBackFacingCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Cleared so only the opens from this test are counted.
        ShadowOpenedCameras.opened.clear();

        CameraManager manager = CameraManager.openCamera();

        // Ids 0 and 2 are front-facing, so 1 is the first back camera. Camera 2 is never opened,
        // since the list holds just two cameras.
        assertEquals(1, manager.getCameraId());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // the front camera opened on the way is given back to the device
        assertEquals(2, ShadowOpenedCameras.opened.size());
        assertTrue(shadowOf(ShadowOpenedCameras.opened.get(0)).isReleased());
        assertFalse(shadowOf(manager.getCamera()).isReleased());
    }
}
