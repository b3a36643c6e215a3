package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * A file of a book on the server: type 1 is a page image, type 2 an audio file.
 */
public class ResourceFileEn implements Serializable {

    public long id;

    /**
     * 1 a page image, 2 an audio file; width and height belong to images.
     */
    public int type;

    public String url;

    public long size;

    public int width;

    public int height;

    public String group_name;
}
