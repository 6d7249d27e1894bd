/*
 * Reports whether the device declares the camera-flash system feature.
 */
package com.valvanix.dac_core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class FlashUtils {

    public static boolean hasCameraFlash(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
