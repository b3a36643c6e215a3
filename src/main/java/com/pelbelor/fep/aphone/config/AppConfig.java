package com.pelbelor.fep.aphone.config;

import com.pelbelor.fep.aphone.OwnApplicationLike;

import java.io.File;

/**
 * The app's storage paths: downloaded book files and recordings.
 */
public class AppConfig {

    private static String dir(String name) {
        File dir = new File(OwnApplicationLike.getOauthApplicationContext().getFilesDir(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    /** The folder of the exam's recordings. */
    public static String getAudioRecordDir() {
        return dir("record");
    }

    /** The stored page image of that resource id. */
    public static String getExamRecordPath(long imageId) {
        return new File(dir("image"), imageId + ".png").getPath();
    }

    /** The stored audio file of that resource id. */
    public static String getAudioPath(long audioId) {
        return new File(dir("audio"), String.valueOf(audioId)).getPath();
    }
}
