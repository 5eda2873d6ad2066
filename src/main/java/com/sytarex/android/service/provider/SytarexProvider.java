/*
 * Acts as the app's single content provider by dispatching each call to a sub-provider picked by
 * path. onCreate asks every required service for its sub-providers and indexes them by name; each
 * operation then finds the sub-provider, obtains its writable database and match code, and
 * forwards the arguments unchanged. Unknown paths throw, and getType gives no MIME type for any
 * Uri.
 */
package com.sytarex.android.service.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sytarex.android.service.ContentProviderCompat;
import com.sytarex.android.service.SytarexService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The app's content provider. Each sub-service of the config may give sub-providers through its
 * static createProvider(SytarexProvider, String); a Uri goes to the one serving its first path
 * segment ("interview", "video"). When two serve the same path, the first one loaded is kept.
 */
public class SytarexProvider extends ContentProviderCompat {

    public static final String AUTHORITY = "com.sytarex.android.provider";

    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private final HashMap<String, AbsSubProvider<SytarexProvider>> mSubProviders = new HashMap<String, AbsSubProvider<SytarexProvider>>();

    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public boolean onCreate() {
        // Services are visited in the order getRequireServices returns them, which decides which
        // sub-provider wins a shared path; a service returning null adds nothing.
        for (String service : SytarexService.getRequireServices(getContext())) {
            Collection<AbsSubProvider<SytarexProvider>> subs = SytarexService.getSubProvider(service,
                    this, AUTHORITY);
            if (subs != null) {
                for (AbsSubProvider<SytarexProvider> sub : subs) {
                    if (!mSubProviders.containsKey(sub.getName())) {
                        mSubProviders.put(sub.getName(), sub);
                    }
                }
            }
        }
        return true;
    }

    private AbsSubProvider<SytarexProvider> getSubProvider(Uri uri) {
        List<String> segments = uri.getPathSegments();
        AbsSubProvider<SytarexProvider> sub = segments.isEmpty() ? null : mSubProviders.get(segments.get(0));
        // An empty path, an unknown name or a NO_MATCH result all end in IllegalArgumentException,
        // so callers never get a null sub-provider.
        if (sub == null || sub.match(uri) < 0) {
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        return sub;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        AbsSubProvider<SytarexProvider> sub = getSubProvider(uri);
        return sub.query(sub.getDatabase(), sub.match(uri), uri, projection, selection, selectionArgs,
                sortOrder);
    }

    @Override
    public Uri insertRow(Uri uri, ContentValues values) {
        AbsSubProvider<SytarexProvider> sub = getSubProvider(uri);
        // A null result from the sub-provider, such as a failed insert in SimpleSubProvider, is
        // passed back as is.
        return sub.insert(sub.getDatabase(), sub.match(uri), uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AbsSubProvider<SytarexProvider> sub = getSubProvider(uri);
        return sub.update(sub.getDatabase(), sub.match(uri), uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AbsSubProvider<SytarexProvider> sub = getSubProvider(uri);
        return sub.delete(sub.getDatabase(), sub.match(uri), uri, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
