package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * The newest version of the app (request 24).
 */
public class ApkVersionInfoEntity implements Serializable {
    /**
     * version_code is the number to compare; version_name and description are only text.
     */
    public int version_code;
    public String version_name;
    public String description;
}
