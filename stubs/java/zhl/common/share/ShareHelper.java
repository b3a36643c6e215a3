package zhl.common.share;

import android.app.Activity;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the share library over UMeng (the share service can't be had here): shares the
 * entries' title, text and link through UMShareAPI's share sheet.
 */
public class ShareHelper {

    public static void share(SocializeShareEntity entity, Activity activity, UMShareListener listener) {
        shareList(Collections.singletonList(entity), activity, listener);
    }

    public static void shareList(List<SocializeShareEntity> entities, Activity activity, UMShareListener listener) {
        StringBuilder text = new StringBuilder();
        for (SocializeShareEntity entity : entities) {
            text.append(text.length() > 0 ? "\n" : "").append(entity.title).append("\n").append(entity.content).append("\n").append(entity.url);
        }
        UMShareAPI.get(activity).share(activity, entities.get(0).title, text.toString(), listener);
    }
}
