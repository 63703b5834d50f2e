/*
 * Lets an activity pick a file of the given MIME types through the system content chooser and
 * returns it as a base64 data URL. pick stores the callback and checks storage permission; if
 * permission is missing it requests it and stops, otherwise it starts ACTION_GET_CONTENT. The
 * hosting activity must pass its onActivityResult on to this class. That method gives the chosen
 * Uri to a background task, which reads the bytes and reports through the callback on the main
 * thread. Only one pick can be pending at a time, because all picks share one callback field.
 */
package com.fenvaza.mallcomm.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.permissions.PermissionHelper;
import com.fenvaza.mallcomm.permissions.PermissionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ContentPicker {

    private static final int PICKFILE_REQUEST_CODE = 988;

    private String[] mimeTypes;

    public ContentPicker(final String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    /**
     * Set by pick and cleared on every onActivityResult. The task keeps its own reference, so
     * clearing this field does not stop a read already under way.
     */
    private PickCallback callback;

    /**
     * This check has a side effect: when permission is missing it sends a permission request and
     * returns false, and the caller must call pick again once the user grants it.
     */
    public boolean hasStoragePermission(final BaseActivity activity) {
        if (!PermissionHelper.hasPermission(activity, PermissionType.STORAGE.getCode())) {
            PermissionHelper.requestPermission(activity, PermissionType.STORAGE.getCode(), false);
            return false;
        }
        return true;
    }

    /**
     * The stored callback is dropped even when the request code is some other one or the user
     * cancelled; in those cases onResult is never called.
     */
    public void onActivityResult(final BaseActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == PICKFILE_REQUEST_CODE) {
            if (PermissionHelper.hasPermission(activity, PermissionType.STORAGE.getCode())) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedFileUri = (data == null) ? null : data.getData();
                    if (selectedFileUri != null) {
                        new UriToDataUrlTask(activity, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedFileUri);
                    }
                }
            }
        }
        callback = null;
    }

    public void launchPicker(final BaseActivity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            if (mimeTypes.length == 1) {
                intent.setType(mimeTypes[0]);
            } else {
                intent.setType("*/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
            }
            activity.startActivityForResult(intent, PICKFILE_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pick(final BaseActivity activity, PickCallback cb) {
        callback = cb;
        if (hasStoragePermission(activity)) {
            launchPicker(activity);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, before and after doInBackground runs
     * on the pool thread. So the callback gets onStart before the read and onResult after it.
     */
    private class UriToDataUrlTask extends AsyncTask<Uri, Void, String> {

        BaseActivity activity;
        PickCallback callback;

        UriToDataUrlTask(final BaseActivity activity, PickCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Uri... uris) {
            try {
                if (uris == null || uris[0] == null) {
                    return null;
                }
                String mimeType = activity.getContentResolver().getType(uris[0]);
                byte[] bytes = readBytes(uris[0]);
                if (bytes != null) {
                    // The result has the form "data:image/png;base64," followed by the encoded
                    // bytes.
                    return "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
                }
            } catch (Exception ex) {
                MallcommApplication.reportException(ex);
            }
            // Any failure is reported and returns null, so onResult gets null for content that
            // cannot be read.
            return null;
        }

        @Override
        protected void onPostExecute(final String dataUrl) {
            if (callback != null) {
                callback.onResult(dataUrl);
            }
            // References are dropped after delivery so the finished task no longer holds the
            // activity.
            callback = null;
            activity = null;
        }

        byte[] readBytes(Uri uri) throws IOException {
            // Reads the whole stream into memory in 1 KB chunks. A null stream from the resolver
            // returns null.
            InputStream inputStream = activity.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                return byteBuffer.toByteArray();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStart();
            }
        }
    }

    public interface PickCallback {
        void onStart();
        void onResult(String dataUrl);
    }
}
