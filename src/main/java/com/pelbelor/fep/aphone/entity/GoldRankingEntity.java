/*
 * Serializable holder for one user's ranking row, with gold value, sort order, image and class id.
 */
package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

public class GoldRankingEntity implements Serializable {

    public String user_name;

    public long uid;

    public int sort;

    public int gold_value;

    public String image_url;

    public int class_id;

}
