/*
 * Stores pages in book_page, keyed by book and page id, while their sentence regions live in
 * click_data. query loads a book's pages, attaches each page's regions with a separate lookup in
 * ClickDataDao, and sorts the pages by natural_code. deleteBook removes only pages, and
 * ClickDataDao.deleteBook finds regions through book_page, so the regions must be deleted before
 * the pages.
 */
package com.pelbelor.fep.aphone.db;

import android.content.ContentValues;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.BookPageEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's pages; their sentence regions live in ClickDataDao and are joined on query.
 */
public class BookPageDao {
    private static final String TABLE = "book_page";
    private static final BookPageDao INSTANCE = new BookPageDao();

    public static BookPageDao getInstance() {
        return INSTANCE;
    }

    public void saveOrUpdateAll(List<BookPageEntity> pages) {
        // A null list writes nothing; an empty list runs an empty transaction.
        if (pages == null) {
            return;
        }
        List<ContentValues> rows = new ArrayList<>();
        for (BookPageEntity page : pages) {
            rows.add(AppDatabase.row(page.grade_id, page.volume, page.book_type, page.exercise_type, page.business_id,
                    page.id, 0, null, page));
        }
        AppDatabase.replace(TABLE, rows);
    }

    /** The book's pages in page order, each with its regions. */
    public List<BookPageEntity> query(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        ArrayList<BookPageEntity> pages = AppDatabase.query(TABLE, BookPageEntity.class, AppDatabase.BOOK,
                AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
        for (BookPageEntity page : pages) {
            // One region query per page.
            page.click_data = ClickDataDao.getInstance().queryByPage(page.id);
        }
        // Ascending natural_code: pages with codes 5 and 3 compare as 2, so 3 comes first.
        java.util.Collections.sort(pages, (a, b) -> a.natural_code - b.natural_code);
        return pages;
    }

    public void deleteBook(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        // Regions are not removed here; ClickDataDao.deleteBook has to run first, while the pages
        // can still be found.
        AppDatabase.delete(TABLE, AppDatabase.BOOK, AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
    }

    /** Deletes every page and their regions. */
    public void deleteAll() throws DbException {
        try {
            // Runtime failures of either delete are rethrown as DbException.
            AppDatabase.delete(TABLE, null);
            AppDatabase.delete("click_data", null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }
}
