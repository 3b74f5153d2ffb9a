/*
 * Measures and empties the app's internal and external cache folders by walking them recursively;
 * a missing external folder counts as zero.
 */
package it.cloud.dami.custom;

import android.content.Context;

import java.io.File;

/**
 * 缓存大小统计和清除：应用的内部缓存和外部缓存
 */
public class DataCleanManager {
    public static String getTotalCacheSize(Context context) throws Exception {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        // Below 1 MiB the size is whole kilobytes, e.g. 524288 bytes gives "512KB"; from there on
        // it is megabytes with two decimals, e.g. 3670016 gives "3.50MB".
        if (size < 1024 * 1024) {
            return size / 1024 + "KB";
        }
        return String.format("%.2fMB", size / 1024.0 / 1024.0);
    }

    public static void clearAllCache(Context context) {
        delete(context.getCacheDir());
        delete(context.getExternalCacheDir());
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        for (File child : file.listFiles()) {
            size += sizeOf(child);
        }
        return size;
    }

    /** Deletes what the folder holds; the folder itself stays. */
    private static void delete(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        for (File child : dir.listFiles()) {
            // Emptying a subfolder first lets child.delete remove it, since a folder must be empty
            // to be deleted.
            delete(child);
            child.delete();
        }
    }
}
