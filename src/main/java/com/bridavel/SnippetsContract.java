package com.bridavel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names come from BaseColumns, so "_id" is inherited rather than declared here.
 */
public final class SnippetsContract implements BaseColumns {
    /**
     * The URI to access the snippets
     */
    public static final Uri contentUri = Uri.parse("content://com.bridavel.juicessh.api.v1/snippets");

    static {
        // Result is discarded
        String.format("rowid AS %s", "_id");
    }
}
