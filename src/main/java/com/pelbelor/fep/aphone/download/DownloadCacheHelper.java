package com.pelbelor.fep.aphone.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.event.DownloadEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Fetches a set of files (page images, audio) from the server into the app's storage, one set per
 * key (a page, a lesson, a whole book). Progress goes to a DownloadTask of the same key and, on the
 * main thread, out as DownloadEvent. Files already stored are not fetched again.
 */
public class DownloadCacheHelper {
    /**
     * One helper per key, kept for the life of the process. get() is synchronized, so two callers
     * never build two helpers for one key.
     */
    private static final Map<Long, DownloadCacheHelper> HELPERS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final long key;
    private ArrayList<ResourceFileEn> files;
    private DownloadTask task;

    private DownloadCacheHelper(long key) {
        this.key = key;
    }

    public static synchronized DownloadCacheHelper get(long key) {
        DownloadCacheHelper helper = HELPERS.get(key);
        if (helper == null) {
            helper = new DownloadCacheHelper(key);
            HELPERS.put(key, helper);
        }
        return helper;
    }

    /**
     * Where a file is stored: a page image (type 1) or audio (type 2) by its id, as AppConfig names
     * them; anything else by its url.
     */
    public static String getLocalPath(int type, long id, String url) {
        // An id of 0 means no id, so the path falls back to the url.
        if (id != 0 && type == 1) {
            return AppConfig.getImagePath(id);
        } else if (id != 0 && type == 2) {
            return AppConfig.getAudioPath(id);
        }
        // The hash of the whole url keeps two files with the same name but different urls apart.
        // The url must not be null here.
        return new File(downloadDir(), Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf('/') + 1)).getPath();
    }

    private static String getLocalPath(ResourceFileEn file) {
        return getLocalPath(file.type, file.id, file.url);
    }

    /** Deletes every stored file. */
    public static void clearAll() {
        // Paths for id 0 are used only to find the image and audio folders.
        delete(new File(AppConfig.getImagePath(0)).getParentFile());
        delete(new File(AppConfig.getAudioPath(0)).getParentFile());
        delete(downloadDir());
    }

    private static File downloadDir() {
        return new File(OwnApplicationLike.getOauthApplicationContext().getFilesDir(), "download");
    }

    /**
     * Children go first, because File.delete fails on a folder that isn't empty. listFiles gives
     * null for a plain file or a missing one.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Fetches the files that are not stored yet; the activity is the screen that waits for them. */
    public void download(List<ResourceFileEn> files, Activity activity) {
        // Copied so that retry() fetches this set even if the caller changes its list.
        this.files = new ArrayList<>(files);
        if (task != null) {
            // The old thread sees its own flag and stops before its next file; a file already in
            // flight still completes.
            task.cancelled = true;
        }
        // Each run has its own task and flag, so cancelling one run never stops a newer one.
        final DownloadTask current = DownloadTask.create(key);
        task = current;
        final ArrayList<ResourceFileEn> list = new ArrayList<>(files);
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(current, list);
            }
        }, "download-" + key).start();
    }

    /** Fetches the last set again, after a failure or a cancel. */
    public void retry() {
        if (files != null) {
            download(files, null);
        }
    }

    public void cancel() {
        if (task != null) {
            task.cancelled = true;
            // Reports PAUSE with the last progress. The thread stops only at the next file.
            report(task, DownloadEvent.DownloadState.PAUSE, task.getProgress());
        }
    }

    private void fetch(DownloadTask current, ArrayList<ResourceFileEn> list) {
        report(current, DownloadEvent.DownloadState.LOADING, 0);
        for (int i = 0; i < list.size(); i++) {
            // Cancel is checked only between files.
            if (current.cancelled) {
                return;
            }
            ResourceFileEn file = list.get(i);
            try {
                File target = new File(getLocalPath(file));
                // A file already stored is skipped. Partial downloads live under .part, so an
                // existing target is a whole file.
                if (!target.exists()) {
                    save(file.url, target);
                }
            } catch (Exception e) {
                // The first failure stops the set. Files already stored stay, so a retry fetches
                // only the rest.
                report(current, DownloadEvent.DownloadState.FAILURE, current.getProgress());
                return;
            }
            // The last file reports SUCCESS rather than LOADING 100. With 4 files, for example,
            // the events are 25, 50, 75 and then SUCCESS 100.
            if (i + 1 < list.size()) {
                report(current, DownloadEvent.DownloadState.LOADING, (i + 1) * 100 / list.size());
            }
        }
        // A cancel during the last file means no SUCCESS is sent.
        if (!current.cancelled) {
            report(current, DownloadEvent.DownloadState.SUCCESS, 100);
        }
    }

    private static void save(String url, File target) throws Exception {
        target.getParentFile().mkdirs();
        // Written to .part and renamed at the end, so a failed or interrupted fetch never leaves a
        // partial file under the target name, which fetch would then skip.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 10 seconds to connect and 30 seconds for each read. Either timeout throws and ends the
        // set as FAILURE.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } finally {
            connection.disconnect();
        }
        // A failed rename throws too, so the file counts as failed, not stored.
        if (!part.renameTo(target)) {
            throw new IllegalStateException("can't store " + target);
        }
    }

    /** On the main thread, the task takes the new state and the event goes out, in step. */
    private static void report(final DownloadTask task, final DownloadEvent.DownloadState state, final int progress) {
        // The task update and the event run in one main-thread post. Listeners that read the task
        // then see the same state as the event, and reports arrive in the order they were made.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                task.update(state, progress);
                EventBus.getDefault().post(new DownloadEvent(task.getKey(), state, progress));
            }
        });
    }
}
