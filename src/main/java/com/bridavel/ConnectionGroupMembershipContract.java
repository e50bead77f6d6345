package com.bridavel;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Plug-in API content URI of the connection group memberships.
 */
public final class ConnectionGroupMembershipContract implements BaseColumns {
    public static final Uri contentUri = Uri.parse("content://com.bridavel.juicessh.api.v1/connectiongroupmemberships");
}
