package com.pelbelor.fep.aphone.event;

/**
 * A grade and volume picked in GradePickerDialog.
 */
public class GradeSelectedEvent {
    public int grade;
    /**
     * Both come from a single pick in GradePickerDialog.
     */
    public int volume;

    public GradeSelectedEvent(int grade, int volume) {
        this.grade = grade;
        this.volume = volume;
    }
}
