package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's EditText, as its layouts declare it.
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
