package com.pelbelor.fep.aphone.entity;

import java.util.List;

/**
 * One scored line of a recording.
 */
public class PCLine {

    public List<PCWord> words;
}
