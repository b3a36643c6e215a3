package com.pelbelor.fep.aphone.config;

import com.pelbelor.fep.aphone.util.DensityUtils;

import java.io.File;

import zhl.common.request.RequestExecutor;

/**
 * The app's storage paths (downloaded book files and recordings, in its zhlenglish folder) and its
 * web pages' addresses (on the app's server, under web/).
 */
public class AppConfig {

    /**
     * Each call makes the folder if it is gone, so paths stay usable after the cache was cleared.
     */
    private static String dir(String name) {
        File dir = new File(DensityUtils.getSdcardDir() + "/zhlenglish", name);
        dir.mkdirs();
        return dir.getPath();
    }

    /** Makes the app's folders (again, after the cache was cleared). */
    public static void createDirectories() {
        dir("image");
        dir("audio");
        dir("record");
    }

    /** The address of one of the app's web pages, e.g. "paycenter/index.html". */
    public static String getWebUrl(String page) {
        return RequestExecutor.getBaseUrl() + "web/" + page;
    }

    /** The pay centre, where the user buys membership and courses. */
    public static String getPayCenterUrl() {
        return getWebUrl("paycenter/index.html");
    }

    /** The folder of the exam's recordings. */
    public static String getAudioRecordDir() {
        return dir("record");
    }

    /** The stored page image of that resource id. */
    public static String getImagePath(long imageId) {
        // Images are named by id plus ".png"; audio files below by the id alone.
        return new File(dir("image"), imageId + ".png").getPath();
    }

    /** The stored audio file of that resource id. */
    public static String getAudioPath(long audioId) {
        return new File(dir("audio"), String.valueOf(audioId)).getPath();
    }
}
