/*
 * Holds one view and the path it was waiting for, and fills the view when that photo arrives.
 */
package com.sydevo.daisies.wallpapers;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a loaded photo into the view that asked for it, as long as the view's tag still names that
 * photo's path: a recycled view that now waits for another photo is left alone.
 */
public class ImageCallback {

    private final ImageView imageView;
    private final String path;

    public ImageCallback(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }

    public void onImageLoaded(BitmapDrawable drawable) {
        // A null tag, or one naming another path, fails the check; path itself must not be null.
        if (path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // With the tag cleared, a later delivery for the same path no longer passes the check.
            imageView.setTag(null);
        }
    }
}
