package com.pelbelor.fep.aphone.db;

/**
 * The user's recordings kept on the device.
 */
public class RecordDao {
    private static final String TABLE = "record";
    private static final RecordDao INSTANCE = new RecordDao();

    public static RecordDao getInstance() {
        return INSTANCE;
    }

    /**
     * Clears the table's rows only; recording files on the device are left.
     */
    public void deleteAll() {
        AppDatabase.delete(TABLE, null);
    }
}
