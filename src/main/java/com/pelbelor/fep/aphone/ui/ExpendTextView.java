/*
 * Text view that folds long text to a few lines ending in an ellipsis, and expands or folds it
 * again on click. A global layout listener measures the line count once. If the count exceeds the
 * fold limit, it clamps the lines, marks the view expandable, shows the optional expand view and
 * creates the Handler that applies line changes. Clicks on the text, or on the view bound through
 * setExpendClickView, start a background thread. That thread steps the max line count by one every
 * 20 ms, posting each step to the Handler, which also updates the state and the expand view's
 * selection.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * 可折叠的文本控件
 * setExpendMaxLines() 设置折叠的行数
 *
 */
public class ExpendTextView extends TextView {
    /**
     * Static, so a value set through setExpendMaxLines on one instance applies to every instance
     * in the process.
     */
    private static int expendMaxLines = 1;   // 可折叠的最大行数

    private int totalLines = 0;   // 总行数

    private View expandView;

    private Handler updateHandler;

    // 折叠扩展状态
    // 0:不会扩展,1:可以扩展,可点击后进行扩展,2:已被扩展，可折叠
    private int expandState = 0;
    /**
     * Set after the first layout with more than one line. While it is true the listener does
     * nothing, so later text changes are not measured unless this is reset to false.
     */
    public boolean measured = false;

    public ExpendTextView(Context context) {
        super(context);

        initLayoutListener();
    }

    public ExpendTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayoutListener();
    }

    public ExpendTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initLayoutListener();
    }

    public void initLayoutListener() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Single-line text is never measured, so it stays in state 0 and the expand view
                // keeps its current visibility.
                if (getLineCount() > 1 && !measured) {
                    totalLines = getLineCount();
                    if (totalLines > expendMaxLines) {
                        setMaxLines(expendMaxLines);
                        expandState = 1;
                        if (expandView != null && expandView != ExpendTextView.this) {
                            expandView.setVisibility(View.VISIBLE);
                            expandView.setSelected(false);
                        }

                        setEllipsize(TextUtils.TruncateAt.END); // 使用文字省略号{...}说明还有未展开内容
                        // The Handler is created only when folding is needed. State 1 is set just
                        // above, and animation starts only in states 1 or 2, so the Handler exists
                        // before any message is sent.
                        createUpdateHandler();
                    } else {
                        expandState = 0;
                        if (expandView != null && expandView != ExpendTextView.this) {
                            // INVISIBLE keeps the expand view's space in the layout.
                            expandView.setVisibility(View.INVISIBLE);
                        }
                    }

                    measured = true;
                }
            }
        });

    }

    /**
     * 设置被折叠是显示的标题的最大行数
     */
    public void setExpendMaxLines(int lines) {
        expendMaxLines = lines;
    }

    /**
     * 绑定扩展按钮，本控件也可点击扩展
     */
    public void setExpendClickView(View view) {
        this.expandView = view;

        bindClickListeners();
    }

    /**
     * 设置折叠功能是否开启
     *
     * @param isOpenExpend false:关闭折叠
     */
    public void setExpendEnabled(boolean isOpenExpend) {
        if (!isOpenExpend) {
            // 不进行折叠显示
            setMaxLines(Integer.MAX_VALUE);
            if (expandView != null && expandView != ExpendTextView.this) {
                expandView.setVisibility(View.INVISIBLE);
            }

            // 不再响应点击展开或折叠
            expandState = 0;
            this.postInvalidate();
        }

    }

    private void createUpdateHandler() {
        updateHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                int maxLines = msg.what;

                setMaxLines(maxLines);

                postInvalidate();

                // Reaching the fold limit means folded, and reaching the measured total means
                // fully expanded. Counts in between leave the state unchanged.
                if (maxLines == expendMaxLines) {
                    // 执行折叠
                    expandState = 1;
                    expandView.setSelected(false);
                } else if (maxLines == totalLines) {
                    // 执行展开
                    expandState = 2;
                    expandView.setSelected(true);
                }
            }
        };
    }

    private void bindClickListeners() {

        if (expandView != null) {
            expandView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startExpandAnimation();
                }
            });
        }
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startExpandAnimation();
            }
        });
    }

    private void startExpandAnimation() {
        if (expandState == 1) {
            // 将展开的内容可能是可以出现省略号的
            new Thread() {
                @Override
                public void run() {
                    final int interval = 20;
                    // Example: with a fold limit of 1 and 4 total lines, it posts 2, 3, 4 and 5 at
                    // 20 ms intervals; the 4 switches the state to expanded.
                    for (int i = expendMaxLines; i <= totalLines; ++i) {
                        Message msg = new Message();
                        msg.what = i + 1;
                        updateHandler.sendMessage(msg);
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        } else if (expandState == 2) {
            // 将折叠的内容可能不需要出现省略号，变为折叠最后一行带省略号
            new Thread() {
                @Override
                public void run() {
                    final int interval = 20;
                    // Example: with 4 total lines and a fold limit of 1, it posts 3, 2 and 1; the
                    // 1 switches the state back to expandable.
                    for (int i = totalLines; i > expendMaxLines; --i) {
                        Message msg = new Message();
                        msg.what = i - 1;
                        updateHandler.sendMessage(msg);
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    }
                }
            }.start();

        }
    }

}
