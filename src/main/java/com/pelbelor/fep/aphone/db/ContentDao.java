/*
 * Stores book contents in the content table, keyed by the book's five values and the content id.
 * saveAll writes the whole list in one transaction and reports failures as DbException. query
 * returns one book's contents in id order. deleteBook removes one book's contents and deleteAll
 * removes all of them.
 */
package com.pelbelor.fep.aphone.db;

import android.content.ContentValues;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.ContentEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of the books.
 */
public class ContentDao {
    private static final String TABLE = "content";
    private static final ContentDao INSTANCE = new ContentDao();

    public static ContentDao getInstance() {
        return INSTANCE;
    }

    public void saveAll(List<ContentEntity> contents) throws DbException {
        List<ContentValues> rows = new ArrayList<>();
        for (ContentEntity content : contents) {
            // kind is always 0, so a content with the same id in the same book replaces the stored
            // one.
            rows.add(AppDatabase.row(content.grade_id, content.volume, content.book_type, content.exercise_type,
                    content.business_id, content.id, 0, null, content));
        }
        AppDatabase.save(TABLE, rows);
    }

    public ArrayList<ContentEntity> query(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        return AppDatabase.query(TABLE, ContentEntity.class, AppDatabase.BOOK, AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
    }

    public void deleteBook(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        AppDatabase.delete(TABLE, AppDatabase.BOOK, AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
    }

    public void deleteAll() {
        AppDatabase.delete(TABLE, null);
    }
}
