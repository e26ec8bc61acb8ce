/*
 * Checks the photo index screen: its title, grid size and spacing, thumbnail decoding, tap and
 * long-press handling, and teardown. JUnit makes a new instance for each test, so each test gets a
 * freshly set-up activity through the field initialisers. Glide is reset after each test, so a
 * load left running cannot stall the next one.
 */
package com.sydevo.daisies.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryIndexTest {

    /**
     * setup() has already run create, start and resume by the time the fields below read from the
     * activity.
     */
    private final ActivityController<Gallery46957> controller = Robolectric.buildActivity(Gallery46957.class).setup();
    private final Gallery46957 index = controller.get();
    private final RecyclerView recycler = index.findViewById(R.id.recycler);

    @After
    public void forgetGlide() throws ReflectiveOperationException {
        Screens.forgetGlide();
    }

    @Test
    public void opensWithTitleAndAGridOfOneCellPerThumbnail() {
        assertEquals("Daisies", index.getSupportActionBar().getTitle().toString());
        int thumbnails = index.getResources().getStringArray(R.array.Gallery46957_photo_index_files).length;
        assertEquals(thumbnails, recycler.getAdapter().getItemCount());
        // Every thumbnail has a laid-out child, so all cells fit on the 640 dp screen.
        assertEquals(thumbnails, recycler.getChildCount());
        // 720 x 1280 px: a third of the shorter side gives 3 columns of 240 px.
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        View first = recycler.getChildAt(0);
        assertEquals(240, first.findViewById(R.id.thumbnail).getLayoutParams().width);
        // 4dp at xhdpi between neighbouring cells, across and down.
        assertEquals(8, recycler.getChildAt(1).getLeft() - first.getRight());
        // Child 3 starts the second row, since there are three columns.
        assertEquals(8, recycler.getChildAt(3).getTop() - first.getBottom());
    }

    @Test
    public void thumbnailsArriveAsArgb8888BitmapsOfTheAssets() throws Exception {
        String[] thumbnails = index.getResources().getStringArray(R.array.Gallery46957_photo_index_files);
        for (int i = 0; i < thumbnails.length; i++) {
            ImageView thumbnail = recycler.getChildAt(i).findViewById(R.id.thumbnail);
            // Waits for the load, then compares one pixel with the asset of the same name.
            Bitmap bitmap = Screens.assertShows(thumbnails[i], thumbnail);
            assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
            // Half the 240 px cell width.
            assertEquals(120, bitmap.getWidth());
            // Either the callback or the cache-hit path has cleared the tag.
            assertNull(thumbnail.getTag());
        }
    }

    @Test
    public void tapOpensTheViewerAtThatCell() {
        // Child 2 is the third cell, and its position travels as the index_position extra.
        recycler.getChildAt(2).performClick();
        Intent started = shadowOf(index).getNextStartedActivity();
        assertEquals(Gallery46957_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("index_position", -1));
    }

    @Test
    public void longPressGivesTheContextMenu() {
        // The title comes first; the other two strings are the entries.
        assertEquals(Arrays.asList("Photo", "Set as wallpaper", "Share"), Screens.entries(Screens.longPress(recycler.getChildAt(1))));
    }

    @Test
    public void destroyedScreenHoldsNoAdapter() {
        // The activity is driven to destroy, after which the recycler must no longer hold an
        // adapter.
        controller.pause().stop().destroy();
        assertNull(recycler.getAdapter());
    }
}
