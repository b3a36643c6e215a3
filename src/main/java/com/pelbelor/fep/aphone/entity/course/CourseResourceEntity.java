package com.pelbelor.fep.aphone.entity.course;

import java.io.Serializable;
import java.util.List;

/**
 * One level of a course catalog (request 231): its lessons, its kind (source) and its gold, in
 * hundredths; get_gold is the gold collected, below 0 while the level was never finished.
 */
public class CourseResourceEntity implements Serializable {

    public int module_id;

    public int catalog_id;

    public String title;

    // 关卡类型：1 熟读课文 2 背诵课文（util.ResourcePlayer）
    public int source;

    public int lock;

    public int gold;

    /**
     * gold 300 means 3. get_gold 0 means finished with no gold, so test never finished with
     * get_gold < 0, not == 0.
     */
    public int get_gold;

    // 跟读评分系数，百分比
    public int oral_coefficient;

    public List<LessonContent> content;

    // 作业中的关卡：作业id与作业项类型，score为提交的分数
    public int homework_id;

    public int homework_item_type;

    public int score;

    // 以下由引导页填写
    public int course_type;

    public int index;

    /** A lesson of the level. */
    public static class LessonContent implements Serializable {
        public int lesson_id;
    }
}
