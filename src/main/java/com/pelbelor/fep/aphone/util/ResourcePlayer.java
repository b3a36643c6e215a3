/*
 * Sends a course level to the read or recite screen according to its source code. Calling release
 * drops the activity, so later play calls return without doing anything.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.activity.course.CourseReadBookActivity;
import com.pelbelor.fep.aphone.activity.course.CourseReciteBookActivity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

import zhl.common.base.BaseRequestActivity;

/**
 * Opens a course level in the screen of its kind (CourseResourceEntity.source).
 */
public class ResourcePlayer {
    public static final int SOURCE_READ = 1;    // 熟读课文
    public static final int SOURCE_RECITE = 2;  // 背诵课文

    private BaseRequestActivity activity;

    public ResourcePlayer(BaseRequestActivity activity) {
        this.activity = activity;
    }

    public void play(CourseResourceEntity resource) {
        if (activity == null) {
            return;
        }
        switch (resource.source) {
            case SOURCE_READ:
                CourseReadBookActivity.start(activity, resource);
                break;
            case SOURCE_RECITE:
                CourseReciteBookActivity.start(activity, resource);
                break;
            default:
                // Any other source value, including 0, shows a not-yet-open message instead of
                // opening a screen.
                activity.toast("该关卡暂未开放");
                break;
        }
    }

    public void release() {
        activity = null;
    }
}
