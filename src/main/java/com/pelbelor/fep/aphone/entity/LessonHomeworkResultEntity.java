package com.pelbelor.fep.aphone.entity;

/**
 * A course lesson done as homework (request 237): each sentence's recording time, audio and
 * result JSON, the score (hundredths), stars and the seconds spent.
 */
public class LessonHomeworkResultEntity {

    /**
     * The three arrays run in step, one entry per sentence, so they share length and order.
     */
    public String[] audio_span_times;

    public String[] audio_urls;

    public String[] result_jsons;

    /**
     * Hundredths: 8650 means 86.5.
     */
    public int score;

    public int star;

    public int lesson_id;

    public int homework_id;

    public int course_catalog_id;

    public int course_module_id;

    public int course_module_type;

    public int homework_item_type;

    public int spend_time;
}
