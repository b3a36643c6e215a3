package com.pelbelor.fep.aphone.manager;

import com.pelbelor.fep.aphone.event.NewMessageEvent;

import de.greenrobot.event.EventBus;

/**
 * Reminds the user of new messages: tells the screens through the event bus.
 */
public class ReminderManager {

    public static void notifyNewMessage() {
        // Each screen registered for NewMessageEvent on the default bus gets it.
        EventBus.getDefault().post(new NewMessageEvent());
    }
}
