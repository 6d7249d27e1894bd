package compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Reads a package's info through the given package manager.
 */
public class PackageInfoCompat {

    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }
}
