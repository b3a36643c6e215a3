package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * A unit of a book (by grade, volume and edition).
 */
public class BookUnitEntity implements Serializable {

    /**
     * A unit belongs to one grade, volume and edition (business_id).
     */
    public int unit_id;

    public String unit_name;

    public int grade_id;

    public int volume;

    public int business_id;
}
