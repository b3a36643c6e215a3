package com.pelbelor.fep.aphone.entity;

/**
 * One scored word; type 4 marks a word that is not scored.
 */
public class PCWord {

    public String text;

    public double score;

    /**
     * Words of type 4 are not scored, so leave them out of any average.
     */
    public int type;
}
