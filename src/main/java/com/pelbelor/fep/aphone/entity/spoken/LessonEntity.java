package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;

/**
 * A spoken lesson and the stars the user has in it (0: not passed yet).
 */
public class LessonEntity implements Serializable {

    public int lesson_id;

    /**
     * 0 means not passed yet, so any star count above 0 is a pass.
     */
    public int star;
}
