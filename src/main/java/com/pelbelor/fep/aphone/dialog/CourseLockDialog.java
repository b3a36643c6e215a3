package com.pelbelor.fep.aphone.dialog;

import android.content.Context;
import android.view.View;

import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.PrefKeys;

/**
 * Tells the user that the course is not open to them; its pay button opens the pay centre. It also
 * keeps the Wi-Fi tip setting (a tip before using data without Wi-Fi), on unless the user turns it
 * off.
 */
public class CourseLockDialog {

    /**
     * Back closes it, and it covers any bought feature.
     */
    public static void show(Context context) {
        show(context, true, null);
    }

    /** The lock of the feature {@code code} (null: any bought feature); {@code cancelable}: back closes it. */
    public static void show(final Context context, boolean cancelable, String code) {
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage("该课程尚未开通，开通后即可使用");
        dialog.setNegativeButton("知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("去开通", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closes before opening the pay centre, so the dialog is gone when the user comes
                // back.
                CommonWebViewActivity.start(context, AppConfig.getPayCenterUrl(), true);
            }
        });
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /**
     * Kept in preferences, so the choice lasts across restarts.
     */
    public static void setWifiTipEnabled(Context context, boolean enabled) {
        PrefKeys.putBoolean(context, PrefKeys.IF_WIFI_NOTIFY_KEY, enabled);
    }

    public static boolean isWifiTipEnabled(Context context) {
        // Defaults to true: the tip stays on until the user turns it off.
        return PrefKeys.getBoolean(context, PrefKeys.IF_WIFI_NOTIFY_KEY, true);
    }
}
