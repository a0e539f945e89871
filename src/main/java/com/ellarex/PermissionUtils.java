/*
 * Collects the given permissions that are not yet granted and, if there are any, requests only
 * those; returns true only when all were already granted.
 */
package com.ellarex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    public static boolean checkPermissionFirst(Context context, int requestCode, String[] permissions) {
        List<String> needApplyPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                needApplyPermissions.add(permission);
            }
        }

        if ((!needApplyPermissions.isEmpty())) {
            // 未获得重要权限
            ActivityCompat.requestPermissions(((Activity)context), needApplyPermissions.toArray(new String[] {}), requestCode);
            return false;
        }
        return true;
    }
}
