/*
 * Builds a QR image holding the text 26 and saves it as a JPEG. It then opens scanner category 27
 * from the main screen and plays the camera: it writes the saved picture to the output address the
 * capture intent gives and returns RESULT_OK. The scanner must decode the picture and start the
 * web view page of category 26. Native graphics mode gives real pixels, so the image can be
 * compressed, copied and decoded.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.NavigationTarget;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.QrReader.ScanningActivity;
import com.fenvaza.mallcomm.WebViewActivity;
import com.fenvaza.mallcomm.api.managers.CategoryManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest extends AppTest {

    /** Job 47: the scanner category asks the camera for a picture; a QR code in it naming category 26 opens that category. */
    @Test
    public void scannedCodeOpensTheCategoryItNames() throws Exception {
        // The writer scales the code to a 300 by 300 matrix, one entry per pixel of the bitmap
        // below: set entries black, others white.
        BitMatrix code = new QRCodeWriter().encode("26", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        File shot = new File(MallcommApplication.getInstance().getCacheDir(), "shot.jpg");
        try (OutputStream out = new FileOutputStream(shot)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Robolectric's native graphics set up their JNI classes at the first file decode, with the JNIEnv of the
        // thread that loaded them: decode once here, before the dashboard decodes its icons on background threads.
        assertNotNull(BitmapFactory.decodeFile(shot.getPath()));
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // Category 27 must be loaded before it can be handed to openCategory.
        waitFor(() -> CategoryManager.getInstance().getCategory(27) != null);
        // With the camera permission already granted, the scanner can go straight to the capture
        // intent, which the test reads next.
        shadowOf(MallcommApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHelper.openCategory(main, "Deliveries", CategoryManager.getInstance().getCategory(27), new NavigationTarget());
        Intent started;
        do {
            // Other activities may start first; they are drained until the scanner one.
            started = shadowOf(main).getNextStartedActivity();
        } while (!ScanningActivity.class.getName().equals(started.getComponent().getClassName()));
        ScanningActivity scan = Robolectric.buildActivity(ScanningActivity.class, started).setup().get();

        // The scanner's first request for a result is the camera capture.
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT is the address the scanner later reads. The test fills it with the JPEG,
        // standing in for the camera.
        try (OutputStream out = scan.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(shot.toPath(), out);
        }
        // The result intent carries no data, so the scanner must read the picture from its output
        // address.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitFor(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent opened = shadowOf(scan).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The code's text 26 has become the category id of the opened page.
        assertEquals(26, opened.getIntExtra("categoryid", 0));
    }
}
