/*
 * A list preference backed by the Config store, loaded in the background and lockable behind a pro
 * purchase. The constructor starts an AsyncTask that marks the preference busy and matches the
 * stored value against the entry values. It then sets the summary and value, clears busy and
 * applies the block state again. The constructor also registers a change listener that writes each
 * chosen value back to Config. Blocking shows the pro notice, detaches listeners and sends clicks
 * to PurchaseActivity; the listeners are remembered for unblocking.
 */
package com.bridavel.juicessh.views.dbpreferences;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.models.Config;
import com.bridavel.util.ProBlockablePreference;

import java.util.concurrent.atomic.AtomicBoolean;

public class ListDBPreference extends ListPreference implements ProBlockablePreference {

    public OnPreferenceChangeListener changeListener;
    public OnPreferenceClickListener clickListener;
    public AtomicBoolean proBlocked = new AtomicBoolean(false);
    public AtomicBoolean busy = new AtomicBoolean(false);

    public ListDBPreference(Context context) {
        this(context, null);
    }

    public ListDBPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        AsyncTask<Void, Void, String> aTask = new AsyncTask<Void, Void, String>() {
            @Override
            public void onPreExecute() {
                busy.set(true);
                // notify() needs this object's monitor; without it the
                // IllegalMonitorStateException is swallowed and loading continues.
                try {
                    notify();
                } catch (IllegalMonitorStateException ex) {
                    // do nothing
                }
            }

            @Override
            public String doInBackground(Void... synonyms) {
                // The raw stored text for this key may be null.
                String value = Config.getValue(getKey(), getContext());

                // Falls back to the first entry value when the stored value matches none

                CharSequence[] values = getEntryValues();
                // The entry values must hold at least one item, because the first one is the
                // fallback.
                CharSequence result = values[0];

                // With entry values {"a","b","c"}, a stored "b" returns "b", while a stored null
                // or "z" returns "a".
                for (int i = 0; i < values.length; i++) {
                    if (value != null && value.equals(values[i])) {
                        result = values[i];

                        break;
                    }
                }

                return result.toString();
            }

            @Override
            public void onPostExecute(String res) {
                // A summary of "%s" makes ListPreference show the selected entry's text; older
                // versions get no summary.
                if (res != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    setSummary("%s");
                } else {
                    setSummary(null);
                }

                setValue(res);
                // busy is cleared only after setValue. setBlocked then applies the current block
                // state, which puts the pro summary back over "%s" when blocked.
                busy.set(false);
                setBlocked(isProBlocked());
            }
        };

        aTask.execute();

        // Registered through the override below. Because proBlocked starts false, it is attached
        // to the base class and kept in changeListener. It writes the value to Config, and
        // returning true lets the base class accept the change.
        this.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                Config.setValue(getKey(), value.toString(), getContext());

                return true;
            }
        });
    }

    @Override
    public void setBlocked(boolean blocked) {
        // Blocking clears the listeners on super only. The saved ones, including the Config writer
        // from the constructor, come back on unblock.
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

        // notify() needs this object's monitor; without it the IllegalMonitorStateException is
        // swallowed and blocking still completes.
        try {
            this.notify();
        } catch (IllegalMonitorStateException ex) {
            // do nothing
        }
    }

    /**
     * Recursively sets the view and every descendant, so the whole row changes together.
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

        // For example, a loaded value with blocked false gives an enabled row, while busy true or
        // blocked true disables it.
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
        // notifyChanged refreshes the bound row so a "%s" summary shows the new entry.
        super.setValue(value);

        this.notifyChanged();
    }
}
