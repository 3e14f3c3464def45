package com.privenex.kineticscroll.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDialog;

import com.privenex.kineticscroll.R;

import java.util.Locale;

/**
 * Before Marshmallow some ROMs keep their own floating-window permission, off by default and
 * granted in the app's system settings.
 */
public class RomPermissionUtil {

    public static boolean needsOverlayPermissionDialog() {
        String maker = Build.MANUFACTURER.toLowerCase(Locale.US);
        return maker.contains("xiaomi") || maker.contains("meizu") || maker.contains("huawei");
    }

    /** Opens the app's details screen, where these ROMs list the permission. */
    public static AppCompatDialog createRequestOverlayPermissionDialog(Fragment fragment) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + fragment.getActivity().getPackageName()));
        return PermissionManager.createSettingsDialog(fragment, R.string.uiPermission_overlayLegacyRequest, intent);
    }
}
