package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.widget.Toast;

import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

/**
 * The course screens' way out when a level's lesson is in no book the app can show: it tells the
 * user and, when asked to, closes the screen.
 */
public class LessonLoader {
    private final Activity activity;
    private final CourseResourceEntity resource;
    private final boolean finishActivity;

    public LessonLoader(Activity activity, CourseResourceEntity resource, boolean finishActivity) {
        this.activity = activity;
        this.resource = resource;
        this.finishActivity = finishActivity;
    }

    public void start() {
        // The title is shown in 「」 only when there is one. A null title is left out of the
        // message.
        Toast.makeText(activity, "没有找到" + (resource.title != null ? "「" + resource.title + "」" : "") + "的课文哦！",
                Toast.LENGTH_SHORT).show();
        // Without finishActivity the user stays on the screen after the message.
        if (finishActivity) {
            activity.finish();
        }
    }
}
