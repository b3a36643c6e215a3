/*
 * Refreshes the logged-in user's record with request 2. A success stores the new UserEntity as the
 * login, posts it on the EventBus and then calls the one registered listener. The user id is taken
 * before the request is sent and checked again when the reply comes, so a reply that arrives after
 * a logout or a switch of user changes nothing. A failed request does nothing.
 */
package com.pelbelor.fep.aphone.config;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * Fetches the logged-in user again (request 2): stores it, posts it on the event bus and tells the
 * listener. A reply that comes when that user is no longer logged in is dropped.
 */
public class UserSync {
    public interface SyncListener {
        void onSynced();
    }

    /**
     * A single static slot: setListener replaces the previous listener, and null clears it.
     */
    private static SyncListener listener;

    public static void setListener(SyncListener syncListener) {
        listener = syncListener;
    }

    public static void syncUserInfo() {
        // When no one is logged in, no request is sent.
        if (!OwnApplicationLike.isLoggedIn()) {
            return;
        }
        // Captured now so the reply can be matched against whoever is logged in when it arrives.
        final long userId = OwnApplicationLike.getUserId();
        RequestExecutor.execute(RequestFactory.create(2), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestInfo request, RequestResponse response) {
                if (!response.isSuccess() || response.getData() == null || !OwnApplicationLike.isLoggedIn()
                        || OwnApplicationLike.getUserId() != userId) {
                    return;
                }
                UserEntity user = (UserEntity) response.getData();
                // The login is stored before the event is posted and the listener is called, so
                // both run after the stored user has changed.
                OwnApplicationLike.loginUser(user);
                EventBus.getDefault().post(user);
                if (listener != null) {
                    listener.onSynced();
                }
            }

            // A failure is ignored and nothing is retried.
            @Override
            public void onRequestFailure(RequestInfo request, String message) {
            }
        });
    }
}
