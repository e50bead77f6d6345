/*
 * Clears the shared flag cache on every content change, whatever the selfChange value; the
 * constructor's arguments go unused.
 */
package com.bridavel;

import android.database.ContentObserver;
import android.os.Handler;

public final class ContentChangeObserver extends ContentObserver {
   public ContentChangeObserver(FlagContentSource source, Handler handler) {
      super(null);
   }

   @Override
   public final void onChange(boolean selfChange) {
      FlagCache.invalidate();
   }
}
