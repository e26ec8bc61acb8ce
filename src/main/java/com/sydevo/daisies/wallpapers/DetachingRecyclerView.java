/*
 * A RecyclerView that frees its adapter whenever it leaves the window. The three constructors only
 * forward to RecyclerView's constructors, so the view can be built in code or inflated from XML.
 */
package com.sydevo.daisies.wallpapers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true detaches the adapter and removes and recycles the item views that
        // are on screen.
        swapAdapter(null, true);
    }
}
