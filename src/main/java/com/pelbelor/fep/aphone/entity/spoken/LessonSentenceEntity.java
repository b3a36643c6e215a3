package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;

/**
 * A sentence of a lesson: its text, its standard audio, and the user's last recording of it.
 */
public class LessonSentenceEntity implements Serializable {

    public int sentence_id;

    public String english_text;

    public String chinese_text;

    public String remark_text;

    public long standard_audio_id;

    public String standard_audio_url;

    public int last_score;

    public String last_audio_path;

    public String last_audio_url;

    public int last_audio_span_time;

    public String last_yun_json;
}
