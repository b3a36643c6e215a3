package com.pelbelor.fep.aphone.entity.me;

/**
 * The user's MiGu membership (request 255).
 */
public class MiGuMemberInfo {
    /**
     * The membership kind, as in MiGuUrlEntity.member_type.
     */
    public int member_type;
}
