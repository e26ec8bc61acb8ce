/*
 * Keeps decoded asset photos in one process-wide LRU cache, limited by bitmap size in kilobytes.
 * getDrawable returns a held photo at once. On a miss it asks Glide to load the asset from the
 * android_asset file URL and returns null. When the bitmap arrives it is wrapped, stored and
 * passed to the caller's ImageCallback.
 */
package com.sydevo.daisies.wallpapers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * The app's cache of photos decoded from the assets. A photo that is not held yet is loaded in
 * the background through Glide and handed to the caller's ImageCallback on the main thread.
 */
public class ImageCache {

    private static ImageCache instance;

    /**
     * The application context, so the singleton never holds on to an activity.
     */
    private final Context context;

    /** Sized in kilobytes: an eighth of the memory that the VM may use. */
    private final LruCache<String, BitmapDrawable> drawables =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String path, BitmapDrawable drawable) {
                    // A 1080 × 1920 ARGB_8888 bitmap counts as 8294400 / 1024 = 8100 KB. The least
                    // recently used entries are evicted once the total passes the limit.
                    return drawable.getBitmap().getByteCount() / 1024;
                }
            };

    private ImageCache(Context context) {
        this.context = context;
    }

    public static synchronized ImageCache getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the drawable of the asset at once when it is held; otherwise returns null and hands
     * it to the callback once loaded.
     */
    public BitmapDrawable getDrawable(final String assetPath, final ImageCallback callback) {
        BitmapDrawable drawable = drawables.get(assetPath);
        if (drawable != null) {
            return drawable;
        }
        // Each miss starts its own load. Two calls for one path before the first load lands decode
        // it twice, and the second put replaces the first entry.
        Glide.with(context).load("file:///android_asset/" + assetPath).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                // Wrapped with the app's resources, so the drawable takes the screen density.
                BitmapDrawable loaded = new BitmapDrawable(context.getResources(), bitmap);
                drawables.put(assetPath, loaded);
                callback.onImageLoaded(loaded);
            }
        });
        // Null tells the caller to wait for the callback.
        return null;
    }
}
