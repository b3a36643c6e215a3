package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Qiyu's customer-service chat SDK (the service can't be had here): it keeps the
 * count of unread service messages and tells its listeners when it changes; opening the service
 * screen (ServiceActivity) reads them all, and so does logging out.
 */
public class Unicorn {
    private static final List<UnreadCountChangeListener> LISTENERS = new ArrayList<>();
    private static int unreadCount;
    private static YSFOptions options;

    /** add: true adds the listener, false removes it. */
    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (add) {
            LISTENERS.add(listener);
        } else {
            LISTENERS.remove(listener);
        }
    }

    public static int getUnreadCount() {
        return unreadCount;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Intent intent = new Intent(context, ServiceActivity.class);
        intent.putExtra(ServiceActivity.EXTRA_TITLE, title);
        intent.putExtra(ServiceActivity.EXTRA_SOURCE, source != null ? source.sourceTitle + " " + source.custom : "");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        setUnreadCount(0);
    }

    public static void logout() {
        setUnreadCount(0);
    }

    public static void updateOptions(YSFOptions newOptions) {
        // Only stored and never read here; Qiyu applies the options to its chat screens.
        options = newOptions;
    }

    private static void setUnreadCount(int count) {
        unreadCount = count;
        for (UnreadCountChangeListener listener : new ArrayList<>(LISTENERS)) {
            listener.onUnreadCountChange(count);
        }
    }
}
