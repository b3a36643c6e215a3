package com.pelbelor.fep.aphone;

import com.pelbelor.fep.aphone.entity.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zhl.common.request.RequestCallback;
import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;
import zhl.common.request.RequestResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /** Sends one request and waits for its callback: [response, failure message]. */
    static Object[] send(RequestInfo request) {
        final Object[] result = new Object[2];
        final boolean[] done = new boolean[1];
        RequestExecutor.execute(request, new RequestCallback() {
            @Override
            public void onRequestSuccess(RequestInfo info, RequestResponse response) {
                result[0] = response;
                done[0] = true;
            }

            @Override
            public void onRequestFailure(RequestInfo info, String message) {
                result[1] = message;
                done[0] = true;
            }
        });
        AppHarness.waitFor(() -> done[0]);
        return result;
    }

    @Test
    public void successErrorReplyAndUnreachableServer() {
        AppHarness.server();
        RequestResponse user = (RequestResponse) send(RequestFactory.create(2))[0];
        assertTrue(user.isSuccess());
        assertEquals(10001, ((UserEntity) user.getData()).user_id);

        RequestResponse unknown = (RequestResponse) send(RequestFactory.create(9999))[0];
        assertFalse(unknown.isSuccess());
        assertEquals(404, unknown.getCode());
        assertNull(unknown.getData());
        assertTrue(unknown.getMessage().contains("9999"));

        RequestExecutor.setBaseUrl("http://127.0.0.1:1/");
        Object[] unreachable = send(RequestFactory.create(2));
        assertNull(unreachable[0]);
        assertNotNull(unreachable[1]);
    }
}
