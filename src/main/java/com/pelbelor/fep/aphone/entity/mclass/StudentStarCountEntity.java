package com.pelbelor.fep.aphone.entity.mclass;

/**
 * The stars teachers gave a pupil this term (request 174).
 */
public class StudentStarCountEntity {

    /**
     * Only this term's stars, not a total over all terms.
     */
    public int term_star_count;
}
