package com.pelbelor.fep.aphone.activity;

/**
 * The base of the older screens.
 */
public class BaseActivity extends AppBaseActivity {
}
