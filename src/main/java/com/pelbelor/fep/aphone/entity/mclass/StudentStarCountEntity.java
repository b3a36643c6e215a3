package com.pelbelor.fep.aphone.entity.mclass;

/**
 * A pupil's stars this term (request 174).
 */
public class StudentStarCountEntity {
    public int term_star_count;
}
