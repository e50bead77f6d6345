/*
 * Base activity for fragment-hosting screens that initialises app state, applies the stored night
 * mode and supplies a shared options menu before handing content to subclasses through
 * setupContent. After the fragments resume it resets the shared Session and requests a PIN check,
 * records any PIN dialog that appears in its dialogs list, and calls onPinCancelled on success. On
 * pause it repeats the reset and request, but dismisses a dialog the moment it is shown.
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

abstract public class SessionedFragmentActivity extends AppCompatActivity {

    public ArrayList<PinPromptDialog> dialogs;

    public SessionedFragmentActivity() {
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


        // Runs app initialisation only for the task's first activity on a fresh start, not on
        // recreation from saved state.
        if (isTaskRoot() && savedInstanceState == null) {
            AppSettings.initAppState(this);
        }

        int darkMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        // A null or non-numeric theme:dark value throws NumberFormatException and leaves the
        // follow-system night mode in place.
        try {
            String darkPref = Config.getValue("theme:dark", SessionedFragmentActivity.this);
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
                // Opens the store listing for the package name from resources; NO_HISTORY keeps it
                // off the back stack and NEW_DOCUMENT gives it a separate task entry.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + appName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SessionedFragmentActivity.this, getString(R.string.toast_error_no_play_store), Toast.LENGTH_SHORT).show();
                }

                return true;
        }

        // Unhandled items return false.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting before requesting dismisses earlier dialogs and makes the prompt decision
        // start fresh.
        Session.getInstance().resetSession(this);
        Session.getInstance().requestPrompt(SessionedFragmentActivity.this, new PinPromptSimpleListener() {
            @Override
            public void onDialogShown(PinManager.PinPromptDialog dialog) {
                // A dialog that appears during pause is dismissed immediately by resetting the
                // session again.
                Session.getInstance().resetSession(SessionedFragmentActivity.this);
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
    public void onResumeFragments() {
        super.onResumeFragments();
        Session.getInstance().resetSession(this);
        Session.getInstance().requestPrompt(SessionedFragmentActivity.this, new PinPromptSimpleListener() {
            @Override
            public void onDialogShown(PinManager.PinPromptDialog dialog) {
                // Dialogs shown on resume are recorded in this activity's own list.
                attachDialog(SessionedFragmentActivity.this, dialog);
            }

            @Override
            public void onSuccess() {
                // Called both when no PIN was needed and when the PIN was accepted.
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

    public static void attachDialog(SessionedFragmentActivity a, PinPromptDialog dialog) {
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
