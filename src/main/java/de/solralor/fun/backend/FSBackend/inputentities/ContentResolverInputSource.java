/*
 * Opens the content at a Uri through the context's ContentResolver. Each call to openInputStream
 * returns a new stream, so the same source can be read more than once.
 */
package de.solralor.fun.backend.FSBackend.inputentities;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ContentResolverInputSource implements InputSource {

    private final Context context;
    private final Uri uri;

    public ContentResolverInputSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return context.getContentResolver().openInputStream(uri);
    }
}
