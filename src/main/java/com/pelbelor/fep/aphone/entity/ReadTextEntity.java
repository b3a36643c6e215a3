package com.pelbelor.fep.aphone.entity;

import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import java.io.Serializable;
import java.util.List;

/**
 * A text to read aloud in homework, or one round's result of reading it: its lesson and book,
 * how many rounds to read, and the sentences recorded with the score (hundredths) and stars.
 */
public class ReadTextEntity implements Serializable {

    public int id;

    public int if_finished;

    public int page_id;

    public int homework_id;

    public int homework_item_type;

    public int lesson_id;

    public int grade_id;

    public int term;

    public int book_type;

    public int read_type;

    // 朗读遍数
    public int read_count;

    public int current_read_count;

    public int score;

    public int star;

    public List<LessonSentenceEntity> user_sentence_data;

    public int spend_time;
}
