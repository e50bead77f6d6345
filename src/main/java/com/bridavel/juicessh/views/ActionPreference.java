/*
 * A dialog-style preference that can be blocked. While blocked, it shows a fixed summary, disables
 * its whole view tree, detaches its listeners from the base class, and opens PurchaseActivity when
 * clicked. The overridden listener setters always store what they are given, so setBlocked(false)
 * can reattach those listeners later.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.util.ProBlockablePreference;

import java.util.concurrent.atomic.AtomicBoolean;

public class ActionPreference extends DialogPreference implements ProBlockablePreference {
    public OnPreferenceClickListener clickListener;
    public OnPreferenceChangeListener changeListener;
    public AtomicBoolean blocked = new AtomicBoolean(false);

    public ActionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Blocking removes the listeners from the base class but keeps them in clickListener and
     * changeListener. Unblocking restores only the ones that are not null. The enabled state of
     * the views changes on the next onBindView.
     */
    @Override
    public void setBlocked(boolean blocked) {
        if (blocked) {
            setSummary(2131821402);
            super.setOnPreferenceClickListener(null);
            super.setOnPreferenceChangeListener(null);
        } else {
            if (changeListener != null)
                super.setOnPreferenceChangeListener(changeListener);
            if (clickListener != null)
                super.setOnPreferenceClickListener(clickListener);
        }
        this.blocked.set(blocked);
        try {
            notify();
        } catch (IllegalMonitorStateException e) {
        }
    }

    /**
     * Enables or disables the view and then each of its descendants, depth first.
     */
    public void applyEnabled(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int i = 0;
            while (i < group.getChildCount()) {
                applyEnabled(group.getChildAt(i), value);
                i++;
            }
        }
    }

    public boolean isBlocked() {
        return blocked.get();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        applyEnabled(view, !isBlocked());
    }

    @Override
    public void onClick() {
        if (!isBlocked()) {
            super.onClick();
            return;
        }
        // A blocked click opens the purchase screen in place of the preference's own action.
        Intent intent = new Intent(getContext(), PurchaseActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The dialog's outcome is stored as the preference's boolean value.
        persistBoolean(positiveResult);
    }

    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener onChange) {
        // The listener is kept even while blocked, so unblocking can restore it.
        if (!isBlocked())
            super.setOnPreferenceChangeListener(onChange);
        changeListener = onChange;
    }

    @Override
    public void setOnPreferenceClickListener(OnPreferenceClickListener onClick) {
        if (!isBlocked())
            super.setOnPreferenceClickListener(onClick);
        clickListener = onClick;
    }

    /**
     * The empty body means the base class's request to show a dialog does nothing.
     */
    @Override
    public void showDialog(Bundle state) {
    }
}
