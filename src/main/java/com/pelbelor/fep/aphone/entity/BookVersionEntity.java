package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * The published version of one book's data.
 */
public class BookVersionEntity implements Serializable {

    public int grade_id;

    public int volume;

    public int book_type;

    public int exercise_type;

    public int business_id;

    /**
     * The five fields before it name the book; this is that book's data version.
     */
    public int publish_version;
}
