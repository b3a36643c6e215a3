package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils' database exception (not served): a failed database operation.
 */
public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}
