package com.pelbelor.fep.aphone.entity;

import java.util.List;

/**
 * One scored line of a recording: its score (0 to 100), where the voice begins and ends in it
 * (in seconds), and its words.
 */
public class PCLine {

    public double score;

    /**
     * Seconds, unlike the millisecond spans elsewhere; score runs from 0 to 100.
     */
    public double begin;

    public double end;

    public List<PCWord> words;
}
