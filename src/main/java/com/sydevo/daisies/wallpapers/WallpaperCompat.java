/*
 * Static checks of what the device allows for wallpapers, plus the message shown when the device
 * refuses. Both checks reach the system through AndromoApplication.getInstance, so they need the
 * application's onCreate to have run.
 */
package com.sydevo.daisies.wallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.widget.Toast;

/** How a photo becomes the wallpaper on devices that differ in what they allow. */
public final class WallpaperCompat {

    private WallpaperCompat() {
    }

    /** True when an app on the device takes a photo through the "Set as" (ACTION_ATTACH_DATA) chooser. */
    public static boolean prefersChooser() {
        Intent attach = new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*");
        return !AndromoApplication.getInstance().getPackageManager().queryIntentActivities(attach, 0).isEmpty();
    }

    /** True when the user of this device is not allowed to change the wallpaper. */
    public static boolean isRestrictedDevice() {
        // The DISALLOW_SET_WALLPAPER restriction exists only from API 24, so older devices count
        // as unrestricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        UserManager userManager = (UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE);
        return userManager.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
    }

    /** Tells the user that the wallpaper can't be set from here. */
    public static void handleRestrictedDevice(Activity activity) {
        // A long toast; the activity serves only as its context.
        Toast.makeText(activity, R.string.wallpaper_restricted, Toast.LENGTH_LONG).show();
    }
}
