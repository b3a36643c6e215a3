package com.pelbelor.fep.aphone.entity;

import java.util.List;

/**
 * A scored recording: its lines of words.
 */
public class PCResult {

    /**
     * Each line carries its own score and words; the result has no total field.
     */
    public List<PCLine> lines;
}
