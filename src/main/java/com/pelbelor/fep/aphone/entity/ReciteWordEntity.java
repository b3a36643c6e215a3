package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A word to learn: its text, meaning, picture and audio, with example sentences and their audio.
 */
public class ReciteWordEntity implements Serializable {

    public int id;

    public String english_text;

    public String chinese_text;

    public String image_url;

    public String audio_url;

    /**
     * Runs in step with sentence_audio_url: the n-th sentence plays the n-th audio.
     */
    public List<String> example_sentence;

    public List<String> sentence_audio_url;
}
