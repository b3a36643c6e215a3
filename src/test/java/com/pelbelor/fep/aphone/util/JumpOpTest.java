/*
 * Checks JumpOpHandler, which reads a message's jump_op JSON and starts a screen according to its
 * op_type. jump() passes a message to handleMessage and returns the next Intent that Robolectric
 * recorded as started, or null if nothing started. The tests cover several things: the table of
 * ops to screens and the extras each carries, and ops that need an Activity to start from. They
 * also cover the lock dialog for content the user has not been granted, the replay through
 * FrameActivity when a jump starts from the Application context, malformed input, and ops that
 * query the server before opening their screen. setUp logs in user 10001 and builds the
 * FrameActivity that most jumps use as their starting context.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.NamedScreenActivity;
import com.pelbelor.fep.aphone.activity.course.CourseOrchardPreviewActivity;
import com.pelbelor.fep.aphone.activity.course.HomeExtraCourseOrchardActivity;
import com.pelbelor.fep.aphone.activity.course.PracticeListActivity;
import com.pelbelor.fep.aphone.activity.course.UnitPartListActivity;
import com.pelbelor.fep.aphone.activity.dubbing.DubActivity;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.activity.home.ChooseBookActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMainActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMessageActivity;
import com.pelbelor.fep.aphone.activity.me.MeUpdatePwdActivity;
import com.pelbelor.fep.aphone.activity.me.MeUpdateTelActivity;
import com.pelbelor.fep.aphone.activity.me.MsgDetailActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkDetailActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.activity.course.StudyGuideActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookCampaignActivity;
import com.pelbelor.fep.aphone.activity.study.StudyToolsActivity;
import com.pelbelor.fep.aphone.config.FeatureSwitch;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.UserEntity;

import appserver.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JumpOpTest {
    private AppServer server;
    private Application app;
    private FrameActivity frame;

    @Before
    public void setUp() {
        server = AppHarness.server();
        app = RuntimeEnvironment.getApplication();
        UserEntity user = new UserEntity();
        user.user_id = 10001;
        OwnApplicationLike.loginUser(user);
        // Being an Activity, the frame can start screens directly and be finished by isFinish. The
        // Application context in app exercises the other paths.
        frame = Robolectric.buildActivity(FrameActivity.class).setup().get();
    }

    /** Hands a message with this jump (single quotes for double) to the handler; the screen it opened. */
    private Intent jump(Context context, String jump, boolean isFinish) {
        MessageEn message = new MessageEn();
        // Swapping single quotes for double quotes only keeps the JSON in the tables readable. A
        // null jump stays null, so the handler sees a message with no jump_op at all.
        message.jump_op = jump == null ? null : jump.replace('\'', '"');
        JumpOpHandler.handleMessage(context, message, isFinish);
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // call sees only what this jump started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachOpOpensItsScreenWithWhatTheJumpCarries() {
        // Each row holds the jump text, the expected screen class, and the EXTRA_CONTENT string
        // that screen should get, or null when it gets none.
        Object[][] ops = {
                {"{'op_type':2}", UnitPartListActivity.class, "source_id 10"},
                {"{'op_type':4,'source_id':12}", HomeworkDetailActivity.class, "homework_id 12"},
                {"{'op_type':9,'source_id':5}", UserDubActivity.class, "source_id 5"},
                {"{'op_type':10,'source_id':6}", DubActivity.class, "source_id 6"},
                {"{'op_type':11,'source_id':7}", UnitPartListActivity.class, "source_id 7"},
                {"{'op_type':12,'source_id':8}", PracticeListActivity.class, "source_id 8"},
                {"{'op_type':16}", ClassMessageActivity.class, null},
                {"{'op_type':17}", ClassMainActivity.class, null},
                {"{'op_type':26}", StudyToolsActivity.class, null},
                {"{'op_type':27}", MeUpdateTelActivity.class, null},
                {"{'op_type':28}", MeUpdatePwdActivity.class, null},
                {"{'op_type':29,'source_id':9}", CourseOrchardPreviewActivity.class, "source_id 9"},
                {"{'op_type':30}", HomeExtraCourseOrchardActivity.class, null},
                {"{'op_type':15}", SpokenPkRecordActivity.class, null},
                {"{'op_type':18}", MeUserInfoActivity.class, null},
        };
        for (Object[] op : ops) {
            Intent next = jump(frame, (String) op[0], false);
            // Passing the jump text as the assertion message names the row that failed.
            assertEquals((String) op[0], ((Class) op[1]).getName(), next.getComponent().getClassName());
            assertEquals(op[2], next.getStringExtra(NamedScreenActivity.EXTRA_CONTENT));
        }
        // the book chooser, the frame's discover and me tabs, the message itself
        assertEquals(2, jump(frame, "{'op_type':22}", false).getIntExtra("show_type", 0));
        assertEquals(FrameActivity.TAB_DISCOVER, jump(frame, "{'op_type':5}", false).getIntExtra(FrameActivity.EXTRA_TAB, -1));
        assertEquals(FrameActivity.TAB_ME, jump(frame, "{'op_type':8}", false).getIntExtra(FrameActivity.EXTRA_TAB, -1));
        assertEquals(StudentInfoActivity.class.getName(), jump(frame, "{'op_type':21}", false).getComponent().getClassName());
        Intent detail = jump(frame, "{'op_type':13}", false);
        assertEquals(MsgDetailActivity.class.getName(), detail.getComponent().getClassName());
        // no unit (-1), or an op that needs a screen to start from
        assertNull(jump(frame, "{'op_type':11,'source_id':-1}", false));
        assertNull(jump(app, "{'op_type':28}", false));
        // isFinish closes the screen the jump started from
        assertEquals(ChooseBookActivity.class.getName(), jump(frame, "{'op_type':22}", true).getComponent().getClassName());
        assertTrue(frame.isFinishing());
    }

    @Test
    public void aLockedOpShowsTheLockUntilBoughtAndFromAReceiverGoesThroughTheFrame() {
        // from a receiver's context the jump waits for the frame, which takes it once
        Intent next = jump(app, "{'op_type':6,'grade_id':3,'volume_id':1,'book_type':1}", false);
        assertEquals(FrameActivity.class.getName(), next.getComponent().getClassName());
        // Building a frame from that intent replays the jump. The course is not yet granted, so
        // the replay shows the lock dialog and starts nothing else.
        FrameActivity replaying = Robolectric.buildActivity(FrameActivity.class, next).setup().get();
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        assertEquals("该课程尚未开通，开通后即可使用", ((TextView) lock.findViewById(R.id.tv_message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The replay leaves the OPEN_AD_INFO_KEY preference unset.
        assertNull(PrefKeys.getString(app, PrefKeys.OPEN_AD_INFO_KEY));
        lock.dismiss();

        // bought: request 61 lists it, and the book opens
        server.grant("ZHL_DIANDU_BOOK");
        server.grant("ZHL_EXAMINATION");
        server.grant("ZHL_DIANDU_EXERCISE");
        FeatureSwitch.update((List) AppHarness.request(61, 3, 1));
        Intent book = jump(replaying, "{'op_type':6,'grade_id':3,'volume_id':1,'book_type':1}", false);
        assertEquals(ReadBookActivity.class.getName(), book.getComponent().getClassName());
        // The book screen receives grade 3 from the jump's grade_id.
        assertEquals(3, book.getIntExtra(ReadBookActivity.GRADE_ID_KEY, 0));
        Intent exercise = jump(replaying, "{'op_type':7,'grade_id':3,'volume_id':1,'book_type':2}", false);
        assertEquals(ReadBookCampaignActivity.class.getName(), exercise.getComponent().getClassName());
        Intent paper = jump(replaying, "{'op_type':24,'source_id':31}", false);
        assertEquals(PaperTestActicity.class.getName(), paper.getComponent().getClassName());
        // Op 24 passes source_id 31 into the paper screen's content extra.
        assertEquals("Unit_Paper, id 31, 0", paper.getStringExtra(NamedScreenActivity.EXTRA_CONTENT));
        // still locked: the spoken course
        assertNull(jump(replaying, "{'op_type':1}", false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aMalformedOrUnknownJumpDoesNothing() {
        // Null, empty, non-JSON, truncated JSON, a non-numeric op_type and the unknown op 99 each
        // start nothing. They leave the frame running even with isFinish true, and none of them
        // shows a dialog.
        for (String bad : new String[]{null, "", "not json", "{'op_type':", "{'op_type':'x'}", "{'op_type':99}"}) {
            assertNull(bad, jump(frame, bad, true));
            assertFalse(frame.isFinishing());
        }
        assertNull(ShadowDialog.getLatestDialog());
        // a link that no app on the phone opens
        shadowOf(app).checkActivities(true);
        assertNull(jump(frame, "{'op_type':33,'redirect_url':'nosuchapp://open'}", true));
        assertFalse(frame.isFinishing());
    }

    @Test
    public void opsThatAskTheServerFirstOpenTheirScreenWithItsAnswer() {
        // op 19 reads the user again, then opens the class
        server.data().getAsJsonObject("user").addProperty("real_name", "王芳");
        jump(frame, "{'op_type':19}", false);
        // A dialog shows while op 19's request runs and is gone once the new name arrives; only
        // after that is ChooseClassActivity started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppHarness.waitFor(() -> "王芳".equals(OwnApplicationLike.getUserInfo().real_name));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ChooseClassActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // op 23: the study guide's catalog (221), then its route
        jump(frame, "{'op_type':23,'source_id':1}", false);
        AppHarness.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(StudyGuideActivity.class.getName(), guide.getComponent().getClassName());
    }
}
