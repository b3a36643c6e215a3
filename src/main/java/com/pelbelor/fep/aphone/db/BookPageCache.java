/*
 * Keeps one BookVersionEntity per book in book_version, keyed by the book's five values with id
 * and kind at 0, so each save replaces that book's earlier version. queryVersion returns null when
 * the book has none. deleteBook removes one book's version and deleteAll removes them all.
 */
package com.pelbelor.fep.aphone.db;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookVersionEntity;

import java.util.Collections;

/**
 * The version of each book's data that is stored.
 */
public class BookPageCache {
    private static final String TABLE = "book_version";
    private static final BookPageCache INSTANCE = new BookPageCache();

    public static BookPageCache getInstance() {
        return INSTANCE;
    }

    public BookVersionEntity queryVersion(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        return AppDatabase.queryOne(TABLE, BookVersionEntity.class, AppDatabase.BOOK,
                AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
    }

    public void save(BookVersionEntity version) throws DbException {
        // The entity's own book fields form the key, so they must match the values later passed to
        // queryVersion.
        AppDatabase.save(TABLE, Collections.singletonList(AppDatabase.row(version.grade_id, version.volume,
                    version.book_type, version.exercise_type, version.business_id, 0, 0, null, version)));
    }

    public void deleteBook(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        // Touches only this table; the book's pages, contents and files are removed through their
        // own DAOs.
        AppDatabase.delete(TABLE, AppDatabase.BOOK, AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
    }

    public void deleteAll() {
        AppDatabase.delete(TABLE, null);
    }
}
