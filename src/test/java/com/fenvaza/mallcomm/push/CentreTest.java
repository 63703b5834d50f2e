/*
 * Checks that the centre config returned by centres/get sets the app's logos and icon address. It
 * writes three logo fields into the first centre, logs in, starts the main screen, and waits for
 * the dashboard logo request before asserting. The navbar logo is given only as a bare file name,
 * and the test expects no navbar logo address to come out of it, with the bundled logo in the
 * action bar instead.
 */
package com.fenvaza.mallcomm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.Helpers.AppHelper;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.oneview.R;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CentreTest extends AppTest {

    /** Job 51: the centre config of centres/get gives the logos (a bare file name sits beside the main logo) and the icon set. */
    @Test
    public void centreConfigGivesTheLogos() throws Exception {
        server.data().getJSONArray("centres").getJSONObject(0).getJSONObject("config")
                .put("logo", server.getBaseUrl() + "/img/logo.png").put("dashboard_logo", "dashboard.png").put("navbar_logo", "navbar.png");
        // Picasso takes its context from this provider, so the logo loads depend on it being set
        // up before the main screen starts.
        Robolectric.setupContentProvider(PicassoProvider.class); // a device creates it at process start
        loginAs("anna@coffeecorner.example", "Riverside#2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bare name dashboard.png is fetched from img/, the folder of the main logo address.
        // Seeing that request shows the config was applied.
        waitFor(() -> server.last("img/dashboard.png") != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.centerLogo).getVisibility());
        assertNull(AppHelper.getNavbarLogoUrl());
        // No navbar logo address: the bundled logo shows in the action bar.
        assertNotNull(((ImageView) main.getSupportActionBar().getCustomView().findViewById(R.id.image)).getDrawable());
        // An icon name becomes img/iphone/ plus the name under the server's base address.
        assertEquals(server.getBaseUrl() + "/img/iphone/news", AppHelper.toImageUrl("news"));
    }
}
