package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The result of writing a list of words by hand: each word's result, the counts, the score
 * (right * 100 / words), the seconds spent and the homework it belongs to (0 for none).
 */
public class HandwritingScoreEntity implements Serializable {

    public List<HandwritingResultEntity> resultList;

    public int right_count;

    public int wrong_count;

    /**
     * right_count * 100 / words in integer division: 2 right of 3 gives 66.
     */
    public int score;

    public int spend_time;

    /**
     * 0 when the writing belongs to no homework.
     */
    public int homework_id;

    public int homework_item_type;
}
