package com.pelbelor.fep.aphone.entity.course;

import java.util.List;

/**
 * The background images of one course series (by course type), from the config value
 * "course_background_img_url".
 */
public class CourseSeriesBgEntity {

    public int series_type;

    /**
     * Image URLs from the config value; one series may have several.
     */
    public List<String> bg_img_urls;
}
