package com.pelbelor.fep.aphone.entity;

import java.io.Serializable;
import java.util.List;

/**
 * An edition of a grade's book, with its exercise books.
 */
public class PublishExerciseEntity implements Serializable {

    public int business_id;

    public String publish_name;

    /**
     * The exercise books of this edition; one is picked as OptionSelectedEvent type 2.
     */
    public List<ExerciseBookInfo> exercise_book_list;

    public static class ExerciseBookInfo implements Serializable {

        public int exercise_type;

        public String exercise_name;
    }
}
