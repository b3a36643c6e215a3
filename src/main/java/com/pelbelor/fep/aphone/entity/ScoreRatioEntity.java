package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * One score threshold of a module, as the server sends it.
 */
public class ScoreRatioEntity implements Serializable {

    public String key_name;

    /**
     * key_name names the band from min_value to max_value for module module_id.
     */
    public int min_value;

    public int max_value;

    public int module_id;
}
