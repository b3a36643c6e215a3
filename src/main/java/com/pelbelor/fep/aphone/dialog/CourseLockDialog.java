package com.pelbelor.fep.aphone.dialog;

import android.content.Context;
import android.view.View;

import com.pelbelor.fep.aphone.ui.ConfirmDialog;

/**
 * Tells the user that the course is not open to them.
 */
public class CourseLockDialog {

    public static void show(Context context) {
        show(context, true, null);
    }

    /** The lock of the feature {@code code} (null: any bought feature); {@code cancelable}: back closes it. */
    public static void show(Context context, boolean cancelable, String code) {
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage("该课程尚未开通，开通后即可使用");
        dialog.setPositiveButton("知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(cancelable);
        dialog.show();
    }
}
