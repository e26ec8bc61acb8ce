/*
 * Checks that sharing a photo hands out a content Uri under the app's asset provider, and that a
 * receiving app can read the photo through it. shared unwraps the chooser and the send intent that
 * the activity started. shareFromContextMenu picks Share from the long-press menu, and read drains
 * a descriptor. It runs with the default device config, unlike the other screen tests.
 */
package com.sydevo.daisies.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Shared Uris are this prefix followed by the photo's asset path.
     */
    private static final String PROVIDER = "content://com.sydevo.daisies.wallpapers.provider.FileAssetProvider/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** The Uri that the share chooser that the activity started sends. */
    private static Uri shared(Activity activity) {
        // Robolectric records the started intent instead of showing a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static void shareFromContextMenu(View view) {
        // Item 0 is Set as wallpaper and item 1 is Share; the title is not a list item.
        shadowOf(Screens.longPress(view)).clickOnItem(1);
    }

    private static byte[] read(AssetFileDescriptor descriptor) throws Exception {
        try (InputStream in = descriptor.createInputStream()) {
            return in.readAllBytes();
        }
    }

    @After
    public void forgetGlide() throws ReflectiveOperationException {
        Screens.forgetGlide();
    }

    @Test
    public void eachShareEntrySendsThePhotosProviderUri() {
        Gallery46957 index = Robolectric.buildActivity(Gallery46957.class).setup().get();
        // Child 3 is the fourth cell, which holds photo_04.jpg.
        shareFromContextMenu(((RecyclerView) index.findViewById(R.id.recycler)).getChildAt(3));
        assertEquals(Uri.parse(PROVIDER + Screens.PHOTOS + "photo_04.jpg"), shared(index));

        Gallery46957_Content viewer = PhotoViewerTest.start(1).get();
        // Page 1 of the viewer holds photo_02.jpg.
        shareFromContextMenu(PhotoViewerTest.page(viewer, 1).findViewById(R.id.photo));
        assertEquals(Uri.parse(PROVIDER + Screens.PHOTOS + "photo_02.jpg"), shared(viewer));
        // Share in the options menu also sends the current page's photo.
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.share));
        assertEquals(Uri.parse(PROVIDER + Screens.PHOTOS + "photo_02.jpg"), shared(viewer));
    }

    @Test
    public void theReceivingAppReadsThePhotosBytesNameSizeAndType() throws Exception {
        Uri uri = Uri.parse(PROVIDER + Screens.PHOTOS + "photo_01.jpg");
        byte[] photo = Screens.asset("photo_01.jpg");
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            assertArrayEquals(photo, read(descriptor));
        }
        try (AssetFileDescriptor descriptor = resolver.openTypedAssetFileDescriptor(uri, "image/*", null)) {
            assertArrayEquals(photo, read(descriptor));
        }
        // A query with a null projection returns the name, the byte length and the MIME type.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_01.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
    }

    @Test
    public void aPathWithNoAssetIsNotFoundAndHasNoSize() {
        Uri uri = Uri.parse(PROVIDER + Screens.PHOTOS + "missing.jpg");
        try {
            // fail() sits inside the try, and its AssertionError is not a FileNotFoundException,
            // so the test fails if no exception is thrown.
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message is the app's unable_to_open_file string, formatted with the Uri.
            assertEquals(app.getString(R.string.unable_to_open_file, uri), e.getMessage());
        }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // Without an asset, the cursor has no SIZE column at all; -1 is the not-found index.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        }
    }
}
