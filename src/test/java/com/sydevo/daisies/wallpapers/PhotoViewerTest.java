/*
 * Checks the photo viewer screen: its start position from the intent, paging, its menus, caption
 * toggling across pages and recreation, long press, and Up. start builds the viewer with or
 * without an index_position extra. page idles the main looper so the pager's fragment transactions
 * have run, then reads a page's view through the viewer's weak fragment references. Glide is reset
 * after each test.
 */
package com.sydevo.daisies.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoViewerTest {

    static ActivityController<Gallery46957_Content> start(Integer index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Gallery46957_Content.class);
        // A null index leaves the extra out, to test the default position.
        if (index != null) {
            intent.putExtra("index_position", index);
        }
        return Robolectric.buildActivity(Gallery46957_Content.class, intent).setup();
    }

    /** The view of a live page. */
    static View page(Gallery46957_Content viewer, int position) {
        // Pending fragment commits must run before the page exists.
        shadowOf(Looper.getMainLooper()).idle();
        WeakReference<Fragment> ref = viewer.pagerAdapter.fragmentRefs.get(position);
        // The position must be a page the pager currently holds. With ViewPager's default of one
        // page on either side, that means the current item and its neighbours; any other position
        // makes this lookup fail.
        return ref.get().getView();
    }

    private static ImageView photo(View page) {
        return page.findViewById(R.id.photo);
    }

    private static int captionVisibility(View page) {
        return page.findViewById(R.id.caption_area).getVisibility();
    }

    @After
    public void forgetGlide() throws ReflectiveOperationException {
        Screens.forgetGlide();
    }

    @Test
    public void opensAtTheIntentsIndexWithThatPhotoTitleAndCaption() throws Exception {
        Gallery46957_Content viewer = start(2).get();
        assertEquals(2, viewer.pager.getCurrentItem());
        View page = page(viewer, 2);
        // Position 2 holds photo_03.jpg, so file numbers run one ahead of positions.
        Screens.assertShows("photo_03.jpg", photo(page));
        assertEquals("Blue", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals("A blue placeholder photo", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());

        // Neither a missing extra nor a negative one moves the pager off the first page.
        assertEquals(0, start(null).get().pager.getCurrentItem());
        assertEquals(0, start(-1).get().pager.getCurrentItem());
    }

    @Test
    public void selectingAnotherPageShowsItsPhoto() throws Exception {
        Gallery46957_Content viewer = start(0).get();
        // false means no smooth scroll, so the switch happens at once.
        viewer.pager.setCurrentItem(3, false);
        Screens.assertShows("photo_04.jpg", photo(page(viewer, 3)));
    }

    @Test
    public void optionsMenuOffersWallpaperAndShareButNoCaptions() {
        Menu menu = shadowOf(start(0).get()).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));
        assertNotNull(menu.findItem(R.id.share));
        // The menu has no captions item, yet the activity still handles that id, as the next test
        // shows.
        assertNull(menu.findItem(R.id.captions));
    }

    @Test
    public void captionsFlipOnEveryLivePageAndSurviveRecreation() throws Exception {
        ActivityController<Gallery46957_Content> controller = start(0);
        Gallery46957_Content viewer = controller.get();
        // Captions start hidden; page 1 is live as the neighbour of page 0.
        assertEquals(View.INVISIBLE, captionVisibility(page(viewer, 1)));

        // Called directly with a made-up item, since the menu offers none.
        assertTrue(viewer.onOptionsItemSelected(new RoboMenuItem(R.id.captions)));
        assertEquals(View.VISIBLE, captionVisibility(page(viewer, 0)));
        assertEquals(View.VISIBLE, captionVisibility(page(viewer, 1)));

        // recreate() saves state, destroys the activity and builds a new one. The restored pages
        // were not made by newInstance, so they have no cache.
        viewer = controller.recreate().get();
        View restored = page(viewer, 0);
        assertEquals(View.VISIBLE, captionVisibility(restored));
        // The restored page fetches its photo through the shared cache.
        Screens.assertShows("photo_01.jpg", photo(restored));
        // A page made after the flip follows it too.
        viewer.pager.setCurrentItem(3, false);
        assertEquals(View.VISIBLE, captionVisibility(page(viewer, 3)));
    }

    @Test
    public void longPressOnThePhotoGivesTheContextMenu() {
        Gallery46957_Content viewer = start(1).get();
        assertEquals(Arrays.asList("Photo", "Set as wallpaper", "Share"), Screens.entries(Screens.longPress(photo(page(viewer, 1)))));
    }

    @Test
    public void upReturnsToTheIndexAndThePinnedDetailStyleApplies() {
        Gallery46957_Content viewer = start(1).get();
        // The viewer shows the Up arrow because its parent is reachable.
        assertTrue((viewer.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        TypedValue overlay = new TypedValue();
        viewer.getTheme().resolveAttribute(R.attr.windowActionBarOverlay, overlay, true);
        // 0 means the theme does not lay the action bar over the content.
        assertEquals(0, overlay.data);

        // clickMenuItem returns whether the press was handled.
        assertTrue(shadowOf(viewer).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Gallery46957.class.getName(), up.getComponent().getClassName());
        // The viewer finished after starting its parent.
        assertTrue(viewer.isFinishing());

        Gallery46957 index = Robolectric.buildActivity(Gallery46957.class, up).setup().get();
        // The index built from the Up intent shows no Up arrow.
        assertEquals(0, index.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
