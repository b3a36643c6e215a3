package com.pelbelor.fep.aphone.sync;

import android.content.Context;

import com.pelbelor.fep.aphone.net.api.ScoreRatioApi;
import com.pelbelor.fep.aphone.util.DataSyncHelper;
import com.pelbelor.fep.aphone.util.ScoreAdjustUtil;

/**
 * Keeps the data that scoring recitations rests on fresh: the score thresholds (request 258),
 * fetched again when a screen of that module (4: the homework, 5: the words) opens and a day has
 * passed since it last did.
 */
public class ReciteDataSync {
    private static final ReciteDataSync INSTANCE = new ReciteDataSync();

    public static ReciteDataSync getInstance() {
        return INSTANCE;
    }

    public void sync(Context context, int module) {
        // The mark is kept per module, so the homework and the words refresh apart. It is set only
        // after the refresh call returns, so if that call throws, the next sync tries again.
        if (DataSyncHelper.needsRefresh(ScoreRatioApi.TYPE, module)) {
            ScoreAdjustUtil.refreshScoreRatios();
            DataSyncHelper.markRefreshed(ScoreRatioApi.TYPE, module);
        }
    }
}
