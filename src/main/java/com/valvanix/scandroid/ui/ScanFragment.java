/*
 * Shows a live camera preview and decodes barcodes in its frames with ZBar, then records each
 * result and opens a screen for it. initCamera asks for the camera permission and, once it is
 * granted, opens the camera, configures a new ImageScanner and attaches a CameraPreview wired to
 * previewCallback and autoFocusCallback. Each frame that arrives while no autofocus is outstanding
 * is posted to scanHandler, which scans it, optionally cropped to the viewfinder's capture frame.
 * A hit stops the preview, stores new results, beeps and vibrates, and 350 ms later resultHandler
 * opens the results and restarts the preview. The flags scanned, scanEnabled and focusing are
 * shared by these callbacks and decide whether frames are scanned, autofocus runs and results are
 * handled.
 */
package com.valvanix.scandroid.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valvanix.analytics.AnalyticsApplication;
import com.valvanix.dac_core.common.callback.BooleanCallback;
import com.valvanix.dac_core.common.callback.ContextStringProvider;
import com.valvanix.dac_core.common.callback.TagProvider;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.dac_core.util.LayoutUtils;
import com.valvanix.dac_core.util.PermissionUtils;
import com.valvanix.dac_core.util.PrefUtils;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.dac_core.util.TonePlayer;
import com.valvanix.scandroid.ContactLabels;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.camera.CameraManager;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;
import com.valvanix.scandroid.ui.camera.CameraPreview;
import com.valvanix.scandroid.ui.camera.ViewfinderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class ScanFragment extends Fragment implements ContextStringProvider, TagProvider {
    /**
     * Read only as scanMode == 1, which forms the inverted argument passed to cropAndScan.
     */
    private static int scanMode = 0;
    static final String TAG = ScanFragment.class.getSimpleName();

    static {
        // Runs once when the class is loaded, so the native iconv library is in place before any
        // instance uses the ZBar classes.
        System.loadLibrary("iconv");
    }

    /**
     * Set when a frame yields a symbol with text. While it is true, scanHandler ignores further
     * scan messages, and only restartPreview clears it.
     */
    private boolean scanned = false;
    /**
     * Starts true, so the first initCamera calls releaseCamera before opening. It is cleared on
     * release or on a hit and set again when the camera opens or the preview restarts.
     * autoFocusRunnable does nothing while it is false.
     */
    private boolean scanEnabled = true;

    private CameraPreview cameraPreview;
    private CameraManager cameraHolder;
    private boolean hasCameraPermission = false;
    private FrameLayout previewContainer;
    private FrameLayout uiContainer;
    private ViewfinderView overlayView;

    /**
     * -1 (set in onCreateView) leaves every ZBar symbol type enabled. A value of 0 or more
     * restricts scanning to that one type.
     */
    private int symbolType;
    /**
     * Selects the coordinate mapping in mapCropRect and is passed on to each new CameraPreview.
     */
    private boolean landscape;

    /**
     * initCamera returns at once while this is false. It comes from the arguments, the saved state
     * or setAppEnabled.
     */
    private boolean appEnabled = false;

    private View noPermissionInfo;

    @TargetApi(24)
    private boolean isMultiWindowActive() {
        BaseMainActivity activity = getHostActivity();
        // The && short-circuit keeps isInMultiWindowMode, an API 24 method, from being called
        // before Nougat.
        return activity != null && AppUtils.isNougatOrLater() && activity.isInMultiWindowMode();
    }

    private void releaseCamera() {
        try {
            if (cameraHolder != null) {
                // Cleared before the release so that an autofocus runnable already posted finds
                // scanning off and does not touch the released camera.
                scanEnabled = false;
                cameraHolder.release();
            }
            // Ends the preview's pending autofocus retries; initCamera adds a new preview.
            if (cameraPreview != null) {
                cameraPreview.release();
            }
            previewContainer.setVisibility(LinearLayout.GONE);
            if (uiContainer != null) {
                uiContainer.setVisibility(LinearLayout.GONE);
            }
        } catch (Exception ex) {
            // Any failure while releasing is handed to the host activity instead of propagating
            // into the lifecycle callback.
            getHostActivity().handleError(ex);
        }
    }

    private void initCamera() {
        if (!appEnabled) {
            return;
        }

        try {
            if (scanEnabled) {
                releaseCamera();
            }
            // Logged for diagnosis only. The callback below overwrites it with the answer from
            // requestPermission.
            hasCameraPermission = PermissionUtils.hasPermission(getContext(), Manifest.permission.CAMERA);
            Logger.debug(TAG, "Has permission CAMERA: " + hasCameraPermission);

            ((BaseMainActivity) getActivity()).requestPermission(128, Manifest.permission.CAMERA, getString(R.string.info_require_mandatory_permission_explanation, getString(R.string.perm_camera)), new BooleanCallback() {
                // Receives whether the camera permission (request code 128) is held. On false only
                // the no-permission text is shown and the camera stays closed.
                @Override
                public void onResult(boolean value) {
                    hasCameraPermission = value;
                    noPermissionInfo.setVisibility(hasCameraPermission ? View.GONE : View.VISIBLE);

                    if (!hasCameraPermission) {
                        return;
                    }
                    uiContainer.setVisibility(LinearLayout.VISIBLE);
                    overlayView.setVisibility(LinearLayout.VISIBLE);

                    cameraHolder = CameraManager.openCamera();
                    previewContainer.setVisibility(LinearLayout.VISIBLE);
                    scanEnabled = true;

                    // A new scanner is built on each open, so the symbol-type settings always
                    // match the current symbolType.
                    imageScanner = new ImageScanner();
                    if (symbolType >= 0) {
                        // In ZBar, symbol type 0 applies a setting to every type. All types are
                        // switched off first, then only symbolType is switched back on.
                        imageScanner.setConfig(0, Config.ENABLE, 0);
                        imageScanner.setConfig(symbolType, Config.ENABLE, 1);
                    }

                    // A density of 3 makes ZBar scan every third pixel row and column instead of
                    // all of them.
                    imageScanner.setConfig(0, Config.X_DENSITY, 3);
                    imageScanner.setConfig(0, Config.Y_DENSITY, 3);

                    // The previous preview is released and removed so the container holds only the
                    // preview bound to the camera just opened.
                    if (cameraPreview != null) {
                        cameraPreview.release();
                        previewContainer.removeView(cameraPreview);
                    }
                    cameraPreview = new CameraPreview(getContext(), cameraHolder, previewCallback, autoFocusCallback, landscape);
                    previewContainer.addView(cameraPreview);
                }
            });
        } catch (Exception exc) {
            getHostActivity().handleError(exc);
        }
    }

    /**
     * Returns the value of ZBar's scanImage, which is 0 when no symbol is found, so scanHandler
     * treats any nonzero arg1 as a hit. It returns 0 without scanning when the fragment is
     * detached.
     */
    private int cropAndScan(byte[] imageData, int width, int height, Rect captureLayout, boolean inverted) {
        int result = 0;
        if (getHostActivity() == null) {
            Logger.info(TAG, "null getMyActivity in cropAndScanImage!");
            return result;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getHostActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Rect cropRect = mapCropRect(width, height, captureLayout);

        float cropWidth = cropRect.width();
        float cropHeight = cropRect.height();
        int cropW = (int) cropWidth;
        int cropH = (int) cropHeight;

        // Y800 is one luminance byte per pixel. The first width*height bytes of the preview frame
        // serve as that gray plane, and cropData holds cropW*cropH of them.
        byte[] cropData = new byte[cropW * cropH];
        // The start offset depends only on the crop size, so the copied window is centred in the
        // frame. For a 640x480 frame and a 320x240 crop: idx = 120*640 + 160 = 76960.
        int idx = (int) ((height - cropHeight) / 2f) * width + (int) ((width - cropWidth) / 2f);
        // When the crop spans the full row width, its rows are contiguous and one copy suffices.
        // Otherwise each row is copied separately and idx advances by one frame row.
        if (cropW == width) {
            System.arraycopy(imageData, idx, cropData, 0, cropData.length);
        } else {
            for (int i = 0; i < cropH; i++) {
                System.arraycopy(imageData, idx, cropData, i * cropW, cropW);
                idx += width;
            }
        }
        Image image = new Image(cropW, cropH, "Y800");
        image.setData(cropData);
        result = imageScanner.scanImage(image);

        return result;
    }

    /**
     * Scales the capture frame from screen pixels to preview-image pixels. Integer division
     * truncates each result.
     */
    private Rect mapCropRect(int width, int height, Rect captureLayout) {
        Rect rect = new Rect();

        Point imageDimension = new Point(width, height);
        Display display = ((WindowManager) getHostActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point deviceDimension = new Point();
        display.getSize(deviceDimension);

        if (landscape) {
            rect.left = captureLayout.left * imageDimension.x / deviceDimension.x;
            rect.right = captureLayout.right * imageDimension.x / deviceDimension.x;
            rect.top = captureLayout.top * imageDimension.y / deviceDimension.y;
            rect.bottom = captureLayout.bottom * imageDimension.y / deviceDimension.y;
        } else {
            // In portrait the camera image is rotated relative to the screen. Screen y becomes
            // image x, and the mirrored screen x becomes image y. Example: screen 1080x1920, image
            // 1280x720, frame left 140, top 660, right 940, bottom 1260 gives left 440, right 840,
            // top 93, bottom 626.
            rect.left = captureLayout.top * imageDimension.x / deviceDimension.y;
            rect.right = captureLayout.bottom * imageDimension.x / deviceDimension.y;
            rect.top = (deviceDimension.x - captureLayout.right) * imageDimension.y / deviceDimension.x;
            rect.bottom = (deviceDimension.x - captureLayout.left) * imageDimension.y / deviceDimension.x;
        }
        return rect;
    }

    /**
     * True while an autoFocus call is outstanding. During that time frames are skipped and
     * scheduleAutoFocus posts nothing.
     */
    private boolean focusing;
    private long focusStartTime;
    private final Runnable autoFocusRunnable = new Runnable() {
        public void run() {
            if (scanEnabled) {
                try {
                    focusing = true;
                    focusStartTime = SystemClock.currentThreadTimeMillis();
                    // autoFocusCallback clears focusing when the camera reports the focus has
                    // finished.
                    cameraHolder.getCamera().autoFocus(autoFocusCallback);
                } catch (RuntimeException ex) {
                    // No onAutoFocus follows, so frames are let through again.
                    focusing = false;
                }
            }
        }
    };

    /**
     * new Handler() binds to the calling thread's looper, so the runnable runs on that thread
     * after the delay.
     */
    private void scheduleAutoFocus(long delay) {
        if (!focusing) {
            Handler handler = new Handler();
            handler.postDelayed(autoFocusRunnable, delay);
        }
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            try {
                if (!focusing) {
                    // The size is read now so that the posted runnable crops this frame with its
                    // own dimensions.
                    final Camera.Size size = camera.getParameters().getPreviewSize();
                    Runnable newRunnable = new Runnable() {
                        @Override
                        public void run() {
                            int result;
                            // With a capture frame only the centred crop is scanned. Without one
                            // the whole frame is handed to ZBar.
                            if (overlayView != null && overlayView.getCaptureFrame() != null) {
                                Rect cropRect = overlayView.getCaptureFrame();
                                result = cropAndScan(data, size.width, size.height, cropRect, scanMode == 1);
                            } else {
                                Image barcode = new Image(size.width, size.height, "Y800");
                                barcode.setData(data);
                                result = imageScanner.scanImage(barcode);
                            }

                            Message m = new Message();
                            // arg1 carries the scan result and what stays 0, which scanHandler
                            // treats as an ordinary scan message.
                            m.arg1 = result;
                            // Handled before frames queued after this one overwrite the results.
                            scanHandler.sendMessageAtFrontOfQueue(m);
                        }
                    };
                    // Scanning runs on scanHandler's thread rather than inside the camera
                    // callback.
                    scanHandler.post(newRunnable);
                }
            } catch (Exception ex) {
                Logger.warn(TAG, "error during 'onPreviewFrame'", ex);
                // what = -1 makes scanHandler call restartPreview instead of reading results.
                scanHandler.sendEmptyMessage(-1);
            }
        }
    };

    /**
     * Results are read back through getResults in scanHandler, which returns the symbols of the
     * image scanned last.
     */
    private ImageScanner imageScanner;
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // The next autofocus is scheduled 1.5 s later whether or not focusing succeeded, so
            // focusing repeats for as long as scanning stays enabled.
            focusing = false;

            scheduleAutoFocus(1500);
        }
    };

    private final Handler scanHandler = new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message m) {
            try {
                if (m.what == -1) {
                    Logger.info(TAG, "-1");
                    restartPreview();
                    return;
                }

                int result = m.arg1;

                BaseMainActivity act = getHostActivity();
                Context context = null;
                if (act != null) {
                    context = act.getBaseContext();
                }
                // Messages are dropped when nothing was found, when the fragment is detached, or
                // when a result is already being handled.
                if (result == 0 || act == null || context == null || scanned) {
                    return;
                }

                SymbolSet symbols = imageScanner.getResults();
                List<ScanResultEntity> scanResults = new ArrayList<>(2);
                if (symbols != null && symbols.size() > 0) {
                    Logger.debug(TAG, "Scan result size: " + symbols.size());
                    for (Symbol sym : symbols) {
                        String symData = sym.getData();
                        int symType = sym.getType();

                        // On the first symbol with text, the preview callback is removed and the
                        // preview stopped, so no more frames arrive until restartPreview.
                        if (ResourceUtils.hasText(symData)) {
                            scanned = true;
                            scanEnabled = false;
                            if (cameraHolder != null && cameraHolder.getCamera() != null) {
                                cameraHolder.getCamera().setPreviewCallback(null);
                                cameraHolder.getCamera().stopPreview();
                            }
                            scanResults.add(new ScanResultEntity(symData, symType, new Date().getTime()));
                        }
                    }
                }

                // If no symbol had text, scanned is still false, so restartPreview does nothing;
                // the preview was never stopped in that case.
                if (scanResults.size() == 0) {
                    // we just warn the user
                    getHostActivity().showWarning(R.string.warning_unexpected_results);
                    act.logWarning(act.getString(R.string.warning_unexpected_results) + " - Empty symbolSet from ImageScanner!?");
                    restartPreview();
                    return;
                }

                // One result plays BEEP and vibrates for 250 ms. Two or more results play BEEP2
                // and vibrate for 500 ms.
                boolean singleScan = scanResults.size() == 1;

                // save to DB
                if (PrefUtils.getBoolean(context, "pref_key_addtohistory", true)) {
                    // The history preference defaults to true when unset. A failure on one entity
                    // is logged and the remaining entities are still saved.
                    for (ScanResultEntity retEntity : scanResults) {
                        try {

                            long previousTime = SDApplication.getInstance().getDatabase().findTime(retEntity.getData(), retEntity.getType());

                            // A time of 0 or less means the value is not stored yet. Otherwise the
                            // entity takes the stored time, so the sc_id passed later names the
                            // existing row.
                            if (previousTime <= 0) {
                                SDApplication.getInstance().getDatabase().createOrUpdate(retEntity);
                            } else {
                                Logger.debug(TAG, "Value already exist: " + previousTime);
                                retEntity.setTime(previousTime);
                            }
                        } catch (Exception ex) {
                            Logger.warn(TAG, "Error: " + ex);
                        }
                    }
                }

                // beeps && vibrate
                if (PrefUtils.getBoolean(context, "pref_key_beep", true)) {
                    TonePlayer.play(singleScan ? TonePlayer.ToneType.BEEP : TonePlayer.ToneType.BEEP2);
                }
                if (PrefUtils.getBoolean(context, "pref_key_vibrate", true)) {
                    AppUtils.vibrate(act, singleScan ? 250 : 500);
                }
                // One analytics event is logged per result, labelled resultType_type, and only
                // when the application supports analytics.
                if (act.getApplication() != null) {
                    Application app = act.getApplication();
                    if (app instanceof AnalyticsApplication) {
                        for (ScanResultEntity retEntity : scanResults)
                            ((AnalyticsApplication) app).logItemSelected("scan", retEntity.getResultType().name() + "_" + retEntity.getType());
                    }
                }

                Message newMsg = new Message();
                newMsg.obj = scanResults.toArray(new ScanResultEntity[scanResults.size()]);
                // The results reach resultHandler as an array, 350 ms after the tone and vibration
                // have started.
                resultHandler.sendMessageDelayed(newMsg, 350);
            } catch (Exception exc) {
                Logger.warn(TAG, "Error in mPreviewHandler: " + exc.getMessage(), exc);
            }
        }
    };

    /**
     * Does nothing unless a result stopped the preview. It reattaches previewCallback, restarts
     * the camera preview, re-enables scanning and schedules an autofocus after 200 ms.
     */
    private void restartPreview() {
        try {
            if (scanned) {
                scanned = false;
                cameraHolder.getCamera().setPreviewCallback(previewCallback);
                cameraHolder.getCamera().startPreview();
                scanEnabled = true;
                previewContainer.setVisibility(LinearLayout.VISIBLE);
                scheduleAutoFocus(200);
            }
        } catch (Exception ex) {
            getHostActivity().handleError(ex);
        }
    }

    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            try {
                // If the fragment is detached, the message is dropped and the preview is not
                // restarted.
                if (ScanFragment.this.getContext() == null) {
                    return;
                }
                Context context = ScanFragment.this.getContext();

                if (m == null || m.obj == null || !(m.obj instanceof ScanResultEntity[])) {
                    Logger.warn(TAG, "Empty ScanResult in 'afterScanHandler' !?");

                    ScanFragment.this.restartPreview();
                    return;
                }

                ScanResultEntity[] results = ((ScanResultEntity[]) m.obj);

                Logger.debug(TAG, "Decoded object: " + m.obj);

                // Each result opens its own result screen, identified by its time as sc_id.
                for (ScanResultEntity result : results) {
                    // open result view
                    Intent intent = new Intent(context, ScanResultViewActivity.class);
                    intent.putExtra("sc_id", result.getTime());
                    context.startActivity(intent);
                }

                ScanFragment.this.restartPreview();

            } catch (Exception ex) {
                Logger.warn(TAG, "Error in afterScanHandler: " + ex.getMessage(), ex);
            }
            super.handleMessage(m);
        }
    };

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    private BaseMainActivity getHostActivity() {
        return (BaseMainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View layout = layoutInflater.inflate(R.layout.fragment_scan, viewGroup, false);

        symbolType = -1;
        landscape = false;

        RelativeLayout frameContainer = layout.findViewById(R.id.fragment_scan_container);
        frameContainer.setKeepScreenOn(true);

        // The preview and overlay containers belong to the activity's layout, not to this
        // fragment's view. They are cleared on each view creation so no earlier preview or overlay
        // is left.
        previewContainer = getActivity().findViewById(R.id.previewLayout);
        previewContainer.removeAllViews();
        previewContainer.setVisibility(LinearLayout.VISIBLE);

        uiContainer = getActivity().findViewById(R.id.uiLayout);
        uiContainer.removeAllViews();

        overlayView = new ViewfinderView(getContext());
        uiContainer.addView(overlayView, LayoutUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay stays invisible until the permission callback in initCamera shows it.
        overlayView.setVisibility(View.INVISIBLE);
        uiContainer.setVisibility(View.VISIBLE);

        noPermissionInfo = layout.findViewById(R.id.txt_no_permission_info);

        return layout;
    }

    @Override
    public String provide(Context context) {
        return context.getString(R.string.scanner);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            appEnabled = args.getBoolean("bundle_app_enabled");
        } else if (savedInstanceState != null) {
            appEnabled = savedInstanceState.getBoolean("bundle_app_enabled");
        }
    }

    /**
     * Calls initCamera immediately, which returns at once when the new value is false.
     */
    public void setAppEnabled(boolean appEnabled) {
        this.appEnabled = appEnabled;
        initCamera();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // In multi-window mode, the camera is kept through onPause() and released here instead.
        if (isMultiWindowActive()) {
            Logger.debug(TAG, "app is in 'isInMultiWindowMode', doOnPause in onStop");
            releaseCamera();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when no arguments are supplied.
        outState.putBoolean("bundle_app_enabled", appEnabled);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (ContactLabels.DEBUG) {
            // Orientation is tracked only in debug builds. Otherwise landscape stays
            // false and the portrait mapping is used.
            landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        super.onConfigurationChanged(newConfig);
        // The camera is reopened so that the preview is rebuilt with the current landscape value.
        initCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        initCamera();
        // Reset after initCamera so that frames are scanned again even if an autofocus was
        // outstanding when the camera was released.
        focusing = false;
    }

    @TargetApi(24)
    @Override
    public void onPause() {
        // Outside multi-window mode, the camera is released here. Inside it, release is left to
        // onStop().
        if (!isMultiWindowActive()) {
            releaseCamera();
        } else {
            Logger.debug(TAG, "app is in 'isInMultiWindowMode', not pausing");
        }
        super.onPause();
    }
}
