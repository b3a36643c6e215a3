/*
 * Builds a dialog without a title that shows a star count with its level word, a close icon and
 * two optional buttons. newInstance fixes the stars and which buttons show. The setters give the
 * button text and listeners; they must be called before the dialog is created, because
 * onCreateDialog reads the fields once. Each button dismisses the fragment before calling its
 * listener.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

/**
 * A lesson's stars (0 to 3) with its level in words, and up to two buttons.
 */
public class ScoreStarFragment extends DialogFragment {
    /**
     * Indexed by star count, from the failing level at 0 to the top level at 3.
     */
    private static final String[] LEVELS = {"不及格", "及格", "良好", "优秀"};

    private int star;
    private boolean leftShown;
    private boolean rightShown;
    /**
     * These fields live on the instance, not in the arguments Bundle.
     */
    private String leftText;
    private String rightText;
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    public static ScoreStarFragment newInstance(int star, boolean leftShown, boolean rightShown) {
        ScoreStarFragment fragment = new ScoreStarFragment();
        // Clamped to 0..3 so LEVELS[star] can't go out of bounds: 5 becomes 3 and -1 becomes 0.
        fragment.star = Math.max(0, Math.min(star, 3));
        fragment.leftShown = leftShown;
        fragment.rightShown = rightShown;
        return fragment;
    }

    public void setLeftButtonText(String text) {
        leftText = text;
    }

    public void setRightButtonText(String text) {
        rightText = text;
    }

    public void setOnLeftClickListener(View.OnClickListener listener) {
        leftListener = listener;
    }

    public void setOnRightClickListener(View.OnClickListener listener) {
        rightListener = listener;
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ScoreStarFragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.read_exam_result_dialog);
        ((TextView) dialog.findViewById(R.id.tv_exam_result)).setText(LEVELS[star]);
        ((RatingBar) dialog.findViewById(R.id.rb_exam_stars)).setRating(star);
        // The left button uses bt_restart and the right one bt_commit.
        button(dialog, R.id.bt_restart, leftShown, leftText, leftListener);
        button(dialog, R.id.bt_commit, rightShown, rightText, rightListener);
        dialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

    private void button(Dialog dialog, int id, boolean shown, String text, final View.OnClickListener listener) {
        Button button = (Button) dialog.findViewById(id);
        // GONE, not INVISIBLE, so a hidden button takes no space.
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        // A null text keeps whatever text the layout sets.
        if (text != null) {
            button.setText(text);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the listener runs with the dialog already closing; a null
                // listener just closes it.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
