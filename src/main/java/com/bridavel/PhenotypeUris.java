/*
 * Builds and caches one content URI under the phenotype provider for each authority string, so
 * repeated lookups return the same Uri object. The authority is URI-encoded before it is appended
 * to the base path.
 */
package com.bridavel;

import android.net.Uri;

import androidx.annotation.GuardedBy;
import androidx.collection.ArrayMap;

public final class PhenotypeUris {
    @GuardedBy("PhenotypeConstants.class")
    public static final ArrayMap<String, Uri> uriCache = new ArrayMap<>();

    public static synchronized Uri getPhenotypeUri(String authority) {
        Uri uri;
        // This is the same monitor the synchronized static method already holds, so the block
        // re-enters the lock without blocking.
        synchronized (PhenotypeUris.class) {
            uri = uriCache.get(authority);
            if (uri == null) {
                String valueOf = String.valueOf(Uri.encode(authority));
                uri = Uri.parse(valueOf.length() != 0 ? "content://com.google.android.gms.phenotype/".concat(valueOf) : new String("content://com.google.android.gms.phenotype/"));
                uriCache.put(authority, uri);
            }
        }
        return uri;
    }
}
