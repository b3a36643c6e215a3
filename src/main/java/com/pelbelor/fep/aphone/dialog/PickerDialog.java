/*
 * Base for the list pickers: a subclass supplies the title, the option names, which index is
 * current and what a pick does. onCreateView asks for names() once and inflates a row per name. It
 * asks isCurrent() for each index and wires each row to onPicked() followed by dismiss().
 */
package com.pelbelor.fep.aphone.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;

import java.util.List;

/**
 * A dialog that lists options by name, the current one selected; a tap picks one and closes it.
 */
public abstract class PickerDialog extends DialogFragment {

    protected abstract String title();

    protected abstract List<String> names();

    protected abstract boolean isCurrent(int index);

    protected abstract void onPicked(int index);

    public void show(FragmentActivity activity) {
        // The tag is the subclass's simple name, such as GradePickerDialog.
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; the layout shows title() itself.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_picker, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title());
        LinearLayout options = (LinearLayout) view.findViewById(R.id.ll_options);
        List<String> names = names();
        for (int i = 0; i < names.size(); i++) {
            TextView option = (TextView) inflater.inflate(R.layout.item_picker_option, options, false);
            option.setText(names.get(i));
            option.setSelected(isCurrent(i));
            // A final copy of the loop index for the listener, which runs after the loop has
            // ended.
            final int index = i;
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs before dismiss(), while the fragment is still attached.
                    onPicked(index);
                    dismiss();
                }
            });
            options.addView(option);
        }
        return view;
    }
}
