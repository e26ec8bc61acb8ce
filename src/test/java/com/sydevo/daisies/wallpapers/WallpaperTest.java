/*
 * Tests the set-as-wallpaper path under Robolectric, starting from the index's cell menu or the
 * viewer's options menu. The path first asks for the storage permission with request code 2,
 * showing the rationale first where one is due. Once granted, it copies the photo to
 * Pictures/DaisyBG, finds or inserts its MediaStore row and offers that row through an
 * ACTION_ATTACH_DATA chooser. When checkActivities(true) leaves the chooser without a taker, the
 * tests check the direct WallpaperManager path and its toasts instead. MediaRows records every
 * inserted path, so tests can preload rows or inspect them, and Glide state is cleared after each
 * test.
 */
package com.sydevo.daisies.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * The only permission these tests grant or expect to see requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The device's MediaStore as far as the app uses it: rows found by their file path and new rows
     * inserted with it. It replaces Robolectric's own media provider, which refuses the _data column
     * on insert.
     */
    public static class MediaRows extends ContentProvider {
        /**
         * Row ids are list index plus one, so the first inserted path gets id 1; tests add paths
         * directly to pretend a row already exists.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores uri, selection and projection and treats selectionArgs[0] as the file path;
            // a query without selection arguments throws here. With paths ["/a"], "/a" gives
            // indexOf 0 and id 1, while an unknown path gives -1 + 1 = 0 and an empty cursor.
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
            int id = paths.indexOf(selectionArgs[0]) + 1;
            if (id > 0) {
                rows.addRow(new Object[] {id});
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new id is the list size after adding, which keeps it equal to the query's index
            // plus one; a repeated path still resolves to its first id in query.
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Rows are never removed or changed, so ids stay stable for the whole test.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Registers the provider under the MediaStore authority, so the app's resolver calls for that
     * authority land here; each test gets a fresh instance and so an empty list.
     */
    private final MediaRows media = Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);

    private static Gallery46957 index() {
        // setup() takes the activity through create, start and resume, so the recycler has
        // laid-out children before a cell is pressed.
        return Robolectric.buildActivity(Gallery46957.class).setup().get();
    }

    /** Picks Set as wallpaper from the context menu of the index's cell at position. */
    private static void setFromIndex(Gallery46957 index, int position) {
        RecyclerView recycler = index.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, so position matches the adapter position only while
        // the list is unscrolled.
        AlertDialog menu = Screens.longPress(recycler.getChildAt(position));
        shadowOf(menu).clickOnItem(0);
    }

    private static File copy(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DaisyBG/" + name);
    }

    /** The data Uri of the ACTION_ATTACH_DATA chooser that the activity started. */
    private static Uri offered(Activity activity) {
        // getNextStartedActivity consumes the started intent, so two calls read two successive
        // starts.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        return attach.getData();
    }

    @After
    public void forgetGlide() throws ReflectiveOperationException {
        // Clears Glide after each test so loaded images don't carry over into the next test.
        Screens.forgetGlide();
    }

    @Test
    public void withoutThePermissionTheRequestGoesOutWithCode2() {
        Gallery46957 index = index();
        setFromIndex(index, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(index).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
    }

    private static void answerRationale(Gallery46957_Content viewer, int button) {
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // The rationale is a support-library dialog, hence the cast; it must be the latest dialog
        // shown.
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(viewer.getString(R.string.file_save_permission_request), rationale.<TextView>findViewById(android.R.id.message).getText().toString());
        rationale.getButton(button).performClick();
        // Runs the click handling the button queued on the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterADenialTheRationaleComesFirst() {
        Gallery46957_Content viewer = PhotoViewerTest.start(0).get();
        // Reports that a rationale is due, as after an earlier denial, so the viewer asks before
        // requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        answerRationale(viewer, DialogInterface.BUTTON_NEGATIVE);
        // Declining the rationale must not start a permission request.
        assertNull(shadowOf(viewer).getLastRequestedPermission());

        answerRationale(viewer, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
    }

    @Test
    public void onTheGrantTheIndexCopiesThePhotoAndOffersItsNewMediaRow() throws Exception {
        Gallery46957 index = index();
        setFromIndex(index, 1);
        shadowOf(app).grantPermissions(STORAGE);
        // Robolectric doesn't deliver the result itself, so the test grants first and then calls
        // the callback with request code 2.
        index.onRequestPermissionsResult(2, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // Position 1 holds photo_02.jpg, so cells count from 0 and photo files from 1.
        assertArrayEquals(Screens.asset("photo_02.jpg"), Files.readAllBytes(copy("wallpaper.jpg").toPath()));
        assertEquals(Arrays.asList(copy("wallpaper.jpg").getAbsolutePath()), media.paths);
        // With no earlier rows, the single insert gets id 1.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), offered(index));
    }

    @Test
    public void withThePermissionTheViewerReusesAKnownRowAndNumbersASecondCopy() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Preloads the copy's path as row 1, so the first click should find it rather than insert.
        media.paths.add(copy("wallpaper.jpg").getAbsolutePath());
        Gallery46957_Content viewer = PhotoViewerTest.start(2).get();
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), offered(viewer));
        // Still one path: the known row was reused and nothing was inserted.
        assertEquals(1, media.paths.size());

        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // The second click writes a numbered copy, inserted as row 2.
        assertArrayEquals(Screens.asset("photo_03.jpg"), Files.readAllBytes(copy("wallpaper1.jpg").toPath()));
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), offered(viewer));
    }

    @Test
    public void withNoChooserTakerARestrictedDeviceIsToldSo() {
        shadowOf(app).grantPermissions(STORAGE);
        // With activity checking on, starting an activity that nothing resolves throws, which
        // sends the app to the direct wallpaper path.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getSystemService(UserManager.class)).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_SET_WALLPAPER, true);
        setFromIndex(index(), 0);
        assertEquals(app.getString(R.string.wallpaper_restricted), ShadowToast.getTextOfLatestToast());
        // No system wallpaper bitmap means the restriction stopped the set.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void withNoChooserTakerThePhotoGoesStraightToTheWallpaperAndTheChangeIsToldOnce() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).checkActivities(true);
        Gallery46957_Content viewer = PhotoViewerTest.start(1).get();
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        ImageView photo = PhotoViewerTest.page(viewer, 1).findViewById(R.id.photo);
        // Compares one pixel of the photo shown on page 1 with the same pixel of the wallpaper.
        assertEquals(Screens.assertShows("photo_02.jpg", photo).getPixel(5, 5), wallpaper.getPixel(5, 5));
        // No toast appears until the wallpaper-changed broadcast arrives.
        assertEquals(0, ShadowToast.shownToastCount());

        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The second broadcast adds no toast, so success is told only once.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** A wallpaper service that can't read the photo it is handed. */
    @Implements(WallpaperManager.class)
    public static class UnreadingWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        @Override
        protected int setStream(InputStream stream, Rect visibleCropHint, boolean allowBackup, int which) {
            // fail's type parameter is bound to RuntimeException here, so no throws clause is
            // needed, and the checked IOException reaches the caller unchanged; the int return
            // only lets the call stand as the returned value.
            return UnreadingWallpaperManager.<RuntimeException>fail(new IOException("unreadable"));
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> int fail(Throwable t) throws T {
            // The cast is erased at runtime, so the throwable is thrown as it is, without a check.
            throw (T) t;
        }
    }

    @Test
    @Config(shadows = UnreadingWallpaperManager.class)
    public void aPhotoThatCantBeReadGivesTheFailureToast() {
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).checkActivities(true);
        setFromIndex(index(), 0);
        assertEquals(app.getString(R.string.failed_to_set_wallpaper), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // A later wallpaper-changed broadcast adds no success toast after the failure.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void withWallpapersDisabledNoEntryIsOffered() {
        shadowOf(WallpaperManager.getInstance(app)).setIsWallpaperSupported(false);
        Gallery46957_Content viewer = PhotoViewerTest.start(0).get();
        // With wallpapers unsupported, the options menu has no set-as-wallpaper item, and the
        // long-press menu lists only Photo and Share.
        assertNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.set_as_wallpaper));
        ImageView photo = PhotoViewerTest.page(viewer, 0).findViewById(R.id.photo);
        assertEquals(Arrays.asList("Photo", "Share"), Screens.entries(Screens.longPress(photo)));
    }
}
