package com.qiyukf.unicorn.api;

/**
 * Stand-in for Qiyu's chat SDK listener (the service can't be had here): the unread count changed.
 */
public interface UnreadCountChangeListener {
    void onUnreadCountChange(int count);
}
