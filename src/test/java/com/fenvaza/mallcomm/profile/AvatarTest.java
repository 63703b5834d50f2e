/*
 * Drives the profile photo flow from the More tab: open My profile, choose an image through the
 * photo dialog, return a generated PNG as the chooser's result, then remove the photo. The avatar
 * file that ProfileHelper keeps is compared byte for byte with the image the fake server stored
 * for the first profile. On removal, both the server record and the local file reference are
 * expected to go away.
 */
package com.fenvaza.mallcomm.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvaza.mallcomm.Helpers.ProfileHelper;
import com.fenvaza.mallcomm.oneview.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

public class AvatarTest extends MoreTabTest {

    @Test
    public void chosenPhotoIsUploadedShownAndRemoved() throws Exception {
        openMoreTab("anna@coffeecorner.example", "Riverside#2024");
        click("My profile");
        waitFor(() -> server.last("profile/avatar/get") != null);
        // anna is the server's own stored profile object, so later checks on it see the changes
        // the server makes.
        JSONObject anna = server.data().getJSONArray("profiles").getJSONObject(0);

        main.findViewById(R.id.profile_image).performClick();
        // While there is no photo, the dialog hides the remove option.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.removeImageTextView).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.chooseTextView).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 64 by 48 bitmap compressed to PNG gives a real image file that the app can
            // decode and upload.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> ProfileHelper.getInstance().getAvatarFile() != null);
        // The server keeps the upload as base64, so it is decoded back to bytes. The MIME decoder
        // tolerates line breaks in the encoded text.
        assertArrayEquals(Base64.getMimeDecoder().decode(anna.getString("avatar_image")),
                Files.readAllBytes(ProfileHelper.getInstance().getAvatarFile().toPath()));

        main.findViewById(R.id.profile_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.removeImageTextView).performClick();
        // Removal is complete once the server record has lost its avatar key, and the local file
        // reference must then be null.
        waitFor(() -> !anna.has("avatar"));
        assertNull(ProfileHelper.getInstance().getAvatarFile());
    }
}
