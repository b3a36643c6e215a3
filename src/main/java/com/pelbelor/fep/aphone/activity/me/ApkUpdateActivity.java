package com.pelbelor.fep.aphone.activity.me;

import android.app.Activity;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;

/**
 * The new version of the app: a screen the app only names.
 */
public class ApkUpdateActivity extends NamedScreenActivity {

    public static void start(Activity activity, ApkVersionInfoEntity version) {
        // The version name is appended to the title; a null description leaves the content empty.
        open(activity, ApkUpdateActivity.class, "发现新版本 " + version.version_name, version.description);
    }
}
