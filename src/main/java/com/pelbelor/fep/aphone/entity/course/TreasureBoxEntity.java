package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;

/**
 * The catalog's pass check (request 232): box_status 1 when every level is passed, else 0 with the
 * first unfinished module. The unfinished_* and before_status fields are filled by the guide.
 */
public class TreasureBoxEntity implements Serializable {

    public int box_status;

    public int unfinish_module;

    /**
     * -1 until the guide fills it, so -1 means no position is known.
     */
    public int unfinished_position = -1;

    public String unfinished_title;

    public int before_status;
}
