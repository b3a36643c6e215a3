/*
 * Stores book units in book_unit, keyed by grade, volume and business id with book type and
 * exercise type at 0, plus the unit id. getUnits queries with those same zeros, so it finds
 * exactly the rows saveOrUpdateAll wrote, in unit-id order.
 */
package com.pelbelor.fep.aphone.db;

import android.content.ContentValues;

import com.pelbelor.fep.aphone.entity.BookUnitEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The units of the books, by grade, volume and edition.
 */
public class UnitDbManager {
    private static final String TABLE = "book_unit";
    private static final UnitDbManager INSTANCE = new UnitDbManager();

    public static UnitDbManager getInstance() {
        return INSTANCE;
    }

    public ArrayList<BookUnitEntity> getUnits(int gradeId, int volume, int businessId) {
        return AppDatabase.query(TABLE, BookUnitEntity.class, AppDatabase.BOOK, AppDatabase.book(gradeId, volume, 0, 0, businessId));
    }

    public void saveOrUpdateAll(ArrayList<BookUnitEntity> units) {
        List<ContentValues> rows = new ArrayList<>();
        for (BookUnitEntity unit : units) {
            // These zeros must stay in step with the zeros passed in getUnits, or the saved units
            // would not be found.
            rows.add(AppDatabase.row(unit.grade_id, unit.volume, 0, 0, unit.business_id, unit.unit_id, 0, null, unit));
        }
        AppDatabase.replace(TABLE, rows);
    }
}
