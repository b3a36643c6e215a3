package com.pelbelor.fep.aphone.entity.mclass;

import java.io.Serializable;
import java.util.List;

/**
 * A pupil's page header (request 149): name, school and class, gold (hundredths), praise and PK
 * counts, and the avatars of those who praised.
 */
public class StudentInfoEntity implements Serializable {

    public String real_name;

    public String school_name;

    public String class_name;

    public String avatar_url;

    /**
     * Hundredths: 1500 means 15 gold.
     */
    public int gold;

    public int praise_count;

    // 1: the user has praised this pupil
    public int if_has_praise;

    /**
     * Wins, losses and draws are kept apart; the number of PKs is their sum.
     */
    public int pk_win_count;

    public int pk_lost_count;

    public int pk_draw_count;

    public List<PraiseUser> praise_user_list;

    /** One who praised. */
    public static class PraiseUser implements Serializable {
        public String avatar_url;
    }
}
