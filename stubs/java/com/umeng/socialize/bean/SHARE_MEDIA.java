package com.umeng.socialize.bean;

/**
 * Stand-in for UMeng's share SDK platform list (the share service can't be had here).
 */
public enum SHARE_MEDIA {
    /**
     * Only MORE here, while UMeng's enum also lists platforms such as WEIXIN and QQ.
     */
    MORE
}
