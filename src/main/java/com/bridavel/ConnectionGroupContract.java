package com.bridavel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Plug-in API content URI of the connection groups.
 */
public final class ConnectionGroupContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://com.bridavel.juicessh.api.v1/connectiongroups");
}
