/*
 * Drives BookDataLoader against the harness server and records every BookDownloadEvent and
 * DownloadEvent posted on the default EventBus. Each test starts a load or refresh through load(),
 * which blocks until the newest book event leaves LOADING. The test then checks the sequence of
 * states, the pages BookPageDao stored and the version BookPageCache keeps. setUp starts the
 * server before registering with the bus, and tearDown unregisters so events from later tests
 * never reach this instance.
 */
package com.pelbelor.fep.aphone.util;

import com.google.gson.JsonObject;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.db.BookPageCache;
import com.pelbelor.fep.aphone.db.BookPageDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.BookDownloadEvent;
import com.pelbelor.fep.aphone.event.BookDownloadEvent.BookDownloadState;
import com.pelbelor.fep.aphone.event.DownloadEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookDataTest {
    /**
     * Filled by the subscriber methods below in arrival order; load() clears it first, so it holds
     * only the events of the latest load or refresh.
     */
    private final List<BookDownloadEvent> bookEvents = new ArrayList<>();
    private final List<DownloadEvent> downloadEvents = new ArrayList<>();

    /**
     * This EventBus version finds subscribers by the onEvent method-name prefix rather than
     * annotations; the MainThread form has the bus deliver the event on the main thread.
     */
    public void onEventMainThread(BookDownloadEvent event) {
        bookEvents.add(event);
    }

    public void onEventMainThread(DownloadEvent event) {
        downloadEvents.add(event);
    }

    @Before
    public void setUp() {
        AppHarness.server();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** Loads grade 3's book and waits for the loader to end; the state it ended in. */
    private BookDownloadState load(Runnable start) {
        bookEvents.clear();
        start.run();
        // A load posts several LOADING progress events before its final one, so the wait is for a
        // state other than LOADING, not for any event. The isEmpty check comes first so get(size -
        // 1) is never called on an empty list.
        AppHarness.waitFor(() -> !bookEvents.isEmpty() && bookEvents.get(bookEvents.size() - 1).state != BookDownloadState.LOADING);
        return bookEvents.get(bookEvents.size() - 1).state;
    }

    private List<BookDownloadState> states() {
        List<BookDownloadState> states = new ArrayList<>();
        for (BookDownloadEvent event : bookEvents) {
            states.add(event.state);
        }
        return states;
    }

    @Test
    public void loaderStoresANewBookThenKnowsItsVersionAndSeesUpdates() {
        // The first load of this book posts five LOADING events at progress 10, 30, 66, 80 and 90,
        // then SUCCESS at 100. It stores three pages, the first with three click_data entries.
        assertEquals(BookDownloadState.SUCCESS, load(() -> BookDataLoader.obtain(3, 1, 1, 0, 2).load()));
        assertEquals(Arrays.asList(BookDownloadState.LOADING, BookDownloadState.LOADING, BookDownloadState.LOADING,
                BookDownloadState.LOADING, BookDownloadState.LOADING, BookDownloadState.SUCCESS), states());
        assertEquals(Arrays.asList(10, 30, 66, 80, 90, 100), Arrays.asList(bookEvents.get(0).progress, bookEvents.get(1).progress,
                bookEvents.get(2).progress, bookEvents.get(3).progress, bookEvents.get(4).progress, bookEvents.get(5).progress));
        List<BookPageEntity> pages = BookPageDao.getInstance().query(3, 1, 1, 0, 2);
        assertEquals(3, pages.size());
        assertEquals(1, pages.get(0).natural_code);
        assertEquals(240, pages.get(0).width);
        assertEquals(3, pages.get(0).click_data.size());
        assertEquals("Hello! I'm Wu Yifan.", pages.get(0).click_data.get(0).english_text);
        assertEquals(1, BookPageCache.getInstance().queryVersion(3, 1, 1, 0, 2).publish_version);
        // Once the stored publish_version matches the server's, needsRefresh reports false.
        assertTrue(!BookDataLoader.needsRefresh(3, 1, 1, 0, 2));

        // The same version again: no download.
        assertEquals(BookDownloadState.SUCCESS, load(() -> BookDataLoader.obtain(3, 1, 1, 0, 2).load()));
        // A single event, SUCCESS, shows that a stored current version skips every progress step
        // and every download.
        assertEquals(1, bookEvents.size());

        // A newer version on the server: UPDATE, and refresh() fetches it.
        JsonObject book = AppHarness.server().data().getAsJsonObject("books").getAsJsonObject("3_1_1_0");
        // The harness server's JSON is edited in place, so the next request already sees version 2
        // and the shorter first page.
        book.addProperty("publish_version", 2);
        // whose first page lost its last sentence
        book.getAsJsonArray("pages").get(0).getAsJsonObject().getAsJsonArray("click_data").remove(2);
        // load() only reports UPDATE and fetches nothing. refresh() downloads the new version,
        // after which the first page has 2 click_data entries instead of 3, so stored entries are
        // replaced, not merged.
        assertEquals(BookDownloadState.UPDATE, load(() -> BookDataLoader.obtain(3, 1, 1, 0, 2).load()));
        assertEquals(BookDownloadState.SUCCESS, load(() -> BookDataLoader.obtain(3, 1, 1, 0, 2).refresh()));
        assertEquals(2, BookPageCache.getInstance().queryVersion(3, 1, 1, 0, 2).publish_version);
        assertEquals(3, BookPageDao.getInstance().query(3, 1, 1, 0, 2).size());
        assertEquals(2, BookPageDao.getInstance().query(3, 1, 1, 0, 2).get(0).click_data.size());
    }

    @Test
    public void eachBookHasItsOwnLoaderAndRefreshMark() {
        // the chooser's exercise book (edition 1) and another exercise type of the same grade
        BookDataLoader.markCached(3, 1, 0, 2, 1);
        // Marking one five-part key cached leaves needsRefresh true for a key that differs only in
        // its last three parts, so the mark is per full key. Keys that differ only in the fourth
        // part get distinct loader instances.
        assertTrue(BookDataLoader.needsRefresh(3, 1, 0, 1, 2));
        assertTrue(BookDataLoader.obtain(3, 1, 1, 5, 0) != BookDataLoader.obtain(3, 1, 1, 7, 0));
    }

    @Test
    public void loaderReportsNoDataAndFailure() {
        // The server has no book for grade 1, so the loader ends in NO_DATA and stores no pages.
        assertEquals(BookDownloadState.NO_DATA, load(() -> BookDataLoader.obtain(1, 1, 1, 0, 2).load()));
        assertTrue(BookPageDao.getInstance().query(1, 1, 1, 0, 2).isEmpty());

        // Nothing listens on port 1 of localhost, so the connection fails, the loader ends in
        // FAILURE and caches no version.
        RequestExecutor.setBaseUrl("http://127.0.0.1:1/");
        assertEquals(BookDownloadState.FAILURE, load(() -> BookDataLoader.obtain(4, 1, 1, 0, 2).load()));
        assertNull(BookPageCache.getInstance().queryVersion(4, 1, 1, 0, 2));
    }

}
