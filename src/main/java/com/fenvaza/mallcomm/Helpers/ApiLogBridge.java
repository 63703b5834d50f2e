/*
 * Exposes three methods to JavaScript in the API log web view. Buttons there can email a logged
 * URL to the current profile's address, open it in another app through ACTION_VIEW, or fetch it
 * and show it as indented JSON through PrettyPrintTask. Each method catches and prints any
 * exception, so a failure such as no app handling the intent never reaches the page.
 */
package com.fenvaza.mallcomm.Helpers;

import android.content.Intent;
import android.net.Uri;

import com.fenvaza.mallcomm.BaseActivity;

class ApiLogBridge {

    /**
     * Used to start intents; PrettyPrintTask also reads it to build its dialog.
     */
    final BaseActivity activity;

    ApiLogBridge(DeveloperMode developerMode, BaseActivity activity) {
        this.activity = activity;
    }

    @android.webkit.JavascriptInterface
    public void email(String endpoint, String url) {
        Logger.debug("APILog", "email: " + endpoint + " - " + url);
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/html");
            // The recipient is the profile's own email, with the endpoint name as subject and the
            // full URL as body.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{ProfileStore.getInstance().getEmail()});
            i.putExtra(Intent.EXTRA_SUBJECT, endpoint);
            i.putExtra(Intent.EXTRA_TEXT, url);
            activity.startActivity(Intent.createChooser(i, "Email APILog"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @android.webkit.JavascriptInterface
    public void open(String url) {
        Logger.debug("APILog", "open: " + url);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @android.webkit.JavascriptInterface
    public void prettyPrint(String url) {
        Logger.debug("APILog", "open: " + url);
        try {
            new PrettyPrintTask(this).execute(url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
