/*
 * Handles the PIN lock switch. A change to anything other than true disables the lock at once and
 * is accepted. A change to true is refused and opens a numeric password prompt instead. Only a
 * valid PIN is stored; then the lock is enabled and, for an EncSwitchDBPreference, the switch is
 * set on through setCheckedSilently.
 */
package com.bridavel;

import android.app.Activity;
import android.preference.Preference;
import android.text.InputType;
import android.widget.Toast;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.views.dbpreferences.EncSwitchDBPreference;
import com.bridavel.util.Session;
import com.bridavel.util.TextPrompt;

/**
 * Change listener of the "pinlock:enabled" switch. Turning it on asks for a new PIN first; the
 * switch goes on only once that PIN is stored. Turning it off disables the lock.
 */
public class PinLockChangeListener implements Preference.OnPreferenceChangeListener {

    public static final int MIN_PIN_LENGTH = 4;

    public final Activity activity;

    public PinLockChangeListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // Anything other than Boolean.TRUE, null included, counts as turning the lock off.
        if (!Boolean.TRUE.equals(newValue)) {
            Session.getInstance().getTimeouts().setPinlockEnabled(activity, false);
            return true;
        }

        final TextPrompt prompt = new TextPrompt(activity, new TextPrompt.TextPromptListener() {
            @Override
            public void onTextEntered(String pin) {
                // Example: "123" is too short and "12a4" has a non-digit, so both only show the
                // toast and leave the lock off.
                if (pin == null || pin.length() < MIN_PIN_LENGTH || !pin.matches("[0-9]+")) {
                    Toast.makeText(activity, activity.getString(R.string.pin_too_short, MIN_PIN_LENGTH), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The PIN is stored before the lock is enabled, so the lock is never on without a
                // stored PIN.
                User.storePin(activity, pin);
                Session.getInstance().getTimeouts().setPinlockEnabled(activity, true);
                if (preference instanceof EncSwitchDBPreference) {
                    ((EncSwitchDBPreference) preference).setCheckedSilently(true);
                }
            }

            // Cancelling changes nothing: the switch stays off because onPreferenceChange already
            // returned false.
            @Override
            public void onCancel() {
            }
        });
        prompt.applyTitleResource(R.string.pin_new_title);
        prompt.applyMessageResource(R.string.pin_new_message);
        // Numeric password input masks the digits and offers a keyboard that suits the digit-only
        // check above.
        prompt.input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        prompt.show();

        // The switch stays off until a PIN has been entered.
        return false;
    }
}
