/*
 * Serves bundled asset files through a content provider, taking the URI path without its leading
 * slash as the asset path. openAssetFile and openTypedAssetFile both open that asset as a file
 * descriptor. query reports the asset's name and MIME type, and also its size when the size can be
 * measured. The asset manager is fetched once in onCreate and used by every open and query.
 * getType answers JPEG for every URI, and insert, update, delete and openFile return null or 0.
 */
package com.sydevo.daisies.wallpapers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * This file provides a multi-file content provider that provides files from the assets, based on the
 * URL.  This allows creating UI based on the file URLs, which will then access the file through this content provider.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate; both open methods and query read assets through it.
     */
    private AssetManager assetManager;

    /**
     * Builds the error text for failed opens from a string resource, with the URI as its argument.
     */
    private static String unableToOpenMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {

        this.assetManager = this.getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        String path = uri.getPath();
        // Drops the leading '/' so that a URI path such as /Gallery46957/a.jpg becomes the asset
        // path Gallery46957/a.jpg.
        path = path.substring(1);

        if (path != null) {
            try {
                // AssetManager.openFd works only for assets stored uncompressed in the package;
                // any IOException is reported as FileNotFoundException, the exception this method
                // declares.
                return this.assetManager.openFd(path);
            } catch (IOException e) {
                throw new FileNotFoundException(unableToOpenMessage(uri));
            }
        } else {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {

        String path = uri.getPath();
        path = path.substring(1);

        if (path != null) {
            try {
                // Same lookup as openAssetFile; the MIME filter and the options are not consulted.
                return this.assetManager.openFd(path);
            } catch (IOException e) {
                throw new FileNotFoundException(unableToOpenMessage(uri));
            }
        } else {
            throw new FileNotFoundException(unableToOpenMessage(uri));
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, whatever the asset's real extension is.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String path = uri.getPath();
        path = path.substring(1);
        // Stays 0 when the asset can't be opened, and the column choice below treats 0 as an
        // unknown size.
        long length = 0;

        if (path != null) {
            try {
                AssetFileDescriptor afd = this.assetManager.openFd(path);
                if (afd != null) {
                    length = afd.getLength();
                    try {
                        // Only the length was needed, so the descriptor is closed at once; a
                        // failure to close is ignored.
                        afd.close();
                    } catch (IOException ioe) {
                    }
                }
            } catch (IOException e) {
            }

        }

        // With a known size the SIZE column is included; with length 0 it is left out, so clients
        // see no size at all rather than an empty file.
        String[] returnColumns = (length == 0) ? new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA} : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        MatrixCursor cursor = new MatrixCursor(returnColumns);
        // One row, where the last path segment serves as both display name and DATA. For
        // /Gallery46957/a.jpg of 12000 bytes the row is a.jpg, 12000, image/jpeg, a.jpg.
        cursor.addRow((length == 0) ? new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} : new Object[]{uri.getLastPathSegment(), Long.valueOf(length), "image/jpeg", uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
