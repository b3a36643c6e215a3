package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for UMeng's share SDK listener (the share service can't be had here): the callbacks a
 * share reports back through.
 */
public interface UMShareListener {
    default void onStart(SHARE_MEDIA media) {
    }

    void onResult(SHARE_MEDIA media);

    void onCancel(SHARE_MEDIA media);

    void onError(SHARE_MEDIA media, Throwable throwable);
}
