package com.pelbelor.fep.aphone.event;

/**
 * Progress of one download task (download.DownloadTask), by its key.
 */
public class DownloadEvent {

    public enum DownloadState {
        LOADING, FAILURE, PAUSE, SUCCESS
    }

    /**
     * The key of a DownloadTask; DownloadTask.find(key) is null once the task is removed.
     */
    public long key;
    public DownloadState state;
    public int progress;

    public DownloadEvent(long key, DownloadState state, int progress) {
        this.key = key;
        this.state = state;
        this.progress = progress;
    }
}
