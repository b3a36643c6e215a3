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
            rows.add(AppDatabase.row(0, 0, 0, 0, 0, file.id, file.type, file.group_name, file));
        }
        AppDatabase.replace(TABLE, rows);
    }

    public ResourceFileEn findOne(long id, int type) {
        return AppDatabase.queryOne(TABLE, ResourceFileEn.class, "id=? AND kind=?", String.valueOf(id), String.valueOf(type));
    }

    public ArrayList<ResourceFileEn> findList(List<Long> ids, int type) {
        ArrayList<ResourceFileEn> files = new ArrayList<>();
        for (Long id : ids) {
            ResourceFileEn file = findOne(id, type);
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    public void deleteBook(int gradeId, int volume, int bookType, int exerciseType, int businessId) {
        AppDatabase.delete(TABLE, "tag=?", "book_" + gradeId + "_" + volume + "_" + bookType + "_" + exerciseType + "_" + businessId);
    }

    public void deleteAll() {
        AppDatabase.delete(TABLE, null);
    }
}
