/*
 * Fills the me page's gift icon from a server config value. Callers use it in this order:
 * setIconView hides the view, load sends request 144 with the config key, and onRequestSuccess
 * shows the image from the returned URL. A failure, an empty value or a call after release()
 * leaves the icon hidden.
 */
package com.pelbelor.fep.aphone.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.image.util.UriUtils;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * The me page's gift icon: the picture that the server's config names (request 144
 * me_gift_icon_url); hidden while it names none.
 */
public class GiftIconHelper implements RequestCallback {
    public static final String ICON_URL_KEY = "me_gift_icon_url";

    private SimpleDraweeView iconView;
    /**
     * Once set by release() it is never cleared, so a helper cannot be used again after release.
     */
    private boolean released;

    public GiftIconHelper(Context context) {
    }

    /**
     * Must be called before the answer arrives, since onRequestSuccess draws into iconView.
     */
    public void setIconView(SimpleDraweeView iconView) {
        this.iconView = iconView;
        iconView.setVisibility(View.GONE);
    }

    public void load() {
        RequestExecutor.execute(RequestFactory.create(144, ICON_URL_KEY), this);
    }

    /** The screen is gone: a later answer is dropped. */
    public void release() {
        released = true;
    }

    @Override
    public void onRequestSuccess(RequestInfo request, RequestResponse response) {
        // The response data is cast to SpokenConfigEntity; its value holds the icon URL.
        SpokenConfigEntity config = (SpokenConfigEntity) response.getData();
        // A null config or an empty value leaves the view hidden, as setIconView left it.
        if (!released && config != null && !TextUtils.isEmpty(config.value)) {
            UriUtils.display(iconView, UriUtils.fromUrl(config.value));
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestFailure(RequestInfo request, String message) {
    }
}
