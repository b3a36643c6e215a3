/*
 * Reports that one part of a homework changed, tagged by its type and homework id. Each
 * constructor fills only one payload: a score, a recite text or a read text. The other payloads
 * stay 0 or null, so a receiver has to read the field that its sender set.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ReciteTextEntity;

/**
 * A part of a homework is done: its kind, the homework, and the part's score or text.
 */
public class HomeworkEvent {

    public enum Type {
        Homework_exercise, Homework_words, Homework_recite, Homework_read, Homework_write
    }

    public Type type;

    public int homeworkId;

    /**
     * Stays 0 when the event was built with a text instead of a score.
     */
    public int score;

    public ReciteTextEntity reciteText;

    public ReadTextEntity readText;

    public HomeworkEvent(Type type, int homeworkId, int score) {
        this.type = type;
        this.homeworkId = homeworkId;
        this.score = score;
    }

    public HomeworkEvent(Type type, int homeworkId, ReciteTextEntity reciteText) {
        this.type = type;
        this.homeworkId = homeworkId;
        this.reciteText = reciteText;
    }

    public HomeworkEvent(Type type, int homeworkId, ReadTextEntity readText) {
        this.type = type;
        this.homeworkId = homeworkId;
        this.readText = readText;
    }
}
