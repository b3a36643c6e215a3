package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * A sentence region of a page: its place on the page image (in image pixels), its text, and the
 * span of its audio file (audio_id, from audio_start to audio_end in ms).
 */
public class BookPageDataEntity implements Serializable {

    public int id;

    public int page_id;

    public int lesson_id;

    public String english_text;

    public String chinese_text;

    public int left;

    public int top;

    public int right;

    public int bottom;

    public long audio_id;

    public int audio_start;

    public int audio_end;
}
