/*
 * Keeps the running application in a static field, so static helpers can reach a context.
 */
package com.sydevo.daisies.wallpapers;

import android.app.Application;

/** The application class; it keeps the running instance for code that has no context at hand. */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
