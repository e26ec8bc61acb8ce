/*
 * Shows the gallery's bundled photos as a grid of square thumbnails and lets the user open one,
 * set it as wallpaper or share it. onCreate sizes the thumbnails from the display, builds a
 * PhotoAdapter over the thumbnail list and registers a wallpaper-change receiver, which onDestroy
 * unregisters. A tap reaches onPhotoSelected through PhotoSelectListener and opens the viewer. A
 * long press builds a context menu whose group id picks the action and whose item id carries the
 * adapter position. Setting a wallpaper first checks the storage write permission, then either
 * streams the asset to WallpaperManager or copies it to the Pictures folder and offers it to other
 * apps; the wallpaperSetPending flag ties a direct set to the success toast.
 */
package com.sydevo.daisies.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo index activity.  It shows the gallery photos as thumbnails and allows a photo to be
 * opened, set as the wallpaper or shared.
 */
public class Gallery46957 extends AndromoActivity implements PhotoSelectListener {

    /**
     * Static so the nested holder can read them when it decides which context-menu entries to
     * offer; the wallpaper flag is fixed from WallpaperSupport when the class loads.
     */
    private static boolean shareEnabled = true;
    private static boolean wallpaperEnabled = !WallpaperSupport.isWallpaperDisabled();

    // Toggle layout between detailed list & thumbnail grid:
    //   LIST_MODE = 0, GRID_MODE = 1
    private final static int LIST_MODE = 0;

    private final static int GRID_MODE = 1;
    // Switch between list & grid modes here:
    private int layoutMode = GRID_MODE;
    /**
     * -1 means not loaded yet; onCreate then fills it from IndexSettings.
     */
    int initialIndex = -1;

    /**
     * Raised just before a direct WallpaperManager write and lowered by the receiver or on
     * failure, so only sets started here produce the success toast.
     */
    private boolean wallpaperSetPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * One checker shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Both are computed in onCreate from the display size before the adapter is built.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * Only code 2, the wallpaper request, is handled in onRequestPermissionsResult.
     */
    int permissionRequestCode;  // used to request wallpaper or download permissions
    /**
     * onRequestPermissionsResult reads this position back once the user grants the permission.
     */
    private int selectedPosition;  // used to set selected primary position when requesting permissions
    private int pendingIndex = -1;
    /**
     * Created in onCreate, and only when the layout contains the recycler view.
     */
    PhotoAdapter adapter;

