/*
 * Fetches JSON from a logged API URL in the background through JsonFetchTask. When a JSON object
 * comes back, it is shown indented by two spaces and HTML-escaped inside a pre block, in a
 * full-screen dialog on the bridge's activity. A null result shows nothing.
 */
package com.fenvaza.mallcomm.Helpers;

import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.fenvaza.mallcomm.tasks.JsonFetchTask;

import org.json.JSONObject;

class PrettyPrintTask extends JsonFetchTask {

    final ApiLogBridge bridge;

    PrettyPrintTask(ApiLogBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // The superclass handler runs first, before the dialog is built.
        super.onPostExecute(json);
        if (json != null) {
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(bridge.activity);
                WebView webview = new WebView(bridge.activity);
                // Escaping keeps '<' and '&' in the JSON from being read as markup; the charset in
                // the MIME type keeps non-ASCII text intact.
                webview.loadData("<html><body><pre>" + TextUtils.htmlEncode(json.toString(2)) + "</pre></body></html>", "text/html; charset=utf-8", "UTF-8");
                alert.setView(webview);

                alert.setCancelable(true);
                final AlertDialog dialog = alert.show();
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
