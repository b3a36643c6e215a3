package com.pelbelor.fep.aphone.entity.course;

/**
 * The book a lesson is in (request 194).
 */
public class LessonBookEntity {

    public int grade_id;

    /**
     * Named volum here, not volume as in the other entities.
     */
    public int volum;

    public int book_type;

    public int lesson_id;
}
