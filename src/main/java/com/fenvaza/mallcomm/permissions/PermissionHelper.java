/*
 * Turns a numeric permission code into a PermissionType, then checks its grant or asks the system
 * for it, optionally after a rationale dialog. The system's answer arrives later through the
 * activity's permission callback, keyed by the type's request code.
 */
package com.fenvaza.mallcomm.permissions;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.fenvaza.mallcomm.oneview.R;

/**
 * Checks and requests the permissions of PermissionType by their code (0 camera, 1 storage).
 * The system answer comes back through the activity to PermissionRequests.
 */
public class PermissionHelper {

    public static boolean hasPermission(Context context, int type) {
        PermissionType permissionType = PermissionType.fromCode(type);
        // A null context or a code with no PermissionType reports not granted rather than
        // throwing.
        return context != null && permissionType != null && permissionType.getChecker().isGranted(context);
    }

    public static void requestPermission(Activity activity, int type) {
        // The short form always offers the explanation when the system asks for one.
        requestPermission(activity, type, true);
    }

    /**
     * With explain set, and when the system says the user should be told why (an earlier
     * refusal), a dialog tells what the permission is for before the request.
     */
    public static void requestPermission(final Activity activity, int type, boolean explain) {
        final PermissionType permissionType = PermissionType.fromCode(type);
        if (activity == null || permissionType == null) {
            return;
        }
        if (explain && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionType.getPermission())) {
            new AlertDialog.Builder(activity)
                    .setTitle(permissionType.getTitle())
                    .setMessage(R.string.permission_rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> request(activity, permissionType))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Returning here keeps the request from firing before the user has answered the
            // dialog.
            return;
        }
        request(activity, permissionType);
    }

    private static void request(Activity activity, PermissionType permissionType) {
        ActivityCompat.requestPermissions(activity, new String[]{permissionType.getPermission()}, permissionType.getRequestCode());
    }
}
