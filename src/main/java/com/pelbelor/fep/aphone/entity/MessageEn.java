package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * A message to the user (a push or the message list), with the jump it may lead to.
 */
public class MessageEn implements Serializable {
    public int id;
    public long user_id;
    public int type;
    public String title;
    public String content;
    public int add_time;
    public String add_time_str;
    public String image_url;
    public String redirect_url;
    public String tip_title;
    // JumpOpEntity as JSON
    public String jump_op;

    /** The unread counts of the message kinds, kept for the me page's message icon. */
    public static class MsgReadInfo implements Serializable {
        public int unread_count_1;
        public int unread_count_5;
        public int unread_count_6;
    }
}
