package com.qiyukf.unicorn.api;

import java.io.Serializable;

/**
 * Stand-in for Qiyu's chat SDK (the service can't be had here): where a chat was opened from.
 */
public class ConsultSource implements Serializable {
    public final String sourceTitle;
    public final String custom;

    /**
     * Qiyu's constructor also takes the source URI first.
     */
    public ConsultSource(String sourceTitle, String custom) {
        this.sourceTitle = sourceTitle;
        this.custom = custom;
    }
}
