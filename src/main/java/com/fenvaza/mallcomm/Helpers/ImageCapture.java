package com.fenvaza.mallcomm.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import com.fenvaza.mallcomm.permissions.PermissionHelper;
import com.fenvaza.mallcomm.permissions.PermissionType;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a photo through the camera app, or lets the user choose one, then scales it to at most
 * maxSize pixels a side, compresses it and hands the path of the resulting file to its listener.
 * Made with a ValueCallback instead, it lets a web page choose a file and hands back its Uri.
 * The activity forwards its activity and permission results here.
 */
public class ImageCapture {

    public interface ImageCaptureListener {
        void onCaptureFailed();
        void onImageCaptured(String path);
    }

    private static final int REQUEST_CAPTURE = 3001;
    private static final int REQUEST_PICK = 3002;
    private static final int REQUEST_PROCESS = 3003;
    private static final int REQUEST_FILE = 3004;

    private static final String AUTHORITY = "com.fenvaza.mallcomm.oneview.provider";

    private Bitmap.CompressFormat format;
    private int quality;
    private int maxSize;
    private ImageCaptureListener listener;
    private ValueCallback<Uri> uploadCallback;
    private File photoFile;
    /**
     * The request to start once the camera permission is granted, or 0.
     */
    private int pendingRequest;

    public ImageCapture(Bitmap.CompressFormat format, int quality, int maxSize) {
        this.format = format;
        this.quality = quality;
        this.maxSize = maxSize;
    }

    public ImageCapture(ValueCallback<Uri> uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    /**
     * Takes a photo with the camera app.
     */
    public void capture(Activity activity, ImageCaptureListener listener) {
        this.listener = listener;
        startWithCamera(activity, REQUEST_CAPTURE);
    }

    /**
     * Lets the user choose an image.
     */
    public void pick(Activity activity, ImageCaptureListener listener) {
        this.listener = listener;
        activity.startActivityForResult(pickIntent(), REQUEST_PICK);
    }

    /**
     * Lets the user choose an image or take a photo, from one chooser.
     */
    public void process(Activity activity, ImageCaptureListener listener) {
        this.listener = listener;
        startWithCamera(activity, REQUEST_PROCESS);
    }

    /**
     * Lets a web page's file input choose a file; the Uri, or null when nothing was chosen, goes
     * to the callback.
     */
    public void chooseFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE);
        } catch (Exception e) {
            Logger.error("ImageCapture", "no file chooser: " + e.getMessage());
            deliverFile(null);
        }
    }

    private Intent pickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    private void startWithCamera(Activity activity, int requestCode) {
        if (!PermissionHelper.hasPermission(activity, PermissionType.CAMERA.getCode())) {
            pendingRequest = requestCode;
            PermissionHelper.requestPermission(activity, PermissionType.CAMERA.getCode());
            return;
        }
        pendingRequest = 0;
        try {
            File dir = new File(activity.getCacheDir(), "images");
            dir.mkdirs();
            photoFile = new File(dir, "capture.jpg");
            Uri output = FileProvider.getUriForFile(activity, AUTHORITY, photoFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (requestCode == REQUEST_PROCESS) {
                Intent chooser = Intent.createChooser(pickIntent(), null);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                activity.startActivityForResult(chooser, requestCode);
            } else {
                activity.startActivityForResult(camera, requestCode);
            }
        } catch (Exception e) {
            Logger.error("ImageCapture", "camera not started: " + e.getMessage());
            failed();
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PermissionType.CAMERA.getRequestCode() || pendingRequest == 0) {
            return;
        }
        int request = pendingRequest;
        pendingRequest = 0;
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startWithCamera(activity, request);
        }
    }

    /**
     * A cancelled capture or pick reaches no listener; the file chooser's callback gets null.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_FILE) {
            deliverFile(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            return;
        }
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK && requestCode != REQUEST_PROCESS) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri source = data != null ? data.getData() : null;
        if (source == null && requestCode != REQUEST_PICK && photoFile != null && photoFile.exists()) {
            source = Uri.fromFile(photoFile);
        }
        if (source == null) {
            failed();
            return;
        }
        try {
            byte[] bytes = DisplayUtils.compressImage(activity, source, maxSize, format, quality);
            if (bytes == null) {
                failed();
                return;
            }
            String extension = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
            File result = new File(activity.getCacheDir(), "captured_image" + extension);
            FileOutputStream out = new FileOutputStream(result);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (listener != null) {
                listener.onImageCaptured(result.getAbsolutePath());
            }
        } catch (Exception e) {
            Logger.error("ImageCapture", "image not processed: " + e.getMessage());
            failed();
        }
    }

    private void failed() {
        if (listener != null) {
            listener.onCaptureFailed();
        }
    }

    private void deliverFile(Uri uri) {
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(uri);
            uploadCallback = null;
        }
    }
}
