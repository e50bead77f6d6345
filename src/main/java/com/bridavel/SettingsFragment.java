/*
 * Shows the settings screen from an XML preference resource and wires its preferences to handlers.
 * onCreate looks each preference up by key, removes those whose feature flag is off, and routes
 * action clicks to onPreferenceClick, which dispatches on the key. Each onResume re-checks the
 * session through refreshPreferenceStates. If the session check fails or the user has no active
 * purchase, every enabled pro feature is disabled through disablePreference. It also clears stored
 * known hosts on a background thread, logs out, and opens the log viewer on a long press of the
 * version entry.
 */
package com.bridavel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.activities.Ec2ProfilesActivity;
import com.bridavel.juicessh.activities.LogViewerActivity;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.ManageSnippetsActivity;
import com.bridavel.juicessh.activities.SoftwareLicensesActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Host;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.views.ActionPreference;
import com.bridavel.juicessh.views.dbpreferences.EncListDBPreference;
import com.bridavel.juicessh.views.dbpreferences.EncSwitchDBPreference;
import com.bridavel.juicessh.views.dbpreferences.ListDBPreference;
import com.bridavel.juicessh.views.dbpreferences.SwitchDBPreference;
import com.bridavel.util.ProBlockablePreference;
import com.bridavel.util.Session;

