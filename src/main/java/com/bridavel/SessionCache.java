/*
 * Keeps a few session values in a five-entry LruCache: pin lock attempts, the pin lock enabled
 * flag and timeout, the session timeout and a version code. The cache is persisted as JSON
 * encrypted with the user's password under the Config key session:cache. Getters reload from
 * storage when their key is absent and otherwise fall back to a default. Setters load first when
 * the cache is empty, put the value and then write the whole snapshot back.
 */
package com.bridavel;

import android.content.Context;
import android.util.LruCache;

import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.User;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCache extends LruCache<String, Object> {

    public SessionCache() {
        // The capacity of 5 counts entries, since sizeOf is not overridden.
        super(5);
    }

    public synchronized void saveCache(Context context) {
        // Serializes every current entry, so a save made while other keys are missing would store
        // only what is present.
        JSONObject object = new JSONObject(snapshot());
        String data = object.toString();
        String encryptedData = Crypto.encrypt(data, User.getPassword(context));

        Config.setValue("session:cache", encryptedData, context);
    }

    public int getPinlockAttempts(Context context) {
        if (get("pinlock:attempts") == null)
            loadCache(context);

        // Values are read through String.valueOf because an entry may hold a number from put or a
        // value parsed back from JSON; a missing key gives 0.
        return get("pinlock:attempts") == null ? 0 : Integer.valueOf(String.valueOf(get("pinlock:attempts")));
    }

    public boolean isPinlockEnabled(Context context) {
        if (get("pinlock:enabled") == null)
            loadCache(context);

        return get("pinlock:enabled") == null ? false : Boolean.valueOf(String.valueOf(get("pinlock:enabled")));
    }

    public long getPinlockTimeout(Context context) {
        if (get("pinlock:timeout") == null)
            loadCache(context);

        // With no stored timeout, the current time is returned.
        return get("pinlock:timeout") == null ? System.currentTimeMillis() : Long.valueOf(String.valueOf(get("pinlock:timeout")));
    }

    public long getSessionTimeout(Context context) {
        if (get("session:timeout") == null)
            loadCache(context);

        return get("session:timeout") == null ? 300000 : Long.valueOf(String.valueOf(get("session:timeout")));
    }

    public int getVersionCode(Context context) {
        if (get("version:code") == null)
            loadCache(context);

        return get("version:code") == null ? 0 : Integer.valueOf(String.valueOf(get("version:code")));
    }


    /**
     * Attempts load the cache from the Config. This results in the LRU cache being cleared.
     */
    public synchronized void loadCache(Context context) {
        // Clearing first means a failed decrypt or parse leaves the cache empty rather than partly
        // old and partly new.
        evictAll();

        try {
            String encryptedData = Config.getValue("session:cache", context);
            String unencryptedData = Crypto.decrypt(encryptedData, User.getPassword(context));

            JSONObject object = new JSONObject(unencryptedData);

            // Extra entries are still put, and the LruCache then evicts the least recently put
            // ones, so only the last five keys remain.
            if (object.length() > 5) {
                Logger.error("LruSessionCache", "Number of retrieved cache items is larger than cache size " + object.length() + "/5");
            }

            String key;

            for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
                key = iterator.next().toString();

                put(key, object.get(key));
            }
        } catch (Crypto.CryptoException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void setPinlockAttempts(Context context, int attempts) {
        // Loading before the put keeps the other stored values; without it, saveCache would write
        // a snapshot holding only this key.
        if (size() == 0)
            loadCache(context);
        put("pinlock:attempts", attempts);
        saveCache(context);
    }

    /**
     * Both values go into one snapshot and are written in one save.
     */
    public void setPinlockAttemptsAndTimeout(Context context, int attempts, long timeout) {
        if (size() == 0)
            loadCache(context);

        put("pinlock:attempts", attempts);
        put("pinlock:timeout", timeout);
        saveCache(context);
    }

    public void setPinlockEnabled(Context context, boolean enabled) {
        if (size() == 0)
            loadCache(context);

        put("pinlock:enabled", enabled);
        saveCache(context);
    }

    public void setPinlockTimeout(Context context, long time) {
        if (size() == 0)
            loadCache(context);
        put("pinlock:timeout", time);
        saveCache(context);
    }

    public void setVersionCode(Context context, int value) {
        if (size() == 0)
            loadCache(context);
        put("version:code", value);
        saveCache(context);
    }
}
