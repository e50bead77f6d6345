package com.bridavel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Plug-in API content URI of the plug-in log.
 */
public final class PluginLogContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://com.bridavel.juicessh.api.v1/pluginlog");
}
