package com.pelbelor.fep.aphone.event;

/**
 * Something happened to the logged-in user: LOGIN_OUT, the user asked to log out.
 */
public class UserEvent {
    public enum Type {
        /**
         * The only value: the user asked to log out.
         */
        LOGIN_OUT
    }

    public final Type type;

    public UserEvent(Type type) {
        this.type = type;
    }
}
