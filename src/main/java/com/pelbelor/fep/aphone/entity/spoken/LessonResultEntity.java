package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;

/**
 * A lesson's result: its average score (hundredths), stars, and each sentence's result JSON, audio
 * path and recording time, joined with "￥".
 */
public class LessonResultEntity implements Serializable {

    public int lesson_id;

    /**
     * Hundredths: 8650 means 86.5.
     */
    public int last_score;

    public int star;

    /**
     * Split all three strings on "￥"; the n-th pieces belong to the same sentence.
     */
    public String last_score_jsons;

    public String last_score_urls;

    public String audio_span_times;
}
