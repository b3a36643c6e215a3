package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;

/**
 * A kind of gift a pupil received (request 166): how many, its icon and its animated image.
 */
public class MyGiftEntity implements Serializable {

    public long id;

    /**
     * How many of this gift; image_url is its icon, dynamic_* its animation.
     */
    public int number;

    public String image_url;

    public long dynamic_image_id;

    public String dynamic_image_url;
}
