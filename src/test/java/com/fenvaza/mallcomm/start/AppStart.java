/*
 * Launches the app for a manual run and prints what it shows, in two steps. First, the activity
 * the launcher starts is built from its intent and the visible texts of its screen are printed.
 * Then a login through the form leads to the main screen, and the texts of its bottom bar are
 * printed. Nothing is asserted, so the run fails only when a step throws.
 */
package com.fenvaza.mallcomm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvaza.mallcomm.AppTest;
import com.fenvaza.mallcomm.LoginActivity.LoginActivity;
import com.fenvaza.mallcomm.MainActivity;
import com.fenvaza.mallcomm.oneview.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in its host (README, "Start"): `mvn -q test -Dtest=AppStart`. Starts the stand-in
 * API server, points the app at it, starts the launcher and prints what the first screen shows,
 * then logs in with a seed account through the login form and prints the main screen's tabs.
 */
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("API server: " + server.getBaseUrl());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher hands off to another activity. That intent's class is loaded by name, so
        // whichever screen it names can be built.
        Intent first = shadowOf(launcher).getNextStartedActivity();
        Activity intro = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup().get();
        System.out.println("First screen: " + intro.getClass().getSimpleName() + " " + texts(intro.getWindow().getDecorView()));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("anna@coffeecorner.example");
        ((EditText) login.findViewById(R.id.password)).setText("Riverside#2024");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A successful login finishes LoginActivity, and its next started intent is then used to
        // build the main screen.
        waitFor(login::isFinishing);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The bottom bar appears asynchronously and is found by its BottomBar tag.
        waitFor(() -> main.getWindow().getDecorView().findViewWithTag("BottomBar") != null);
        System.out.println("Logged in as anna@coffeecorner.example; main screen tabs: "
                + texts(main.getWindow().getDecorView().findViewWithTag("BottomBar")));
    }

    /** The texts the shown views of a screen display, in order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // isShown also requires every ancestor to be visible, so text under a hidden parent is
        // skipped, and empty texts are left out.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The loop condition tests instanceof on each pass, so a plain view runs no iterations.
        // Children are visited by index, giving a depth-first list in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
