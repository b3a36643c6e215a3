package com.pelbelor.fep.aphone.constant;

/**
 * The kinds of test paper.
 */
public enum PaperType {
    Homework_Words, Unit_Words, Unit_Paper
}
