/*
 * Runs one UpdateFileProvider lookup on whatever thread executes it. Kind 0 returns the validated
 * File, and any other value returns a read-only ParcelFileDescriptor, with failures thrown as
 * FileNotFoundException.
 */
package com.velvevex.update;

import android.net.Uri;

import java.util.concurrent.Callable;

/// Callable for UpdateFileProvider
public final class UriCallable implements Callable {
    public final int kind;
    public final UpdateFileProvider provider;
    public final Uri uri;

	public UriCallable(UpdateFileProvider provider, Uri uri, int where) {
        this.kind = where;
        this.provider = provider;
        this.uri = uri;
	}

    @Override
    public Object call() throws java.io.FileNotFoundException {
        switch (kind) {
            case 0: return UpdateFileProvider.queryFile(provider, uri);
            default: return UpdateFileProvider.openParcelFile(provider, uri);
        }
    }
}
