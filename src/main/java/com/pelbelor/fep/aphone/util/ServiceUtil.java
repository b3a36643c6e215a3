package com.pelbelor.fep.aphone.util;

import android.content.Context;

import com.qiyukf.unicorn.api.ConsultSource;

/**
 * The customer-service chat's title and where a chat comes from.
 */
public class ServiceUtil {

    public static String getServiceTitle() {
        return "在线客服";
    }

    /** The screen that opens the chat and the user's membership, for the service staff. */
    public static ConsultSource getConsultSource(Context context, int memberType) {
        // The chat source is the opening screen's simple class name, with member_type=<n>
        // alongside it.
        return new ConsultSource(context.getClass().getSimpleName(), "member_type=" + memberType);
    }
}
