/*
 * A list preference that can be locked behind a pro purchase. While blocked, its summary shows the
 * pro notice, its click and change listeners are detached, and its views are disabled. A click
 * then opens PurchaseActivity instead of the list dialog. Listeners set at any time are remembered
 * so setBlocked(false) can attach them again.
 */
package com.bridavel.juicessh.views.dbpreferences;

import android.content.Intent;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.util.ProBlockablePreference;

import java.util.concurrent.atomic.AtomicBoolean;

public class EncListDBPreference extends ListPreference implements ProBlockablePreference {

    public OnPreferenceChangeListener changeListener;
    public OnPreferenceClickListener clickListener;
    public AtomicBoolean proBlocked;
    public AtomicBoolean busy;

    protected EncListDBPreference() {
        super(null);
    }

    @Override
    public void setBlocked(boolean blocked) {
        // Blocking clears the listeners on super only, leaving changeListener and clickListener in
        // place for unblocking.
        if (blocked) {
            this.setSummary(R.string.preference_pro);
            super.setOnPreferenceClickListener(null);
            super.setOnPreferenceChangeListener(null);
        } else {
            if (changeListener != null) {
                super.setOnPreferenceChangeListener(changeListener);
            }

            if (clickListener != null) {
                super.setOnPreferenceClickListener(clickListener);
            }
        }

        proBlocked.set(blocked);

        // notify() needs this object's monitor. When the caller does not hold it, the
        // IllegalMonitorStateException is swallowed so setBlocked still returns normally.
        try {
            this.notify();
        } catch (IllegalMonitorStateException ex) {
            // do nothing
        }
    }

    /**
     * Recursively sets the view and every descendant, so the row's title, summary and widget
     * change together.
     */
    public void setViewsEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                this.setViewsEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    public boolean isProBlocked() {
        return proBlocked.get();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // The row is enabled only when it is neither blocked nor busy; for example, blocked false
        // with busy true gives a disabled row.
        this.setViewsEnabled(view, !this.isProBlocked() && !busy.get());
    }

    @Override
    public void onClick() {
        if (!isProBlocked()) {
            super.onClick();
        } else {
            Intent intent = new Intent(getContext(), PurchaseActivity.class);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
        // While blocked the listener is only remembered, and setBlocked(false) attaches it later.
        if (!isProBlocked()) {
            super.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }

        changeListener = onPreferenceChangeListener;
    }

    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onPreferenceClickListener) {
        if (!isProBlocked()) {
            super.setOnPreferenceClickListener(onPreferenceClickListener);
        }

        clickListener = onPreferenceClickListener;
    }

    @Override
    public void setValue(String value) {
        // notifyChanged refreshes the bound row so it shows the new value.
        super.setValue(value);

        this.notifyChanged();
    }
}
