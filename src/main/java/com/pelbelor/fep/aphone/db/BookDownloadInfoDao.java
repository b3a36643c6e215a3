/*
 * Keeps one download and update record per book in download_info. The book's five values are the
 * key, and id and kind are always 0, so saveOrUpdate replaces the record already stored for that
 * book. query returns null for a book with no record, and deleteAll clears the records of every
 * book.
 */
package com.pelbelor.fep.aphone.db;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;

import java.util.Collections;

/**
 * Each book's download and update state.
 */
public class BookDownloadInfoDao {
    private static final String TABLE = "download_info";
    private static final BookDownloadInfoDao INSTANCE = new BookDownloadInfoDao();

    public static BookDownloadInfoDao getInstance() {
        return INSTANCE;
    }

    public BookDownloadInfoEntity query(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        return AppDatabase.queryOne(TABLE, BookDownloadInfoEntity.class, AppDatabase.BOOK,
                AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
    }

    public void saveOrUpdate(BookDownloadInfoEntity info) throws DbException {
        // id and kind fixed at 0 leave exactly one row per book.
        AppDatabase.save(TABLE, Collections.singletonList(AppDatabase.row(info.grade_id, info.volume,
                    info.book_type, info.exercise_type, info.business_id, 0, 0, null, info)));
    }

    public void deleteAll() {
        AppDatabase.delete(TABLE, null);
    }
}
