/*
 * Lists each runtime permission with a small code, its manifest name and a title string. Adding
 * 700 to the code gives each type its own request code, so fromRequestCode can map a result back.
 */
package com.fenvaza.mallcomm.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.fenvaza.mallcomm.MallcommApplication;
import com.fenvaza.mallcomm.oneview.R;

/**
 * The permissions the app asks for. The code is the number callers pass to PermissionHelper
 * (0 camera, 1 storage); the request code of a system request is derived from it.
 */
public enum PermissionType {
    CAMERA(0, Manifest.permission.CAMERA, R.string.permission_camera),
    STORAGE(1, Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_storage),
    LOCATION(2, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location);

    /**
     * Tells whether the permission is granted to the app.
     */
    public interface Checker {
        boolean isGranted(Context context);
    }

    private static final int REQUEST_CODE_BASE = 700;

    private final int code;
    private final String permission;
    private final int titleId;

    PermissionType(int code, String permission, int titleId) {
        this.code = code;
        this.permission = permission;
        this.titleId = titleId;
    }

    public int getCode() {
        return code;
    }

    public String getPermission() {
        return permission;
    }

    public int getRequestCode() {
        // STORAGE, with code 1, requests with 701.
        return REQUEST_CODE_BASE + code;
    }

    public String getTitle() {
        // Read through the application instance, so the title follows the app's current resources.
        return MallcommApplication.getInstance().getString(titleId);
    }

    public Checker getChecker() {
        // A new checker is returned per call; it compares the system's answer for this permission
        // with PERMISSION_GRANTED.
        return context -> ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Null for an unknown code.
     */
    public static PermissionType fromCode(int code) {
        // Codes are distinct, so the first match is the only one; a code of 3 or -1 gives null.
        for (PermissionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }

    /**
     * Null when the request code is not one of these types'.
     */
    public static PermissionType fromRequestCode(int requestCode) {
        // Subtracting the base undoes getRequestCode: 702 gives 2, LOCATION, while 650 gives -50
        // and so null.
        return fromCode(requestCode - REQUEST_CODE_BASE);
    }
}
