package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;
import java.util.List;

/**
 * A pupil's challenge recording (request 150): the lesson, its score (hundredths) and the audio
 * in segments, each with its length in ms.
 */
public class StudentRecordEntity implements Serializable {

    public String name;

    public String grade_name;

    public String volumn;

    public String unit_name;

    public String add_time_str;

    /**
     * Hundredths: 8650 means 86.5.
     */
    public int total_score;

    /**
     * Runs in step with audio_span_times: segment n lasts audio_span_times[n] ms.
     */
    public List<String> audio_url;

    public List<Integer> audio_span_times;
}
