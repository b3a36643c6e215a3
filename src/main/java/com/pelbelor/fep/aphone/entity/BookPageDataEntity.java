package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * A sentence region of a page: its place on the page image (in image pixels), its text, and the
 * span of its audio file (audio_id, from audio_start to audio_end in ms), and its last recording.
 */
public class BookPageDataEntity implements Serializable {

    public int id;

    public int page_id;

    public int lesson_id;

    public String english_text;

    public String chinese_text;

    /**
     * Bounds are in pixels of the page image, so scale by the shown size over BookPageEntity width
     * and height.
     */
    public int left;

    public int top;

    public int right;

    public int bottom;

    public long audio_id;

    /**
     * Milliseconds into the audio file audio_id.
     */
    public int audio_start;

    public int audio_end;

    // 最近一次录音的评测结果、录音文件、分数（百分之一分）和时长（毫秒）
    public String last_result_json;

    public String last_audio_path;

    public int last_audio_score;

    public int audio_span_time;
}
