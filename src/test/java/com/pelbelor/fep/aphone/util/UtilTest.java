/*
 * Tests three helpers on Robolectric: GridSpacingItemDecoration's offsets on a RecyclerView that
 * has really been laid out, LogUtil's levels and tags read back through ShadowLog, and
 * SmsCodeObserver's extraction of a code from an SMS body. laidOut builds and lays out a list so
 * that getChildAt returns real children. InboxProvider serves the SMS body; the test sets its
 * static body before each onChange and reads its static cursor afterwards to check the observer
 * closed it.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.pelbelor.fep.aphone.entity.ReciteTextEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.fakes.RoboCursor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /** A list of three 50 px items with the decoration, laid out in 300 px on the activity. */
    private static RecyclerView laidOut(Activity activity, RecyclerView.LayoutManager layout, GridSpacingItemDecoration decoration) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(layout);
        list.addItemDecoration(decoration);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Attaching the list to the activity and then measuring and laying it out at exactly 300
        // by 300 makes the RecyclerView create its three children, so getChildAt(i) is not null.
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 300);
        return list;
    }

    @Test
    public void gridSpacingSplitsTheRoundedSpacingBetweenColumns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = laidOut(activity, new GridLayoutManager(activity, 3), new GridSpacingItemDecoration(10, 3));
        // The expected numbers fit a spacing of 12 over 3 columns. Left is column × 12 / 3 and
        // right is 12 − (column + 1) × 12 / 3, so column 1 gets 4 and 12 − 8 = 4, and every item
        // gets a bottom of 12.
        int[][] expected = {{0, 8}, {4, 4}, {8, 0}};
        for (int i = 0; i < 3; i++) {
            Rect offsets = new Rect();
            list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(i), offsets);
            assertEquals(expected[i][0], offsets.left);
            assertEquals(expected[i][1], offsets.right);
            assertEquals(12, offsets.bottom);
        }

        // spacing alone: one column, spaced below
        list = laidOut(activity, new LinearLayoutManager(activity), new GridSpacingItemDecoration(10));
        Rect offsets = new Rect();
        list.getLayoutManager().calculateItemDecorationsForChild(list.getChildAt(1), offsets);
        assertEquals(new Rect(0, 0, 0, 10), offsets);
    }

    @Test
    public void logUtilWritesEachLevelAndTheDefaultTag() {
        ShadowLog.clear();
        // warn logs under the tag it is given, and errorDefault logs under TAG_H; ShadowLog
        // records each entry's level and message.
        LogUtil.warn("Tag", "careful");
        LogUtil.errorDefault("broken");
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("Tag").get(0).type);
        assertTrue(ShadowLog.getLogsForTag("TAG_H").get(0).msg.equals("broken"));
    }

    /** The SMS inbox as a test content provider: one message, newest first. */
    public static class InboxProvider extends ContentProvider {
        /**
         * Both fields are static because Robolectric creates the provider instance, so the test
         * reaches it only through these fields.
         */
        static String body;
        static RoboCursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each query builds a new single-row cursor with only a body column, whatever
            // projection, selection or sort order was asked for.
            cursor = new RoboCursor();
            cursor.setColumnNames(java.util.Arrays.asList("body"));
            cursor.setResults(new Object[][]{{body}});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void smsCodeObserverFillsTheLastFourDigitsOfAVerificationMessage() {
        // Registers InboxProvider under the "sms" authority so queries on that authority reach it.
        Robolectric.setupContentProvider(InboxProvider.class, "sms");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText code = new EditText(activity);
        SmsCodeObserver observer = new SmsCodeObserver(activity, new Handler(Looper.getMainLooper()), code);

        // The body holds two four-digit groups, 2024 and 5831. The observer fills the later one
        // and closes the cursor it queried.
        InboxProvider.body = "【同步英语】您的验证码是 2024 号 5831，10分钟内有效";
        observer.onChange(false);
        assertEquals("5831", code.getText().toString());
        assertTrue(InboxProvider.cursor.isClosed());

        // A body with a four-digit number but none of the first body's other content leaves the
        // field empty. The field is cleared first so the earlier "5831" cannot make this pass.
        InboxProvider.body = "快递 1234 已到";
        code.setText("");
        observer.onChange(false);
        assertEquals("", code.getText().toString());
    }
}
