package com.bridavel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Plug-in API content URI of the port forwards.
 */
public final class PortForwardContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://com.bridavel.juicessh.api.v1/portforwards");
}
