package com.pelbelor.fep.aphone.config;

/**
 * The fixed web pages WebViewActivity shows, by value.
 */
public enum DiscoverPageType {
    /**
     * Callers use value, fixed per page, so reordering the constants changes no page.
     */
    DISCOVER(1), REPORT(2), ZHIHUIBI(3), MALL(4), HELP(5), FEEDBACK(6), ABOUT(7);

    public final int value;

    DiscoverPageType(int value) {
        this.value = value;
    }
}
