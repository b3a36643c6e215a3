/*
 * Builds the screen's text from a header line with the pupil's id, followed by one line for each
 * record's name, and opens the screen with it. For example, uid 7 with two records gives three
 * lines. An empty list gives the header line alone.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;

import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRecordEntity;

import java.util.ArrayList;

/**
 * All of a pupil's challenge recordings (a screen only named here): their names.
 */
public class StudentRecordActivity extends NamedScreenActivity {

    public static void start(Context context, ArrayList<StudentRecordEntity> records, long uid) {
        StringBuilder text = new StringBuilder("学生 " + uid);
        for (StudentRecordEntity record : records) {
            text.append('\n').append(record.name);
        }
        open(context, StudentRecordActivity.class, "闯关录音", text.toString());
    }
}
