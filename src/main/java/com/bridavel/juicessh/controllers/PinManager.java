/*
 * Gates access behind the user's PIN. checkPin grants access without a prompt when pin lock is
 * unavailable, there is no account or password, or the lock is off and not forced. Otherwise it
 * enforces a lockout after five failed attempts, stored in the session's SessionCache, and shows
 * an unlock dialog whose raw events it turns into the caller's success or failure. The static
 * inProgress flag stops a second unforced prompt while one is open. showPinPrompt maps prompt
 * events straight to the listener without counting attempts.
 */
package com.bridavel.juicessh.controllers;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.AppSettings;
import com.bridavel.Logger;
import com.bridavel.PinPromptFactory;
import com.bridavel.SessionCache;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.LockoutActivity;
import com.bridavel.juicessh.models.User;
import com.bridavel.util.Session;

import java.util.concurrent.atomic.AtomicBoolean;

public class PinManager {

    /**
     * Shared by every caller. It is set when an unlock dialog opens and cleared on success,
     * cancel, lockout or a missing pin.
     */
    public static AtomicBoolean inProgress = new AtomicBoolean(false);

    public static void showPinPrompt(final FragmentActivity activity, final PinPromptSimpleListener listener)
    {
        PinPromptFactory dialog = PinPromptFactory.newInstance(true, PinPromptFactory.MODE_PROMPT);
        dialog.setPinPromptListener(new PinPromptListener() {

            @Override
            public void onPinCorrect() {
                listener.onSuccess();
            }

            @Override
            public void onPinIncorrect() {
                // Each wrong entry calls onFailure; no attempt count or lockout applies on this
                // path.
                listener.onFailure();
            }

            @Override
            public void onCancel() {
                listener.onFailure();
            }

        });
        dialog.showPrompt(activity);
    }

    public static void checkPin(final FragmentActivity activity,
                                final boolean dismissable, final boolean force_prompt, final PinPromptSimpleListener simpleListener) {

        // If we have no account or the secure password is not set then we cant be encrypted
        if(!AppSettings.getInstance().isPinLockAvailable() || User.getAccount(activity) == null || User.isPasswordUnset(activity)) {
            if(simpleListener != null) {
                simpleListener.onSuccess();
            }
            return;
        }

        // Make sure we check to see if we have passed the wait period
        final SessionCache timeouts = Session.getInstance().getTimeouts();
        int attempts = timeouts.getPinlockAttempts(activity);

        // Too many failed attempts: stay locked out until the wait period has passed
        if(attempts >= 5) {
            // Example: the fifth failure stored a timeout at T. At T+120000 ms the difference is
            // below 300000, so the lockout screen opens and the listener is never called. At
            // T+300000 or later the counters reset to zero and checking continues.
            Long timeout = timeouts.getPinlockTimeout(activity);
            Long timediff = System.currentTimeMillis() - timeout;
            if (timediff < 1000 * 60 * 5) {
                inProgress.set(false);

                Intent i = new Intent(activity, LockoutActivity.class);
                activity.startActivity(i);
                return;
            }
            timeouts.setPinlockAttemptsAndTimeout(activity, 0, 0L);
            attempts = 0;
        }

        // If no force enabled for no pin lock enabled we can simply return
        boolean isPinlockEnabled = timeouts.isPinlockEnabled(activity);
        if(!force_prompt && !isPinlockEnabled) {
            if(simpleListener != null) {
                simpleListener.onSuccess();
            }
            return;
        }

        // Don't show a second prompt while one is already in progress
        if(inProgress.get() && !force_prompt) {
            Logger.debug("PinManager", "Not attempting pincheck as an attempt is already in progress");
            // The caller gets neither success nor failure here; the dialog already open reports to
            // its own listener.
            return;
        }
        inProgress.set(true);

        // Keep a copy of the current attempts
        final int initialAttempts = attempts;

        // Check if a pin has actually been configured yet
        if(User.getPin(activity) == null) {
            // With no pin configured nothing can be checked, so the lock is switched off, saved,
            // and access is granted.
            timeouts.setPinlockEnabled(activity, false);
            timeouts.saveCache(activity);
            inProgress.set(false);
            if(simpleListener != null) {
                simpleListener.onSuccess();
            }
            return;
        }

        // Now show the prompt if needed
        final PinPromptDialog dialog = PinPromptFactory.newInstance(dismissable, PinPromptFactory.MODE_UNLOCK);
        dialog.setSimpleListener(simpleListener);
        dialog.setPinPromptListener(new PinPromptListener() {

            // Counts wrong entries in this dialog only.
            private int failures = 0;

            @Override
            public void onPinCorrect() {

                // Reset the failed attempt counter after a correct pin
                if(initialAttempts + failures > 0){
                    timeouts.setPinlockAttemptsAndTimeout(activity, 0, 0L);
                }

                inProgress.set(false);

                if(simpleListener != null) {
                    simpleListener.onSuccess();
                }

            }

            @Override
            public void onPinIncorrect() {
                failures++;
                // Example: with 3 stored attempts, the first wrong entry makes 4, shows 1 attempt
                // left and stores 4. The second makes 5, stores 5 with the current time, dismisses
                // the dialog, reports failure and opens the lockout screen.
                if(initialAttempts + failures < 5) {
                    Toast.makeText(activity, String.format(activity.getString(R.string.incorrect_attempts_left), 5 - (initialAttempts + failures)), Toast.LENGTH_SHORT).show();
                    timeouts.setPinlockAttempts(activity, initialAttempts + failures);
                }
                else {
                    // The five-minute check at the top of checkPin measures from this timestamp.
                    timeouts.setPinlockAttemptsAndTimeout(activity, initialAttempts + failures, System.currentTimeMillis());

                    if(dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    inProgress.set(false);

                    if(simpleListener != null) {
                        simpleListener.onFailure();
                    }

                    Intent i = new Intent(activity, LockoutActivity.class);
                    activity.startActivity(i);
                }
            }

            @Override
            public void onCancel() {
                if(dialog.isShowing()) {
                    dialog.dismiss();
                }
                inProgress.set(false);

                if(simpleListener != null) {
                    simpleListener.onFailure();
                }
            }

        });
        Logger.debug("PinManager", "Showing pinprompt");
        dialog.showPrompt(activity);
        if(simpleListener != null) {
            simpleListener.onDialogShown(dialog);
        }

    }

    /**
     * Raw events from the prompt dialog, which checkPin translates into PinPromptSimpleListener
     * outcomes.
     */
    public interface PinPromptListener {
        void onPinCorrect();
        void onPinIncorrect();
        void onCancel();
    }

    /**
     * Outcome callbacks for callers. checkPin accepts a null listener and then reports nothing.
     */
    public interface PinPromptSimpleListener {
        void onDialogShown(PinPromptDialog dialog);
        void onSuccess();
        void onFailure();
    }

    public interface PinPromptDialog {
        PinPromptDialog showPrompt(FragmentActivity activity);
        void setSimpleListener(PinPromptSimpleListener simpleListener);
        void setPinPromptListener(PinPromptListener pinPromptListener);
        void dismiss();
        boolean isShowing();
    }

}
