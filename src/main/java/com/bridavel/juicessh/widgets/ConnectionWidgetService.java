/*
 * Supplies the widget's list contents: each request gets a ConnectionWidgetFactory built from the
 * application context and the adapter intent that carries the widget id.
 */
package com.bridavel.juicessh.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.bridavel.ConnectionWidgetFactory;

public class ConnectionWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ConnectionWidgetFactory(getApplicationContext(), intent);
    }

}
