package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One homework as the server lists it (requests 17 and 18): its time span (ms, with the server's
 * time now) and its parts, each with whether it is done: exercises, words (read and spelled by
 * hand), recited texts and texts read aloud.
 */
public class HomeworkEntity implements Serializable {

    public int home_work_id;

    /**
     * Milliseconds; now_time is the server's clock, compared with begin_time and end_time to tell
     * not started, running or closed.
     */
    public long begin_time;

    public long end_time;

    public long now_time;

    public String[] exercises_ids;

    /**
     * Each if_*_finished field is 1 when that part is done.
     */
    public int if_exercises_finished;

    public int exercises_score;

    public String[] words_ids;

    public int if_word_finished;

    public int word_score;

    // 手写作业的内容（单词），空则没有手写作业
    public String hand_written_work_content;

    public int if_hand_written_work_finished;

    public List<ReciteTextEntity> recite_text_list;

    public List<ReadTextEntity> read_text_list;
}
