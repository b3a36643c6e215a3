package com.pelbelor.fep.aphone.entity;

import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import java.io.Serializable;
import java.util.List;

/**
 * A text of a homework to read aloud (a page's text: id, page_id, read_count rounds), and a round
 * of reading as it is sent back (score, star, spend_time).
 */
public class ReadTextEntity implements Serializable {
    // 课文id
    public int id;

    public String name;

    /**
     * 1 when done; HomeworkFragment sets it to 1 once a lesson item is handed in.
     */
    public int if_finished;

    // 要求朗读的遍数
    public int read_count;

    public int page_id;

    public int homework_id;

    // 0: 一页课文的朗读; 1: 一课的熟读 (lesson_id); 2: 一课的背诵
    public int homework_item_type;

    public int grade_id;

    public int term;

    public int book_type;

    public int lesson_id;

    public int read_type;

    /**
     * score, star, current_read_count and spend_time are filled for a round sent back.
     */
    public int score;

    public int star;

    public int current_read_count;

    public long spend_time;

    public List<LessonSentenceEntity> user_sentence_data;
}
