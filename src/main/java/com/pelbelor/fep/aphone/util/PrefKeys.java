/*
 * Collects the SharedPreferences key strings used across the app, in a class that extends
 * SharedPrefsHelper so callers reach its static read and save helpers through it, as
 * ScoreAdjustUtil does with PrefKeys.readObject and PrefKeys.saveObject under SCORE_ADJUST_KEY.
 * Each constant only names a slot; what is stored under it, and its type, is decided by the code
 * that reads and writes it.
 */
package com.pelbelor.fep.aphone.util;

import zhl.common.utils.SharedPrefsHelper;

/**
 * @Description SharedPreferences Key
 */
public class PrefKeys extends SharedPrefsHelper {
    /**
     * The string value, not the constant name, is the stored key: renaming a constant keeps saved
     * data reachable, but changing its string leaves anything saved under the old string behind.
     * Names and strings here do not follow one pattern, so copy the string exactly when reading
     * raw preferences.
     */
    public static final String AFTER_REGISTER_KEY = "KEY_AFTER_REGISTER";   // 注册后标记
    public static final String GET_VIP_KEY = "KEY_GET_VIP";   // 成为会员操作
    public static final String RJ_USER_ID_KEY = "KEY_RJ_USER_ID";   // 读记用户id
    public static final String MESSAGE_JUMP_TIME_KEY = "KEY_MESSAGE_JUMP_TIME";   // 消息跳转时间戳
    public static final String PUSH_STATE_KEY = "KEY_PUSH_STATE";   // 消息推送状态
    public static final String MI_GU_SHOW_KEY = "KEY_MI_GU_SHOW";   // 咪咕信息展示
    public static final String TURTORING_CLASS_ITEM_NAME_KEY = "key_turtoring_class_item_name";   // 班级名称
    public static final String OPEN_MSG_PUSH_KEY = "key_open_msg_push";      //消息推送开关
    public static final String HOME_PAGE_WEB_TAB_KEY = "home_page_web_tab";   // 首页web标签
    public static final String LAST_REQUEST_APK_UPDATE_KEY = "KEY_LAST_REQUEST_APK_UPDATE";   // 上次请求apk更新
    public static final String JPUSH_REGISTRATION_ID_KEY = "KEY_JPUSH_Registration_Id";   // 极光推送唯一id
    /**
     * Holds the serialized ScoreRatioEntity list that ScoreAdjustUtil.refreshScoreRatios writes
     * only when the server returns a non-empty list, and that ScoreAdjustUtil reads back lazily on
     * the next score lookup.
     */
    public static final String SCORE_ADJUST_KEY = "KEY_SCORE_ADJUST";   // 分数调整配置
    public static final String API_TIMESTAMP_KEY = "KEY_API_TIMESTAMP";   // 接口时间戳
    public static final String READ_PAGE_KEY = "KEY_READ_PAGE";        //阅读页
    public static final String WORD_UNIT_KEY = "KEY_WOED_UNIT";        //单词单元
    public static final String PM_KEY = "KEY_88512559587847_P_M";         //上午下午
    public static final String IF_WIFI_NOTIFY_KEY = "KEY_IF_WIFI_NOTIFY";   // 是否wifi提醒
    public static final String HAS_WIFI_NOTIFY_KEY = "KEY_HAS_WIFI_NOTIFY";   // 是否已wifi提醒
    public static final String HAS_DESKTOP_SHORTCUT_KEY = "KEY_HAS_DESTOP_SHORT_CUT";   // 创建启动快捷方式记录
    public static final String CLASS_MESSAGE_ITEM_KEY = "KEY_CLASS_MESSAGE_ITEM";   // 班级消息条目
    public static final String ME_MESSAGE_INFO_KEY = "KEY_ME_MESSAGE_INFO";   // 我的页面，消息信息
    public static final String ME_FIRST_CHOOSE_SCHOOL_KEY = "KEY_ME_FIRST_CHOOSE_SCHOOL";   // 我的页面，第一次选择学校
    public static final String ME_COUPON_COUNT_KEY = "KEY_ME_COUPON_COUNT";   // 我的页面，代金券数量
    public static final String ME_STAR_COUNT_KEY = "KEY_ME_STAR_COUNT";   // 我的页面，星星数量
    public static final String ME_DUB_COUNT_KEY = "KEY_ME_DUB_COUNT";   // 我的页面，配音数量
    public static final String URL_CONFIG_KEY = "KEY_URL_CONFIG";   // URL配置
    public static final String URL_CONFIG_VERSION_KEY = "KEY_URL_CONFIG_VERISON";   // URL配置版本
    public static final String TINKER_PACKAGE_VERSION_KEY = "KEY_TINKER_PACKAGE_VERSION";   // 热修复包版本
    public static final String TINKER_LOAD_ERROR_KEY = "KEY_TINKER_LOAD_ERROR";   // 热修复失败

    public static final String POLLING_OK_TIME_KEY = "KEY_POLING_OK_TIME";// 轮训上次成功时间
    public static final String POLLING_INTERVAL_TIME_KEY = "KEY_POLING_INTERAVL_TIME";// 轮训间隔时间

    public static final String ALPUSH_DEVICE_ID_KEY = "KEY_ALPUSH_DEVICE_ID";   // alpush 设备id
    public static final String OPEN_AD_INFO_KEY = "KEY_OPEN_AD_INFO";   // 开屏广告信息

    public static final String LAST_SELECTED_UNIT_KEY = "KEY_LAST_SELECTED_UNIT";   // 上一次选中的unit

    public static final String RJ_IS_PAY_KEY = "RJ_IS_PAY";   // 当前用户是否是读记充值会员

}
