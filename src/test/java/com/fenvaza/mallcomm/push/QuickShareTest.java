/*
 * Shares a small PNG into the quick-share screen as an ACTION_SEND with a file stream. It checks
 * that the list offers only the Rota category, taps that row, and checks that the page started for
 * category 26 carries the image as post data. PostDataHelper returns that post data from the
 * page's extras under the key postData.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.Helpers.PostDataHelper;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;
import com.fenvaza.mallcomm.share.QuickShareActivity;
import com.fenvaza.mallcomm.share.ShareManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickShareTest extends AppTest {

    /** Job 50: a shared image offers the quick-share categories that take it; the chosen one's page gets it posted as attachment_0. */
    @Test
    public void sharedImageIsPostedToTheChosenCategory() throws Exception {
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        // The share screen lists the categories ShareManager holds, so login must have loaded them
        // first.
        waitFor(() -> ShareManager.getCategories() != null);
        File png = new File(MallcommApplication.getInstance().getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A blank 40 by 30 image: its content does not matter, only its type image/png.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png));
        QuickShareActivity share = Robolectric.buildActivity(QuickShareActivity.class, send).setup().get();
        // The first child of the content view is the list, with one child per offered category.
        ViewGroup list = (ViewGroup) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getChildCount());
        assertEquals("Rota", ((TextView) list.getChildAt(0).findViewById(R.id.iconText)).getText().toString());

        // A tap on the row starts that category's page.
        list.getChildAt(0).performClick();
        waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent page = shadowOf(share).getNextStartedActivity();
        assertEquals(26, page.getIntExtra("categoryid", 0));
        String posted = PostDataHelper.getInstance().retrieve(page.getExtras(), "postData");
        // Once URL-decoded, the post data must begin with attachment_0 set to a PNG data URL. On
        // failure, the raw value is shown as the message.
        assertTrue(posted, AppHelper.urlDecode(posted).startsWith("attachment_0=data:image/png;base64,iVBORw0KGgo"));
    }
}
