package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * A series of courses; series_type tells which kind.
 */
public class CourseSerieEntity implements Serializable {
    /**
     * Same field name as CourseSeriesBgEntity.series_type, whose images belong to one series.
     */
    public int series_type;
}
