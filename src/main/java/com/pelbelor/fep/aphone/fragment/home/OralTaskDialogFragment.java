/*
 * Shows a dialog with one button, whose message is the title passed to showDialog. The title
 * travels in the fragment arguments, so onCreateDialog can still read it after the system
 * recreates the fragment.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelbelor.fep.aphone.ui.ConfirmDialog;

/**
 * The day's oral task, as a web page asks to show it: a dialog with its title.
 */
public class OralTaskDialogFragment extends DialogFragment {

    public void showDialog(Activity activity, String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        setArguments(args);
        // The cast needs a FragmentActivity host, because the support fragment manager shows this
        // dialog; any other Activity throws ClassCastException here.
        show(((FragmentActivity) activity).getSupportFragmentManager(), "oral_task");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(getArguments().getString("title"));
        dialog.setPositiveButton("知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog.getDialog();
    }
}
