package com.pelbelor.fep.aphone.util;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** Deletes what the folder holds; the folder stays. */
    public static void clearDirectory(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearDirectory(file.getPath());
            }
            file.delete();
        }
    }
}
