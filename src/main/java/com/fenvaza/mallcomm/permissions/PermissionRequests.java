/*
 * Maps a permission result's request code back to its PermissionType and shows a toast when the
 * permission was refused.
 */
package com.fenvaza.mallcomm.permissions;

import android.content.pm.PackageManager;
import android.widget.Toast;

import com.fenvaza.mallcomm.Helpers.Logger;
import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

/**
 * Receives the answers to PermissionHelper's requests (BaseActivity forwards every permission
 * result here). A refusal is told to the user; a grant needs nothing more, as the caller starts
 * its action again.
 */
public class PermissionRequests {

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionType type = PermissionType.fromRequestCode(requestCode);
        if (type == null) {
            // A request code outside the types' range is ignored, with no log and no toast.
            return;
        }
        // Only the first result is read, as each request asks for one permission. An empty array,
        // as after an interrupted request, counts as a refusal.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Logger.debug("Permissions", type + " granted: " + granted);
        if (!granted) {
            Toast.makeText(MallcommApplication.getInstance(), R.string.permission_denied, Toast.LENGTH_LONG).show();
        }
    }
}
