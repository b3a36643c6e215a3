/*
 * Small stateless helpers built on the context's display metrics, the package manager and the
 * application context. Both version lookups share one private package query that yields null when
 * the package is not found, and the callers turn that into 0 or an empty string.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;

import java.io.File;

/**
 * Sizes and screen helpers.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.625 gives
        // 26.25 + 0.5, which becomes 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Null, or a string or text that is empty. */
    public static boolean isEmpty(Object value) {
        // Any non-null object that is not text counts as non-empty.
        return value == null || (value instanceof CharSequence && TextUtils.isEmpty((CharSequence) value));
    }

    /** The user's real name, else the phone number. */
    public static String getDisplayName(UserEntity user) {
        // An empty or null real name falls back to the phone, and a null phone gives an empty
        // string; user itself must not be null.
        return !isEmpty(user.real_name) ? user.real_name : (user.phone != null ? user.phone : "");
    }

    /** A dialog's width: four fifths of the screen's. */
    public static int getDialogWidth(Context context) {
        // Multiplying before dividing keeps integer precision: 1080 px gives 4320 / 5 = 864.
        return context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionName : "";
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers read null as "no package info" and return their defaults.
            return null;
        }
    }

    /** The app's folder on the external storage (its internal one when there is none). */
    public static String getSdcardDir() {
        Context context = OwnApplicationLike.getOauthApplicationContext();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal files.
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }
}
