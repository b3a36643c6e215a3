package com.pelbelor.fep.aphone.constant;

/**
 * The kinds of test paper.
 */
public enum PaperType {
    /**
     * The kinds of test paper; nothing here gives them values.
     */
    Unit_Paper, Unit_Words, Homework_Words
}
