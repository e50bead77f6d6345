package com.bridavel;

import android.database.ContentObserver;
import android.os.Handler;

public final class ConfigChangeObserver extends ContentObserver {

    public ConfigChangeObserver(Handler handler) {
        super(null);
    }

    /**
     * This method is called when a content change occurs.
     * Subclasses should override this method to respond to cursor data changes.
     *
     * @param selfChange True if this is a self-change notification.
     */
    @Override
    public final void onChange(boolean selfChange) {
        FlagPatterns.getChangedFlag().set(true);
    }
}
