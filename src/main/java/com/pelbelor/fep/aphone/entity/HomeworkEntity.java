package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One homework as the server lists it: its time span, and its parts (exercises, words, reciting,
 * reading, writing by hand) with whether each is finished and its score.
 */
public class HomeworkEntity implements Serializable {

    public int home_work_id;

    public long begin_time;

    public long end_time;

    public long now_time;

    public String[] exercises_ids;

    public int if_exercises_finished;

    public int exercises_score;

    public String[] words_ids;

    public int if_word_finished;

    public int word_score;

    public String hand_written_work_content;

    public int if_hand_written_work_finished;

    public List<ReciteTextEntity> recite_text_list;

    public List<ReadTextEntity> read_text_list;
}
