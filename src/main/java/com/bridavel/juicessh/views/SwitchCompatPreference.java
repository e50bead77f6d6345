/*
 * A preference drawn with its own layout containing a SwitchCompat. It keeps its checked state,
 * saves that state, and shows summaryOn or summaryOff to match. Clicks and code both change the
 * state through setChecked. onSetInitialValue loads the first state directly, and onCreateView
 * copies the state to the switch and summary.
 */
package com.bridavel.juicessh.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.bridavel.juicessh.R;

public class SwitchCompatPreference extends Preference {
    public boolean checked;
    public boolean defaultValue = false;
    public boolean initialized = false;
    public SwitchCompat switchView;
    public String summaryOff;
    public String summaryOn;

    public SwitchCompatPreference(Context context) {
        super(context);
    }

    public SwitchCompatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The two styled attributes read here fill summaryOn from index 0 and summaryOff from
        // index 1.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{16843248, 16843249});
        this.summaryOn = a.getString(0);
        this.summaryOff = a.getString(1);
        a.recycle();
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * The first call skips the change listener. Each later call stops if callChangeListener
     * returns false. Setting the value the preference already has changes nothing except marking
     * it initialized.
     */
    public void setChecked(final boolean checked) {
        if (this.initialized) {
            if (!callChangeListener(Boolean.valueOf(checked))) {
                return;
            }
        }
        this.initialized = true;

        if (checked != this.checked) {
            this.checked = checked;
            CharSequence summary = checked ? this.summaryOn : this.summaryOff;
            // If no matching on or off text is set, the current summary is kept.
            if (summary == null) {
                summary = getSummary();
            }

            setSummary(summary);
            if (shouldPersist()) {
                persistBoolean(checked);
            }
            if (this.switchView != null) {
                // The switch is updated 100 ms later through its own message queue, not at once.
                this.switchView.postDelayed(new Runnable() {
                    public void run() {
                        SwitchCompatPreference.this.switchView.setChecked(checked);
                    }
                }, 100);
            }
        }
    }

    public void setSummaryOff(int resId) {
        this.summaryOff = getContext().getString(resId);
    }

    public void setSummaryOff(String summaryOff) {
        this.summaryOff = summaryOff;
    }

    @Override
    public void onClick() {
        super.onClick();
        // The click is reported to the listener even when a change listener vetoed the toggle.
        setChecked(!this.checked);
        if (getOnPreferenceClickListener() != null) {
            getOnPreferenceClickListener().onPreferenceClick(this);
        }
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        // The base view is created and discarded; this layout is used instead, and its switch
        // starts from the current checked value.
        View view = inflater.inflate(2131493037, parent, false);
        this.switchView = (SwitchCompat) view.findViewById(R.id.preference_switch);
        this.switchView.setChecked(this.checked);
        CharSequence summary = this.checked ? this.summaryOn : this.summaryOff;
        if (summary == null) {
            summary = getSummary();
        }
        setSummary(summary);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SwitchCompatPreference.this.onClick();
            }
        });
        return view;
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return Boolean.valueOf(a.getBoolean(index, this.defaultValue));
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // When restoring, the saved value is read with false as the fallback. Otherwise the
        // supplied default, which must be a Boolean, is taken and saved. The summary is updated
        // later, in onCreateView.
        if (restoreValue) {
            this.checked = getPersistedBoolean(this.defaultValue);
            return;
        }
        this.checked = ((Boolean) defaultValue).booleanValue();
        persistBoolean(this.checked);
    }
}
