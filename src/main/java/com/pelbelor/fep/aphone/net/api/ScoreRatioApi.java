package com.pelbelor.fep.aphone.net.api;

import zhl.common.request.RequestFactory;
import zhl.common.request.RequestInfo;

/**
 * The request for the score thresholds of each module.
 */
public class ScoreRatioApi {
    /**
     * Also the key ReciteDataSync keeps its refresh times under.
     */
    public static final int TYPE = 258;

    public static RequestInfo buildRequest() {
        return RequestFactory.create(TYPE);
    }
}
