package com.valvanix.scandroid.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.scandroid.ContactLabels;

import java.util.List;

/**
 * 카메라 기능을 담당하는 Manager 클래스
 * 사용시 openCamera() 를 통해서 객체 생성을 하고 사용해야 한다.
 *
 */
public class CameraManager{

    /**
     * Tag comes from the simple class name, so renaming the class changes the log tag.
     */
    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * The single shared manager; openCamera() creates it on first call and reuses it afterwards.
     */
    private static CameraManager instance;

    private Camera camera;
    private int cameraId;
    private boolean backFacing = true;
    private boolean flashOn = false;


    /**
     * 카메라 객체를 만든다. Singleton 형태로..
     *
     */
    private CameraManager(){
    }


    /**
     * 카메라 객체를 생성 및 열고 이를 활용할 수 있도록 객체 반환
     *
     * @return
     *      camera manager
     */
    public static CameraManager openCamera(){
        // Later calls reuse this object and overwrite its camera fields, so callers always share
        // one Camera handle.
        if(instance == null){
            instance = new CameraManager();
        }

        // Before GINGERBREAD there is no per-id API, so the default camera is opened and assumed
        // to be id 0 and back-facing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
            try{
                instance.camera = Camera.open();
                instance.cameraId = 0;
                instance.backFacing = true;
            }
            catch(Exception e){
                if(ContactLabels.DEBUG){
                    Logger.warn(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        else{
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            // Cameras are tried in id order and the first back-facing one that opens wins. With no
            // back camera, the last one that opened stays. If none opens, camera keeps its earlier
            // value. A camera this loop opened before the next one is released.
            Camera previous = null;
            for(int i = 0; i < Camera.getNumberOfCameras(); i++){
                Camera.getCameraInfo(i, camInfo);
                try{
                    instance.camera = Camera.open(i);
                    if(previous != null){
                        previous.release();
                    }
                    previous = instance.camera;
                    instance.cameraId = i;
                    instance.backFacing = (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK);

                    Log.d(TAG, "focusMode: " + instance.camera.getParameters().getFocusMode());
                    Camera.Parameters parameters = instance.camera.getParameters();
                    List<String> modes = instance.camera.getParameters().getSupportedFocusModes();
                    Log.d(TAG, "Supported autoFocus modes: " + ResourceUtils.join(modes));

                    // cameraId and backFacing are already set for this camera, so breaking leaves
                    // the fields consistent with the opened device.
                    if(instance.backFacing){
                        break; // Found the back-facing camera!!
                    }
                }
                catch(RuntimeException e){
                    Logger.error(TAG, "Camera failed to open: ", e);
                }
            }
        }

        return instance;
    }


    /**
     * 현재 가지고 있는 Camera 객체 반환
     *
     * @return
     *      Camera
     */
    public Camera getCamera(){
        return camera;
    }


    /**
     * Flash LED 의 사용 유무 설정
     *
     * @param context
     *      Context
     */
    public void toggleFlash(Context context){
        if(camera != null){
            Camera.Parameters parameters = camera.getParameters();
            // The requested mode is the opposite of what flashOn records; TORCH keeps the LED lit
            // continuously.
            if(flashOn){
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            else{
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            try{
                camera.setParameters(parameters);
                // Flipped only after setParameters succeeds, so on failure flashOn still matches
                // the device.
                flashOn = !flashOn;
            }
            catch(Exception e){
                Logger.warn(TAG, "Error during camera flash switch", e);
            }
        }
    }


    /**
     * 현재 카메라의 ID 반환
     * @return
     *      camera id [int]
     */
    public int getCameraId(){
        return cameraId;
    }


    /**
     * 카메라 자원 해제 진행
     */
    public void release(){
        // The preview is stopped and the callback cleared before release(). camera is then nulled,
        // so a second release() does nothing and getCamera() returns null, and flashOn cleared,
        // since a released camera's torch is off.
        if(camera != null){
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            flashOn = false;
        }
    }
}
