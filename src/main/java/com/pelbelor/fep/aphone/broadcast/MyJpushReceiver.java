/*
 * Handles the broadcasts the JPush library sends and ties push delivery to the signed-in user.
 * onReceive logs every extra and then routes by action. A new registration id is cached in a
 * static field and in preferences, and it triggers updateJPushAlias. Received messages and
 * received notifications both go to processCustomMessage, which raises a reminder and may refresh
 * the message list. An opened notification is parsed by handleNotificationOpened into a MessageEn
 * and shown in its detail screen. updateJPushAlias sets or clears the alias, then reports the
 * registration id to the server under the current user id.
 */
package com.pelbelor.fep.aphone.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.manager.ReminderManager;
import com.pelbelor.fep.aphone.activity.me.MsgDetailActivity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.refresh.MessageListRefresher;
import com.pelbelor.fep.aphone.util.PrefKeys;
import com.pelbelor.fep.aphone.util.DensityUtils;
import com.pelbelor.fep.aphone.util.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import zhl.common.request.RequestExecutor;
import zhl.common.request.RequestFactory;

/**
 * 自定义接收器
 */
public class MyJpushReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "JPush";
    /**
     * The request that binds the registration id to the user (user id, registration id).
     */
    private static final int PUSH_REGISTER = 300;
    /**
     * Last registration id seen in this process. It stays null until a registration broadcast
     * arrives or updateJPushAlias reloads it from preferences.
     */
    private static String registrationId = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        LogUtil.debug(LOG_TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + bundleToString(bundle));

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            LogUtil.debug(LOG_TAG, "[MyReceiver] 接收Registration Id : " + regId);
            registrationId = regId;
            // Persisted so that updateJPushAlias can still find the id after a process restart,
            // when this static field starts out null again.
            PrefKeys.putString(context, PrefKeys.JPUSH_REGISTRATION_ID_KEY, regId);
            updateJPushAlias(); // 有了id之后再进行一次别名（user_id）设置
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug(LOG_TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
            processCustomMessage(bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            LogUtil.debug(LOG_TAG, "[MyReceiver] 接收到推送下来的通知，且ID = " + bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
            // Notifications take the same path as custom messages, so either kind raises the
            // reminder and can refresh the list.
            processCustomMessage(bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            LogUtil.debug(LOG_TAG, "[MyReceiver] 用户点击打开了通知");
            handleNotificationOpened(context, bundle);
        } else {
            LogUtil.debug(LOG_TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 处理收到的消息
     */
    private void processCustomMessage(Bundle bundle) {
        // The reminder fires for every non-null bundle, before the extra JSON is parsed and
        // whether or not it parses.
        if (bundle != null) {
            ReminderManager.notifyNewMessage();

            try {
                String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
                // MessageType arrives as a JSON string and is parsed to an int. A missing extra, a
                // missing key or a non-numeric value lands in the catch below, which only logs.
                JSONObject obj = new JSONObject(extra);
                int msg_type = Integer.parseInt(obj.getString("MessageType"));
                // Only types 2, 3 and 8 refresh the message list; every other type gets only the
                // reminder above.
                switch (msg_type) {
                    case 2:
                    case 3:
                    case 8:
                        MessageListRefresher.refresh();
                        break;
                    default:
                        break;

                }
            } catch (Exception e) {
                LogUtil.error(LOG_TAG, "Get message extra JSON error!");
            }
        }
    }

    /**
     * 处理通知栏点击打开事件
     */
    private void handleNotificationOpened(Context context, Bundle bundle) {
        if (bundle != null) {
            // 判断Extra是否为空，然后尝试解析
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            // No extra string at all and an empty one both reach the warning branch.
            if (DensityUtils.isEmpty(extra)) {
                LogUtil.warn(LOG_TAG, "This message has no Extra data");
            } else {
                try {
                    // Every field is read with getString, so a payload missing any one of these
                    // keys throws and the detail screen is not opened.
                    JSONObject obj = new JSONObject(extra);
                    int msg_type = Integer.parseInt(obj.getString("MessageType"));
                    String title = obj.getString("Title");
                    String content = obj.getString("Content");
                    String imageUrl = obj.getString("ImageUrl");
                    String redirectUrl = obj.getString("RedirectUrl");
                    String tipTitle = obj.getString("TipTitle");
                    int messageId = Integer.parseInt(obj.getString("MessageId"));
                    MessageEn msgEn = new MessageEn();
                    msgEn.title = title;
                    msgEn.content = content;
                    // The arrival time comes from the device clock when the notification is
                    // opened, in whole seconds, not from the payload. add_time_str formats a
                    // separate reading of the clock in the default time zone.
                    msgEn.add_time = (int) (System.currentTimeMillis() / 1000);
                    msgEn.id = messageId;
                    // The message is tagged with whichever user id OwnApplicationLike reports now.
                    msgEn.user_id = OwnApplicationLike.getUserId();
                    msgEn.type = msg_type;
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    msgEn.add_time_str = sdf.format(new Date());
                    msgEn.image_url = imageUrl;
                    msgEn.redirect_url = redirectUrl;
                    msgEn.tip_title = tipTitle;
                    // 打开通知带来前台的Activity，显示通知内容
                    MsgDetailActivity.start(context, msgEn);
                } catch (Exception e) {
                    LogUtil.error(LOG_TAG, "Get message extra JSON error!");
                }

            }
        }
    }

    // 拼接所有的 intent extra 数据
    private static String bundleToString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Values are read by type: the notification id as an int, the connection flag as a
        // boolean, the extra JSON expanded key by key, and every other key as a string.
        for (String key : bundle.keySet()) {
            if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                // extras JSON Data
                if (DensityUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
                    LogUtil.warn(LOG_TAG, "This message has no Extra data");
                    // An empty extra adds nothing to the log text, and the loop moves on to the
                    // next bundle key.
                    continue;
                }
                try {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    Iterator<String> it = json.keys();
                    while (it.hasNext()) {
                        String myKey = it.next();
                        // Example: an extra of {"MessageType":"2","Title":"Hi"} appends two lines,
                        // one of them ending "value: [MessageType - 2]".
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    // A malformed extra only logs. Lines already appended for earlier keys are
                    // kept.
                    LogUtil.error(LOG_TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * 更新极光的别名为学生id
     */
    public static void updateJPushAlias() {
        // Without an application context nothing happens: there is no alias change and no server
        // registration.
        final Context context = OwnApplicationLike.getOauthApplicationContext();
        if (context != null) {
            final UserEntity userEntity = OwnApplicationLike.isLoggedIn() ? OwnApplicationLike.getUserInfo() : null;   // 已经登录则绑定user_id,没登录就解除alias

            // 根据用户id设置别名
            if (userEntity != null) {
                // The alias is the user id as a string. The callback only logs success, and a
                // non-zero result code is ignored.
                JPushInterface.setAlias(context, "" + userEntity.user_id, new TagAliasCallback() {
                    @Override
                    public void gotResult(int code, String alias, Set<String> tags) {
                        if (0 == code) {
                            LogUtil.info("k_u", "userId = " + userEntity.user_id + "  jpush别名设置成功");
                        }
                    }
                });
            } else {
                // An empty alias unbinds this device from the previous user.
                JPushInterface.setAlias(context, "", new TagAliasCallback() {
                    @Override
                    public void gotResult(int code, String alias, Set<String> tags) {
                        if (0 == code) {
                            LogUtil.info("k_u", "jpush取消别名设置成功");
                        }
                    }
                });
            }
            // Fills the static copy from preferences when this runs before any registration
            // broadcast in the current process.
            if (DensityUtils.isEmpty(registrationId)) {
                registrationId = PrefKeys.getString(context, PrefKeys.JPUSH_REGISTRATION_ID_KEY);
            }

            // Without a registration id the server call is skipped, but the alias change above
            // still happens.
            if (!DensityUtils.isEmpty(registrationId)) {
                if (userEntity == null) {
                    // A signed-out device is reported with user id 0. The result handler is null,
                    // so the outcome is not observed here.
                    RequestExecutor.execute(RequestFactory.create(PUSH_REGISTER, 0L, registrationId), null);
                } else {
                    RequestExecutor.execute(RequestFactory.create(PUSH_REGISTER, userEntity.user_id, registrationId), null);
                }
            }

        }
    }
}
