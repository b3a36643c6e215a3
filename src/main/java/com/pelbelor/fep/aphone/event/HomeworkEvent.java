package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.ReciteTextEntity;

/**
 * A part of a homework is done: which part, of which homework, and its score or its text.
 */
public class HomeworkEvent {

    public enum Type {
        Homework_exercise, Homework_words, Homework_recite, Homework_read, Homework_write
    }

    public Type type;
    public int homeworkId;
    public int score;
    public ReciteTextEntity reciteText;
    public ReadTextEntity readText;

    private HomeworkEvent(Type type, int homeworkId) {
        this.type = type;
        this.homeworkId = homeworkId;
    }

    public HomeworkEvent(Type type, int homeworkId, ReciteTextEntity reciteText) {
        this(type, homeworkId);
        this.reciteText = reciteText;
    }

    public HomeworkEvent(Type type, int homeworkId, ReadTextEntity readText) {
        this(type, homeworkId);
        this.readText = readText;
    }
}
