/*
 * A switch preference whose checked state is loaded in the background from encrypted
 * configuration, and which can be locked behind a pro purchase. The constructor starts an
 * AsyncTask that marks the preference busy and reads the value off the main thread. It then sets
 * the switch, clears busy and applies the current block state again. Blocking unchecks the switch,
 * shows the pro notice, detaches listeners and sends clicks to PurchaseActivity; the listeners are
 * remembered for unblocking. Every setChecked call also enables or disables the preferences in
 * dependents.
 */
package com.bridavel.juicessh.views.dbpreferences;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bridavel.Crypto;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.views.SwitchCompatPreference;
import com.bridavel.util.ProBlockablePreference;
import com.bridavel.util.Session;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class EncSwitchDBPreference extends SwitchCompatPreference implements ProBlockablePreference {

    public OnPreferenceChangeListener changeListener;
    public OnPreferenceClickListener clickListener;

    /**
     * Callers add preferences here, and setChecked enables each one exactly when this switch is
     * checked.
     */
    public ArrayList<Preference> dependents = new ArrayList<>();
    public AtomicBoolean proBlocked = new AtomicBoolean(false);
    public AtomicBoolean busy = new AtomicBoolean(false);

    public EncSwitchDBPreference(Context context) {
        this(context, null);
    }

    public EncSwitchDBPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        AsyncTask<Void, Void, Boolean> aTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            public void onPreExecute() {
                // onPreExecute runs on the calling thread before the background work starts, so
                // the row binds as disabled while the value loads.
                busy.set(true);
                try {
                    notify();
                } catch (IllegalMonitorStateException ex) {
                    // do nothing
                }
            }

            @Override
            public Boolean doInBackground(Void... synonyms) {
                // The pin lock setting comes from the session timeouts instead of the encrypted
                // store.
                if (getKey().equals("pinlock:enabled")) {
                    return Session.getInstance().getTimeouts().isPinlockEnabled(getContext());
                } else {
                    try {
                        // Decrypts the stored text with the user's password. Boolean.valueOf gives
                        // true only for "true" in any letter case, so other text or a null result
                        // gives false. A DecryptException or IllegalArgumentException also yields
                        // false.
                        return Boolean.valueOf(Crypto.decrypt(Config.getValue(getKey(), getContext()), User.getPassword(getContext())));
                    } catch (Crypto.DecryptException exception) {
                        exception.printStackTrace();
                        return false;
                    } catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }
            }

            @Override
            public void onPostExecute(Boolean res) {
                // setSummaryOff(null) drops any pro notice, and setBlocked puts it back if the
                // preference is still blocked. For example, a stored true on a blocked preference
                // ends up unchecked with the pro summary.
                setChecked(res);
                setSummaryOff(null);
                busy.set(false);
                setBlocked(isProBlocked());
            }
        };

        aTask.execute();
    }

    @Override
    public void setBlocked(boolean blocked) {
        if (blocked) {
            // Unchecking goes through the setChecked override, so every dependent is disabled too.
            this.setChecked(false);
            this.setSummaryOff(R.string.preference_pro);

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

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Each dependent follows the new state: checking enables all of them, and unchecking
        // disables all of them.
        for (Preference dep : this.dependents) {
            dep.setEnabled(checked);
        }
    }

    public void setViewsEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                this.setViewsEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    @Override
    public void onBindView(View view) {
        // A null view is ignored before the base class tries to bind it.
        if (view == null) {
            return;
        }
        super.onBindView(view);

        // The row is enabled only when it is neither blocked nor still loading.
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

    public boolean isProBlocked() {
        return proBlocked.get();
    }

    public void setCheckedSilently(boolean checked) {
        // Takes the listener currently set on the base class, detaches it for the setChecked call,
        // and puts it back only if there was one.
        OnPreferenceChangeListener listener = this.getOnPreferenceChangeListener();
        this.setOnPreferenceChangeListener(null);
        this.setChecked(checked);
        if (listener != null) {
            this.setOnPreferenceChangeListener(listener);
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
}
