package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for UMeng's share SDK entry (the share service can't be had here): a share goes out
 * through the system's share sheet, and the screen's activity result tells its listener how it
 * ended.
 */
public class UMShareAPI {
    private static final int REQUEST_CODE = 0x5AE;
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private UMShareListener pending;

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Opens the share sheet for the text; the listener hears the start and, later, the end. */
    public void share(Activity activity, String subject, String text, UMShareListener listener) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.putExtra(Intent.EXTRA_TEXT, text);
        pending = listener;
        listener.onStart(SHARE_MEDIA.MORE);
        activity.startActivityForResult(Intent.createChooser(send, subject), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        UMShareListener listener = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK) {
            listener.onResult(SHARE_MEDIA.MORE);
        } else {
            listener.onCancel(SHARE_MEDIA.MORE);
        }
    }
}
