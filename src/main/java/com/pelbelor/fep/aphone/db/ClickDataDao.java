/*
 * Stores sentence regions in click_data with the book columns at 0, the region's id as id and its
 * page id as kind. queryByPage returns one page's regions in id order. deleteBook reaches a book's
 * regions through the page ids stored in book_page.
 */
package com.pelbelor.fep.aphone.db;

import android.content.ContentValues;

import com.pelbelor.fep.aphone.entity.BookPageDataEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The sentence regions of the pages, by page.
 */
public class ClickDataDao {
    private static final String TABLE = "click_data";
    private static final ClickDataDao INSTANCE = new ClickDataDao();

    public static ClickDataDao getInstance() {
        return INSTANCE;
    }

    public void saveOrUpdateAll(List<BookPageDataEntity> regions) {
        List<ContentValues> rows = new ArrayList<>();
        for (BookPageDataEntity region : regions) {
            // The key is the region id together with its page id; the zeroed book columns add
            // nothing to it.
            rows.add(AppDatabase.row(0, 0, 0, 0, 0, region.id, region.page_id, null, region));
        }
        AppDatabase.replace(TABLE, rows);
    }

    public ArrayList<BookPageDataEntity> queryByPage(int pageId) {
        return AppDatabase.query(TABLE, BookPageDataEntity.class, "kind=?", String.valueOf(pageId));
    }

    /** Deletes the regions of the book's pages; called while the pages are still stored. */
    public void deleteBook(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        // The subquery lists the book's page ids from book_page; once those pages are deleted it
        // matches nothing and the regions stay.
        AppDatabase.delete(TABLE, "kind IN (SELECT id FROM book_page WHERE " + AppDatabase.BOOK + ")",
                AppDatabase.book(gradeId, volume, bookType, exerciseType, businessId));
    }
}
