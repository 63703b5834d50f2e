/*
 * Keeps JSON configuration objects as files in an app-private directory named "jsons", with one
 * file for each cache kind and tenant. writeJson serialises an object to the path that fileToWrite
 * builds. readJson parses that file back through existingFile and returns null, without throwing,
 * when the file is absent, unreadable or not valid JSON. Both paths resolve the directory through
 * cacheDir on every call, so callers need no setup. clearCache deletes the directory's entries
 * whatever their kind or tenant.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Context;

import com.fenvaza.mallcomm.MallcommApplication;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileCache {
    /**
     * Each constant supplies a file-name prefix, and the tenant id is appended directly to it with
     * no separator.
     */
    public enum JsonCacheFile {
        BOTTOM_BAR_CONFIG("bottom_bar_config"),
        MORE_MENU_CONFIG("more_menu_config"),
        DASHBOARD_PLUS("dashboard_plus"),
        AVATAR("avatar");

        private final String prefix;

        JsonCacheFile(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Example: AVATAR with tenant "42" gives "avatar42.json". Because this is string
         * concatenation, a null tenant puts the text "null" into the name.
         */
        public String fileNameFor(String tenant) {
            return prefix + tenant + ".json";
        }

        @Override
        public String toString() {
            // Gives the prefix-only name without a tenant, which is not the name that readJson and
            // writeJson use.
            return prefix + ".json";
        }
    }

    /**
     * Deletes only the direct entries of the directory, and the result of each delete is not
     * checked.
     */
    public static void clearCache() {
        File filesDir = cacheDir();
        File[] files = filesDir.listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }

    /**
     * Creates the directory if needed and returns the target path whether or not the file exists
     * yet. FileWriter then creates or truncates the file.
     */
    private static File fileToWrite(JsonCacheFile file, String tenantId) {
        File filesDir = cacheDir();
        if (filesDir != null) {
            if (!filesDir.exists())
                filesDir.mkdirs();

            return new File(filesDir, file.fileNameFor(tenantId));
        }

        return null;
    }

    /**
     * Returns null when the file does not exist. Unlike fileToWrite, it never returns a path that
     * has not been written yet.
     */
    private static File existingFile(JsonCacheFile file, String tenantId) {
        File filesDir = cacheDir();
        if (filesDir != null) {
            if (!filesDir.exists())
                filesDir.mkdirs();

            File f = new File(filesDir, file.fileNameFor(tenantId));
            if (f.exists())
                return f;
        }

        return null;
    }

    /**
     * Context.getDir creates the directory when it is missing and returns the same directory on
     * every call.
     */
    private static File cacheDir() {
        return MallcommApplication.getAppContext().getDir("jsons", Context.MODE_PRIVATE);
    }

    public static JSONObject readJson(JsonCacheFile file, String tenantId) {
        JSONObject json = null;
        File cacheFile = existingFile(file, tenantId);

        if (cacheFile != null && cacheFile.exists()) {
            FileReader reader = null;

            try {
                // Any read or parse failure is only printed and leaves json null, so callers
                // cannot tell a corrupt file from a missing one.
                reader = new FileReader(cacheFile);
                String text = JsonHelper.readAll(reader);
                json = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader is closed on every path, including after a failed parse.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return json;
    }

    public static boolean writeJson(JsonCacheFile file, JSONObject json, String tenantId) {
        File cacheFile = fileToWrite(file, tenantId);

        if (cacheFile != null) {
            FileWriter writer = null;

            try {
                writer = new FileWriter(cacheFile);
                // json must not be null. A null argument throws NullPointerException, which is not
                // an IOException and so is not caught here.
                writer.write(json.toString());
                writer.flush();
                // The finally block still runs and closes the writer before true is returned. A
                // failure on close is only printed and does not change the result.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return false;
    }
}
