package com.pelbelor.fep.aphone.ui.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.util.media.MediaPlayerController;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the book: its image, fitted to the view, with its sentence regions. The book's mode
 * (BookPageController) decides what a tap on a region does; the playing region is marked, and in
 * recitation the sentences are covered.
 */
public class BookImageClickView extends View implements MediaPlayerController.PlayerListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BookPageEntity page;
    private Bitmap image;
    private MediaPlayerController player;
    // the region this view plays, -1 for none
    private int playingRegion = -1;
    // asked to read all before the page was bound: it reads once bound
    private boolean readAllWhenBound;
    // the region to recite next in the exam
    private int reciteRegion;
    // the lesson whose sentences the exam takes, 0 for all
    private int examLesson;
    private float scale = 1f;
    private float offsetX;
    private float offsetY;

    public BookImageClickView(Context context) {
        super(context);
    }

    public BookImageClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBookPage(BookPageEntity page) {
        this.page = page;
        image = BitmapFactory.decodeFile(AppConfig.getImagePath(page.image));
        startRecite();
    }

    public void setMediaPlayerController(MediaPlayerController player) {
        this.player = player;
        player.addListener(this);
        if (readAllWhenBound) {
            readAll();
        }
    }

    public BookPageEntity getmBookPageEntity() {
        return page;
    }

    /** Only the sentences of that lesson count on this page. */
    public void setExamLession(int lessonId) {
        examLesson = lessonId;
        startRecite();
    }

    private List<BookPageDataEntity> regions() {
        List<BookPageDataEntity> regions = new ArrayList<>();
        if (page != null && page.click_data != null) {
            for (BookPageDataEntity region : page.click_data) {
                if (examLesson <= 0 || region.lesson_id == examLesson) {
                    regions.add(region);
                }
            }
        }
        return regions;
    }

    int getRegionCount() {
        return regions().size();
    }

    private BookMode mode() {
        return BookPageController.get().getMode();
    }

    /** The first region, -1 for a page without any. */
    public int getFristRegion() {
        return regions().isEmpty() ? -1 : 0;
    }

    /** Plays the region's span of its audio. */
    public void setRegion(int index) {
        if (player == null || index < 0 || index >= regions().size()) {
            return;
        }
        BookPageDataEntity region = regions().get(index);
        playingRegion = index;
        invalidate();
        player.play(AppConfig.getAudioPath(region.audio_id), region.audio_start, region.audio_end);
    }

    /** Reads the whole page from its first region; a page still without its files reads once bound. */
    public void readAll() {
        readAllWhenBound = player == null;
        setRegion(getFristRegion());
    }

    /**
     * The sentence in hand: the one to recite in the exam, else the one playing (null for none).
     */
    public BookPageDataEntity getCurrentBoookEntity() {
        int index = mode() instanceof ReciteMode ? reciteRegion : playingRegion;
        return index >= 0 && index < regions().size() ? regions().get(index) : null;
    }

    /**
     * Moves the exam on to the next sentence: its number from 1, or -1 when the page is done.
     */
    public int getCurrentRegion() {
        if (reciteRegion < regions().size()) {
            reciteRegion++;
        }
        invalidate();
        return reciteRegion < regions().size() ? reciteRegion + 1 : -1;
    }

    public boolean hasRecitableText() {
        for (BookPageDataEntity region : regions()) {
            if (!TextUtils.isEmpty(region.english_text)) {
                return true;
            }
        }
        return false;
    }

    /** Stops what this page plays and starts its exam again from the first sentence. */
    public void startRecite() {
        release();
        reciteRegion = 0;
        invalidate();
    }

    /** Stops what this page plays. */
    public void release() {
        if (playingRegion != -1) {
            playingRegion = -1;
            if (player != null) {
                player.stop();
            }
        }
        invalidate();
    }

    @Override
    public void onPlayFinish() {
        if (playingRegion != -1) {
            int finished = playingRegion;
            playingRegion = -1;
            invalidate();
            mode().onRegionFinished(this, finished);
        }
    }

    @Override
    public void onPlayStart() {
    }

    @Override
    public void onPlayPause() {
    }

    @Override
    public void onPlayStop() {
    }

    @Override
    protected void onDetachedFromWindow() {
        if (player != null) {
            player.removeListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (player != null) {
            player.addListener(this);
        }
    }

    private RectF toView(BookPageDataEntity region) {
        return new RectF(offsetX + region.left * scale, offsetY + region.top * scale,
                offsetX + region.right * scale, offsetY + region.bottom * scale);
    }

    /** Fits the image into the view, centred. */
    private void fit() {
        if (image != null) {
            scale = Math.min(getWidth() * 1f / image.getWidth(), getHeight() * 1f / image.getHeight());
            offsetX = (getWidth() - image.getWidth() * scale) / 2;
            offsetY = (getHeight() - image.getHeight() * scale) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) {
            return;
        }
        fit();
        canvas.drawBitmap(image, null, new RectF(offsetX, offsetY, offsetX + image.getWidth() * scale,
                offsetY + image.getHeight() * scale), paint);
        List<BookPageDataEntity> regions = regions();
        for (int i = 0; i < regions.size(); i++) {
            RectF rect = toView(regions.get(i));
            boolean reciting = i == reciteRegion && mode() instanceof ReciteMode;
            if ((mode().coversText() || reciting) && i != playingRegion) {
                paint.setColor(reciting ? (mode().coversText() ? 0xFFFFD08A : 0x55FFB04A) : 0xFFCCCCCC);
                canvas.drawRect(rect, paint);
            }
            if (i == playingRegion) {
                paint.setColor(0x5540A0FF);
                canvas.drawRect(rect, paint);
                String translation = regions.get(i).chinese_text;
                if (mode().showsTranslation() && !TextUtils.isEmpty(translation)) {
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(rect.height() / 3);
                    canvas.drawText(translation, rect.left, rect.bottom + rect.height() / 3, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fit();
            List<BookPageDataEntity> regions = regions();
            for (int i = 0; i < regions.size(); i++) {
                if (toView(regions.get(i)).contains(event.getX(), event.getY())) {
                    mode().onRegionClick(this, i);
                    return performClick();
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
