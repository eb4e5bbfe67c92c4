/*
 * Serves one cached APK through a content provider, and every write operation throws. openFile and
 * query each build a UriCallable and run it through worker, which submits it to AppExecutors.io
 * and blocks until it returns. The callable calls back into validatedFile. That method accepts
 * only a one-segment path equal to FILE_NAME whose canonical file sits directly under
 * cache/app-update. Every failure on that path reaches the caller as a FileNotFoundException, or
 * as a null cursor from query.
 */
package com.velvevex.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.Callable;

import app.concurrent.AppExecutors;

/// Read-only provider that serves the staged update APK at cache/app-update/xx-transform.apk.
/// File access is run on the shared background executor.
public class UpdateFileProvider extends ContentProvider {
    public static final String FILE_NAME = "xx-transform.apk";
    public static final String MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * These static helpers let UriCallable reach the private validatedFile method; this one opens
     * the file read-only.
     */
    public static ParcelFileDescriptor openParcelFile(UpdateFileProvider provider, Uri uri)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(provider.validatedFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public static File queryFile(UpdateFileProvider provider, Uri uri) throws FileNotFoundException {
        return provider.validatedFile(uri);
    }

    @Override
	public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if (uri == null) return null;
        List<String> path = uri.getPathSegments();
        // Only the path is checked here, not whether the file exists. So the path
        // "/xx-transform.apk" reports the APK MIME type even before a download, while
        // "/a/xx-transform.apk" returns null.
        return path != null && path.size() == 1 && FILE_NAME.equals(path.get(0)) ? MIME_TYPE : null;
    }

	@Override
	public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" or a null mode throw before any file work
        // is done.
        if (!"r".equals(mode)) {
            throw new java.io.FileNotFoundException("UPDATE_READ_ONLY");
        }
        return (android.os.ParcelFileDescriptor) worker(new UriCallable(this, uri, 1));
    }

	@Override
	  public Cursor query(Uri uri, final String[] requested, String selection,
                        String[] selectionArgs, String sortOrder) {
        final File file;
        // UriCallable kind 0 returns the validated File rather than an open descriptor.
        try { file = (File) worker(new UriCallable(this, uri, 0)); }
        // A missing or invalid update yields no cursor.
        catch (java.io.FileNotFoundException e) { return null; }
        // Without a projection, the cursor lists the display name and size; any column it does not
        // recognise gets a null value in the single row.
        String[] columns = requested != null ? requested : new String[] { "_display_name", "_size" };
        final MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if ("_display_name".equals(column)) row.add(FILE_NAME);
            else if ("_size".equals(column)) {
                // The length is also read on the io executor. If worker fails here, the size is
                // stored as null and the row is kept.
                try { row.add(worker(file::length)); }
                catch (java.io.FileNotFoundException missing) { row.add(null); }
            }
            else row.add(null);
        }
        return cursor;
    }

    @Override
	public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }

    @Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }

    @Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("UPDATE_READ_ONLY");
    }

	private File validatedFile(Uri uri) throws java.io.FileNotFoundException {
		Context context = getContext();
		if (context == null || uri == null) throw new java.io.FileNotFoundException("UPDATE_PATH_INVALID");
		List<String> path = uri.getPathSegments();
		if (path == null || path.size() != 1 || !FILE_NAME.equals(path.get(0))) {
			throw new java.io.FileNotFoundException("UPDATE_PATH_INVALID");
		}
		try {
			// Both the root and the file are made canonical, which resolves ".." and symbolic
			// links. The parent comparison then tests the real location, so a link at that name
			// that points elsewhere is rejected.
			File root = new File(context.getCacheDir(), "app-update").getCanonicalFile();
			File file = new File(root, FILE_NAME).getCanonicalFile();
			// A directory or a missing file at that location also ends up as UPDATE_NOT_FOUND.
			if (!root.equals(file.getParentFile()) || !file.isFile()) {
				throw new java.io.FileNotFoundException("UPDATE_NOT_FOUND");
			}
			return file;
		} catch (java.io.IOException unavailable) {
			throw new java.io.FileNotFoundException("UPDATE_UNAVAILABLE");
		}
	}

	/// Runs the file operation on the shared background executor and reports any failure
	/// as a FileNotFoundException.
	private static <T> T worker(Callable<T> callback) throws java.io.FileNotFoundException {
		try {
			java.util.concurrent.Future<T> job = AppExecutors.io.submit(callback);
			return job.get();
		} catch (InterruptedException interrupted) {
			// Sets the interrupt flag again, so code further up can still see the interruption
			// after it is turned into an exception.
			Thread.currentThread().interrupt();
			throw new java.io.FileNotFoundException("UPDATE_CANCELLED");
		} catch (Exception cause) {
			throw new java.io.FileNotFoundException("UPDATE_UNAVAILABLE");
		}
	}
}
