/*
 * Robolectric test of the start-up path: MainActivity is set up, must start
 * ScreenSlidePagerActivity and be finishing, and the intent it started then launches that intro
 * screen, whose login and register buttons are clicked in turn. Each click's target is read with
 * getNextStartedActivity, which takes started intents off the shadow's queue in order, so the
 * register check sees only the second click.
 */
package com.fenvaza.mallcomm.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.Registration.RegisterActivity;
import com.fenvaza.mallcomm.ScreenSlidePagerActivity;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher with nobody logged in: the intro, whose buttons lead to login and registration. */
public class StartTest extends AppTest {

    @Test
    public void loggedOutStartShowsTheIntroLeadingToLoginAndRegistration() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        ScreenSlidePagerActivity intro = Robolectric.buildActivity(ScreenSlidePagerActivity.class, next).setup().get();
        intro.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        intro.findViewById(R.id.register_button).performClick();
        Intent register = shadowOf(intro).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // The default 0 is not the expected 1, so a register intent without a centreid extra fails
        // here.
        assertEquals(1, register.getIntExtra("centreid", 0));
    }
}
