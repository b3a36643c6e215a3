package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * Whether a book's files are downloaded (if_download 1) and whether its data is up to date
 * (if_update 0).
 */
public class BookDownloadInfoEntity implements Serializable {

    public int grade_id;

    public int volume;

    public int book_type;

    public int exercise_type;

    public int business_id;

    /**
     * 1 when the files are downloaded; if_update is 0 when the data is current, any other value
     * means it is out of date.
     */
    public int if_download;

    public int if_update;
}
