/*
 * Checks ScoreAdjustUtil's score levels and oral test ratio, first from built-in defaults and then
 * from thresholds fetched from the harness server. It also checks how WordScoreColorizer colours
 * the words of a sentence from an evaluation JSON. The @Before method resets the util's static
 * fields by reflection, so each test starts from the defaults whatever ran before it.
 */
package com.pelbelor.fep.aphone.util;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.pelbelor.fep.aphone.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {

    @Before
    public void forgetLoadedThresholds() throws Exception {
        // The thresholds live in static fields, which outlast a test.
        Field adjusters = ScoreAdjustUtil.class.getDeclaredField("adjusters");
        adjusters.setAccessible(true);
        adjusters.set(null, null);
        Field ratio = ScoreAdjustUtil.class.getDeclaredField("oralTestRatio");
        ratio.setAccessible(true);
        ratio.set(null, 1f);
    }

    @Test
    public void levelsFromDefaultsThenFromTheServersThresholds() {
        // The default Recite lines are 85 and up for level 3, 84.9 for level 2, exactly 60 for
        // level 1 and 59 for level 0, so the 85 and 60 bounds are inclusive.
        assertEquals(3, ScoreAdjustUtil.getScoreLevel(85f, ScoreAdjustUtil.ModuleType.Recite));
        assertEquals(2, ScoreAdjustUtil.getScoreLevel(84.9f, ScoreAdjustUtil.ModuleType.Recite));
        assertEquals(1, ScoreAdjustUtil.getScoreLevel(60f, ScoreAdjustUtil.ModuleType.Recite));
        assertEquals(0, ScoreAdjustUtil.getScoreLevel(59f, ScoreAdjustUtil.ModuleType.Recite));
        // Word scores use their own scale: a word score of 6 is level 1 here, and after the
        // refresh a 7 becomes level 2.
        assertEquals(1, ScoreAdjustUtil.getWordScoreLevel(6f, ScoreAdjustUtil.ModuleType.PracticeWord));
        // the word lines leave the module's own lines alone
        assertEquals(1, ScoreAdjustUtil.getScoreLevel(70f, ScoreAdjustUtil.ModuleType.PracticeWord));
        assertEquals(1f, ScoreAdjustUtil.getOralTestRatio(), 0f);

        AppHarness.server();
        // refreshScoreRatios answers asynchronously. Waiting for the SCORE_ADJUST_KEY preference
        // to appear ensures the fetched thresholds are stored before levels are read again.
        ScoreAdjustUtil.refreshScoreRatios();
        AppHarness.waitFor(() -> PrefKeys.readObject(RuntimeEnvironment.getApplication(), PrefKeys.SCORE_ADJUST_KEY) != null);
        // Recite: pass 60, good 70, great from max_value 90; other modules keep the defaults.
        assertEquals(2, ScoreAdjustUtil.getScoreLevel(85f, ScoreAdjustUtil.ModuleType.Recite));
        assertEquals(3, ScoreAdjustUtil.getScoreLevel(90f, ScoreAdjustUtil.ModuleType.Recite));
        assertEquals(0, ScoreAdjustUtil.getScoreLevel(59f, ScoreAdjustUtil.ModuleType.Recite));
        // Emigrated gets no server lines, so 85 is still level 3 for it.
        assertEquals(3, ScoreAdjustUtil.getScoreLevel(85f, ScoreAdjustUtil.ModuleType.Emigrated));
        assertEquals(2, ScoreAdjustUtil.getWordScoreLevel(7f, ScoreAdjustUtil.ModuleType.PracticeWord));
        assertEquals(0.8f, ScoreAdjustUtil.getOralTestRatio(), 0.0001f);
    }

    /**
     * Returns the colour of the first ForegroundColorSpan covering the word's first character, or
     * 0 when no span covers it.
     */
    private static int colorAt(SpannableString text, String word) {
        int at = text.toString().indexOf(word);
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    @Test
    public void wordColoursFollowScoresAndUnreadableResultsTurnAllRed() {
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        SpannableString text = new SpannableString("Good morning , Miss Li");
        WordScoreColorizer.colorizeWords(text, "{\"lines\":[{\"words\":["
                + "{\"text\":\"Good\",\"score\":9,\"type\":2},{\"text\":\"morning\",\"score\":7,\"type\":2},"
                + "{\"text\":\",\",\"score\":0,\"type\":4},{\"text\":\"Miss\",\"score\":3,\"type\":2}]}]}", title);
        // Score 9 colours its word green, 7 black and 3 red. The comma token of type 4 and "Li",
        // which the result leaves out, get no span, and the coloured text is also set on the
        // TextView.
        assertEquals(ColorUtil.ColorType.GREEN.color, colorAt(text, "Good"));
        assertEquals(ColorUtil.ColorType.BLACK.color, colorAt(text, "morning"));
        assertEquals(ColorUtil.ColorType.RED.color, colorAt(text, "Miss"));
        assertEquals(0, colorAt(text, ","));
        assertEquals(0, colorAt(text, "Li"));
        assertEquals(text, title.getText());

        SpannableString unread = new SpannableString("Hello");
        // A result with no lines key, or with an empty lines array, turns the whole text red.
        WordScoreColorizer.colorizeWords(unread, "{}", title);
        assertEquals(ColorUtil.ColorType.RED.color, colorAt(unread, "Hello"));
        SpannableString unheard = new SpannableString("Hello");
        WordScoreColorizer.colorizeWords(unheard, "{\"lines\":[]}", title);
        assertEquals(ColorUtil.ColorType.RED.color, colorAt(unheard, "Hello"));
    }
}
