/*
 * Gives every screen the same start-up order and Up handling. onCreate applies the detail style
 * for detail screens, then lets the subclass set its layout, then hides the action bar or shows
 * its Up arrow as the subclass's flags say. A press on that arrow opens the first class named in
 * getParentClassNamesArray, closes this screen and reports the item as handled. ParentChecker
 * applies the same first-name rule from outside an activity.
 */
package com.sydevo.daisies.wallpapers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The AppCompat base of the app's screens. It applies the detail style to detail activities, sets
 * the subclass's layout before the subclass looks up its views, and takes Up to the parent
 * activity that the subclass names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go Up to a parent other than itself. In the "material" style
     * Up is shown in the action bar.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Any other navigation style, or an activity not built on this class, never counts as
            // reachable.
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String parent = ((AndromoActivity) activity).getParentClassName();
            // The nested class may call the private getParentClassName. An activity whose first
            // parent name is its own class name gets false, and so does one whose array is null or
            // empty.
            return parent != null && !parent.equals(activity.getClass().getName());
        }
    }

    /** The class names of the parent activities; the first one is the target of Up. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the activity's layout; called by onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    /** The style applied over the theme of a detail activity. */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /** Called when an ad is to be loaded after the screen has started. */
    public void onDelayedAdLoad() {
    }

    private String getParentClassName() {
        String[] parents = getParentClassNamesArray();
        // Null for a null or empty array; names after the first are not used here.
        return parents != null && parents.length > 0 ? parents[0] : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDetailActivity()) {
            // Applied before super.onCreate, which builds the window from the theme; force true
            // lets the style replace values the theme already sets.
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        // The layout is set here, so a subclass's onCreate can find its views once super returns.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // Null when the theme has no action bar; then neither hiding nor the Up arrow applies.
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Set even when the bar has just been hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        // Does nothing when there is no action bar.
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item of a screen with a reachable parent is taken here; every other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The class name is resolved within this app's package.
            Intent intent = new Intent().setClassName(this, getParentClassName());
            // If the parent is already in the task, the activities above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // This screen is finished whether or not the parent was found below it in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
