package com.pelbelor.fep.aphone.entity.dubbing;

/**
 * How many dubbings the user has recorded (request 215).
 */
public class UserDubCountEntity {
    /**
     * 0 when the user has recorded no dubbing.
     */
    public int dub_record_count;
}
