/*
 * Builds the list of permissions from PERMISSIONS that the activity does not yet hold and asks for
 * all of them in one request. When every permission is already granted, no request is made, so the
 * activity gets no result callback from check. The activity is kept so that the same object is
 * both queried and asked.
 */
package com.torretro.sms_sender;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the app needs and has not been granted yet; the answer reaches the
 * activity's onRequestPermissionsResult under REQUEST_CODE.
 */
public class PermissionsChecker {

    /**
     * MainActivityTest expects the result callback to carry this exact value, 124.
     */
    public static final int REQUEST_CODE = 124;

    /**
     * The order here is the order of the request array; for example, with none granted, the
     * request lists SEND_SMS, READ_EXTERNAL_STORAGE, WRITE_CONTACTS.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_CONTACTS
    };

    private final Activity activity;

    public PermissionsChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Only permissions not yet granted are collected; for example, with SEND_SMS held, the
            // request carries just the other two.
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
