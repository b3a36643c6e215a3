/*
 * Draws custom views into bitmaps and reads pixel colours back to check how they render. The draw
 * helper measures and lays a view out at an exact square size before drawing it. RoundColorView is
 * checked for its attribute colours and its fill from the bottom, and RecorderVisulizer for its
 * arc direction and volume reset. A stack-trace scan counts the visualiser's draw threads across
 * surface create and destroy calls. ExpendTextView is laid out inside an activity to check that it
 * folds and expands.
 */
package com.pelbelor.fep.aphone.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.AppHarness;
import com.pelbelor.fep.aphone.ui.normal.RoundColorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing produce real pixels, which getPixel reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private static Bitmap draw(View view, int size) {
        // EXACTLY specs force the size, whatever the view would measure from its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void roundColorViewTakesItsColoursFromAttributesAndFillsFromTheBottom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoundColorView view = new RoundColorView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.roundColor, "#0000ff")
                .addAttribute(R.attr.roundProgressColor, "#ff0000")
                .build());
        assertEquals(Color.BLUE, view.getRoundColor());
        assertEquals(Color.RED, view.getRoundProgressColor());

        view.setProgress(0.5f);
        Bitmap half = draw(view, 100);
        // At progress 0.5 the top of a 100 px view keeps the base colour and the lower half is the
        // progress colour.
        assertEquals(Color.BLUE, half.getPixel(50, 20));
        assertEquals(Color.RED, half.getPixel(50, 80));

        view.setProgress(1f);
        Bitmap full = draw(view, 100);
        assertEquals(Color.RED, full.getPixel(50, 20));
        assertEquals(Color.RED, full.getPixel(50, 80));
    }

    @Test
    public void recorderVisulizerRingFollowsVolumeAndDirection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecorderVisulizer view = new RecorderVisulizer(activity);
        // Measured and laid out by hand because drawProgressArc is called directly instead of
        // draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        view.setmProgressColor(Color.RED);

        view.setProgress(50);
        Bitmap counter = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.drawProgressArc(new Canvas(counter));
        // By default the arc at 50 covers the left edge (5, 50) and leaves the right edge (95, 50)
        // transparent.
        assertEquals(Color.RED, counter.getPixel(5, 50));
        assertEquals(0, counter.getPixel(95, 50));

        view.setProgressClockwise(true);
        Bitmap clockwise = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.drawProgressArc(new Canvas(clockwise));
        // Clockwise mirrors it: the right edge is coloured and the left edge stays empty.
        assertEquals(Color.RED, clockwise.getPixel(95, 50));
        assertEquals(0, clockwise.getPixel(5, 50));

        view.resetVolume();
        Bitmap silent = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // After resetVolume neither edge is drawn.
        view.drawProgressArc(new Canvas(silent));
        assertEquals(0, silent.getPixel(95, 50));
        assertEquals(0, silent.getPixel(5, 50));
    }

    /** The threads in RecorderVisulizer's draw loop. */
    private static int drawThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Frames from the view's nested or anonymous classes (name plus "$") mark a
                // draw-loop thread; break counts each thread once.
                if (frame.getClassName().startsWith(RecorderVisulizer.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void recorderVisulizerDrawsFromOneThreadWhoseSurfaceComesBackAndNoneOnceItGoes() throws Exception {
        RecorderVisulizer view = new RecorderVisulizer(Robolectric.buildActivity(Activity.class).setup().get());
        // each tenth frame waits 100 ms for the volume
        view.setVolumeProvider(() -> {
            LockSupport.parkNanos(100_000_000L);
            return 0;
        });
        view.surfaceCreated(view.getHolder());
        // Creating the surface starts one draw thread.
        AppHarness.waitFor(() -> drawThreads() == 1);
        view.surfaceDestroyed(view.getHolder());
        view.surfaceCreated(view.getHolder());
        // Sleeping 50 ms, less than the provider's 100 ms park, checks for a second loop while the
        // first may still be parked.
        Thread.sleep(50);
        assertEquals(1, drawThreads());
        view.surfaceDestroyed(view.getHolder());
        // Checked with no wait, so no thread may still be in the class once surfaceDestroyed
        // returns.
        assertEquals(0, drawThreads());
    }

    @Test
    public void expendTextViewFoldsLongTextAndExpandsOnClick() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        ExpendTextView text = new ExpendTextView(activity);
        View more = new View(activity);
        more.setVisibility(View.INVISIBLE);
        text.setExpendMaxLines(2);
        text.setExpendClickView(more);
        StringBuilder words = new StringBuilder();
        // 200 numbered words are far more than two lines at 300 px.
        for (int i = 0; i < 200; i++) {
            words.append("word ").append(i).append(' ');
        }
        text.setText(words);
        root.addView(text, new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(more, new LinearLayout.LayoutParams(20, 20));
        activity.setContentView(root, new FrameLayout.LayoutParams(300, 2000));
        // Idling runs the layout passes and any posts that set the fold.
        shadowOf(activity.getMainLooper()).idle();

        // Folded: two lines, the more view shown and not selected.
        assertEquals(2, text.getMaxLines());
        assertEquals(View.VISIBLE, more.getVisibility());
        assertTrue(!more.isSelected());

        more.performClick();
        // Polls for up to 200 rounds of 20 ms, about 4 s, idling the looper each round until the
        // more view is selected.
        for (int i = 0; i < 200 && !more.isSelected(); i++) {
            Thread.sleep(20);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertTrue(more.isSelected());
        // Expanded, the text shows well beyond the two folded lines.
        assertTrue(text.getLineCount() > 10);
    }
}
