package com.pelbelor.fep.aphone.entity.spoken;

import java.io.Serializable;

/**
 * A config value by key, as the server sends it (request 144).
 */
public class SpokenConfigEntity implements Serializable {

    public String key_name;

    /**
     * Text; values such as course_background_img_url hold lists to parse into entities.
     */
    public String value;

    public String tag;
}
