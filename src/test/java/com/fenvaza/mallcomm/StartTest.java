package com.fenvaza.mallcomm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class StartTest extends AppTest {

    @Test
    public void loggedOutStartShowsTheIntro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), next.getComponent().getClassName());
    }
}
