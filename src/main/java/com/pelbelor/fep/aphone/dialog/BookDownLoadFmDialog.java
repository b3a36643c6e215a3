/*
 * Builds a dialog that fetches all of one book's files through the DownloadCacheHelper of its key,
 * and follows that key's DownloadEvents on the default EventBus. The download button starts the
 * fetch. Each event moves the progress bar, a failure re-enables the button for another try, and
 * success saves the book's download row. The close button cancels, dismisses and unregisters; any
 * other way of closing it needs release(), or the bus keeps this instance.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.db.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.db.ResourceFileDao;
import com.pelbelor.fep.aphone.download.DownloadCacheHelper;
import com.pelbelor.fep.aphone.entity.BookDownloadInfoEntity;
import com.pelbelor.fep.aphone.event.DownloadEvent;
import com.pelbelor.fep.aphone.util.DownloadKeyUtil;
import com.pelbelor.fep.aphone.util.LogUtil;

import de.greenrobot.event.EventBus;

/**
 * Downloads, or updates, all of a book's files at once, with its progress; when done the book is
 * marked downloaded and up to date.
 */
public class BookDownLoadFmDialog implements View.OnClickListener {
    private int gradeId;
    private int volume;
    private int bookType;
    private int exerciseType;
    /**
     * Only switches the title and button wording between download and update.
     */
    private boolean downloaded;
    private Activity activity;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView actionButton;

    public static BookDownLoadFmDialog create(int gradeId, int volume, int bookType, int exerciseType, boolean downloaded) {
        BookDownLoadFmDialog dialog = new BookDownLoadFmDialog();
        dialog.gradeId = gradeId;
        dialog.volume = volume;
        dialog.bookType = bookType;
        dialog.exerciseType = exerciseType;
        dialog.downloaded = downloaded;
        return dialog;
    }

    /**
     * The key picks both the shared helper and which events belong to this dialog. A non-zero
     * exerciseType wins over bookType, so with exerciseType 0 the key is built from gradeId,
     * volume and bookType.
     */
    private long key() {
        return DownloadKeyUtil.keyOf(gradeId, volume, exerciseType != 0 ? exerciseType : bookType);
    }

    public void show(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_book_download);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(downloaded ? R.string.book_update_title : R.string.book_download_title);
        progressBar = (ProgressBar) dialog.findViewById(R.id.pb_download);
        actionButton = (TextView) dialog.findViewById(R.id.btn_download);
        actionButton.setText(downloaded ? R.string.book_update : R.string.book_download);
        actionButton.setOnClickListener(this);
        dialog.findViewById(R.id.btn_close).setOnClickListener(this);
        EventBus.getDefault().register(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download) {
            // Disabled so a second tap can't start another fetch; the FAILURE branch turns it back
            // on.
            actionButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            // Business id 2 matches the one markDownloaded() queries and stores.
            DownloadCacheHelper.get(key()).download(ResourceFileDao.getInstance().findBook(gradeId, volume, bookType, exerciseType, 2), activity);
        } else {
            // cancel() posts its PAUSE event through the main handler, so it runs after release()
            // has unregistered and this dialog never sees it.
            DownloadCacheHelper.get(key()).cancel();
            dismiss();
            release();
        }
    }

    public void onEventMainThread(DownloadEvent event) {
        // Every helper posts on the default bus, so events of other keys are ignored here.
        if (event.key != key()) {
            return;
        }
        progressBar.setProgress(event.progress);
        if (event.state == DownloadEvent.DownloadState.SUCCESS) {
            markDownloaded();
        } else if (event.state == DownloadEvent.DownloadState.FAILURE) {
            actionButton.setEnabled(true);
            actionButton.setText(R.string.book_download_retry);
        }
    }

    private void markDownloaded() {
        BookDownloadInfoEntity info = BookDownloadInfoDao.getInstance().query(gradeId, volume, bookType, exerciseType, 2);
        if (info == null) {
            info = new BookDownloadInfoEntity();
            info.grade_id = gradeId;
            info.volume = volume;
            info.book_type = bookType;
            info.exercise_type = exerciseType;
            info.business_id = 2;
        }
        // Both flags go to 1 whether the row was found or is new, so an update also counts as
        // downloaded and current.
        info.if_download = 1;
        info.if_update = 1;
        try {
            BookDownloadInfoDao.getInstance().saveOrUpdate(info);
        } catch (DbException e) {
            // A failed save is only logged; the dialog still shows full progress.
            LogUtil.error("BookDownLoadFmDialog", "can't mark the book downloaded: " + e);
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void release() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        activity = null;
    }
}
