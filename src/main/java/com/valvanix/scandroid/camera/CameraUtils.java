package com.valvanix.scandroid.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * 카메라 관련 기능을 담당하는 Util 클래스
 *
 */
public class CameraUtils{

    /**
     * 카메라가 지원하는 가장 높은 크기 가져오기
     *
     * @param camera
     *      camera
     * @return
     *      high size [Size]
     */
    public static Camera.Size getOptimalPreviewSize(Camera camera){
        // Picks the widest supported size; on a tie the first listed wins. Returns null when the
        // list is empty.
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        int width = 0;
        Camera.Size high = null;

        for(Camera.Size size : sizes){
            // Strict comparison, so an equal width later in the list never replaces the first.
            if(size.width > width){
                width = size.width;
                high = size;
            }
        }

        return high;
    }


    /**
     * 장치의 화면 방향에 따라서 Camera 의 화면 방향을 설정한다.
     *
     * @param context
     *      Context
     * @param camera
     *      Camera
     * @param cameraId
     *      Camera Id
     */
    private static void applyDisplayOrientation(Context context, Camera camera, int cameraId){
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // An unrecognised rotation value leaves degrees at 0.
        int degrees = 0;
        int rotation = display.getRotation();
        switch(rotation){
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        // Front camera: orientation 270 and rotation 0 give (270+0)%360 = 270, then (360-270)%360
        // = 90.
        if(camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else{  // back-facing
            // Back camera: orientation 90 and rotation 90 give (90-90+360)%360 = 0. Adding 360
            // keeps the value non-negative before the modulo.
            result = (camInfo.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }


    /**
     * 장치의 화면 방향에 따라서 Camera 의 화면 방향을 설정한다.
     *
     * @param context
     *      Context
     * @param camera
     *      Camera
     */
    public static void setDisplayOrientation(Context context, CameraManager camera){
        // Uses the id stored by openCamera(), so the CameraInfo matches the device actually
        // opened.
        CameraUtils.applyDisplayOrientation(context, camera.getCamera(), camera.getCameraId());
    }

}
