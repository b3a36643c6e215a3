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
        // null when dir is missing, is not a folder, or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A folder is emptied first, because File.delete fails on a folder that still
                // holds files.
                clearDirectory(file.getPath());
            }
            file.delete();
        }
    }

    /** Deletes the folder and what it holds. */
    public static void deleteDirectory(String dir) {
        clearDirectory(dir);
        new File(dir).delete();
    }

    /** The bytes of the files in the folder and its folders. */
    public static long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // A folder adds the size of its contents, not its own length.
                size += file.isDirectory() ? getDirectorySize(file) : file.length();
            }
        }
        return size;
    }
}
