/*
 * One SQLite file, book_data.db at version 1, holds nine tables of the same shape. Each row keeps
 * an entity as Gson JSON beside its key columns. The primary key is the five book columns with id
 * and kind, so writing a row with an existing key replaces it; tag is not part of the key. The
 * DAOs in this package build rows with row, write them with replace or save, read them with query
 * or queryOne, and remove them with delete.
 */
package com.pelbelor.fep.aphone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.util.ArrayList;
import java.util.List;

import zhl.common.utils.JsonHp;

/**
 * The app's database. Each table holds entities as JSON, keyed by the book they belong to
 * (grade, volume, book type, exercise type, business), their id, a kind (a file's type, a region's
 * page) and a tag (a file's group).
 */
public class AppDatabase extends SQLiteOpenHelper {
    /**
     * Five placeholders, which must be paired with the array from book(), whose values come in the
     * same order.
     */
    static final String BOOK = "grade_id=? AND volume=? AND book_type=? AND exercise_type=? AND business_id=?";
    /**
     * Each of these tables is created in onCreate, which runs only when the database file is first
     * made.
     */
    private static final String[] TABLES = {"resource_file", "book_page", "click_data", "content", "book_version", "download_info", "lesson_sentence", "book_unit", "record"};

    /**
     * One shared helper, replaced only inside the synchronized db().
     */
    private static AppDatabase instance;
    private final Context context;

    private AppDatabase(Context context) {
        super(context, "book_data.db", null, 1);
        this.context = context;
    }

    /**
     * The helper is built again, and the old one closed, when the application context differs from
     * the one it was made with; SQLiteOpenHelper keeps the writable database open between calls.
     */
    static synchronized SQLiteDatabase db() {
        Context context = OwnApplicationLike.getOauthApplicationContext();
        if (instance == null || instance.context != context) {
            if (instance != null) {
                instance.close();
            }
            instance = new AppDatabase(context);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // tag and json are left out of the primary key, so a row with the same key columns but
            // a different tag replaces the old one.
            db.execSQL("CREATE TABLE " + table + " (grade_id INTEGER, volume INTEGER, book_type INTEGER,"
                    + " exercise_type INTEGER, business_id INTEGER, id INTEGER, kind INTEGER, tag TEXT, json TEXT,"
                    + " PRIMARY KEY (grade_id, volume, book_type, exercise_type, business_id, id, kind))");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * For example, book(3, 1, 2, 0, 5) gives {"3", "1", "2", "0", "5"} for BOOK's placeholders.
     */
    static String[] book(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        return new String[]{String.valueOf(gradeId), String.valueOf(volume), String.valueOf(bookType),
                String.valueOf(exerciseType), String.valueOf(businessId)};
    }

    static ContentValues row(int gradeId, int volume, int bookType, int exerciseType, int businessId, long id, long kind, String tag, Object entity) {
        ContentValues values = new ContentValues();
        values.put("grade_id", gradeId);
        values.put("volume", volume);
        values.put("book_type", bookType);
        values.put("exercise_type", exerciseType);
        values.put("business_id", businessId);
        values.put("id", id);
        values.put("kind", kind);
        values.put("tag", tag);
        // Serialized with Gson; query parses it back with Gson into the caller's class.
        values.put("json", JsonHp.getGson().toJson(entity));
        return values;
    }

    /** Inserts or replaces the rows in one transaction. */
    static void replace(String table, List<ContentValues> rows) {
        SQLiteDatabase db = db();
        // All rows are written or none: if setTransactionSuccessful is not reached, endTransaction
        // in the finally block rolls the writes back.
        db.beginTransaction();
        try {
            for (ContentValues values : rows) {
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** As replace, for the callers that report a database error as DbException. */
    static void save(String table, List<ContentValues> rows) throws DbException {
        try {
            replace(table, rows);
        } catch (RuntimeException e) {
            // Runtime database errors are rethrown as DbException.
            throw new DbException(e);
        }
    }

    static <T> ArrayList<T> query(String table, Class<T> type, String where, String... args) {
        ArrayList<T> result = new ArrayList<>();
        // Rows come ordered by the id column, and each json value is parsed into the requested
        // type.
        Cursor cursor = db().query(table, new String[]{"json"}, where, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                result.add(JsonHp.getGson().fromJson(cursor.getString(0), type));
            }
        } finally {
            // The cursor is closed even when parsing a row throws.
            cursor.close();
        }
        return result;
    }

    static <T> T queryOne(String table, Class<T> type, String where, String... args) {
        ArrayList<T> result = query(table, type, where, args);
        // The match with the lowest id, or null when nothing matches.
        return result.isEmpty() ? null : result.get(0);
    }

    static void delete(String table, String where, String... args) {
        // A null where clause deletes every row in the table.
        db().delete(table, where, args);
    }
}
