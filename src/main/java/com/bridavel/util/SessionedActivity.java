/*
 * Base activity that initialises app state, applies the stored night mode and supplies a shared
 * options menu, then leaves content to subclasses through setupContent. On every resume it resets
 * the shared Session and requests a PIN check, records any PIN dialog that appears in its own
 * dialogs list, and calls onPinCancelled when the check succeeds. On pause it does the same reset
 * and request, but tears any dialog down as soon as it appears.
 */
package com.bridavel.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.bridavel.AppSettings;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.PinManager;
import com.bridavel.juicessh.controllers.PinManager.PinPromptDialog;
import com.bridavel.juicessh.controllers.PinManager.PinPromptSimpleListener;
import com.bridavel.juicessh.models.Config;

import java.util.ArrayList;

public abstract class SessionedActivity extends AppCompatActivity {

    public ArrayList<PinPromptDialog> dialogs;

    public SessionedActivity() {
        super();
        this.dialogs = new ArrayList<PinPromptDialog>();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit RGBA window surface.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public abstract void setupContent(Bundle savedInstanceState);

    public void handleNewIntent(Intent intent) {}

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // App state is initialised only for the first activity of a task on a fresh start, not
        // when the activity is recreated from saved state.
        if (isTaskRoot() && savedInstanceState == null) {
            AppSettings.initAppState(this);
        }

        int darkMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        // theme:dark holds an AppCompatDelegate night-mode constant as text; a null or non-numeric
        // value makes parseInt throw NumberFormatException and keeps the follow-system default.
        try {
            String darkPref = Config.getValue("theme:dark", this);
            darkMode = Integer.parseInt(darkPref);
        } catch(NumberFormatException e) {}

        AppCompatDelegate.setDefaultNightMode(darkMode);
        setupContent(savedInstanceState);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_default, menu);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                Intent m = new Intent(android.content.Intent.ACTION_VIEW);
                m.setData(Uri.parse("https://juicessh.com/faq"));
                startActivity(m);
                return true;
            case R.id.menu_rate:
                final String appName = getResources().getString(R.string.package_name);
                // Opens the store listing for the package name taken from resources; NO_HISTORY
                // keeps it off the back stack and NEW_DOCUMENT gives it its own task entry.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + appName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SessionedActivity.this, getString(R.string.toast_error_no_play_store), Toast.LENGTH_SHORT).show();
                }

                return true;
        }

        // Unhandled items return false.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset first so dialogs from before are dismissed and the prompt decision starts over.
        Session.getInstance().resetSession(this);
        Session.getInstance().requestPrompt(SessionedActivity.this, new PinPromptSimpleListener() {
            @Override
            public void onDialogShown(PinManager.PinPromptDialog dialog) {
                // A PIN dialog raised while pausing is dismissed at once through resetSession, so
                // none stays up for a paused activity.
                Session.getInstance().resetSession(SessionedActivity.this);
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Session.getInstance().resetSession(this);
        Session.getInstance().requestPrompt(SessionedActivity.this, new PinPromptSimpleListener() {
            @Override
            public void onDialogShown(PinManager.PinPromptDialog dialog) {
                // Shown dialogs go into this activity's own list, separate from Session.dialogs.
                attachDialog(SessionedActivity.this, dialog);
            }

            @Override
            public void onSuccess() {
                // Runs both when the timeout had not run out and when the PIN was accepted.
                onPinCancelled();
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * Subclass hook run after each successful check on resume.
     */
    public abstract void onPinCancelled();

    public static void attachDialog(SessionedActivity a, PinPromptDialog dialog) {
         a.addDialog(dialog);
    }

    public final void addDialog(PinPromptDialog dialog) {
        this.dialogs.add(dialog);
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        this.handleNewIntent(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
