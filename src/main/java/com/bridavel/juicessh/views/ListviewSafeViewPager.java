/*
 * A ViewPager that, once it takes a touch gesture, tells the nearest enclosing ScrollView or
 * ListView not to intercept the rest of that gesture. This happens only when the adapter has more
 * than one page, so a single page does not block vertical scrolling.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

public class ListviewSafeViewPager extends ViewPager {
    public ListviewSafeViewPager(Context context) {
        super(context);
    }

    /**
     * Walks up the parent chain and returns the first ScrollView or ListView it finds, or null if
     * the root is reached without one.
     */
    public ViewParent findScrollParent() {
        ViewParent scrollParent = this;
        while (scrollParent.getParent() != null) {
            scrollParent = scrollParent.getParent();
            if ((scrollParent instanceof ScrollView) || (scrollParent instanceof ListView)) {
                return scrollParent;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean consumed = super.onInterceptTouchEvent(ev);
        ViewParent scrollParent = findScrollParent();
        // An adapter must be set before touches arrive, because getCount is called on it here.
        if (consumed && scrollParent != null && getAdapter().getCount() > 1) {
            scrollParent.requestDisallowInterceptTouchEvent(true);
        }
        return consumed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean consumed = super.onTouchEvent(ev);
        ViewParent scrollParent = findScrollParent();
        if (consumed && scrollParent != null && getAdapter().getCount() > 1) {
            scrollParent.requestDisallowInterceptTouchEvent(true);
        }
        return consumed;
    }
}
