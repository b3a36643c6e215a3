/*
 * Stores book files in resource_file, keyed by file id and type (held as kind), with the group
 * name as the tag. findOne looks up one file, and findList looks up each id in turn. findBook and
 * deleteBook select a book's files by the group name that group builds from its five values.
 * deleteAll clears every file row.
 */
package com.pelbelor.fep.aphone.db;

import android.content.ContentValues;

import com.pelbelor.fep.aphone.entity.ResourceFileEn;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of the books (page images, audio), by id and type; a book's files share a group name.
 */
public class ResourceFileDao {
    private static final String TABLE = "resource_file";
    private static final ResourceFileDao INSTANCE = new ResourceFileDao();

    public static ResourceFileDao getInstance() {
        return INSTANCE;
    }

    public void saveOrUpdateAll(List<ResourceFileEn> files) {
        if (files == null) {
            return;
        }
        List<ContentValues> rows = new ArrayList<>();
        for (ResourceFileEn file : files) {
            // The book columns are 0; because the tag is not in the key, storing a file again with
            // a new group_name moves it to that group.
            rows.add(AppDatabase.row(0, 0, 0, 0, 0, file.id, file.type, file.group_name, file));
        }
        AppDatabase.replace(TABLE, rows);
    }

    public ResourceFileEn findOne(long id, int type) {
        return AppDatabase.queryOne(TABLE, ResourceFileEn.class, "id=? AND kind=?", String.valueOf(id), String.valueOf(type));
    }

    public ArrayList<ResourceFileEn> findList(List<Long> ids, int type) {
        ArrayList<ResourceFileEn> files = new ArrayList<>();
        // One query per id. Ids with no stored file are skipped, so the list may be shorter than
        // ids, and it keeps the order of ids.
        for (Long id : ids) {
            ResourceFileEn file = findOne(id, type);
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    /** The group name that BookDataLoader gives a book's files. */
    private static String group(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        // For example, (3, 1, 2, 0, 5) gives "book_3_1_2_0_5".
        return "book_" + gradeId + "_" + volume + "_" + bookType + "_" + exerciseType + "_" + businessId;
    }

    public ArrayList<ResourceFileEn> findBook(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        // The book's files come back in id order, of every type.
        return AppDatabase.query(TABLE, ResourceFileEn.class, "tag=?", group(gradeId, volume, bookType, exerciseType, businessId));
    }

    public void deleteBook(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        AppDatabase.delete(TABLE, "tag=?", group(gradeId, volume, bookType, exerciseType, businessId));
    }

    public void deleteAll() {
        AppDatabase.delete(TABLE, null);
    }
}
