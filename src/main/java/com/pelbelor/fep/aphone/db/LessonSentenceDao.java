/*
 * Stores spoken-lesson sentences in lesson_sentence with the book columns at 0, the sentence id as
 * id and the lesson id as kind. queryByLesson returns one lesson's sentences in sentence-id order.
 * saveAll replaces rows in one transaction.
 */
package com.pelbelor.fep.aphone.db;

import android.content.ContentValues;

import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The sentences of the spoken lessons, by lesson (kept as the kind) and sentence id.
 */
public class LessonSentenceDao {
    private static final String TABLE = "lesson_sentence";
    private static final LessonSentenceDao INSTANCE = new LessonSentenceDao();

    public static LessonSentenceDao getInstance() {
        return INSTANCE;
    }

    public List<LessonSentenceEntity> queryByLesson(int lessonId) {
        return AppDatabase.query(TABLE, LessonSentenceEntity.class, "kind=?", String.valueOf(lessonId));
    }

    public void saveAll(ArrayList<LessonSentenceEntity> sentences) {
        List<ContentValues> rows = new ArrayList<>();
        for (LessonSentenceEntity sentence : sentences) {
            // The key is the lesson id together with the sentence id, so the same sentence id
            // under another lesson is a separate row.
            rows.add(AppDatabase.row(0, 0, 0, 0, 0, sentence.sentence_id, sentence.lesson_id, null, sentence));
        }
        AppDatabase.replace(TABLE, rows);
    }

    /** Deletes these sentences; none for null. */
    public void deleteAll(List<LessonSentenceEntity> sentences) {
        if (sentences == null) {
            return;
        }
        for (LessonSentenceEntity sentence : sentences) {
            // One delete per sentence, each matched on both the lesson and the sentence id, with
            // no shared transaction.
            AppDatabase.delete(TABLE, "kind=? AND id=?", String.valueOf(sentence.lesson_id), String.valueOf(sentence.sentence_id));
        }
    }
}
