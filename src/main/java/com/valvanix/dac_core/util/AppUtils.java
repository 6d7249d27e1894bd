/*
 * Static Android helpers for device queries and outgoing intents: screen metrics and unit
 * conversion, API-level checks, connectivity, installed packages, clipboard, locale and device
 * description strings. The intent helpers (openUrl, sendEmail, sendSms) first ask PackageManager
 * whether any activity resolves the intent, and return false instead of starting it when none
 * does. The store helpers build on each other. openDeveloperPage and openStoreListing test for a
 * store package, choose a market: link or a web link, and then hand off to openUrl.
 */
package com.valvanix.dac_core.util;

import compat.PackageInfoCompat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valvanix.dac_core.log.Logger;

@SuppressWarnings("unused")
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();
    private static int mode = 1;

    /**
     * Compares the id of the main looper's thread with the id of the calling thread.
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    public static boolean isScreenSizeAtLeast(Context context, int sizeCategory) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from
        // undefined (0) through small, normal and large to xlarge, so passing
        // SCREENLAYOUT_SIZE_LARGE is true on both large and xlarge screens.
        int size = Configuration.SCREENLAYOUT_SIZE_MASK & context.getResources().getConfiguration().screenLayout;
        return size >= sizeCategory;
    }

    /**
     * Current display width and height in pixels, taken from the resources' DisplayMetrics.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Shorter side of the display in pixels, whatever the orientation.
     */
    public static int getSmallestScreenDimension(Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
    }

    /**
     * Pixels divided by density, truncated: 1080x1920 at density 2.625 gives 411x731, since 411.4
     * and 731.4 are cut down.
     */
    public static Point getScreenSizeDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth = metrics.widthPixels / metrics.density;
        return new Point(Float.valueOf(dpWidth).intValue(), Float.valueOf(dpHeight).intValue());
    }

    /**
     * Multiplies by density without rounding: 16dp at density 2.625 gives 42.0 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return valueInDp * metrics.density;
    }

    /**
     * Returns false when there is no active network or the active one is not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Each version check compares the running SDK_INT against a platform version code.
     */
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Deprecated
    @SuppressWarnings("deprecation")
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Presence is tested by looking up the package info; the NameNotFoundException the lookup
     * throws for an unknown name becomes false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfoCompat.getPackageInfo(pm, packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * True if either of the two store package names is installed.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending")
                || isPackageInstalled(context, "com.google.market");
    }

    @TargetApi(21)
    @Deprecated
    public static Drawable getDrawableCompat(Context context, int drawableId) {
        // Uses Context.getDrawable from API 21 and the older Resources.getDrawable below that.
        if (isLollipopOrLater())
            return context.getDrawable(drawableId);
        else
            return context.getResources().getDrawable(drawableId);
    }

    @TargetApi(23)
    public static int getColorCompat(Context context, int colorId) {
        // From API 23 the color is resolved with a null theme; earlier versions use the theme-less
        // overload.
        if (isMarshmallowOrLater())
            return context.getResources().getColor(colorId, null);
        else
            return context.getResources().getColor(colorId);
    }

    @SuppressLint("NewApi")
    public static boolean vibrate(Context context, int millis) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            v.vibrate(millis);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks the input method manager to hide the soft keyboard for the given view's window, and
     * returns the manager's result.
     */
    public static boolean hideKeyboard(Context context, View mEditText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public static boolean openUrl(Activity act, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Returns false, rather than starting an activity that cannot be found, when no installed
        // app handles a view intent for this URL.
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    public static boolean sendEmail(Activity act, String chooserTitle, String email, String subject, String body) {
        // Builds a mailto URI for the address, replaces a null subject or body with an empty
        // string, and shows a chooser titled chooserTitle.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(Intent.createChooser(intent, chooserTitle));
            return true;
        } else {
            return false;
        }
    }

    public static boolean sendSms(Activity act, String phoneNumber, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", phoneNumber, null));
        // The sms_body extra is added only when a body is given.
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    public static boolean openDeveloperPage(Activity act, String developer_id) {
        // Searches the store by publisher, in the store app when one is installed and in the
        // browser otherwise.
        if (isPlayStoreInstalled(act))
            return openUrl(act, "market://search?q=pub:" + developer_id);
        else
            return openUrl(act, "http://play.google.com/store/search?q=pub:" + developer_id);
    }

    public static boolean openPlayStore(Activity act, String package_appId) {
        return openUrl(act, "https://play.google.com/store/apps/details?id=" + package_appId);
    }

    public static boolean openMarketApp(Activity act, String package_appId) {
        return openUrl(act, "market://details?id=" + package_appId);
    }

    /**
     * Looks up this app's own package name and opens its store listing; the package lookup can
     * throw NameNotFoundException.
     */
    public static boolean rateApp(Activity act) throws PackageManager.NameNotFoundException {
        PackageInfo info = PackageInfoCompat.getPackageInfo(act.getPackageManager(), act.getPackageName(), 0);
        String packageIdName = info.applicationInfo.packageName;
        Logger.debug(TAG, "Opening " + packageIdName + " in GP");
        return openStoreListing(act, packageIdName);
    }

    public static boolean openStoreListing(Activity act, String package_appId) {
        // Uses a market: link when a store app is installed, and the https web page otherwise.
        return isPlayStoreInstalled(act) ? openMarketApp(act, package_appId) : openPlayStore(act, package_appId);
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("NewApi")
    public static void copyToClipboard(Activity act, String text) {
        // Honeycomb and newer use the content clipboard with the text as both label and content;
        // older versions use the text clipboard.
        if (isHoneycombOrLater()) {
            ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }
    }

    public static String getDeviceId(Context context) {
        // Joins three parts with underscores: ANDROID_ID, the model with whitespace removed, and
        // the pixel screen size. For example, id abc, model Model X and a 1080x2340 screen give
        // abc_ModelX_1080x2340. Width and height come from the current display metrics.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = Build.MODEL.replaceAll("\\s+", "");
        Point screen = AppUtils.getScreenSize(context);
        String deviceId = androidId + "_" + model + "_" + String.valueOf(screen.x) + "x" + String.valueOf(screen.y);
        return deviceId;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.N)
    public static String getLanguage(Context context) {
        // From Nougat, the first entry of the configuration's locale list is used; earlier
        // versions read the single deprecated locale field.
        if(isNougatOrLater()) {
            return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        } else {
            return context.getResources().getConfiguration().locale.getLanguage(); // XXX: Depreciated
        }
    }

    @SuppressWarnings("deprecation")
    public static String getCountry(Context context) {
        // Same locale choice as getLanguage, but returns the country code.
        if(isNougatOrLater()) {
            return context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            return context.getResources().getConfiguration().locale.getCountry(); // XXX: Depreciated
        }
    }

    public static String getDeviceInfo(Context mContext) {
        // Builds a multi-line report of the OS version and build, the API level, hardware names,
        // and the screen size in px and dp; every line, including the last, ends with a newline.
        StringBuilder result = new StringBuilder(200);
        result.append("OS version: ").append(System.getProperty("os.version"))
                .append(" (").append(Build.VERSION.INCREMENTAL)
                .append(" - ").append(Build.VERSION.CODENAME).append(')');
        result.append('\n');

        result.append("OS Api Level: ").append(Build.VERSION.SDK_INT);
        result.append('\n');

        result.append("Manufacturer: ").append(Build.MANUFACTURER);
        result.append('\n');

        result.append("Model: ").append(Build.MODEL);
        result.append('\n');

        result.append("Device: ").append(Build.DEVICE);
        result.append('\n');

        result.append("Product: ").append(Build.PRODUCT);
        result.append('\n');

        Point screen = AppUtils.getScreenSize(mContext);
        result.append("Device size (px): ").append(screen.x).append(" x ").append(screen.y);

        result.append('\n');

        screen = AppUtils.getScreenSizeDp(mContext);
        result.append("Device size (dp): ").append(screen.x).append(" x ").append(screen.y);

        result.append('\n');

        return result.toString();
    }
}
