/*
 * A ViewPager built only from layout XML. It carries one public field that the code holding the
 * pager reads and writes.
 */
package com.sydevo.daisies.wallpapers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The photo viewer's pager (R.id.pager in photo_main). */
public class PhotoViewPager extends ViewPager {

    /** What the pager holds for the page in view; the viewer drops it whenever a page is selected. */
    public Object currentPageState;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
