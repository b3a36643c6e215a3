/*
 * Draws a volume-driven ring and wave on a transparent surface placed above the window.
 * surfaceCreated resets the volumes and starts a draw thread. Every 10 ms that thread interpolates
 * the shown volume, clears the canvas and draws the background, the progress arc and the wave;
 * every tenth step it pulls a new target from the VolumeProvider. surfaceDestroyed stops and joins
 * that thread. The setters change colours, widths and margins read by the next frame, while
 * setVolume and resetVolume move the interpolation endpoints from the caller's thread.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelbelor.fep.aphone.util.LogUtil;

public class RecorderVisulizer extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;

    private Thread drawThread;

    // 是否要显示进度条
    private boolean showProgress = true;

    // 是否要显示声音波动
    private boolean showWave = false;

    // 是否按照顺时针方向显示进度 默认false 逆时针
    private boolean progressClockwise = false;

    // 波动相位
    private float wavePhase = 0.0F;

    // 进度
    private float progress;


    // 进度颜色
    private int progressColor = Color.RED;

    // 进度线条粗
    private int progressLineWidth = 10;

    // 声音波动颜色
    private int visualizerColor = Color.CYAN;

    // 声音波动线条粗
    private int visualizerLineWidth = 2;

    // 进度画笔
    private Paint paint;

    // 进度区域
    private RectF progressRect = new RectF();

    // 背景图
    private Drawable background;
    // 动态波动path
    private Path wavePath;

    /**
     * Resource id of the current background. It starts at 0, so setBackgroudnResource(0) never
     * loads anything.
     */
    private int backgroundResId;

    // 线程运行标记
    private volatile boolean running;

    // 音量回调接口，音量大小为 0 ~ 100;
    private VolumeProvider volumeProvider;

    // 步骤, 每 10 ms 变一次
    private int volumeStep;
    // 上一个音量
    private float previousVolume = 0;
    // 音量
    private float targetVolume;
    // 当前音量
    private float currentVolume;

    public RecorderVisulizer(Context context) {
        super(context);
        initView(context);
    }

    public RecorderVisulizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecorderVisulizer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    // 边界宽度
    private int intervalTop = 2;
    private int intervalBottom = 2;
    private int intervalLeft = 2;
    private int intervalRight = 2;

    private void initView(Context context) {
        // Together with the transparent pixel format, this places the surface above the window and
        // lets cleared pixels show what lies behind it.
        setZOrderOnTop(true);
        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.addCallback(this);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // 画布已准备，并且初始化进度
        LogUtil.error("SurfaceHolder", "surfaceCreated");
        // Each new surface starts from silence, so the first frame shows no leftover volume.
        previousVolume = 0;
        targetVolume = 0;
        currentVolume = 0;
        // Set before the thread starts so the loop condition holds on entry; surfaceDestroyed
        // clears it to end the loop.
        running = true;
        drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 开启绘图

                volumeStep = 0;

                while (running) {

                    // Linear interpolation over 10 steps: with previous 20, target 70 and step 4,
                    // the shown volume is 20 + 4 × 50 / 10 = 40.
                    currentVolume = previousVolume + volumeStep * (targetVolume - previousVolume) / 10.0f;

                    // 得到canvas对象
                    Canvas canvas = surfaceHolder.lockCanvas();
                    // lockCanvas can return null when no surface is available. The frame is then
                    // skipped, but the step still advances.
                    if (canvas != null) {
                        // 清除背景
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // 背景
                        if (background != null) {
                            //背景包括进度，让出空间进度空间
                            background.setBounds(progressLineWidth + intervalLeft, progressLineWidth + intervalTop, getWidth() - progressLineWidth - intervalRight, getHeight() - progressLineWidth - intervalBottom);
                            // The bounds shrink the drawable by the ring width plus each margin.
                            // With a 10 px ring and 2 px margins on a 200 px square view, it spans
                            // 12 to 188.
                            background.draw(canvas);
                        }
                        // 这里进行画圆环绘制
                        drawProgressArc(canvas);
                        // 前景
                        drawWave(canvas);
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }

                    ++volumeStep;
                    // After 10 steps, about 100 ms, the reached target becomes the new start and a
                    // fresh target is read. Without a provider the target stays put, so the level
                    // holds steady.
                    if (volumeStep >= 10) {
                        previousVolume = targetVolume;
                        if (volumeProvider != null) {
                            targetVolume = (float) volumeProvider.getVolume();
                        }
                        volumeStep = 0;
                    }

                    // 暂时休眠
                    SystemClock.sleep(10);
                }

            }
        });
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.error("SurfaceHolder", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.error("SurfaceHolder", "surfaceDestroyed");
        // Stops the loop and waits for the thread to end, so no frame is drawn after this returns
        // and a surface created again starts the only draw thread.
        running = false;
        try {
            drawThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setBackgroudnResource(int resid) {
        // Reloads only when the id changes, so repeated calls with the same id keep the already
        // loaded drawable.
        if (backgroundResId != resid) {
            backgroundResId = resid;
            background = getResources().getDrawable(backgroundResId);
        }
    }

    protected void drawProgressArc(Canvas canvas) {
        if (showProgress) {
            // The arc rectangle is inset by half the stroke width so that the stroke, centred on
            // the path, stays inside the view.
            progressRect.left = progressLineWidth / 2;
            progressRect.top = progressLineWidth / 2;
            progressRect.right = getWidth() - progressLineWidth / 2;
            progressRect.bottom = getHeight() - progressLineWidth / 2;
            // Volume 0–100 maps to a fraction: 25 gives 0.25, a sweep of 90°.
            progress = currentVolume / 100f;

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(progressLineWidth);
            paint.setColor(progressColor);

            // Sweeps start at -90°, the top of the oval. A positive sweep runs clockwise and a
            // negative one counterclockwise.
            if (progressClockwise)
                canvas.drawArc(progressRect, -90f, progress * 360f, false, paint);
            else
                canvas.drawArc(progressRect, -90f, -progress * 360f, false, paint);
        }
    }

    protected void drawWave(Canvas canvas) {
        if (showWave) {
            wavePath = new Path();
            wavePath.reset();
            paint = new Paint();

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(visualizerLineWidth);
            paint.setColor(visualizerColor);

            // Amplitude is half the height scaled by volume, so a 200 px tall view at volume 50
            // swings 50 px each way. The edge factor 1 − ((x − R/2)/(R/2))⁴ is 1 at the centre and
            // 0 at x = 0 and x = R, so the wave flattens toward the sides. The sine's argument
            // grows by 30/π, about 1.5 cycles, across R.
            wavePath.moveTo(0, getHeight() / 2);
            // 按照音量的大小控制波的振幅
            float A = currentVolume / 100.0f * getHeight() / 2.0f;
            // 区域宽度
            float R = 1.0f * (getWidth() - progressLineWidth);
            // 开始画的点，也可以从0开始。
            for (int x = progressLineWidth; x < R; x += 2) {
                // 函数表达式（此函数与y = Asin(wx)的区别在于引入了波形边缘控制系数:(1-x^4/(R/2)^4) ）
                float y = (float) (A * (1.0f - (float) Math.pow((1.0f / (R / 2f) * (x - R / 2.0f)), 4))
                        * Math.sin((x * (2 * 15)) / (R * Math.PI) + wavePhase) + getHeight() / 2);
                // The first sample restarts the path at the ring's inner edge, replacing the
                // moveTo above; later samples every 2 px are joined by lines.
                if (x == progressLineWidth) {
                    wavePath.moveTo(x, y);
                } else {
                    wavePath.lineTo(x, y);
                }
            }
            paint.setAlpha(100);
            paint.setStrokeWidth(visualizerLineWidth);
            progressRect.left = progressLineWidth;
            progressRect.top = progressLineWidth;
            progressRect.right = getWidth() - progressLineWidth;
            progressRect.bottom = getHeight() - progressLineWidth;

            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            // The lower half of the inset oval, from 0° to 180°, runs from the wave's right end
            // back around to its left side, so the fill covers the area below the wave inside the
            // ring.
            wavePath.arcTo(progressRect, 0, 180); // 闭合

            canvas.drawPath(wavePath, paint);
            // Lowering the phase each frame shifts the sine, so the wave appears to travel.
            wavePhase -= 0.15F;

        }
    }

    // 给自定义view提供音量大小的接口
    public interface VolumeProvider {
        public double getVolume();
    }

    public void setVolumeProvider(VolumeProvider volumeProvider) {
        this.volumeProvider = volumeProvider;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        currentVolume = progress;
    }

    public void setmProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public void setmProgressLineWidth(int progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
    }

    /**
     * The width in dp: it is scaled by the display density, not by scaledDensity.
     */
    public void setmProgressLineWidthDP(int progressLineWidthDP) {
        float scale = getResources().getDisplayMetrics().density;
        // Example: 4 dp at density 2.5 gives 10 px; the cast drops any fraction.
        this.progressLineWidth = (int) (progressLineWidthDP * scale);
    }

    public void setmVisulizerColor(int visualizerColor) {
        this.visualizerColor = visualizerColor;
    }

    public void setmVisulizerLineWidth(int visualizerLineWidth) {
        this.visualizerLineWidth = visualizerLineWidth;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setVolume(int volume) {
        // Interpolation restarts from the old target, not from the level currently drawn, and the
        // step counter goes back to 0.
        previousVolume = targetVolume;
        targetVolume = volume;
        volumeStep = 0;

    }

    /**
     * 圆环进度是否顺时针
     */
    public void setProgressClockwise(Boolean clockwise) {
        this.progressClockwise = clockwise;
    }

    public void resetVolume() {
        // Zeroes all three, so the next frames show silence until a new target is set or read.
        previousVolume = 0;
        targetVolume = 0;
        currentVolume = 0;
    }

    public void setIntervalPX(int interval) {
        intervalTop = interval;
        intervalBottom = interval;
        intervalLeft = interval;
        intervalRight = interval;
    }

    public void setIntervals(int dleft, int dtop, int dright, int dbottom) {
        intervalTop = dtop;
        intervalBottom = dbottom;
        intervalLeft = dleft;
        intervalRight = dright;
    }

    public void setIntervalsDP(int dleft, int dtop, int dright, int dbottom) {
        double scale = getResources().getDisplayMetrics().density;
        // Each margin is scaled by density and truncated: 3 dp at density 1.5 gives 4 px.
        intervalLeft = (int) (dleft * scale);
        intervalRight = (int) (dright * scale);
        intervalBottom = (int) (dbottom * scale);
        intervalTop = (int) (dtop * scale);
    }

    public void setIntervalDP(int interval) {
        float scale = getResources().getDisplayMetrics().density;
        intervalTop = (int) (interval * scale);
        intervalBottom = (int) (interval * scale);
        intervalLeft = (int) (interval * scale);
        intervalRight = (int) (interval * scale);
    }
}
