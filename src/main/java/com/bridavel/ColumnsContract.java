/*
 * Declares one content Uri, parsed once when the class loads, alongside what ConnectionsContract
 * provides.
 */
package com.bridavel;

import android.net.Uri;

public final class ColumnsContract
    extends ConnectionsContract {
  public static final Uri CONTENT_URI = Uri.parse("");

  static {
    String.format("rowid AS %s", new Object[] { "" });
    String.format("COALESCE(NULLIF(nickname,''), address) AS %s", new Object[] { "name" });
  }
}
