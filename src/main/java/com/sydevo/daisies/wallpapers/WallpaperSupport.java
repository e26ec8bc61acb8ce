/*
 * Asks the system WallpaperManager, through the application context, whether a wallpaper may be
 * set at all.
 */
package com.sydevo.daisies.wallpapers;

import android.app.WallpaperManager;
import android.os.Build;

/** Whether this device lets the app set a wallpaper at all. */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /** True when the device reports that wallpapers are unsupported or not allowed. */
    public static boolean isWallpaperDisabled() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(AndromoApplication.getInstance());
        // isWallpaperSupported needs API 23 and isSetWallpaperAllowed needs API 24. The version
        // tests come first, so neither is called on older devices, where the result is false.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !wallpaperManager.isWallpaperSupported())
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !wallpaperManager.isSetWallpaperAllowed());
    }
}
