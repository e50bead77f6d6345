package com.bridavel.juicessh.views.dbpreferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.views.SwitchCompatPreference;

/**
 * Switch preference whose value is kept unencrypted in Config under the preference key.
 */
public class SwitchDBPreference extends SwitchCompatPreference {

    public SwitchDBPreference(Context context) {
        this(context, null);
    }

    public SwitchDBPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (getKey() != null) {
            this.checked = Boolean.valueOf(Config.getValue(getKey(), context));
        }
        // The stored value is loaded here, so the first setChecked is a tap and goes to the listener.
        this.initialized = true;

        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                Config.setValue(getKey(), value.toString(), getContext());
                return true;
            }
        });
    }

    public void setSummaryResource(int resId) {
        setSummary(resId);
    }

    /**
     * Sets and stores the value without asking the change listener.
     */
    public void setBooleanValue(boolean value) {
        this.checked = value;
        if (switchView != null) switchView.setChecked(value);
        Config.setValue(getKey(), String.valueOf(value), getContext());
        notifyChanged();
    }
}
