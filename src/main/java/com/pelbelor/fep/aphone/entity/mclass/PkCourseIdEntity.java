package com.pelbelor.fep.aphone.entity.mclass;

/**
 * The lesson for a PK (request 159); 0 when there is none.
 */
public class PkCourseIdEntity {

    /**
     * 0 means no lesson, so check it before opening a PK.
     */
    public int course_id;
}
