/*
 * Saves a fetched bookclub list, as JSON array text, under the "bookclub_list" preference. The
 * first list is written at once; a later list whose text differs from the stored one is written on
 * the handler's thread together with a true "bookclub:new" flag, which makes
 * MainActivity.fetchBookclub stop requesting.
 */
package com.bridavel.juicessh.activities;

import android.content.SharedPreferences;
import android.os.Handler;

import com.bridavel.JsonResponseHandler;

import org.json.JSONArray;

public class BookclubListHandler extends JsonResponseHandler {

    public final SharedPreferences preferences;
    public final Handler handler;

    public BookclubListHandler(MainActivity mainActivity, SharedPreferences preferences, Handler h) {
        this.preferences = preferences;
        this.handler = h;
    }

    @Override
    public void onArraySuccess(final JSONArray jsonArray) {
        super.onArraySuccess(jsonArray);

        String existing = preferences.getString("bookclub_list", "");
        // An empty stored string marks the first fetch, and that path never sets the flag.
        if (existing.equals("")) {
            preferences.edit().putString("bookclub_list", jsonArray.toString()).apply();
        } else {
            if (!jsonArray.toString().equals(existing)) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        preferences.edit().putString("bookclub_list", jsonArray.toString()).apply();
                        preferences.edit().putBoolean("bookclub:new", true).apply();
                    }
                });
            }
        }
    }
}
