/*
 * Helpers the tests share: waiting for background image loads, resetting Glide between tests,
 * reading assets, comparing a shown photo with its asset, and opening and reading a context menu.
 * Robolectric runs the main looper only when told to, so each wait idles it again and again while
 * Glide's threads finish.
 */
package com.sydevo.daisies.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests do on the screens as a user or the system would. */
final class Screens {

    private Screens() {
    }

    /** Idles the main looper until work that Glide finishes on its own threads has landed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A ten-second limit; the loop ends early once done holds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Delivers whatever Glide has posted to the main thread so far, then sleeps briefly so
            // its threads can work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more, so a timeout fails the test instead of passing quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Starts Glide afresh. Robolectric drops the main looper's messages between tests, so a load
     * that a test left running would never be delivered, and later loads of that photo would wait
     * on it for ever. The application's RequestManager holds the Glide it was made with, so it goes
     * too.
     */
    static void forgetGlide() throws ReflectiveOperationException {
        // tearDown is private and static, so it is made accessible and invoked with no target.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field applicationManager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        applicationManager.setAccessible(true);
        // Clearing the retriever's field makes the next request build a new manager on the new
        // Glide.
        applicationManager.set(RequestManagerRetriever.get(), null);
    }

    /**
     * Relative to the assets root; file names are appended to it.
     */
    static final String PHOTOS = "Gallery46957/gallery_390356_377824_46957/";

    /** The bytes of a gallery photo as the package holds them. */
    static byte[] asset(String file) throws IOException {
        // open throws IOException when no asset has that name.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(PHOTOS + file)) {
            return in.readAllBytes();
        }
    }

    /** Waits until the view shows a photo, and checks that it is the asset's. */
    static Bitmap assertShows(String assetFile, ImageView view) throws Exception {
        waitFor(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        try (InputStream in = view.getContext().getAssets().open(PHOTOS + assetFile)) {
            // Only the pixel at (5, 5) is compared, so both images must be at least 6 px wide and
            // high; a match there counts as the same photo.
            assertEquals(BitmapFactory.decodeStream(in).getPixel(5, 5), shown.getPixel(5, 5));
        }
        // Returned so callers can also check its config and size.
        return shown;
    }

    /** Long-presses the view and returns the context menu that opens. */
    static AlertDialog longPress(View view) {
        // performLongClick must report the press as handled.
        assertTrue(view.performLongClick());
        // The context menu appears as a dialog, and the latest dialog Robolectric saw is taken.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The context menu's title, then its entries. */
    static List<String> entries(AlertDialog menu) {
        List<String> entries = new ArrayList<>();
        // The title goes first in the list.
        entries.add(shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItem(i).toString());
        }
        return entries;
    }
}
