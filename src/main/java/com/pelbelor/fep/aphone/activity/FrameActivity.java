/*
 * Shows the user's name in a header and a tab bar of four tabs. A tab is picked from the launch
 * intent, from a later intent handed to this instance, or from a click, and openTab does the work
 * in each case. openTab marks the picked tab as selected and starts that tab's page. The book page
 * opens only when the user holds the ZHL_DIANDU_BOOK purview, and a lock dialog shows otherwise.
 * On creation, the frame also takes a jump left in preferences under OPEN_AD_INFO_KEY and hands it
 * to JumpOpHandler.
 */
package com.pelbelor.fep.aphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.me.MeMainActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkMainActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookActivity;
import com.pelbelor.fep.aphone.config.DiscoverPageType;
import com.pelbelor.fep.aphone.config.PurviewManager;
import com.pelbelor.fep.aphone.dialog.CourseLockDialog;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.fep.aphone.util.PrefKeys;

import zhl.common.utils.JsonHp;

/**
 * The main frame: the user's header and the tab bar whose tabs open the app's main pages.
 */
public class FrameActivity extends AppBaseActivity {
    /**
     * The extra holds a tab index; -1 or any index outside TAB_IDS opens no page and leaves the
     * current selection as it is.
     */
    public static final String EXTRA_TAB = "tab";
    /**
     * These constants are positions in TAB_IDS, so their values and that array's order must stay
     * in step.
     */
    public static final int TAB_BOOK = 0;
    public static final int TAB_HOMEWORK = 1;
    public static final int TAB_DISCOVER = 2;
    public static final int TAB_ME = 3;

    /**
     * onClick turns a view id into a tab index by its position here, and openTab selects views by
     * the same position.
     */
    private static final int[] TAB_IDS = {R.id.tab_book, R.id.tab_homework, R.id.tab_discover, R.id.tab_me};

    public static void start(Context context) {
        // -1 asks for the frame alone, because openTab ignores any index below zero.
        start(context, -1);
    }

    public static void start(Context context, int tab) {
        Intent intent = new Intent(context, FrameActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        // NEW_TASK lets a non-activity context start the frame; CLEAR_TOP finishes the activities
        // above a FrameActivity that is already in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initComponentValue() {
        String name = OwnApplicationLike.getUserInfo().real_name;
        ((TextView) findViewById(R.id.tv_user_name)).setText(name != null ? name : "");
        // For example, start(context, TAB_ME) puts 3 in the intent, so MeMainActivity opens as
        // soon as the frame is created.
        openTab(getIntent().getIntExtra(EXTRA_TAB, -1));
        // A jump that a screen-less caller (e.g. a push) left for the main screen is taken once.
        String jump = PrefKeys.getString(this, PrefKeys.OPEN_AD_INFO_KEY);
        if (jump != null) {
            // The key is cleared before the jump is dispatched, so a dispatch that throws does not
            // leave the jump to be taken again.
            PrefKeys.putString(this, PrefKeys.OPEN_AD_INFO_KEY, null);
            JumpOpHandler.dispatchJump(this, JsonHp.getGson().fromJson(jump, JumpOpEntity.class), false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent can change the tab without re-creating the frame; -1 leaves the current tab
        // as it is.
        openTab(intent.getIntExtra(EXTRA_TAB, -1));
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            // The ids in TAB_IDS are distinct, so at most one index matches a clicked view.
            if (TAB_IDS[i] == v.getId()) {
                openTab(i);
            }
        }
    }

    private void openTab(int tab) {
        // This check covers the -1 default and any unknown value before the index is used on
        // TAB_IDS.
        if (tab < 0 || tab >= TAB_IDS.length) {
            return;
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            // Exactly one tab ends up selected, and every other tab is cleared.
            findViewById(TAB_IDS[i]).setSelected(i == tab);
        }
        // Each tab opens its page once that page is part of the app.
        if (tab == TAB_BOOK) {
            // the user's book, as the router's op 6 opens it: only once bought
            if (PurviewManager.hasPurview("ZHL_DIANDU_BOOK")) {
                ReadBookActivity.start(this);
            } else {
                CourseLockDialog.show(this, false, "ZHL_DIANDU_BOOK");
            }
        } else if (tab == TAB_DISCOVER) {
            WebViewActivity.start(this, DiscoverPageType.DISCOVER);
        } else if (tab == TAB_ME) {
            MeMainActivity.start(this);
        } else if (tab == TAB_HOMEWORK) {
            HomeworkMainActivity.launch(this);
        }
    }
}
