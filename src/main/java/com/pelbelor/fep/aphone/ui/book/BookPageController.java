package com.pelbelor.fep.aphone.ui.book;

import java.util.ArrayList;
import java.util.List;

/**
 * The book's mode and its page views: a new mode stops what plays and starts each page afresh.
 */
public class BookPageController {
    private static final BookPageController INSTANCE = new BookPageController();

    private final List<BookImageClickView> views = new ArrayList<>();
    private BookMode mode = ReadBookMode.instance();
    private BookImageClickView currentView;

    public static BookPageController get() {
        return INSTANCE;
    }

    public BookMode getMode() {
        return mode;
    }

    public void setMode(BookMode mode) {
        this.mode = mode;
        for (BookImageClickView view : views) {
            view.startRecite();
        }
    }

    public void setCurrentView(BookImageClickView view) {
        if (currentView != null && currentView != view) {
            currentView.release();
        }
        currentView = view;
    }

    public void addView(BookImageClickView view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void removeView(BookImageClickView view) {
        views.remove(view);
    }

    /** Back to reading, with no pages. */
    public void reset() {
        views.clear();
        currentView = null;
        mode = ReadBookMode.instance();
    }
}
