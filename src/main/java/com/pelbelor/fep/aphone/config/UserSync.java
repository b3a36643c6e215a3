package com.pelbelor.fep.aphone.config;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

/**
 * Reads the logged-in user again from the server (request 2), e.g. after gold was earned, and
 * tells the listener once it is stored.
 */
public class UserSync {

    public interface SyncListener {
        void onSynced();
    }

    private static SyncListener listener;

    public static void setListener(SyncListener syncListener) {
        listener = syncListener;
    }

    public static void syncUserInfo() {
        RequestExecutor.execute(RequestFactory.create(2), new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestInfo request, RequestResponse response) {
                if (response.isSuccess() && response.getData() != null) {
                    OwnApplicationLike.loginUser((UserEntity) response.getData());
                    if (listener != null) {
                        listener.onSynced();
                    }
                }
            }

            @Override
            public void onRequestFailure(RequestInfo request, String message) {
            }
        });
    }
}
