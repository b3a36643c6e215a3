package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * The logged-in user, as the server's request 2 returns it.
 */
public class UserEntity implements Serializable {

    public long user_id;

    public String real_name;

    /**
     * Together with volume, book_type, business_id and exercise_type, the book the user has
     * chosen.
     */
    public int grade_id;

    public int volume;

    // 课本类型
    public int book_type;

    // 教材版本
    public int business_id;

    public String business_name;

    // 练习册
    public int exercise_type;

    public String exercise_name;

    public String school_name;

    public String phone;

    public String avatar_url;

    public String class_name;

    // 会员、智慧币、余额
    public MemberInfo memberInfo;

    /**
     * Fixed-point amounts: gold 1250 means 12.5, remain_money 1250 fen means 12.50 yuan.
     */
    public static class MemberInfo implements Serializable {
        // 2 普通会员, 3 金牌会员, others none
        public int member_type;

        public String expiration_time_str;

        // in hundredths
        public long gold;

        // in fen
        public long remain_money;
    }
}
