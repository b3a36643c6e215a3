/*
 * Lets a share callback implement only onResult: cancel and error events are ignored, while
 * onResult stays abstract for subclasses.
 */
package com.pelbelor.fep.aphone.util;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class ShareListenerAdapter implements UMShareListener {
    @Override
    public abstract void onResult(SHARE_MEDIA media);

    @Override
    public void onCancel(SHARE_MEDIA media) {

    }

    @Override
    public void onError(SHARE_MEDIA media, Throwable throwable) {

    }
}
