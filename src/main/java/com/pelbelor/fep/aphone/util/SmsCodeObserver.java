/*
 * Fills a verification code field from an incoming SMS. Each time the observed content changes,
 * onChange reads the newest inbox message from the last ten minutes and, if its body contains the
 * app's R.string.message_reg text, writes a four-digit code from it into the EditText. The Handler
 * passed to the constructor sets the thread onChange is delivered on.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import com.pelbelor.english.aphone.R;
import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsCodeObserver extends ContentObserver {


    public static final String SMS_INBOX_URI = "content://sms/inbox";
    private Activity activity = null;
    private EditText codeEditText = null;

    /**
     * @param activity 上下文
     * @param handler  创建监听时的handler
     */
    public SmsCodeObserver(Activity activity, Handler handler, EditText codeEditText) {
        super(handler);
        this.activity = activity;
        this.codeEditText = codeEditText;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        ContentResolver cr = activity.getContentResolver();
        String[] projection = new String[]{"body"};
        // 10 * 60 * 1000 is 600000 ms, so only messages dated within the last ten minutes match.
        String where = " date >  " + (System.currentTimeMillis() - 10 * 60 * 1000);
        Cursor cur = null;
        try {
            // Sorting by date descending makes the first row the newest message.
            cur = cr.query(Uri.parse(SMS_INBOX_URI), projection, where, null, "date desc");
            if (null == cur) {
                return;
            }
            cur.moveToFirst();
            if (cur.moveToFirst()) {
                String body = cur.getString(cur.getColumnIndex("body"));
                if (body != null && body.contains(OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.message_reg))) {
                    LogUtil.error("k_u", "读取短信成功！");
                    String regEx = "\\d{4}";
                    Pattern p = Pattern.compile(regEx);
                    Matcher m = p.matcher(body);
                    // Each match clears the field first, so the last four-digit run wins; in
                    // 123456 only 1234 matches, since matches do not overlap.
                    while (m.find()) {
                        codeEditText.setText("");
                        codeEditText.append(m.group());
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }
}
