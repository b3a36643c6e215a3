/*
 * Lists a book's lessons in a picker dialog, loaded from ContentDao with the four book numbers
 * stored in the arguments plus a fixed 2. After newInstance, a caller uses show(activity,
 * currentPage), which adds the current page to the same arguments bundle before the dialog opens.
 * isCurrent reads that page to mark the lesson that holds it. onPicked posts a GoToPageEvent with
 * the picked lesson's start page. names, isCurrent and onPicked each call contents(), so each runs
 * its own query.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelbelor.fep.aphone.db.ContentDao;
import com.pelbelor.fep.aphone.dialog.PickerDialog;
import com.pelbelor.fep.aphone.entity.ContentEntity;
import com.pelbelor.fep.aphone.event.GoToPageEvent;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The book's contents; a tap on a lesson goes to its page (GoToPageEvent). The lesson of the
 * current page is marked.
 */
public class ReadContentDFragment extends PickerDialog {

    public static ReadContentDFragment newInstance(int gradeId, int volume, int bookType, int exerciseType) {
        ReadContentDFragment fragment = new ReadContentDFragment();
        Bundle args = new Bundle();
        args.putIntArray("book", new int[]{gradeId, volume, bookType, exerciseType});
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The page goes into the arguments because isCurrent reads it from there; newInstance must
     * have set the arguments first, or getArguments() returns null.
     */
    public void show(FragmentActivity activity, int currentPage) {
        getArguments().putInt("current", currentPage);
        show(activity);
    }

    /**
     * The array is read in the order newInstance wrote it: gradeId, volume, bookType,
     * exerciseType.
     */
    private List<ContentEntity> contents() {
        int[] book = getArguments().getIntArray("book");
        return ContentDao.getInstance().query(book[0], book[1], book[2], book[3], 2);
    }

    @Override
    protected String title() {
        return "目录";
    }

    @Override
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (ContentEntity content : contents()) {
            names.add(content.name);
        }
        return names;
    }

    /** The lesson whose pages hold the current one. */
    @Override
    protected boolean isCurrent(int index) {
        List<ContentEntity> contents = contents();
        int current = getArguments().getInt("current");
        // next is true when the following lesson also starts at or before the current page;
        // natural_code counts from 1, so minus one gives a page index. Example: lessons start at
        // natural_code 1, 5 and 9 and current is 5. Index 0 starts at page 0 and the next lesson
        // starts at page 4, which is not past 5, so index 0 is not current. Index 1 starts at page
        // 4 and the next starts at page 8, so index 1 is current. The last lesson has no next, so
        // it is current from its start onward. The test works only when the list is in ascending
        // start order.
        boolean next = index + 1 < contents.size() && contents.get(index + 1).natural_code - 1 <= current;
        return contents.get(index).natural_code - 1 <= current && !next;
    }

    @Override
    protected void onPicked(int index) {
        // The page posted is the same zero-based index that isCurrent compares with "current".
        EventBus.getDefault().post(new GoToPageEvent(contents().get(index).natural_code - 1));
    }
}
