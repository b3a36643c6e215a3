package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * One entry of a book's contents: a lesson's name and the page it starts on.
 */
public class ContentEntity implements Serializable {

    public int id;

    public String name;

    /**
     * The page the lesson starts on; the fields after it name the book.
     */
    public int natural_code;

    public int grade_id;

    public int volume;

    public int book_type;

    public int exercise_type;

    public int business_id;
}