import java.sql.SQLException;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Assigned in onCreate by key; several are used without a null check, so the keys must exist
     * in the settings XML.
     */
    public PreferenceCategory generalCategory;
    public PreferenceCategory accountCategory;
    public PreferenceCategory aboutCategory;
    public PreferenceCategory terminalCategory;
    public Preference snippetsPref;
    public ListPreference themePref;
    public ListPreference fontPref;
    public Preference pinLockPref;
    public Preference ec2ProfilesPref;
    public Preference rateUsPref;
    public Preference clearKnownHostsPref;
    public Preference versionPref;
    public ListPreference darkThemePref;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        generalCategory = (PreferenceCategory) findPreference("general");
        accountCategory = (PreferenceCategory) findPreference("account");
        aboutCategory = (PreferenceCategory) findPreference("about_us");
        terminalCategory = (PreferenceCategory) findPreference("terminal");

        snippetsPref = findPreference("action:manageSnippets");
        themePref = (ListPreference) findPreference("terminal:theme");
        fontPref = (ListPreference) findPreference("terminal:font");
        ec2ProfilesPref = findPreference("action:manageEc2SyncProfiles");
        rateUsPref = findPreference("action:rate_us");
        pinLockPref = findPreference("pinlock:enabled");
        clearKnownHostsPref = findPreference("action:clear_known_hosts");
        versionPref = findPreference("action:version");

        darkThemePref = (ListPreference) findPreference("theme:dark");
        // The listener already set on the preference is kept and called from the new one, so it
        // must be non-null or every change throws.
        final Preference.OnPreferenceChangeListener previousListener = darkThemePref.getOnPreferenceChangeListener();
        darkThemePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    // A non-numeric value is logged and the night mode is left as it was, but the
                    // change still goes on to the previous listener.
                    AppCompatDelegate.setDefaultNightMode(Integer.valueOf(Integer.parseInt(o.toString())));
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }

                // The previous listener's result decides whether the new value is stored.
                return previousListener.onPreferenceChange(preference, o);
            }
        });

        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // Left without a summary if the package lookup throws NameNotFoundException.
            versionPref.setSummary(getString(R.string.juice_app_name) + " v" + version);
        } catch(PackageManager.NameNotFoundException e) {}

        rateUsPref.setOnPreferenceClickListener(this);
        snippetsPref.setOnPreferenceClickListener(this);
        // These two preferences are looked up here only to attach the listener and are not kept in
        // fields.
        findPreference("action:website").setOnPreferenceClickListener(this);
        findPreference("action:software_licenses").setOnPreferenceClickListener(this);
        ec2ProfilesPref.setOnPreferenceClickListener(this);
        clearKnownHostsPref.setOnPreferenceClickListener(this);
        findPreference("action:logout").setOnPreferenceClickListener(this);

        pinLockPref.setOnPreferenceChangeListener(new PinLockChangeListener(getActivity()));
        pinLockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EncSwitchDBPreference pref = (EncSwitchDBPreference) preference;
                // Runs when the switch is clicked; if it now reads off, both the pin-lock timeout
                // and the attempt count in the session cache are reset to zero.
                if(!pref.isChecked()) {
                    // Disable
                    SessionCache cache = Session.getInstance().getTimeouts();
                    cache.setPinlockTimeout(getActivity(), 0L);
                    cache.setPinlockAttempts(getActivity(), 0);
                }
                // Returning false leaves the click unconsumed, so the preference's normal click
                // handling still runs.
                return false;
            }
        });

        // Removed preferences stay in their fields; refreshPreferenceStates only acts on features
        // that are enabled, so it leaves removed ones alone.
        if (!AppSettings.features().isEc2SyncEnabled())
            generalCategory.removePreference(ec2ProfilesPref);

        if (!AppSettings.features().isSnippetsEnabled())
            generalCategory.removePreference(snippetsPref);

        if (!AppSettings.features().isThemesEnabled())
            terminalCategory.removePreference(themePref);

        if (!AppSettings.features().isFontsEnabled())
            terminalCategory.removePreference(fontPref);

        if (!AppSettings.features().isPinLockEnabled())
            accountCategory.removePreference(pinLockPref);

        if (!AppSettings.features().isRateUsEnabled())
            aboutCategory.removePreference(rateUsPref);

    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Each if is checked on its own and at most one key matches; false is returned in every
        // case, so the click is never marked consumed.
        String key = pref.getKey();
        if(key.equals("action:logout"))
            logout();

        if(key.equals("action:manageSnippets"))
            openSnippets();

        if(key.equals("action:manageEc2SyncProfiles"))
            openEc2Profiles();

        if(key.equals("action:rate_us")) {
            String packageName = getResources().getString(R.string.juice_package);
            // Opens the app's store page through the market scheme; if nothing can handle it,
            // ActivityNotFoundException leads to a toast.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), getString(R.string.market_unavailable_msg), Toast.LENGTH_SHORT).show();
            }
        }

        if(key.equals("action:software_licenses"))
            startActivity(new Intent(getActivity(), SoftwareLicensesActivity.class));

        if(key.equals("action:website")) {
            // Juice Website
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.juice_website_frontpage)));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(Intent.createChooser(i, getString(R.string.generic_open_url)));
            } catch(ActivityNotFoundException e) {
                Toast.makeText(getActivity(), getString(R.string.about_us_missing), Toast.LENGTH_SHORT).show();
            }
        }

        if(key.equals("action:clear_known_hosts"))
            showClearKnownHostsDialog();

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume lets a purchase or session change made elsewhere show up when
        // the user returns.
        getListView().setDivider(null);
        refreshPreferenceStates();

        // Long click versionPref for log view
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list's adapter holds the Preference objects themselves, category headers
                // included, so position i maps straight to one.
                Preference pref = (Preference) ((ListView)adapterView).getAdapter().getItem(i);
                if(pref.getKey().equals("action:version")) {
                    Intent logViewerIntent = new Intent(getActivity(), LogViewerActivity.class);
                    startActivity(logViewerIntent);
                    // Returning true consumes the long press so no other handling follows.
                    return true;
                }
                return false;
            }
        });
    }

    public final void showClearKnownHostsDialog() {
        CompatAlertDialogBuilder b = new CompatAlertDialogBuilder(getActivity());
        b.applyTitleResource(R.string.about_us_clear_hosts);
        b.applyMessageResource(R.string.about_us_clear_hosts_description);
        b.setPositiveButton(R.string.generic_clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Created on the UI thread inside onClick, so the toast posted to it later runs on
                // that thread.
                final Handler handler = new Handler();
                // Captured here so the background thread and the toast use this activity even if
                // the fragment later detaches and getActivity returns null.
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Visits every stored Host and deletes each through a new DAO; a failed
                        // delete is logged and the loop continues with the next host.
                        for(Host h : DB.createDao(Host.class, activity)) {
                            try {
                                DB.createDao(Host.class, activity).delete(h);
                            } catch (SQLException e) {
                                Logger.error("SettingsFragment", "Unable to delete known host: " + e.getMessage());
                            }
                        }
                        // A delay of 0 runs the toast as soon as the main thread reaches it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity.getApplicationContext(), R.string.about_us_hosts_cleared, Toast.LENGTH_SHORT).show();
                            }
                        }, 0L);
                    }
                }).start();
            }
        });
        // A null listener makes the negative button only dismiss the dialog.
        b.setNegativeButton(R.string.generic_nobodyknows, null);
        // Skipped when the activity is finishing, since the dialog would have no live window to
        // attach to.
        if (!getActivity().isFinishing())
            b.show();
    }

    /**
     * Ends the session, then clears the stored account and its hash, and only then returns the
     * user to MainActivity.
     */
    public final void logout() {
        SessionManager.logout(getActivity());
        User.setAccount(null, getActivity());
        User.saveAccountHash(null, getActivity());

        Intent back = new Intent(getActivity(), MainActivity.class);
        back.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(back);

    }

    public final void openEc2Profiles() {
        Intent i = new Intent(getActivity(), Ec2ProfilesActivity.class);
        startActivity(i);
    }

    public final void openSnippets() {
        Intent i = new Intent(getActivity(), ManageSnippetsActivity.class);
        startActivity(i);
    }

    /**
     * Re-attaching the snippets listener is harmless, since it replaces the one set in onCreate
     * with the same fragment.
     */
    public void refreshPreferenceStates() {

        snippetsPref.setOnPreferenceClickListener(SettingsFragment.this);

        SessionManager.ensureSession(getActivity(), new SessionManager.SessionCallback() {
            @Override
            public void onError(String error) {
                // A feature is disabled only if it is enabled, so still on screen, and also marked
                // pro; without a working session every such feature is locked.
                if (AppSettings.features().isSnippetsEnabled() && AppSettings.features().isSnippetsPro())
                    disablePreference(snippetsPref);
                if (AppSettings.features().isThemesEnabled() && AppSettings.features().isThemesPro())
                    disablePreference(themePref);
                if (AppSettings.features().isFontsEnabled() && AppSettings.features().isFontsPro())
                    disablePreference(fontPref);

                if (AppSettings.features().isEc2SyncEnabled() && AppSettings.features().isEc2SyncPro())
                    disablePreference(ec2ProfilesPref);

                if (AppSettings.features().isPinLockEnabled() && AppSettings.features().isPinLockPro())
                    disablePreference(pinLockPref);
            }

            @Override
            public void onSuccess(User user) {
                super.onSuccess(user);
                // With a valid session, pro features are locked only when the user has no active
                // purchase; nothing here enables them again.
                if (!PurchaseVerifier.hasActivePurchase(user)) {
                    if (AppSettings.features().isSnippetsEnabled() && AppSettings.features().isSnippetsPro())
                        disablePreference(snippetsPref);
                    if (AppSettings.features().isThemesEnabled() && AppSettings.features().isThemesPro())
                        disablePreference(themePref);
                    if (AppSettings.features().isFontsEnabled() && AppSettings.features().isFontsPro())
                        disablePreference(fontPref);

                    if (AppSettings.features().isEc2SyncEnabled() && AppSettings.features().isEc2SyncPro())
                        disablePreference(ec2ProfilesPref);

                    if (AppSettings.features().isPinLockEnabled() && AppSettings.features().isPinLockPro())
                        disablePreference(pinLockPref);
                }
            }
        });
    }

    @SuppressLint("NewApi")
    public void disablePreference(Preference preference) {
        // A null preference is ignored; the type checks then run in order and the first match
        // wins, so a class matching two listed types takes the earlier branch.
        if (preference == null)
            return;
        else if (ProBlockablePreference.class.isAssignableFrom(preference.getClass())) {
            ((ProBlockablePreference) preference).setBlocked(true);

        } else {
            // Any preference that is not ProBlockablePreference is disabled; types not listed
            // below keep their current summary.
            preference.setEnabled(false);

            // Besides the summary, a switch is also forced to false so the locked feature reads as
            // off.
            if(SwitchDBPreference.class.isAssignableFrom(preference.getClass())) {
                ((SwitchDBPreference)preference).setSummaryResource(R.string.generic_disabled);
                ((SwitchDBPreference)preference).setBooleanValue(false);
            } else if(ActionPreference.class.isAssignableFrom(preference.getClass())) {
                preference.setSummary(R.string.generic_disabled);
            } else if (ListPreference.class.isAssignableFrom(preference.getClass())) {
                preference.setSummary(R.string.generic_disabled);
            } else if (ListDBPreference.class.isAssignableFrom(preference.getClass())) {
                preference.setSummary(R.string.generic_disabled);
            } else if (EncSwitchDBPreference.class.isAssignableFrom(preference.getClass())) {
                preference.setSummary(R.string.generic_disabled);
            } else if (EncListDBPreference.class.isAssignableFrom(preference.getClass())) {
                preference.setSummary(R.string.generic_disabled);
            }
        }
    }
}
