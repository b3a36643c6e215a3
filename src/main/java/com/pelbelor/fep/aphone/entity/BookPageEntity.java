package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of a book: its image (a ResourceFileEn id), its size and its sentence regions.
 */
public class BookPageEntity implements Serializable {

    public int id;

    public int grade_id;

    public int volume;

    public int book_type;

    public int exercise_type;

    public int business_id;

    // 页码，从1开始
    public int natural_code;

    /**
     * A ResourceFileEn id, not a URL; width and height are this image's size, the base for
     * click_data bounds.
     */
    public long image;

    public int width;

    public int height;

    public ArrayList<BookPageDataEntity> click_data;
}
