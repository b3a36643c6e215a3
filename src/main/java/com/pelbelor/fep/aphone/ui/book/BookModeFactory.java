package com.pelbelor.fep.aphone.ui.book;

/**
 * The book's mode a screen starts in: reading.
 */
public class BookModeFactory {

    public static BookMode create() {
        return ReadBookMode.instance();
    }
}
