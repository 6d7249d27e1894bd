/*
 * Reads and writes values in the app's default SharedPreferences, with every getter and setter
 * resolving the application context first so the same preference file is used whichever context is
 * passed. Writes go through an editor committed with apply(), which persists asynchronously. A
 * long array is stored as one semicolon-separated string by putLongArray and parsed back by
 * getLongArray. setDefaults loads default values from an XML preference resource.
 */
package com.valvanix.dac_core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.XmlRes;

import com.valvanix.dac_core.log.Logger;

/**
 * <p><h2>Among other things, you can store:</h2></p>
 *
 * <p>String<br />
 * int<br />
 * long[]<br />
 * Boolean (read)</p>
 */
public class PrefUtils
{
    public static String getString(Context context, String key)
    {
        // A missing key yields null.
        return getString(context, key, null);
    }

    public static void setDefaults(Context context, @XmlRes int resId)
    {
        PrefUtils.setDefaults(context, resId, false);
    }

    public static void setDefaults(Context context, @XmlRes int resId, boolean readAgain)
    {
        // With readAgain false, PreferenceManager skips the resource once defaults have already
        // been applied; existing user values are not overwritten either way.
        PreferenceManager.setDefaultValues(context, resId, readAgain);
    }

    public static void putInt(Context context, String key, int value)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return pref.getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key)
    {
        // An absent key returns 0, which cannot be told apart from a stored 0.
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defaultValue)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return pref.getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        return pref.getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putLongArray(Context context, String key, long[] values)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = pref.edit();

        // A null or empty array removes the key instead of storing an empty string, so reading it
        // back gives null.
        if (values != null && values.length > 0)
        {
            // The capacity of 8 chars per value only pre-sizes the buffer; longer numbers still
            // fit.
            final StringBuilder builder = new StringBuilder(values.length * 8);
            final String separator = ";";
            for (int i = 0; i < values.length; i++)
            {
                long v = values[i];
                builder.append(v);
                // The separator is skipped after the last value, e.g. {1, 22, 3} becomes "1;22;3".
                if (i != values.length - 1) builder.append(separator);
            }
            final String result = builder.toString();
            editor.putString(key, result);
        } else editor.remove(key);
        editor.apply();
    }

    public static long[] getLongArray(Context context, String key)
    {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        String value = pref.getString(key, null);
        long[] results = null;
        // A missing or empty string leaves the result null.
        if (ResourceUtils.hasText(value))
        {
            String[] v_array = value.split(";");
            // Split drops trailing empty strings, so ";" gives an empty array and the result stays
            // null, while "1;;2" yields an empty middle entry that fails parsing.
            if (v_array.length > 0)
            {
                // Starting from an empty array means a stored string with no parsable entries
                // returns an empty array, not null.
                results = new long[]{};
                for (String elem : v_array)
                {
                    try
                    {
                        long long_val = Long.parseLong(elem);
                        // ResourceUtils.append copies into a new array one element longer on each
                        // call.
                        results = ResourceUtils.append(results, long_val);
                    } catch (NumberFormatException e)
                    {
                        // Bad entries are logged and skipped, so the result can be shorter than
                        // what was stored.
                        e.printStackTrace();
                        Logger.error("SharedPrefUtils", e);
                    }
                }
            }
        }
        return results;
    }
}
