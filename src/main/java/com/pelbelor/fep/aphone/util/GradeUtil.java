package com.pelbelor.fep.aphone.util;

/**
 * Names of the grades and their books.
 */
public class GradeUtil {
    private static final String[] GRADES = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级"};
    private static final String[] VOLUMES = {"上册", "下册"};

    /**
     * The number of grade names, 9.
     */
    public static final int GRADE_COUNT = GRADES.length;

    /** e.g. grade 3, volume 1 gives 三年级上册. */
    public static String getBookName(int grade, int volume) {
        // Grade is 1-based, 1 to 9, and volume is 1 or 2. Anything else gives "" rather than an
        // index error.
        if (grade < 1 || grade > GRADES.length || volume < 1 || volume > VOLUMES.length) {
            return "";
        }
        return GRADES[grade - 1] + VOLUMES[volume - 1];
    }

    /** e.g. 三年级; "" for an unknown grade. */
    public static String getGradeName(int grade) {
        return grade >= 1 && grade <= GRADES.length ? GRADES[grade - 1] : "";
    }

    /** 上册 or 下册; "" for an unknown volume. */
    public static String getVolumeName(int volume) {
        return volume >= 1 && volume <= VOLUMES.length ? VOLUMES[volume - 1] : "";
    }
}
