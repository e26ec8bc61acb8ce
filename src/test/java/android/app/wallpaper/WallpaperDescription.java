/*
 * Stand-in for an Android 16 (API 36) class that Robolectric 4.18.1's ShadowWallpaperManager names
 * in its method signatures. The SDK 35 framework that the tests run on lacks it, and without it
 * every use of WallpaperManager fails with NoClassDefFoundError. Nothing calls it.
 */
package android.app.wallpaper;

/**
 * It has no members; only its name has to resolve, so nothing here has to keep in step with other
 * code.
 */
public final class WallpaperDescription {
}
