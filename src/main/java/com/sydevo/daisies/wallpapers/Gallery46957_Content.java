/*
 * Shows one gallery's bundled asset images in a swipeable full-screen pager. From there the user
 * can toggle captions, share the current image or set it as wallpaper. Entries of a string array
 * become asset paths under a single gallery folder. The pager adapter builds one
 * PhotoViewerFragment per position and keeps weak references, so caption changes reach pages that
 * already exist. Setting a wallpaper first checks storage write permission, then copies the asset
 * to the public Pictures folder, registers it with the media store and offers it to a system
 * chooser. WallpaperManager is the fallback when no chooser target exists. Caption visibility is
 * the only state saved across recreation.
 */
package com.sydevo.daisies.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sydevo.daisies.wallpapers.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery46957_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
    public static final String CAPTION_STATE = "CaptionState";

	/**
	 * Shared by every instance of this activity, because the checker is static.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * When true, onCreate opens the pager at the index passed in the launching intent's
     * INDEX_POSITION extra.
     */
    private boolean useIntentIndex = true;
    
    /**
     * Read once per instance from WallpaperSupport. It gates the wallpaper context menu entry, the
     * options menu item and applyWallpaper itself.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsAvailable = false;

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy. Those two
     * calls must stay paired.
     */
    private final BroadcastReceiver wallpaperSetReceiver = new WallpaperSetReceiver();

    public static final String INDEX_POSITION = "index_position";

    int selectedIndex = -1;

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    /**
     * Set to true just before a direct WallpaperManager.setStream call, and back to false on
     * IOException or once the receiver has shown its success toast. Wallpaper changes made
     * elsewhere therefore produce no toast.
     */
    private boolean wallpaperSetPending = false;

    /**
     * Starts as captionsAvailable (false). onCreate and onRestoreInstanceState overwrite it from
     * saved state, defaulting to true there.
     */
    private boolean captionsVisible = this.captionsAvailable;
    private ImageCache imageCache = null;

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Maps a pager position to its asset path. It returns "" when the index is outside the array
     * or the entry is empty; for example, index 3 with a two-entry array gives "". Callers test
     * for that "" before opening the asset.
     */
    private String getPhotoPath(int index)
    {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery46957_photo_files);
        String imagePath = "";

        if(index >= 0 && index < photoFiles.length)
        {

            if(!"".equals(photoFiles[index]))
            {
                imagePath = "Gallery46957/gallery_390356_377824_46957/" + photoFiles[index];
            }
        }

        return imagePath;
    }

    /**
     * The wallpaper is applied in one of two ways. On Gingerbread and later, or when
     * WallpaperCompat prefers a chooser, the asset is copied to public storage and offered through
     * ACTION_ATTACH_DATA. On older devices the asset stream goes straight to WallpaperManager.
     */
    private void applyWallpaper(int index)
    {
        if(this.wallpaperEnabled)
        {
            Uri wallpaperUri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.prefersChooser())
            {
                if(this.wallpaperEnabled)
                {
                    String imagePath = getPhotoPath(index);

                    if(imagePath != "")
                    {
                        // The copy must exist on disk before the media store lookup below, because
                        // the lookup matches on its absolute path.
                        wallpaperUri = copyPhotoToGallery(index, this.wallpaperEnabled);

                        File savedFile = new File(wallpaperUri.getPath());
                        String savedFilePath = savedFile.getAbsolutePath();


                        ContentResolver cr = this.getContentResolver();
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[] { savedFilePath }, null);

                        if (cursor != null && cursor.moveToFirst())
                        {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else if (savedFile.exists())
                        {
                            // File isn't in the media store, but exists on the file system. Add it to the media store.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, savedFilePath);
                            // Inserting only the DATA path creates a new media store row and
                            // returns its content Uri.
                            wallpaperUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }else
                        {
                            wallpaperUri = null;
                        }
                        if (cursor != null)
                        {
                            cursor.close();
                        }

                        if (wallpaperUri != null)
                        {


                            Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");
                            // Read and write grants let the receiving wallpaper or crop app open
                            // the content Uri.
                            wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            try
                            {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException anfEx)
                            {

                                // Reached only when no activity handles the chooser. Restricted
                                // devices are delegated to WallpaperCompat; other devices set the
                                // wallpaper directly from the asset.
                                if(WallpaperCompat.isRestrictedDevice())
                                {
                                    WallpaperCompat.handleRestrictedDevice(this);
                                }else
                                {
                                    try
                                    {
                                        if (imagePath != "")
                                        {
                                            try
                                            {
                                                // Set before setStream so the WALLPAPER_CHANGED
                                                // broadcast that follows is reported as this
                                                // activity's success.
                                                this.wallpaperSetPending = true;

                                                InputStream ims = getResources().getAssets().open(imagePath);

                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                try
                                                {
                                                    wallpaperManager.setStream(ims);
                                                } finally
                                                {
                                                    // The asset stream is closed even if setStream
                                                    // throws.
                                                    ims.close();
                                                }

                                                getActivityTitleForAnalytics();
                                            } catch (IOException e)
                                            {
                                                this.wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e)
                                    {

                                    }
                                }
                            }
                        }

                    }
                }
            }else
            {
                try
                {

                    String imagePath = getPhotoPath(index);

                    if (imagePath != "")
                    {

                        this.wallpaperSetPending = true;

                        InputStream ims = getResources().getAssets().open(imagePath);

                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try
                        {
                            wallpaperManager.setStream(ims);
                        } finally
                        {
                            ims.close();
                        }

                        getActivityTitleForAnalytics();
                    }
                } catch (IOException e)
                {
                    this.wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }




        }
    }

    private static String uniqueFileUri(String directoryPath, String fileName, String extension)
    {
        String candidateName = fileName + extension;

        File saveFile = new File(directoryPath, candidateName);

        int index = 0;

        while (saveFile.exists())
        {
            index++;

            candidateName = fileName + index + extension;

            saveFile = new File(directoryPath, candidateName);
        }

        return "file://" + directoryPath + File.separator + candidateName;
    }

    /**
     * Copies the asset into Pictures/DaisyBG on external storage. For wallpapers the base name is
     * always "wallpaper", keeping the asset's extension. The target Uri is returned even when the
     * copy throws; the partial copy is then deleted and the failure toast shown.
     */
    private Uri copyPhotoToGallery(int index, boolean wallpaper) {
        String imagePath = getPhotoPath(index);
        File saveFile = null;
        Uri fileUri = null;

        if(imagePath != "")
        {
            Uri parsedPath = Uri.parse(imagePath);

            if (parsedPath != null)
            {
                String fileName = parsedPath.getLastPathSegment();
                // Takes everything from the last dot, so "daisy_01.png" gives ".png".
                String extension = fileName.substring(fileName.lastIndexOf("."));

                String folderPath = null;

                if(wallpaper)
                {

                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else
                    {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                }else
                {
                    // Outside wallpaper mode the asset's own file name is kept, and only an empty
                    // name falls back to image.jpg.
                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File saveFolder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    // On Froyo and later the system public Pictures directory is used; older
                    // versions build the equivalent path under the external storage root by hand.
                    saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "DaisyBG");
                } else
                {

                    saveFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "DaisyBG");
                }

                if (!saveFolder.exists())
                {
                    // The return value of mkdirs is not checked, so a failure here shows up later
                    // as an IOException in copyStream.
                    saveFolder.mkdirs();
                }

                folderPath = saveFolder.getAbsolutePath();

                if (folderPath != null)
                {
                    // The unique name is resolved here, so repeated wallpaper saves produce
                    // wallpaper.jpg, wallpaper1.jpg and so on rather than overwriting.
                    fileUri = Uri.parse(uniqueFileUri(folderPath, fileName, extension));

                    if (fileUri != null)
                    {
                        saveFile = new File(fileUri.getPath());
                    }
                }

                if (saveFile != null)
                {
                    try
                    {
                        copyStream(this.getResources().getAssets().openFd(imagePath), saveFile);

                        // Asks the media scanner to index the new file so it appears in gallery
                        // apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        // The partial copy is removed, so applyWallpaper finds no file to offer.
                        saveFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        return fileUri;
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND intent, or null when sharing is off or the index
     * has no image. The image is exposed through the app's FileAssetProvider authority followed by
     * the asset path, so no copy to storage is needed.
     */
    private Intent createShareIntent(int index)
    {
        Intent shareIntent = null;

        if (this.shareEnabled)
        {
            shareIntent = new Intent(Intent.ACTION_SEND);
            // The type is always image/jpeg, whatever the asset's actual extension.
            shareIntent.setType("image/jpeg");

            String imagePath = getPhotoPath(index);

            if (imagePath != "")
            {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.sydevo.daisies.wallpapers.provider.FileAssetProvider/" + imagePath));
            } else
            {
                shareIntent = null;
            }

        }

        Intent chooserIntent = null;
        if (shareIntent != null)
        {

            chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return chooserIntent;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery46957_activity_title);
    }

    /**
     * Forces the pinned variant of each detail style: UnpinnedWithBackgroundImage becomes
     * PinnedWithBackgroundImage and UnpinnedNoImage becomes PinnedNoImage. Any other style passes
     * through unchanged.
     */
    @Override
    protected int getDetailOverridesResId()
    {
        int detailSettings = super.getDetailOverridesResId();

        if (detailSettings == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
        {
            detailSettings = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailSettings == R.style.DetailOverrides_UnpinnedNoImage)
        {
            detailSettings = R.style.DetailOverrides_PinnedNoImage;
        }

        return detailSettings;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Holds 2 once ensureStoragePermission runs; onRequestPermissionsResult matches that same
     * value in its case 2.
     */
    private int storagePermissionRequestCode;
    /**
     * Runs applyWallpaper on the current page at once if write access is already granted.
     * Otherwise it requests the permission, showing a rationale dialog first when the system says
     * one is due, and the wallpaper is applied later from onRequestPermissionsResult.
     */
    private  void ensureStoragePermission()
    {
        this.storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Gallery46957_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery46957_Content.this.storagePermissionRequestCode);

                                return;

                            // Cancel closes the dialog without requesting the permission, so no
                            // wallpaper is applied.
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .create()
                        .show();
            } else
            {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.storagePermissionRequestCode);
            }
        } else
        {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
            {

                // An empty grantResults array means the request was cancelled, so it is treated
                // like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {

                    // The page is read again here, so the wallpaper applied is the page showing
                    // when the permission was granted.
                    applyWallpaper(pager.getCurrentItem());
                }

                return;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Group ids follow onCreateContextMenu: 1 is wallpaper and 3 is share. Any other group goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int currentItem = pager.getCurrentItem();

        if (currentItem != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (this.wallpaperEnabled)
                    {
                        ensureStoragePermission();
                    }

                    break;
                }
                case 2:
                {

                    break;
                }
                case 3:
                {
                    if (this.shareEnabled)
                    {
                        Intent shareIntent = createShareIntent(currentItem);

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }

                    }

                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for that position, or creates
     * one. The bounds check lets callers pass position + 1 on the last page safely.
     */
    private void updateFragmentAt(int position, boolean captionsAreVisible, boolean animate)
    {

        if(position >= 0 && position < pagerAdapter.getCount())
        {
            PhotoViewerFragment pvf = (PhotoViewerFragment) pagerAdapter.instantiateItem(this.pager, position);

            if(pvf != null)
            {
                pvf.setCaptionsVisible(captionsAreVisible, animate);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a swipe both the outgoing page and the next one are on screen, so both get the
        // current caption state without animation.
        updateFragmentAt(position, captionsVisible, false);
        updateFragmentAt(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position)
    {

        // Resets the pager's currentPageState field whenever a new page becomes current.
        pager.currentPageState = null;

        updateFragmentAt(position, captionsVisible, false);
    }

    private final class WallpaperSetReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (wallpaperSetPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Fragments are created on demand from three parallel string arrays (files, titles and
     * captions) that share one index. Weak references keyed by position let caption toggles reach
     * pages already built without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer,WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);

        }

        public int getCount()
        {

            // The resource array is read on every call, so the page count always equals the number
            // of photo file entries.
            return getResources().getStringArray(R.array.Gallery46957_photo_files).length;
        }

        public Fragment getItem(int position)
        {
            Fragment fragmentItem = null;

            Resources r = getResources();
            if(r != null)
            {
                String[] photoFiles = r.getStringArray(R.array.Gallery46957_photo_files);
                String[] photoTitles = r.getStringArray(R.array.Gallery46957_photo_titles);
                String[] photoCaptions = r.getStringArray(R.array.Gallery46957_photo_captions);

                if(photoFiles != null && photoTitles != null && photoCaptions != null)
                {
                    // The titles and captions arrays must be at least as long as the files array,
                    // or indexing by position throws here.
                    fragmentItem = PhotoViewerFragment.newInstance("Gallery46957/gallery_390356_377824_46957/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
                }
            }

            return fragmentItem;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object fragObject = super.instantiateItem(container, position);

            if (fragObject != null)
            {
                PhotoViewerFragment f = (PhotoViewerFragment) fragObject;

                WeakReference<Fragment> ref = fragmentRefs.get(position);

                if (ref != null)
                {
                    // Clears any earlier reference for this position before replacing it, so a
                    // stale fragment is not reached through the map.
                    ref.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }

            return fragObject;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> oldFragment = fragmentRefs.get(position);
            if (oldFragment != null)
            {
                // Only the reference is cleared; the key stays in the map, so later lookups get a
                // reference whose get() returns null.
                oldFragment.clear();
            }
        }

    }

    /**
     * Copies the asset in 8 KB chunks through buffered streams. Any IOException is logged and
     * rethrown so copyPhotoToGallery can delete the partial file.
     */
    private static void copyStream(AssetFileDescriptor afd, File toFile) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {

            byte[] buf = new byte[8192];

            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(toFile));

            int bytesRead;
            while ((bytesRead = in.read(buf)) != -1)
            {
                out.write(buf, 0, bytesRead);
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        } finally
        {
            try
            {
                if (in != null)
                {
                    // The input is closed first; if that throws, the output is not closed.
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (this.wallpaperEnabled)
        {
            final int WALLPAPER_GROUP_ID = 1;
            // Group id 1 is the value onContextItemSelected matches to start the wallpaper flow.
            menu.add(WALLPAPER_GROUP_ID, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled)
        {
            final int SHARE_GROUP_ID = 3;
            menu.add(SHARE_GROUP_ID, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null)
        {
            if(!this.captionsAvailable)
            {
                // The captions item is removed while captionsAvailable is false, so the captions
                // toggle is unreachable from this menu.
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled)
            {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled)
        {
            // Share is added here rather than in the inflated menu, with its action shown
            // permanently on the toolbar.
            MenuItem share = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.captions:

                // The current page animates the change; every other page that is still referenced
                // switches instantly in the loop below, which skips the current index so its
                // animation is not overridden.
                captionsVisible = !captionsVisible;

                int currentItem = this.pager.getCurrentItem();

                updateFragmentAt(currentItem, captionsVisible, true);

                for (int i=0;i<pagerAdapter.getCount();i++)
                {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);

                    if (ref != null)
                    {
                        fragment = ref.get();
                    }

                    // A cleared or missing reference leaves f null, and that page is skipped.
                    // Pages created later receive captionsVisible through getItem.
                    PhotoViewerFragment f = (PhotoViewerFragment) fragment;

                    if (i != currentItem && f != null)
                    {
                        f.setCaptionsVisible(captionsVisible, false);
                    }
                }

                return true;

            case R.id.set_as_wallpaper:
            {
                ensureStoragePermission();
                return true;
            }

            case R.id.share:
            {
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                return true;
            }

            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(wallpaperSetReceiver);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery46957_activity_title);

        // A recreated activity restores the saved flag, defaulting to true. A fresh launch uses
        // captionsAvailable.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(CAPTION_STATE, true) : captionsAvailable;
        imageCache = ImageCache.getInstance(this);


        IntentFilter wallpaperSet = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperSetReceiver, wallpaperSet);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);

        int pageMarginInDp = 16;
        // Converts 16 dp to pixels for the current density; for example, at density 2.0 it gives
        // 32 px between pages.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageMarginInDp, getResources().getDisplayMetrics());
        this.pager.setPageMargin(margin);

        this.pager.setAdapter(pagerAdapter);
        this.pager.setOnPageChangeListener(this);

        if (this.useIntentIndex)
        {
            Bundle extras = getIntent().getExtras();

            int index = -1;

            if (extras != null)
            {
                // -1 doubles as "no index supplied", in which case the pager stays on its first
                // page.
                index = extras.getInt(INDEX_POSITION, -1);
            }

            if (index != -1)
            {
                // false jumps straight to the page without a scroll animation.
                this.pager.setCurrentItem(index, false);
            }
        }

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adContainer, AdPlacement.CONTENT);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // This is set before super restores the fragments, so pages restored there can read
            // the saved caption state.
            this.captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE, true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (outState != null)
        {
            // Saved under CAPTION_STATE, the key that onCreate and onRestoreInstanceState read
            // back.
            outState.putBoolean(CAPTION_STATE, this.captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container that onCreate uses.
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, adContainer, AdPlacement.CONTENT);
    }
}
