package com.pelbelor.fep.aphone.entity;

/**
 * A jump to a screen (a message's jump_op): the kind of screen (op_type) and what it opens with.
 */
public class JumpOpEntity {
    /**
     * op_type decides which of the other fields the screen uses.
     */
    public int op_type;
    public int grade_id;
    public int volume_id;
    public int book_type;
    public int source_id;
    public String redirect_url;
}
