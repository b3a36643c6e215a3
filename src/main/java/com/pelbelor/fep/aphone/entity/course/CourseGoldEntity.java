package com.pelbelor.fep.aphone.entity.course;

/**
 * The gold a finished level earned (request 198), in hundredths.
 */
public class CourseGoldEntity {

    /**
     * Hundredths: 250 means 2.5 gold.
     */
    public int gold;
}
