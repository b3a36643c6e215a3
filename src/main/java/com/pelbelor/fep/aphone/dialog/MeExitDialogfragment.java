/*
 * Asks in a ConfirmDialog, hosted by this DialogFragment, whether to log out, and on yes posts a
 * LOGIN_OUT UserEvent on the default bus.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelbelor.fep.aphone.event.UserEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;

import de.greenrobot.event.EventBus;

/**
 * Asks whether to log out; yes posts UserEvent LOGIN_OUT for the screens to act on.
 */
public class MeExitDialogfragment extends DialogFragment {

    public static MeExitDialogfragment newInstance() {
        return new MeExitDialogfragment();
    }

    public void show(Activity activity) {
        // The activity must be a FragmentActivity; otherwise the cast fails.
        show(((FragmentActivity) activity).getSupportFragmentManager(), "me_exit");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage("确定要退出登录吗？");
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the fragment's dismiss(), not the ConfirmDialog's, so the fragment is
                // removed along with its window.
                dismiss();
            }
        });
        dialog.setPositiveButton("退出", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                EventBus.getDefault().post(new UserEvent(UserEvent.Type.LOGIN_OUT));
            }
        });
        // The fragment shows the ConfirmDialog's underlying Dialog, so the buttons set above apply
        // to it.
        return dialog.getDialog();
    }
}
