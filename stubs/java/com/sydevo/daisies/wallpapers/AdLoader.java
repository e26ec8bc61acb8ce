/*
 * Stand-in for the ad network's loader. The ad network can't be had here, so no ad is served:
 * every call leaves the ad area as it is, empty.
 */
package com.sydevo.daisies.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

import com.sydevo.daisies.wallpapers.ads.AdPlacement;

public final class AdLoader {

    private AdLoader() {
    }

    /** Would load an ad into adLayout; the stand-in serves none. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would load an ad for the given placement into adLayout; the stand-in serves none. */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement placement) {
    }
}
