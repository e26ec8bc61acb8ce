/*
 * Reads the grid's start position from the app's default shared preferences.
 */
package com.sydevo.daisies.wallpapers;

import android.content.Context;
import android.preference.PreferenceManager;

/** The photo index's stored settings. */
public final class IndexSettings {

    /**
     * Package-visible, so code in this package can use the same key.
     */
    static final String INITIAL_INDEX = "initial_index";

    private IndexSettings() {
    }

    /** The stored start position of the index, 0 when none is stored. */
    public static int getInitialIndex(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(INITIAL_INDEX, 0);
    }
}
