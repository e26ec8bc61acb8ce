/*
 * A callback that receives the position of the tapped photo in the index.
 */
package com.sydevo.daisies.wallpapers;

/** Told which photo of the index was tapped. */
public interface PhotoSelectListener {
    void onPhotoSelected(int index);
}
