/*
 * onCreate either shows the category alert or goes straight to takePicture. takePicture asks for
 * camera permission and re-enters itself from onRequestPermissionsResult once permission is
 * granted. The camera app writes the photo to a fixed cache file through FileProvider.
 * onActivityResult then loads the photo downscaled, decodes it with ZXing, and passes the text to
 * onScanned to route. A caller that used startForResult feeds its own onActivityResult arguments
 * to handleResult to get the outcome through QrScanCallback.
 */
package com.fenvaza.mallcomm.QrReader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenvaza.mallcomm.AnalyticsRequests;
import com.fenvaza.mallcomm.BaseActivity;
import com.fenvaza.mallcomm.Helpers.AlertHelper;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.Helpers.SegueType;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.permissions.PermissionHelper;
import com.fenvaza.mallcomm.permissions.PermissionType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code: the camera app takes a picture and the code in it is decoded here. Started for
 * a result (startForResult), it returns the text; started for a scanner category (extras
 * categoryid, categoryName, categoryType, alertTitle, alertMessage, runCategoriesAnalytics), it
 * opens what the code names: a category id opens that category, a web address opens in the web
 * screen.
 */
public class ScanningActivity extends BaseActivity {

    /**
     * Receives the outcome of a scan started with startForResult.
     */
    public interface QrScanCallback {
        void onQrScanned(String text);
        void onQrScanFailed();
    }

    /**
     * Key under which the scanned text is returned to a caller that started this screen for a
     * result.
     */
    public static final String EXTRA_RESULT = "scan_result";
    private static final int REQUEST_PHOTO = 1;
    /**
     * Upper bound on the longer side, in pixels, that loadScaled aims for before decoding.
     */
    private static final int MAX_DECODE_SIZE = 1024;

    private TextView messageView;
    /**
     * The same cache path is used for every scan, so each picture replaces the last.
     */
    private File photoFile;

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, ScanningActivity.class), requestCode);
    }

    /**
     * A cancelled scan, a missing Intent or an absent text all end in onQrScanFailed; a null
     * callback ignores the result.
     */
    public static void handleResult(int resultCode, Intent data, QrScanCallback callback) {
        if (callback == null) {
            return;
        }
        String text = data != null ? data.getStringExtra(EXTRA_RESULT) : null;
        if (resultCode == RESULT_OK && text != null) {
            callback.onQrScanned(text);
        } else {
            callback.onQrScanFailed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning);
        messageView = findViewById(R.id.scan_message);
        Button scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(v -> takePicture());
        photoFile = new File(new File(getCacheDir(), "images"), "scan.jpg");

        Intent intent = getIntent();
        String title = intent.getStringExtra("categoryName");
        if (title != null) {
            setTitle(title);
        }
        // Only on first creation, so recreating the screen, for example on rotation, neither
        // resends analytics nor reopens the camera.
        if (savedInstanceState == null) {
            int categoryId = intent.getIntExtra("categoryid", 0);
            // Analytics are sent only for a real category id (above 0) and only when the extra
            // asks for them.
            if (categoryId > 0 && intent.getBooleanExtra("runCategoriesAnalytics", false)) {
                AnalyticsRequests.sendCategoryAnalytics(this, SegueType.fromString(intent.getStringExtra("categoryType")), categoryId);
            }
            // A category alert is read first; the scan then starts from the button.
            String alertMessage = intent.getStringExtra("alertMessage");
            if (alertMessage != null && alertMessage.length() > 0) {
                AlertHelper.showAlertFromIntent(this);
            } else {
                takePicture();
            }
        }
    }

    private void takePicture() {
        // Without the permission, the request is made and the picture waits; a grant brings
        // control back here through onRequestPermissionsResult.
        if (!PermissionHelper.hasPermission(this, PermissionType.CAMERA.getCode())) {
            PermissionHelper.requestPermission(this, PermissionType.CAMERA.getCode());
            return;
        }
        try {
            // mkdirs creates the images folder, and delete removes an older picture, so
            // onActivityResult's size check sees only what this capture wrote.
            photoFile.getParentFile().mkdirs();
            photoFile.delete();
            // The content URI lets the camera app write into this app's private cache; the
            // authority must match the provider declared for the app.
            Uri output = FileProvider.getUriForFile(this, "com.fenvaza.mallcomm.oneview.provider", photoFile);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // The grant flags give the camera app access to that URI alone.
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(camera, REQUEST_PHOTO);
        } catch (Exception e) {
            Logger.error("ScanningActivity", "camera not started: " + e.getMessage());
            messageView.setText(R.string.scan_no_camera);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant retries; a denial leaves the screen to the scan button.
        if (requestCode == PermissionType.CAMERA.getRequestCode() && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera leaves the screen and its message unchanged.
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK) {
            return;
        }
        Bitmap picture = null;
        // The full-size file is tried first; the data extra holds only a small picture, which is
        // harder to decode.
        if (photoFile.exists() && photoFile.length() > 0) {
            picture = loadScaled(photoFile.getAbsolutePath());
        } else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            // The camera app gave back only its small preview.
            picture = (Bitmap) data.getExtras().get("data");
        }
        // No picture and no code found lead to the same message.
        String text = picture != null ? decode(picture) : null;
        if (text == null) {
            messageView.setText(R.string.scan_no_code);
            return;
        }
        onScanned(text);
    }

    private void onScanned(String text) {
        Logger.debug("ScanningActivity", "scanned: " + text);
        // Non-null only when this screen was started for a result, so such callers get the raw
        // text and no routing happens.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, text));
            finish();
            return;
        }
        String title = getIntent().getStringExtra("categoryName");
        String code = text.trim();
        // Digits only, after trimming, mean a category id; for example, " 42 " opens category 42.
        if (code.matches("\\d+")) {
            AppHelper.openCategoryById(this, title, Integer.parseInt(code), new NavigationTarget());
            finish();
        } else if (code.startsWith("http://") || code.startsWith("https://")) {
            WebViewActivity.startWithUrlAndTitle(this, code, title);
            finish();
        } else {
            // Any other text is just shown, and the screen stays open.
            messageView.setText(code);
        }
    }

    /**
     * Halves the size until the longer side fits; for example, 4000×3000 tries a sample size of 2
     * (2000) and then 4 (1000), and decodes at 1000×750.
     */
    private static Bitmap loadScaled(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads just the size; an unreadable file leaves it at -1, so no
        // scaling happens and decodeFile returns null.
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The text of the QR code in the picture, or null when none is found.
     */
    public static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // ARGB pixels in row order with a stride of width, as RGBLuminanceSource expects.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are looked for, and TRY_HARDER spends more time to find codes in poor
        // photos.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}
