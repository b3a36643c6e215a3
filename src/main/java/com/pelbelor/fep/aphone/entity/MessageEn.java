package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * A message to the user (a push or an entry of the message list); jump_op is the JSON of the
 * screen it leads to (a JumpOpEntity), if any.
 */
public class MessageEn implements Serializable {
    public int id;
    public long user_id;
    public int type;
    public String title;
    public String content;
    // seconds since the epoch, and the same time as text
    public int add_time;
    public String add_time_str;
    public String image_url;
    public String redirect_url;
    public String tip_title;
    /**
     * JSON text, not an object: parse it into a JumpOpEntity; it may be absent when the message
     * leads nowhere.
     */
    public String jump_op;

    /**
     * The unread counts of the message list by message type, kept in the preferences.
     */
    public static class MsgReadInfo implements Serializable {
        /**
         * The suffix is the message type; only types 1, 5 and 6 have a count here.
         */
        public int unread_count_1;
        public int unread_count_5;
        public int unread_count_6;
    }
}
