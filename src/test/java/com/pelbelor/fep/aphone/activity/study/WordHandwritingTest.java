/*
 * Tests the word-spelling screen from start to result. setUp builds a host activity and starts
 * WordHandwritingActivity through its start method with three words, homework id 7 and item type
 * 3. It then builds the activity from the started intent and registers the test on EventBus so
 * that HomeworkEvents are collected. The test answers one word typed correctly, one typed wrongly
 * and one written in ink and picked from the recogniser's candidates. It then follows the score to
 * HandwritingResultActivity and checks the again and done buttons on two instances built from the
 * same intent.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.entity.HandwritingScoreEntity;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.event.HomeworkEvent;
import com.pelbelor.fep.aphone.util.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseRequestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordHandwritingTest {
    /**
     * A fresh list for each test instance; it holds every HomeworkEvent posted after registration.
     */
    private final ArrayList<HomeworkEvent> homeworkEvents = new ArrayList<>();
    private BaseRequestActivity host;
    private ActivityController<WordHandwritingActivity> controller;
    private WordHandwritingActivity activity;

    /**
     * EventBus finds this handler by its onEventMainThread name and parameter type, which is why
     * it is public.
     */
    public void onEventMainThread(HomeworkEvent event) {
        homeworkEvents.add(event);
    }

    @Before
    public void setUp() {
        // The words' audio is served by the harness server.
        String files = AppHarness.server().url() + "files/";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        // The recogniser service is started before the activity, so the ink can be turned into
        // candidates.
        AppHarness.runRecognizerService();
        host = Robolectric.buildActivity(BaseRequestActivity.class).setup().get();
        ArrayList<ReciteWordEntity> words = new ArrayList<>();
        // a note in brackets is no part of the spelling
        for (String text : new String[]{"face (脸)", "blue", "red"}) {
            ReciteWordEntity word = new ReciteWordEntity();
            // Ids run 1, 2, 3, because the size is read before each add.
            word.id = words.size() + 1;
            word.english_text = text;
            word.audio_url = files + "g3b_p1.wav";
            words.add(word);
        }
        WordHandwritingActivity.start(host, words, 7, 3);
        controller = Robolectric.buildActivity(WordHandwritingActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        activity = controller.get();
        // Registration comes after the activity is built, so only events posted from here on are
        // collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    /** Writes a word's answer: checks it, then goes on. */
    private void check(String written) {
        ((TextView) activity.findViewById(R.id.tv_result)).setText(written);
        // The text is set straight into tv_result; btn_next then checks the answer, and a second
        // tap moves on.
        tap(R.id.btn_next);
    }

    /** A stroke through the points (in letter units: 40 px, from x, 20 px down). */
    private void stroke(float x, float... points) {
        View ink = activity.findViewById(R.id.ink_view);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            ink.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x + points[i] * 40, 20 + points[i + 1] * 40, 0));
        }
    }

    @Test
    public void eachWordIsCheckedTypedOrPickedFromTheInkAndTheScoreReachesTheResultPage() {
        // The screen opens on word 1 and its audio is already playing.
        assertEquals("1", text(R.id.tv_current_page));
        assertTrue(AudioPlayer.getInstance().isPlaying());
        // Tapping with nothing written only shows a toast and stays on the word.
        tap(R.id.btn_next);
        assertEquals("你还没有写下单词哦", ShadowToast.getTextOfLatestToast());

        check("face");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_mark).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_answer).getVisibility());
        // A right answer shows the mark, hides the answer and colours the text common_light_green.
        assertEquals(activity.getResources().getColor(R.color.common_light_green), ((TextView) activity.findViewById(R.id.tv_result)).getCurrentTextColor());
        tap(R.id.btn_next);

        assertEquals("2", text(R.id.tv_current_page));
        // Moving to the next word clears the previous answer.
        assertEquals("", text(R.id.tv_result));
        check("bleu");
        // A wrong answer shows the correct spelling and colours the text
        // pie_button_programe_practice.
        assertEquals("正确答案：blue", text(R.id.tv_answer));
        assertEquals(activity.getResources().getColor(R.color.pie_button_programe_practice), ((TextView) activity.findViewById(R.id.tv_result)).getCurrentTextColor());
        tap(R.id.btn_next);

        // "red" by hand: r, e and d, one after another.
        stroke(10, 0, 1, 0, 2);
        stroke(10, 0, 1.5f, 0.3f, 1.1f, 0.7f, 1, 1, 1.1f);
        stroke(70, 0, 1.5f, 1, 1.5f, 0.9f, 1.15f, 0.5f, 1, 0.1f, 1.15f, 0, 1.5f, 0.15f, 1.85f, 0.5f, 2, 0.95f, 1.85f);
        stroke(130, 1, 1.45f, 0.6f, 1, 0.15f, 1.1f, 0, 1.5f, 0.15f, 1.9f, 0.6f, 2, 1, 1.65f);
        stroke(130, 1, 0, 1, 2);
        // Recognition is asynchronous, so the test waits for the candidate panel and for more than
        // one candidate.
        AppHarness.waitFor(() -> activity.findViewById(R.id.ll_words).getVisibility() == View.VISIBLE);
        RecyclerView candidates = (RecyclerView) activity.findViewById(R.id.rv_words);
        AppHarness.waitFor(() -> candidates.getChildCount() > 1);
        ((TextView) activity.findViewById(R.id.tv_result)).setText("");
        TextView red = null;
        for (int i = 0; i < candidates.getChildCount(); i++) {
            TextView candidate = (TextView) candidates.getChildAt(i);
            if (candidate.getText().toString().equals("red")) {
                red = candidate;
            }
        }
        // If no candidate reads "red", red stays null and this click throws.
        red.performClick();
        assertEquals("red", text(R.id.tv_result));
        tap(R.id.btn_next);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_answer).getVisibility());
        // On the last word the button text changes after the check.
        assertEquals("提交", text(R.id.btn_next));
        tap(R.id.btn_next);

        // Two right of three: 66, on the result page.
        Intent result = shadowOf(activity).getNextStartedActivity();
        HandwritingScoreEntity score = (HandwritingScoreEntity) result.getSerializableExtra("score");
        // Two of three right gives 66 rather than 67, so the fraction is dropped, not rounded.
        assertEquals(66, score.score);
        assertEquals(7, score.homework_id);
        assertEquals(3, score.homework_item_type);
        // The result page is built from the intent the words screen started.
        HandwritingResultActivity page = Robolectric.buildActivity(HandwritingResultActivity.class, result).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.tv_content)).getText().toString().startsWith("得分：66"));

        // Again: the words start over.
        page.findViewById(R.id.btn_again).performClick();
        // Pressing again finishes the result page and resets the words screen to word 1, with the
        // check label back and the mark hidden.
        assertTrue(page.isFinishing());
        assertEquals("1", text(R.id.tv_current_page));
        assertEquals("检查", text(R.id.btn_next));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_mark).getVisibility());

        // Done: the homework's handwriting is done, and the words close.
        page = Robolectric.buildActivity(HandwritingResultActivity.class, result).setup().get();
        page.findViewById(R.id.btn_done).performClick();
        // Pressing done posts exactly one event, of type Homework_write for homework 7, and
        // finishes the words screen.
        assertEquals(1, homeworkEvents.size());
        assertEquals(HomeworkEvent.Type.Homework_write, homeworkEvents.get(0).type);
        assertEquals(7, homeworkEvents.get(0).homeworkId);
        assertTrue(activity.isFinishing());
    }
}
