package com.pelbelor.fep.aphone.entity;

/**
 * The MiGu reading page for one kind of MiGu membership (in config value migu_item_rediect_url).
 */
public class MiGuUrlEntity {
    /**
     * Tells which membership this redirect_url serves.
     */
    public int member_type;
    public String redirect_url;
}
