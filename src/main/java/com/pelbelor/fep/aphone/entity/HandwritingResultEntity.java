package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * One word written by hand: the word, what was written, and whether it was right.
 */
public class HandwritingResultEntity implements Serializable {

    public int id;

    public String answer;

    public String result;

    /**
     * answer is the expected word, result what was written; isCorrect judges the pair.
     */
    public boolean isCorrect;
}
