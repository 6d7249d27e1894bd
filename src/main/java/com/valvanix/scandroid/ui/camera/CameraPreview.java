/*
 * Hosts the live camera preview of a CameraManager and reacts to the lifecycle callbacks of its
 * own surface holder. surfaceCreated marks the surface ready and attaches the camera to it.
 * surfaceChanged stops the preview, reapplies orientation, display, preview callback and
 * optionally an optimal preview size, restarts it and schedules autofocus. The released and
 * surfaceReady flags are shared by these callbacks and by the delayed autofocus runnable. After
 * release(), both surface callbacks skip camera work and pending autofocus stops rescheduling.
 */
package com.valvanix.scandroid.ui.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.scandroid.camera.CameraManager;
import com.valvanix.scandroid.camera.CameraUtils;

/**
 * Custom widget that handles basic camera interactions
 */
@SuppressLint("ViewConstructor")
public class CameraPreview
        extends SurfaceView
        implements SurfaceHolder.Callback {

    private final SurfaceHolder holder;
    private final CameraManager cameraHolder;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback focusCallback;
    private final boolean autoSizePreview;

    /**
     * Set once by release() and never cleared; once true, both surface callbacks skip camera work
     * and autofocus retries end.
     */
    private boolean released = false;
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed; the autofocus runnable reads it to
     * choose between focusing now and retrying later.
     */
    private boolean surfaceReady = false;

    public CameraPreview(Context context,
                         CameraManager cameraHolder,
                         Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback focusCallback,
                         boolean autoSizePreview) {
        super(context);
        this.cameraHolder = cameraHolder;
        this.previewCallback = previewCallback;
        this.focusCallback = focusCallback;
        this.autoSizePreview = autoSizePreview;

        holder = getHolder();
        // Registering this view as the holder's callback is what makes the surface lifecycle
        // methods below drive the camera.
        holder.addCallback(this);
        // Older Android releases need this surface type for a camera preview; newer releases
        // ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on a Looper thread.
     * While the surface is not ready it retries every 200 ms, until release(). Once ready it makes a
     * single autofocus attempt.
     */
    private void scheduleAutoFocus(long delayMillis) {
        // Each call, including each retry, creates its own Handler on the current thread.
        Handler autoFocusHandler = new Handler();
        autoFocusHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (surfaceReady) {
                    try {
                        // A failing autoFocus call is swallowed, and no further attempt is
                        // scheduled after it.
                        cameraHolder.getCamera().autoFocus(focusCallback);
                    } catch (RuntimeException re) {
                        // ignored
                    }
                } else if (!released) {
                    // Keeps polling every 200 ms until the surface becomes ready or release() is
                    // called.
                    scheduleAutoFocus(200L);
                }
            }

        }, delayMillis);
    }

    public void release() {
        this.released = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Logger.debug("CameraPreview", "--- surfaceChanged, w: " + w + ", h: " + h);
        Logger.debug("CameraPreview", "size: " + AppUtils.getScreenSize(getContext()));

        // Returns without touching the camera if there is no surface, no camera, or the view was
        // released.
        if (this.holder.getSurface() == null ||
                cameraHolder == null ||
                cameraHolder.getCamera() == null ||
                released) {
            // Preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview has to be stopped before it is reconfigured; a failure here is ignored
            // because the preview may not be running yet.
            cameraHolder.getCamera().stopPreview();
        } catch (Exception e) {
            // ignore
        }

        Logger.debug("CameraPreview", "--- surfaceChanged 1");

        // start preview with new settings
        try {
            // Orientation, display surface and frame callback are all applied before startPreview
            // so that the restarted preview uses them.
            CameraUtils.setDisplayOrientation(getContext(), cameraHolder);
            cameraHolder.getCamera().setPreviewDisplay(this.holder);
            cameraHolder.getCamera().setPreviewCallback(previewCallback);

            if (autoSizePreview) {
                // A null size leaves the camera's current preview size unchanged.
                Camera.Size bestPreviewSize = CameraUtils
                        .getOptimalPreviewSize(cameraHolder.getCamera());
                if (bestPreviewSize != null) {
                    Camera.Parameters params = cameraHolder.getCamera().getParameters();
                    params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
                    cameraHolder.getCamera().setParameters(params);
                }
            }

            cameraHolder.getCamera().startPreview();
            // Android calls surfaceCreated before surfaceChanged, so surfaceReady is normally
            // already true and the first run focuses right away.
            scheduleAutoFocus(200L);

        } catch (Exception e) {
            // Any failure in the restart sequence is only logged, and the preview may stay
            // stopped.
            Logger.error("CameraPreview", "Error setting camera preview: " + e.getMessage(), e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set even when the camera is missing or released, so pending autofocus runs
        // still see a ready surface.
        surfaceReady = true;
        try {
            if (cameraHolder == null || cameraHolder.getCamera() == null || released) {
                return;
            }
            // Attaches the camera to the surface early; surfaceChanged sets the same display again
            // before it starts the preview.
            cameraHolder.getCamera().setPreviewDisplay(holder);
        } catch (Exception e) {
            Logger.error("CameraPreview", "Error setting camera preview", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes pending autofocus runs keep rescheduling until release(). The
        // preview itself is not stopped here.
        surfaceReady = false;
    }
}
