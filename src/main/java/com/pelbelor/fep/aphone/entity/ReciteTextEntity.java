package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;

/**
 * Serializable for passing between screens; read_count is a string here, unlike the other counts.
 */
public class ReciteTextEntity implements Serializable {
    // 书籍id
    public int book_id;

    // 课文id
    public int id;

    // 课文名字
    public String name;

    // 年级
    public int grade_id;

    // 是否已经完成
    public int if_finished;

    // 学期
    public int term;

    // 录音次数
    public String read_count;

    // 页码
    public int page_id;

}