    /** Copies the selected photo from the assets to external storage and returns the file URI
      * of the copy.
    */
    private Uri getPhotoUri(int which,boolean forWallpaper) {
        // First get the asset path
        String uriStr = this.getPhotoPath(which);
        // getPhotoPath returns the literal "" for a photo with no entry, so this check skips such
        // photos and the method returns null.
        if (uriStr != "") {
            // Next convert it to a URI and get the last path segment
            Uri uri = Uri.parse(uriStr);
            if (uri != null) {
                String lastSegment = uri.getLastPathSegment();
                // The extension keeps its dot, so a.jpg gives .jpg.
                String extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                String fileName;
                // Wallpaper copies share the base name wallpaper plus the photo's extension;
                // uniqueFileUri then numbers taken names, giving wallpaper.jpg, then
                // wallpaper1.jpg, and so on.
                if (forWallpaper) {
                    // If we're picking a wallpaper, always use the same file name
                    if (lastSegment != null && !"".equals(lastSegment)) {
                        extension = lastSegment.substring(lastSegment.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if (lastSegment != null && !"".equals(lastSegment)) {
                        fileName = lastSegment;
                    } else {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
                // Create the storage directory if needed
                File fileStoragePath;
                // Froyo and later ask the platform for the public Pictures directory; older
                // versions build the same Pictures/DaisyBG path by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    fileStoragePath = new File(pictureDirectory, File.separator + "DaisyBG");
                } else {
                    fileStoragePath = new File(Environment
                            .getExternalStorageDirectory()
                            + File.separator
                            + "Pictures"
                            + File.separator
                            + "DaisyBG");
                }
                // The folder is created on first use; if the copy can't write into it, the
                // IOException is handled in the catch below.
                if (! fileStoragePath.exists()) {
                    fileStoragePath.mkdirs();
                }
                // Get the storage path
                String path = fileStoragePath.getAbsolutePath();
                // if we have a path
                if (path != null) {
                    path = uniqueFileUri(path, fileName, extension);
                }
                if (path != null) {
                    // Create this URI
                    uri = Uri.parse(path);
                    File outputFile = null;
                    // Verify it is non-null
                    if (uri != null) {
                        outputFile = new File(uri.getPath());
                    }
                    if (outputFile != null) {
                        try {
                            // The asset is copied into the new file, and the broadcast then asks
                            // the media scanner to index the copy so that MediaStore can find it.
                            AssetFileDescriptor fd = this.getResources().getAssets().openFd(uriStr);
                            copyAssetToFile(fd, outputFile);
                            Intent intent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                            this.sendBroadcast(intent);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy is removed and reported. The target URI is still
                            // returned; setAsWallpaper inserts a MediaStore row only if the file exists.
                            outputFile.delete();
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return uri;
                        }
                    }
                    return uri;
                }
            }
        }
        return null;
    }

    /**
     * Builds a file URI in the given directory for a name that is not taken yet,
     * appending a number to the file name if needed.
     */
    private static String uniqueFileUri(String path, String fileName, String fileType) {
        String fullFileName = fileName + fileType;
        File outputFile = new File(path, fullFileName);

        int fileDupCount = 0;
        while (outputFile.exists()) {
            // Increment the count
            fileDupCount++;
            // Update the file name
            fullFileName = fileName + fileDupCount + fileType;
            // Update the absolute file path reference
            outputFile = new File(path, fullFileName);
        }

        return "file://" + path + File.separator + fullFileName;
    }

    /**
     * Copies the contents of an asset file descriptor to the specified file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd,
                                        File outputFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            final int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            is = new BufferedInputStream(assetFd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(outputFile));
            int bytesRead;
            while (-1 != (bytesRead = is.read(buffer))) {
                os.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so that getPhotoUri deletes the partial file and shows the
            // failure toast.
            throw e;
        } finally {
            try {
                if (is != null) is.close();
                // Closing the buffered output flushes its last bytes into the file.
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Binds the thumbnail file list from resources to grid cells, loads each image through
     * ImageCache and passes taps and long presses back to the activity through
     * PhotoSelectListener.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Using a holder permits us to enable basic recycling, which
         * is very important for Recycler View's to run smoothly.
         */
        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            private PhotoSelectListener listener;
            ImageView thumbnail = null;

            /**
             * The holder registers itself as click listener, and as context-menu builder only when
             * at least one menu action is enabled, so no empty menu can appear. Every thumbnail is
             * forced to a square of thumbnailSize pixels.
             */
            public ThumbnailViewHolder(View itemView, int thumbnailSize, PhotoSelectListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                // Need to update layout params to the thumbnail size
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The adapter position is passed on as it is, including
                    // RecyclerView.NO_POSITION while the holder has no position.
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item id, which onContextItemSelected reads back.
                // Group 1 means wallpaper and group 3 means share.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /** Thumbnail image cache used to load photos */
        private ImageCache imageCache = null;

        /** The string array resource listing the thumbnail files */
        int photoIndexArrayId = R.array.Gallery46957_photo_index_files;

        /** The list of all path files for displaying photos */
        String[] photoFiles;

        private final LayoutInflater inflater;

        Resources resources;

        /** The thumbnail size */
        private int thumbnailSize;

        private PhotoSelectListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, PhotoSelectListener listener) {

            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            // Read once; positions run from 0 to length-1. The activity's getPhotoPath reads a
            // different array, Gallery46957_photo_files, at the same position, so both arrays must
            // list the photos in the same order.
            this.photoFiles = this.resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ThumbnailViewHolder h = (ThumbnailViewHolder) holder;

            if (h != null && h.thumbnail != null)
            {
                // Thumbnails are looked up under the same asset folder that getPhotoPath uses for
                // full-size photos.
                String path = "Gallery46957/gallery_390356_377824_46957/" + photoFiles[position];
                ImageCallback callback = new ImageCallback(h.thumbnail, path);
                // The path is stored as the view's tag before loading starts, and it is cleared
                // below when the cache returns a drawable at once.
                h.thumbnail.setTag(path);

                // Try to load the image (and set it)
                BitmapDrawable b = this.imageCache.getDrawable(path, callback);
                // A non-null drawable is shown right away and the pending tag is cleared.
                if (b != null) {
                    h.thumbnail.setImageDrawable(b);
                    h.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            View v = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(v, this.thumbnailSize, this.clickListener);
        }

    }

    /**
     * Sets photo which as wallpaper, in one of two ways. Before Gingerbread, unless
     * WallpaperCompat prefers a chooser, the asset stream goes straight to WallpaperManager.
     * Otherwise the photo is copied to external storage, looked up or registered in MediaStore,
     * and offered through an ACTION_ATTACH_DATA chooser. If no activity can take the chooser,
     * restricted devices get WallpaperCompat's handling and all others fall back to the direct
     * set.
     */
    private void setAsWallpaper(int which) {

        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.prefersChooser()) {
                String imagePath = getPhotoPath(which);
                if (imagePath != "") {
                    try {
                        // Raised before the write and lowered in the catch, so a failed set never
                        // shows the success toast.
                        wallpaperSetPending = true;
                        InputStream photoStream = this.getResources().getAssets().open(imagePath);
                        try {
                            WallpaperManager.getInstance(this).setStream(photoStream);
                        } finally {
                            photoStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ignored) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // wallpaperSetPending is toggled from true to false in wallpaperReceiver when the previous method succeeds
            } else {
                String imagePath = getPhotoPath(which);
                if (imagePath != "") {
                    // Get URI as file
                    Uri uri = getPhotoUri(which, wallpaperEnabled);
                    // Create file
                    File outputFile = new File(uri.getPath());
                    // This absolute path is the key used to find the copy in MediaStore's DATA
                    // column.
                    String pathName = outputFile.getAbsolutePath();
                    // Convert path to media
                    Cursor c = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{pathName}, null);
                    Uri mediaUri = null;

                    // If the scanner has already indexed the copy with _ID 42, mediaUri is the
                    // external images URI with /42 appended. If it is not indexed yet but the file
                    // exists, a new row holding only its path is inserted.
                    if (c != null && c.moveToFirst()) {
                        int id = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                        mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (outputFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, pathName);
                        mediaUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed whichever branch ran.
                    if (c != null) {
                        c.close();
                    }

                    // Nothing happens when no media URI could be found or created.
                    if (mediaUri != null) {
                        final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The receiving app gets read and write access to the media URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                        // The chooser is started with FLAG_ACTIVITY_NEW_TASK.
                        chooserIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(chooserIntent);
                        } catch (android.content.ActivityNotFoundException ex) {
                            // No activity can handle the chooser: hand over to the restricted
                            // device handling, or set the wallpaper directly
                            if (WallpaperCompat.isRestrictedDevice()) {
                                WallpaperCompat.handleRestrictedDevice(this);
                            } else {
                                // Same direct set as in the pre-Gingerbread branch, used here when
                                // no app can take the chooser.
                                try {
                                    if (imagePath != "") {
                                        try {
                                            wallpaperSetPending = true;
                                            InputStream photoStream = this.getResources().getAssets().open(imagePath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(photoStream);
                                            } finally {
                                                photoStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ignored) {
                                            wallpaperSetPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // wallpaperSetPending is toggled from true to false in wallpaperReceiver when the previous method succeeds
                                } catch (java.lang.NullPointerException e) {
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names are kept in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the single static checker, using the tag "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The photo index layout supplies the recycler and ad container views that onCreate looks
        // up.
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen for wallpaper changes
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver stays registered for the whole life of the activity; onDestroy unregisters
        // it.
        this.registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        // Loaded only when still unset, which -1 marks.
        if (this.initialIndex == -1) {
            this.initialIndex = IndexSettings.getInitialIndex(this);
        }

        // Set the toolbar title
        setToolbarTitle(R.string.Gallery46957_activity_title);

        this.recyclerView = findViewById(R.id.recycler);

        if (this.recyclerView != null) {

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // Starts from a third of the shorter screen side. For 1920x1080 this is min(640, 360)
            // = 360.
            this.thumbnailSize = Math.min(display.getWidth() / 3,display.getHeight() / 3);

            // The column count is the width divided by that size, rounded up: 1920/360 is 5 with a
            // remainder, so the count becomes 6.
            this.columnCount = display.getWidth() / this.thumbnailSize;
            if (this.columnCount < ((double)display.getWidth() / this.thumbnailSize)) {
                this.columnCount++;
            }

            // The size is recomputed so the columns fill the width exactly: 1920/6 = 320. In
            // portrait 1080x1920 the result is 3 columns of 360.
            this.thumbnailSize = display.getWidth() / this.columnCount;

            // The recycler's own size does not depend on its items, which lets RecyclerView skip
            // resizing itself when items change.
            this.recyclerView.setHasFixedSize(true);

            // layoutMode is GRID_MODE, so the grid manager with the computed column count is used;
            // LIST_MODE and any other value fall back to a vertical list.
            switch (this.layoutMode) {
                case LIST_MODE:
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;

                case GRID_MODE:
                    this.layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;

            }

            this.recyclerView.setLayoutManager(this.layoutManager);

            // The activity acts as the adapter's PhotoSelectListener, so taps come back to
            // onPhotoSelected.
            this.adapter = new PhotoAdapter(this, this.thumbnailSize, this);

            if (this.layoutMode == GRID_MODE)
            {
                // Cell spacing is added only in grid mode.
                this.recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            this.recyclerView.setAdapter(this.adapter);
        }

        // Load an ad into the content ad layout
        AdLoader.loadAd(this,this.findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate uses.
        AdLoader.loadAd(this,this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered; leaving it registered would leak it
        // past the activity.
        super.onDestroy();

        // Unregister our wallpaper change response
        unregisterReceiver(wallpaperReceiver);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the success toast for a wallpaper-changed broadcast only while a set started here is
     * pending, then clears the flag so that later changes made elsewhere stay silent.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 2 is the wallpaper request made in onContextItemSelected. On a grant the stored
        // selectedPosition is set as wallpaper; on a denial nothing happens.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(this.selectedPosition);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent chooserIntent = null;
        // Item ids carry the adapter position and group ids carry the action, as added in the
        // holder's onCreateContextMenu.
        int position = item.getItemId();

        // RecyclerView.NO_POSITION is the position a holder reports when it has no adapter
        // position. Such items go to the default handling.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // The request code and position are stored because the permission result
                    // arrives later, in onRequestPermissionsResult.
                    this.permissionRequestCode = 2;
                    this.selectedPosition = position;
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // If the user has denied before, a dialog explains the reason first. Only
                        // OK requests the permission; Cancel does nothing.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = this.getString(R.string.file_save_permission_request);

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery46957.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery46957.this.permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                            alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                            return true;
                        }
                        // No explanation is needed, so the permission is requested directly; the
                        // wallpaper is set later if it is granted.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, this.permissionRequestCode);
                        return true;
                    }
                    // The permission is already held, so the wallpaper is set now.
                    setAsWallpaper(this.selectedPosition);
                }
                return true;

            case 2:
                return true;

            case 3:
                if (shareEnabled) {
                    // Shares through FileAssetProvider: the asset path is appended to the
                    // provider's content URI, and the provider strips the leading slash to open
                    // the same asset. Gallery46957/gallery_390356_377824_46957/a.jpg becomes that
                    // URI with /Gallery46957/... as its path.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    String path = getPhotoPath(position);
                    if (path != "") {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.sydevo.daisies.wallpapers.provider.FileAssetProvider/" + path));
                        chooserIntent = Intent.createChooser(intent, this.getString(R.string.share_using));
                    }
                    if (chooserIntent != null) {
                        startActivity(chooserIntent);
                        return true;
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPhotoSelected(int index) {
        try {
            // The viewer class is loaded by name; if it can't be found, the tap is ignored.
            String contentClassName = "com.sydevo.daisies.wallpapers.Gallery46957_Content";
            Class<?> cls = Class.forName(contentClassName);
            Intent intent = new Intent(this, cls);
            // If the viewer is already in this task, CLEAR_TOP closes the activities above it
            // instead of adding another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tapped adapter position travels under the viewer's INDEX_POSITION key.
            intent.putExtra(Gallery46957_Content.INDEX_POSITION, index);
            ActivityStarter.start(this, intent);
        } catch (ClassNotFoundException ignored) {
        }
    }

    /**
     * Maps an adapter position to the photo's full asset path, or returns "" when the array entry
     * is empty, a value its callers check for. The index must lie within the array.
     */
    private String getPhotoPath(int index) {
        Resources resources = this.getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery46957_photo_files);
        if (!"".equals(photoFiles[index]))
        {
            return "Gallery46957/gallery_390356_377824_46957/" + photoFiles[index];
        }
        return "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as its analytics title.
        return this.getString(R.string.Gallery46957_activity_title);
    }
}
