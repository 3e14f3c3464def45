package com.privenex.kineticscroll.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.kineticscroll.App;
import com.privenex.kineticscroll.R;

/**
 * Overlay permission check, and the dialogs that send the user to the system screens granting the
 * accessibility service and the overlay permission.
 */
public class PermissionManager {

    /** Before Marshmallow the overlay permission is granted at install. */
    public static boolean hasOverlayPermission() {
        if (!Util.isFromMarshmallow()) return true;
        return Settings.canDrawOverlays(App.getContext());
    }

    public static AppCompatDialog createRequestAccessibilityPermissionDialog(Fragment fragment) {
        return createSettingsDialog(fragment, R.string.uiPermission_accessibilityRequest,
                new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public static AppCompatDialog createRequestOverlayPermissionDialog(Fragment fragment) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + fragment.getActivity().getPackageName()));
        return createSettingsDialog(fragment, R.string.uiPermission_overlayRequest, intent);
    }

    /**
     * A message dialog whose button opens the given settings screen. Created once and shown as
     * often as needed.
     */
    static AppCompatDialog createSettingsDialog(Fragment fragment, int msgRes, final Intent settingsIntent) {
        return new AlertDialog.Builder(fragment.getActivity())
                .setMessage(msgRes)
                .setPositiveButton(R.string.uiPermission_openSettings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Dialog) dialog).getContext().startActivity(settingsIntent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
