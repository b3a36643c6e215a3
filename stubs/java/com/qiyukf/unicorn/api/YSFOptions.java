package com.qiyukf.unicorn.api;

/**
 * Stand-in for Qiyu's chat SDK options (the service can't be had here); the app sets none.
 */
public class YSFOptions {
}
