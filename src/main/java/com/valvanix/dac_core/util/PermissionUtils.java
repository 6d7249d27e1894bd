package com.valvanix.dac_core.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils
{
    public static boolean hasPermission(Context context, String permission)
    {
        // Only a result equal to PERMISSION_GRANTED counts as granted.
        return android.support.v4.b.a_2.a(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
