/*
 * Tracks the app-wide PIN lock session through one shared Session that holds the last-activity
 * time, the timeout cache and at most one pending SessionPrompt. Callers use requestPrompt, which
 * starts a new SessionPrompt or, while the current one still has waiting listeners, queues the
 * caller on it. A SessionPrompt decides in its constructor whether the idle time exceeds the
 * session timeout. If it does, it asks PinManager for the PIN and relays the dialog, success and
 * failure to the queued listeners; otherwise it reports success at once. extensionListener
 * refreshes lastActiveTime on unlock and clears the pending prompt on either outcome.
 */
package com.bridavel.util;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bridavel.AppSettings;
import com.bridavel.Crypto;
import com.bridavel.DefaultSessionConfig;
import com.bridavel.SessionCache;
import com.bridavel.juicessh.controllers.PinManager;
import com.bridavel.juicessh.controllers.PinManager.PinPromptSimpleListener;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.User;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    public volatile SessionCache timeouts;
    public volatile SessionPrompt prompt;
    /**
     * Epoch milliseconds of the last unlock, starting at -1, so the first check always finds the
     * session expired.
     */
    public volatile Long lastActiveTime;

    public static Session instance = new Session();

    /**
     * PIN dialogs reported through onDialogShown, kept so resetSession can dismiss them.
     */
    public ArrayList<PinManager.PinPromptDialog> dialogs = new ArrayList<PinManager.PinPromptDialog>();

    public Session() {
        lastActiveTime = (long)-1;
        timeouts = new SessionCache();
        prompt = null;
    }

    public static Session getInstance() {
        return instance;
    }

    public class SessionPrompt {
        public Vector<PinPromptSimpleListener> listeners;

        public SessionPrompt(FragmentActivity c, PinManager.PinPromptSimpleListener l, final SessionExtensionListener extensionListener) {
            listeners = new Vector<PinPromptSimpleListener>(new ArrayList<PinPromptSimpleListener>());
            listeners.add(l);

            long sessionTimeout = Session.getInstance().getTimeouts().getSessionTimeout(c);

            // Example: with a 300000 ms timeout, a last activity 400000 ms ago makes
            // lastActiveTime + 300000 fall before now and asks for the PIN, while one 100000 ms
            // ago skips the prompt.
            if (Session.getInstance().lastActiveTime + sessionTimeout < System.currentTimeMillis()) {
                // Each callback fans out to the listeners queued so far, including any that
                // requestPrompt added while the dialog was up.
                PinManager.checkPin(c, false, false, new PinManager.PinPromptSimpleListener() {
                    @Override
                    public synchronized void onDialogShown(PinManager.PinPromptDialog dialog) {
                        dialogs.add(dialog);
                        for(PinPromptSimpleListener h : getListeners()) {
                            h.onDialogShown(dialog);
                        }
                    }

                    @Override
                    public synchronized void onSuccess() {
                        // The session listener runs first, so the timestamp is refreshed and the
                        // prompt cleared before callers hear of success.
                        extensionListener.onSessionUnlocked();

                        for(PinPromptSimpleListener h : getListeners()) {
                            h.onSuccess();
                        }

                        // An emptied list marks this prompt as finished, which lets the next
                        // requestPrompt build a new one.
                        clearListeners();
                    }

                    @Override
                    public synchronized void onFailure() {
                        extensionListener.onSessionDismissed();

                        for(PinPromptSimpleListener h : getListeners()) {
                            h.onFailure();
                        }

                        clearListeners();
                    }
                });
            } else {
                // Here the result is delivered synchronously inside the constructor, so
                // setPrompt(null) runs before requestPrompt stores this object, which then sits in
                // prompt with an already empty listener list.
                extensionListener.onSessionUnlocked();

                for(PinPromptSimpleListener h : getListeners()) {
                    h.onSuccess();
                }

                clearListeners();
            }
        }

        public void addListener(PinPromptSimpleListener l) {
            listeners.add(l);
        }

        public void clearListeners() {
            listeners.clear();
        }

        public Vector<PinPromptSimpleListener> getListeners() {
            return listeners;
        }
    }

    /**
     * The tracked list is cleared even when the activity is finishing and the dismissals are
     * skipped, so those dialogs stop being tracked.
     */
    public void resetSession(Activity act) {
        prompt = null;
        PinManager.inProgress.set(false);
        for (PinManager.PinPromptDialog dialog : dialogs) {
            if (!act.isFinishing()) {
                try {
                    dialog.dismiss();
                } catch (IllegalStateException e) {
                    // If the dialog can't dismiss, just drop the reference
                }
            }
        }
        dialogs.clear();
    }

    public void requestPrompt(FragmentActivity context, PinManager.PinPromptSimpleListener listener) {
        // An empty listener list means the previous prompt already finished, as on the
        // constructor's synchronous path, so a new check starts; otherwise the caller joins the
        // running one.
        if (prompt == null || prompt.getListeners().isEmpty()) {
            prompt = new Session.SessionPrompt(context, listener, this.extensionListener);
        } else {
            prompt.addListener(listener);
        }
    }

    /**
     * Both outcomes clear the pending prompt, but only an unlock restarts the timeout.
     */
    public SessionExtensionListener extensionListener = new SessionExtensionListener() {
        public void onSessionUnlocked() {
            Session.updateSession(Session.this);
            Session.setPrompt(Session.this, null);
        }

        public void onSessionDismissed() {
            Session.setPrompt(Session.this, null);
        }
    };

    public static void updateSession(Session s) {
        s.updateTimestamp();
    }

    public static Session.SessionPrompt setPrompt(Session s, Session.SessionPrompt p) {
        s.prompt = p;
        return p;
    }

    public static ArrayList getDialogs(Session s) {
        return s.dialogs;
    }

    public SessionCache getTimeouts() {
        return timeouts;
    }

    public final void updateTimestamp() {
        this.lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Stores default settings as JSON encrypted with the user's password under session:cache;
     * session:timeout is 5 * 60 * 1000 = 300000 ms. A JSONException is only printed, and the
     * values put before it are still saved.
     */
    public static void saveDefaults(Context c) {
        JSONObject o = new DefaultSessionConfig();

        try {
            o.put("pinlock:enabled", false);
            o.put("pinlock:timeout", 0);
            o.put("pinlock:attempts", 0);
            o.put("session:timeout", 5 * 60 * 1000l);
            o.put("version:code", AppSettings.getAppVersionCode(c));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Config.setValue("session:cache", Crypto.encrypt(o.toString(), User.getPassword(c)), c);
    }

    public interface SessionExtensionListener {
        void onSessionUnlocked();
        void onSessionDismissed();
    }
}
