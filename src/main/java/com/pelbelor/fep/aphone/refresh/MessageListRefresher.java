package com.pelbelor.fep.aphone.refresh;

import com.pelbelor.fep.aphone.event.MessageListRefreshEvent;

import de.greenrobot.event.EventBus;

/**
 * Asks the screens that show the message list to load it again.
 */
public class MessageListRefresher {

    public static void refresh() {
        // Only screens registered for MessageListRefreshEvent on the default bus reload.
        EventBus.getDefault().post(new MessageListRefreshEvent());
    }
}
