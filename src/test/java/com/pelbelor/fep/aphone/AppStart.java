package com.pelbelor.fep.aphone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.util.JumpOpHandler;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the server stand-in, then the launcher under Robolectric. After the start and
 * after each step it prints the screen (each view with its id and text) and saves a PNG in
 * target/screens. Steps, separated by ";": tap:ID (tap:ID#N for the N-th view with that id),
 * type:ID=TEXT, draw:ID=X,Y X,Y ... (a stroke through those points of the view, in px; a step
 * reaches only views shown, enabled and within the window, and #N counts those), swipe:ID=left
 * or swipe:ID=right (a pager turned to its next or previous page), back,
 * wait, push:JSON (an opened notification with that extra), jump:JSON (a message with that jump run
 * from the current screen). Run: mvn -q test -Dtest=AppStart -Dsteps="tap:tab_me"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp") // a phone's screen, which shows a whole homework card
public class AppStart {
    /**
     * The top is the front screen; settle pushes started screens and removes finished ones.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        AppHarness.server();
        // Robolectric's media player plays nothing: each file counts as 2.4 s of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        // The user lets the app use the microphone when it asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHarness.runRecognizerService();
        // setup runs create, start and resume, so the launcher starts in front.
        screens.push(Robolectric.buildActivity(WelcomeActivity.class).setup());
        settle();
        show(0, "start");
        String steps = System.getProperty("steps", "");
        int n = 0;
        // An empty property gives one empty step, which is skipped; the numbering counts only the
        // steps performed.
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            perform(step);
            settle();
            show(++n, step);
        }
    }

    private Activity current() {
        return screens.peek().get();
    }

    /**
     * A showing dialog takes the taps and the print instead of the screen under it.
     */
    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    private void perform(String step) {
        if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                current().onBackPressed();
            }
            return;
        }
        if (step.equals("wait")) {
            return;
        }
        if (step.startsWith("push:")) {
            // the host delivers an opened notification with this extra to the app's receiver
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                    .putExtra(JPushInterface.EXTRA_EXTRA, step.substring(5)));
            return;
        }
        if (step.startsWith("jump:")) {
            // a message with this jump, run from the current screen as the message detail does
            MessageEn message = new MessageEn();
            message.jump_op = step.substring(5);
            JumpOpHandler.handleMessage(current(), message, false);
            return;
        }
        // Every other step needs a colon; without one, substring throws.
        String verb = step.substring(0, step.indexOf(':'));
        String target = step.substring(step.indexOf(':') + 1);
        String text = null;
        if (verb.equals("type") || verb.equals("draw") || verb.equals("swipe")) {
            // Split at the first '=' so the text may itself contain '='; with no '=' the substring
            // below throws.
            text = target.substring(target.indexOf('=') + 1);
            target = target.substring(0, target.indexOf('='));
        }
        int index = 0;
        if (target.contains("#")) {
            // #N is zero-based and counts only reachable views, in tree order.
            index = Integer.parseInt(target.substring(target.indexOf('#') + 1));
            target = target.substring(0, target.indexOf('#'));
        }
        List<View> found = new ArrayList<>();
        collect(root(), target, found);
        if (found.size() <= index) {
            // A step with no matching view only logs, so the later steps still run.
            System.out.println("(nothing happened: no shown, enabled view " + target + "#" + index + " on the screen)");
            return;
        }
        View view = found.get(index);
        if (verb.equals("tap")) {
            view.performClick();
        } else if (verb.equals("type")) {
            ((TextView) view).setText(text);
        } else if (verb.equals("swipe")) {
            // a finger moving left turns a pager to its next page, moving right to its previous one
            ViewPager pager = (ViewPager) view;
            // setCurrentItem clamps to the pager's range, so turning past either end changes
            // nothing.
            pager.setCurrentItem(pager.getCurrentItem() + (text.equals("left") ? 1 : -1));
        } else if (verb.equals("draw")) {
            String[] points = text.trim().split(" +");
            // All events share one time, so the stroke has no speed; the points are in the view's
            // coordinates, not the screen's.
            long now = android.os.SystemClock.uptimeMillis();
            for (int i = 0; i < points.length; i++) {
                String[] xy = points[i].split(",");
                // A single point gives only a DOWN with no UP.
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
            }
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Collects the views with that id that a finger can reach: shown, enabled and within the window. */
    private void collect(View view, String idName, List<View> found) {
        // getGlobalVisibleRect is false when the view lies wholly outside the window or is clipped
        // away.
        if (idName.equals(idName(view)) && view.isShown() && view.isEnabled() && view.getGlobalVisibleRect(new Rect())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), idName, found);
            }
        }
    }

    private static String idName(View view) {
        // ids made in code (View.generateViewId) name no resource
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) {
            return null;
        }
        try {
            // An id the resources cannot name throws NotFoundException and reads as no id.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Runs the app until it has been quiet for a second, following the screens it opens and closes. */
    private void settle() throws Exception {
        // Each start, finish or new intent restarts the one-second quiet window, so a chain of
        // screens settles fully.
        long quietUntil = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < quietUntil) {
            // The looper clock moves 10 ms a turn, so a post delayed 500 ms runs after about 50
            // turns.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // Starts made from the application context are checked first, then those from the
            // front screen.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && !screens.isEmpty()) {
                next = shadowOf(current()).getNextStartedActivity();
            }
            // An intent without a component is not followed and does not extend the quiet time.
            if (next != null && next.getComponent() == null) {
                System.out.println("(opens outside the app: " + next + ")");
                continue;
            }
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> open = opened(type);
                // Only a singleTask screen is reused; any other launch mode stacks a new instance
                // even if one is open.
                if (open != null && current().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode
                        == ActivityInfo.LAUNCH_SINGLE_TASK) {
                    // a singleTask screen already open takes the intent in onNewIntent
                    open.newIntent(next);
                    quietUntil = System.currentTimeMillis() + 1000;
                    continue;
                }
                // as Android does, the screen below pauses, and stops once the new one shows
                ActivityController<? extends Activity> below = screens.peek();
                if (below != null) {
                    below.pause();
                }
                screens.push(Robolectric.buildActivity(type, next).setup());
                if (below != null) {
                    below.stop();
                }
                quietUntil = System.currentTimeMillis() + 1000;
                continue;
            }
            boolean closed = false;
            // Iterates over a copy because finished screens are removed from the deque inside the
            // loop.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    // only the top screen is shown: it pauses, the one below it restarts and
                    // resumes, then it stops; a screen below is stopped already
                    boolean shown = screen == screens.peek();
                    screens.remove(screen);
                    if (shown) {
                        screen.pause();
                        if (!screens.isEmpty()) {
                            screens.peek().restart().resume();
                        }
                        screen.stop();
                    }
                    screen.destroy();
                    closed = true;
                }
            }
            if (closed) {
                // When every screen has finished the app has closed, and show reports it.
                if (screens.isEmpty()) {
                    return;
                }
                quietUntil = System.currentTimeMillis() + 1000;
            }
            // A real pause, so pool threads can answer requests between turns.
            Thread.sleep(10);
        }
    }

    /**
     * The first open screen of that class, counting from the top.
     */
    private ActivityController<? extends Activity> opened(Class<? extends Activity> type) {
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().getClass() == type) {
                return screen;
            }
        }
        return null;
    }

    private void show(int n, String step) throws Exception {
        System.out.println("== " + n + " " + step);
        if (screens.isEmpty()) {
            System.out.println("(the app has closed)");
            return;
        }
        System.out.println("screen: " + current().getClass().getSimpleName());
        View root = root();
        print(root, "");
        // A root that is not laid out yet has zero size and gets no picture.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // Named by step number, e.g. step 3 gives 03.png, so a rerun overwrites the earlier
            // pictures.
            File png = new File(dir, String.format("%02d.png", n));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("picture: " + png.getPath());
        }
    }

    private void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // Views with neither an id nor text are not printed, but their children still are.
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && !text.isEmpty() ? " \"" + text + "\"" : "")
                    + (view.isSelected() ? " [selected]" : "") + (!view.isEnabled() ? " [disabled]" : ""));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
