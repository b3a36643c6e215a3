package com.pelbelor.fep.aphone.activity;

import zhl.common.base.BaseRequestActivity;

/**
 * The base of the app's own screens.
 */
public class AppBaseActivity extends BaseRequestActivity {
}
