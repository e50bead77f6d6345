/*
 * Holds the content URI for the connections collection of the com.bridavel.juicessh.api.v1
 * authority, and inherits the BaseColumns column names.
 */
package com.bridavel;

import android.net.Uri;
import android.provider.BaseColumns;

public class ConnectionsContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://com.bridavel.juicessh.api.v1/connections");

    // Column projections; the formatted results are not kept
    static {
        String.format("rowid AS %s", "");
        String.format("COALESCE(NULLIF(nickname,''), address) AS %s", "name");
    }
}
