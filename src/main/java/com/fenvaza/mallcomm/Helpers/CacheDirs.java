/*
 * Finds the app's cache subfolders (icons, documents, two image caches) and the databases folder
 * under the data directory, and works on them through two chainable helpers: DirCleaner empties
 * folders and DirStats counts files and bytes. Each clear and stats method builds a new helper and
 * passes it one or two of these paths, so the two image caches are always cleared and measured
 * together. formatSize turns byte totals into labels.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.DecimalFormat;

public class CacheDirs {

    public static File iconsDir(final Context context) {
        return new File(context.getCacheDir(), "icons");
    }

    public static File databasesDir(final Context context) {
        return new File(ContextCompat.getDataDir(context), "databases");
    }

    /**
     * Each call returns the same cleaner, so several folders can be emptied in one chained
     * expression, as clearImageCache does.
     */
    public static class DirCleaner {

        /**
         * Deletes everything inside the folder but keeps the folder itself. Subfolders are emptied
         * by recursion first, because File.delete only removes an empty directory. A path that is
         * not a directory, including one that does not exist, is skipped.
         */
        public DirCleaner deleteRecursively(final File directory) {
            if (directory.isDirectory()) {
                File[] children = directory.listFiles();
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isDirectory()) {
                        deleteRecursively(children[i]);
                    }
                    children[i].delete();
                }
            }
            return this;
        }
    }

    public static DirCleaner clearIcons(final Context context) {
        return new DirCleaner().deleteRecursively(iconsDir(context));
    }

    public static File documentsDir(final Context context) {
        return new File(context.getCacheDir(), "documents");
    }

    public static DirCleaner clearDocuments(final Context context) {
        return new DirCleaner().deleteRecursively(documentsDir(context));
    }

    public static File picassoCacheDir(final Context context) {
        return new File(context.getCacheDir(), "picasso-cache");
    }

    public static File imageManagerDiskCacheDir(final Context context) {
        return new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    public static DirCleaner clearImageCache(final Context context) {
        return new DirCleaner()
            .deleteRecursively(picassoCacheDir(context))
            .deleteRecursively(imageManagerDiskCacheDir(context));
    }

    /**
     * Totals build up across addDirectory calls, so chaining two folders gives their combined
     * count and size.
     */
    public static class DirStats {
        long itemCount;
        long sizeBytes;

        /**
         * Counts only regular files; a subfolder adds nothing itself but is searched. A missing or
         * unreadable folder lists as null and adds nothing.
         */
        public DirStats addDirectory(File directory) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File f : children) {
                    if (f.isFile()) {
                        itemCount++;
                        sizeBytes += f.length();
                    }
                    if (f.isDirectory()) {
                        addDirectory(f);
                    }
                }
            }
            return this;
        }

        public String getItemCountLabel() {
            return itemCount + " Items";
        }

        public String getSizeLabel() {
            // An empty total shows as "0 MB", because formatSize returns a bare "0" with no unit
            // for zero.
            return (sizeBytes == 0) ? formatSize(sizeBytes) + " MB" : formatSize(sizeBytes);
        }
    }

    /**
     * Takes the base-1024 logarithm to pick the largest unit that fits, then prints at most one
     * decimal with grouping. For example, 1536 gives group 1 and "1.5 KB", and 5,000,000 gives
     * group 2, 4.77, printed as "4.8 MB". Zero or a negative size returns "0".
     */
    public static String formatSize(Long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "Bytes", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static DirStats iconsStats(final Context context) {
        return new DirStats().addDirectory(iconsDir(context));
    }

    public static DirStats documentsStats(final Context context) {
        return new DirStats().addDirectory(documentsDir(context));
    }

    public static DirStats imageCacheStats(final Context context) {
        return new DirStats().addDirectory(picassoCacheDir(context))
            .addDirectory(imageManagerDiskCacheDir(context));
    }

    /**
     * The databases folder is measured here, but this class has no method that clears it.
     */
    public static DirStats databasesStats(final Context context) {
        return new DirStats().addDirectory(databasesDir(context));
    }
}
