package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;

/**
 * A course level's result changed (a homework level was submitted).
 */
public class CourseUpdatedEvent {
    /**
     * A level handed in as homework; its score field holds the submitted score.
     */
    public CourseResourceEntity resource;

    public CourseUpdatedEvent(CourseResourceEntity resource) {
        this.resource = resource;
    }
}
