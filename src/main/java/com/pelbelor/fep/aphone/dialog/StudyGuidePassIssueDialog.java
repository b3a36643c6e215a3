/*
 * Builds a ConfirmDialog from a TreasureBoxEntity. A box_status of 1 gives the opened-box message
 * and a restart button. Any other status gives the unfinished message and, when a level position
 * is known, a button that goes to that level. The listener is called without a null check, so it
 * must be set whenever such a button can show.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Activity;
import android.view.View;

import com.pelbelor.fep.aphone.entity.course.TreasureBoxEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;

/**
 * The treasure box's answer (request 232): the catalog is passed and the box open, with a way to
 * go round again; or the first unfinished level, with a way to go there.
 */
public class StudyGuidePassIssueDialog {

    public interface PassIssueListener {
        void onGoToChapter(int levelIndex);

        void onRestartGuide();
    }

    private final TreasureBoxEntity box;
    private PassIssueListener listener;

    private StudyGuidePassIssueDialog(TreasureBoxEntity box) {
        this.box = box;
    }

    public static StudyGuidePassIssueDialog newInstance(TreasureBoxEntity box) {
        return new StudyGuidePassIssueDialog(box);
    }

    public StudyGuidePassIssueDialog setListener(PassIssueListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(Activity activity) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        if (box.box_status == 1) {
            // A before_status of 0 means the box opens just now; any other value means it was
            // already open.
            dialog.setMessage(box.before_status == 0 ? "恭喜你通过了全部关卡，宝箱打开啦！" : "你已经通过了全部关卡，宝箱已经打开过了");
            dialog.setPositiveButton("再闯一次", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In both buttons the dialog is dismissed before the listener runs.
                    dialog.dismiss();
                    listener.onRestartGuide();
                }
            });
        } else {
            // Without a title, the message names no level.
            dialog.setMessage(box.unfinished_title != null ? "还有关卡「" + box.unfinished_title + "」没有完成，通过全部关卡才能打开宝箱哦"
                    : "通过全部关卡才能打开宝箱哦");
            // -1 marks no known level, so no go button is added.
            if (box.unfinished_position != -1) {
                dialog.setPositiveButton("去闯关", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        listener.onGoToChapter(box.unfinished_position);
                    }
                });
            }
        }
        // The dismiss-only button is added in every case.
        dialog.setNegativeButton("知道了", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
