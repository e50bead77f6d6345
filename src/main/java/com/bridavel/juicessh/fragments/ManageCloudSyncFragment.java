/*
 * Builds a cloud sync settings screen as a list of cards: an info message, a card holding two
 * toggle sections (cloud sync and identity sync), a sync-now card, a status card with per-type
 * synced counts and, when User.isG25Set is false, a password prompt card. Each SettingsSection
 * saves its toggle to Config and enables, disables or hides the views and cards registered with
 * it; the main section controls the identities section and the sync card. refresh posts a loading
 * view into the status card, asks SessionManager for counts, then posts either a two-column count
 * table or a tap-to-retry error view. onStart registers the progress receiver and reloads both
 * toggles before refreshing, and onStop unregisters it.
 */
package com.bridavel.juicessh.fragments;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.CardListAdapter;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.receivers.SyncProgressReceiver;
import com.bridavel.juicessh.services.CloudSync;
import com.bridavel.juicessh.views.CardListItem;
import com.bridavel.util.RetryPrompt;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageCloudSyncFragment extends Fragment {

    /**
     * Stored as the status view's tag so showStatus can reach both text columns without looking
     * them up again.
     */
    public class StatusHolder{
        public TextView keysText;
        public TextView valuesText;
    }

    public static interface OnToggleChangedListener {
        public void onToggled(boolean checked);
    }

    /**
     * One toggle card bound to a boolean preference key: each change saves the value, swaps the
     * summary text and applies the new state to every dependent view and card item registered
     * through addView or addItem.
     */
    public class SettingsSection {
        public Context context;
        public String prefKey;
        public View view;
        public CompoundButton toggle;
        public TextView titleView;
        public TextView summaryView;
        public int enabledTextRes;
        public int disabledTextRes;
        /**
         * True only while loadState restores the saved value, so the restore does not fire the
         * toggle listener as if the user had flipped it.
         */
        private boolean loading;

        public ArrayList<CardListItem> items = new ArrayList<CardListItem>();
        public ArrayList<View> views = new ArrayList<View>();

        public SettingsSection(Context context, LayoutInflater inflater, int titleText, int enabledText, int disabledText, String prefKey, final OnToggleChangedListener toggleListener){
            this.context = context;
            this.prefKey = prefKey;
            this.enabledTextRes = enabledText;
            this.disabledTextRes = disabledText;
            // Inflated without a parent; the caller attaches the view to a card.
            view = inflater.inflate(R.layout.cloudsync_settings_card_item, null,false);
            titleView = (TextView)view.findViewById(R.id.title);
            summaryView = (TextView)view.findViewById(R.id.summary);
            toggle = (CompoundButton)view.findViewById(R.id.toggle);

            titleView.setText(titleText);
            // If the stored value is false the toggle does not change in loadState, no change
            // event fires, and this disabled summary is what stays shown.
            summaryView.setText(disabledText);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Runs on every change, including the one from loadState, which just writes
                    // back the stored value.
                    Config.setValue(SettingsSection.this.prefKey, String.valueOf(isChecked), SettingsSection.this.context);
                    applyState(isChecked);
                    // During the constructor's loadState the listener is skipped; this matters for
                    // the main section, whose listener reads mainSection, a field that is still
                    // null at that point.
                    if (toggleListener != null && !loading) toggleListener.onToggled(isChecked);
                }
            });
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the card flips the toggle, going through the same change
                    // listener as tapping the switch.
                    toggle.toggle();
                }
            });

            // Runs last so the change listener and the dependent lists exist; with a stored true
            // it checks the toggle, saves it and shows the enabled summary.
            loadState();
        }

        public void addView(View view){
            views.add(view);
            if(view instanceof CompoundButton){
                CompoundButton button = (CompoundButton)view;
                // A dependent switch stays checked only if it and this toggle are both checked; if
                // this section is off, unchecking another section's toggle also makes that section
                // save false to its own preference.
                button.setChecked(toggle.isChecked() && button.isChecked());
            }
            view.setEnabled(toggle.isChecked());
        }

        public void addItem(CardListItem item){
            items.add(item);
            // Items are shown or hidden through setItemEnabled rather than greyed out.
            setItemEnabled(item, toggle.isChecked());
        }

        public void loadState(){
            boolean isEnabled = Config.getBoolean(context, prefKey);
            loading = true;
            setChecked(isEnabled);
            loading = false;
        }

        /**
         * CompoundButton fires the change listener only when the value actually differs from the
         * current state.
         */
        public void setChecked(boolean isEnabled){
            toggle.setChecked(isEnabled);
        }

        public void applyState(boolean isEnabled){
            summaryView.setText(isEnabled ? enabledTextRes : disabledTextRes);

            for(View view:views){
                // Turning the section off unchecks dependent switches, so their preferences are
                // saved as false; turning it back on enables them but leaves them unchecked.
                if(!isEnabled && view instanceof CompoundButton){
                    ((CompoundButton)view).setChecked(false);
                }
                view.setEnabled(isEnabled);
            }

            for(CardListItem item:items){
                setItemEnabled(item, isEnabled);
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates the fragment; refresh posts its view swaps
     * through it so they run in the order posted.
     */
    public final Handler handler = new Handler();
    public CardListAdapter adapter;
    public SettingsSection mainSection, identitiesSection;
    public SyncProgressReceiver syncReceiver;

    public LayoutInflater inflater;

    public View loadingView, errorView, statusView;

    /**
     * Ids passed to each CardListItem and used with adapter.getItem/getCardItem to find a card
     * again; the card with loginCardIndex is added only when no password is set.
     */
    public static int toggleCardIndex = 0;
    public static int identitiesCardIndex = 1;
    public static int syncCardIndex = 2;
    public static int statusCardIndex = 3;
    public static int loginCardIndex = 4;

    /**
     * Tapping the sync card starts a sync; when it completes, the counts are reloaded only if the
     * fragment is still added.
     */
    public final void bindSyncAction(CardListItem card){
        card.setItemClickListener(new CardListItem.OnClickListener() {
            @Override
            public void onItemClick(int index) {
                if(getActivity()==null) return;
                CloudSync.startSyncWithCallback(getActivity(), new CloudSync.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        if(isAdded()) refresh();
                    }
                });
            }
        });
    }

    /**
     * Inflated once per view creation (onCreateView clears the cache); this first call also gives
     * the status card its forget action, so that action appears only after counts have loaded
     * once.
     */
    public final View getStatusView(){
        if(statusView!=null) return statusView;

        statusView = inflater.inflate(R.layout.cloudsync_statuscard_item, null, false);

        adapter.getItem(statusCardIndex).setActionText(getActivity().getString(R.string.label_forgetcloudsync));
        adapter.getItem(statusCardIndex).setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On confirm: ensure a session, delete the user's remote data, then reload the
                // counts; an error at either step only shows a toast.
                RetryPrompt prompt = new RetryPrompt(getActivity(), new RetryPrompt.RetryPromptListener() {
                    @Override
                    public void onRetry() {
                        // The application context is taken while the activity is present, so the
                        // later async toasts have a context that outlives the activity.
                        final Context context = getActivity().getApplicationContext();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.status_syncdelete_remote), Toast.LENGTH_SHORT).show();
                        SessionManager.ensureSession(getActivity(), new SessionManager.SessionCallback() {
                            @Override
                            public void onError(String reason) {
                                super.onError(reason);
                                Toast.makeText(context, context.getString(R.string.status_cloudsync_error), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(User user) {
                                super.onSuccess(user);
                                SessionManager.deleteUserRemote(context, user, new SessionManager.ActionCallback() {
                                    @Override
                                    public void onFailure() {
                                        super.onFailure();
                                        Toast.makeText(context, context.getString(R.string.status_cloudsync_error), Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess() {
                                        super.onSuccess();
                                        // Skipped if the fragment has lost its activity by the
                                        // time the delete finishes.
                                        if (getActivity() != null) refresh();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                prompt.setMessage(getString(R.string.message_syncdeleteprompt));
                prompt.setTitle(getString(R.string.label_forgetcloudsync));
                prompt.create().show();
            }
        });

        StatusHolder holder = new StatusHolder();
        holder.keysText = (TextView)statusView.findViewById(R.id.settings_keys);
        holder.valuesText = (TextView)statusView.findViewById(R.id.settings_values);
        statusView.setTag(holder);

        return statusView;
    }

    public View getLoadingView(){
        // Cached until onCreateView clears it.
        if(loadingView!=null) return loadingView;
        loadingView = inflater.inflate(R.layout.loading_imageview, null, false);
        return loadingView;
    }

    public final View getErrorView(){
        // Cached like the loading view; tapping it retries the whole refresh.
        if(errorView!=null) return errorView;
        errorView = inflater.inflate(R.layout.cloudsync_error_item, null, false);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        return errorView;
    }

    /**
     * Returns early once detached. The loading view is posted first and the result or error is
     * posted later through the same handler, so the outcome replaces the loading view rather than
     * being covered by it.
     */
    public void refresh(){
        if(isDetached()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoading();
            }
        });

        // Display label -> model class name used as key in the synced counts
        final LinkedHashMap<String,String> keyList = new LinkedHashMap<String, String>();
        keyList.put(getString(R.string.title_connections),"com.bridavel.juicessh.models.Connection");
        keyList.put(getString(R.string.title_groups),"com.bridavel.juicessh.models.ConnectionGroup");
        keyList.put(getString(R.string.abstitle_identities),"com.bridavel.juicessh.models.Identity");
        keyList.put(getString(R.string.title_snippets),"com.bridavel.juicessh.models.Snippet");
        keyList.put(getString(R.string.title_portforwards),"com.bridavel.juicessh.models.PortForward");
        keyList.put(getString(R.string.title_ec2link),"com.bridavel.juicessh.models.ec2link.Ec2Profile");
        keyList.put(getString(R.string.title_settings),"com.bridavel.juicessh.models.Config");

        // For example, counts holding only the connection class name mapped to 3 give a values
        // column of 3 followed by six lines of 0, one line per label in keyList order.
        SessionManager.syncCloudSettings(getActivity(), new SessionManager.SyncCallback() {
            @Override
            public void onError() {
                super.onError();
                // Posted after the loading view, which it must replace.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showError();
                    }
                });
            }

            @Override
            public void onSynced(JSONObject counts) {
                super.onSynced(counts);
                // Results that arrive after the activity is gone are dropped.
                if(getActivity()==null) return;

                StringBuilder keysStringBuilder = new StringBuilder();
                StringBuilder valuesStringBuilder = new StringBuilder();

                try {
                    for (String key : keyList.keySet()) {
                        keysStringBuilder.append(key);
                        keysStringBuilder.append("\n");
                        // A type absent from counts is shown as 0 so the label and value columns
                        // keep the same number of lines and stay aligned.
                        if (!counts.has(keyList.get(key))) {
                            valuesStringBuilder.append("0\n");
                        } else {
                            valuesStringBuilder.append(counts.getString(keyList.get(key)));
                            valuesStringBuilder.append("\n");
                        }
                    }

                    // trim drops the trailing newline so neither column ends with a blank line.
                    final String keysText = keysStringBuilder.toString().trim();
                    final String valuesText = valuesStringBuilder.toString().trim();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showStatus(keysText, valuesText);
                        }
                    });
                }catch(JSONException e){
                    showError();
                }
            }
        });
    }

    /**
     * Reloads both toggles from stored preferences under the loading guard, so no password prompt
     * appears, then reloads the counts.
     */
    public void resetAndRefresh(){
        mainSection.loadState();
        identitiesSection.loadState();
        refresh();
    }

    /**
     * Hides or shows the card rather than disabling it, and notifies the adapter so the list lays
     * itself out again.
     */
    public void setItemEnabled(CardListItem item, boolean enabled){
        item.setVisible(enabled);
        adapter.notifyDataSetChanged();
    }

    public void showStatus(String keysText, String valuesText){
        View statusView = getStatusView();
        StatusHolder status = (StatusHolder)statusView.getTag();
        status.keysText.setText(keysText);
        status.valuesText.setText(valuesText);
        // Swaps the loading or error view in the status card for the filled count table.
        adapter.getCardItem(statusCardIndex).replaceContent(statusView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The field keeps a system-service inflater for the views built later; the inflater
        // parameter builds this layout and the sections.
        this.inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cloudsync_settings, container, false);
        ListView listView = (ListView)view.findViewById(R.id.list);
        adapter = new CardListAdapter();
        // A new adapter and cards are built on each view creation, so views cached from an earlier
        // hierarchy are dropped and inflated again.
        statusView = loadingView = errorView = null;
        listView.setAdapter(adapter);

        CardListItem cloudsyncmessageCard = new CardListItem(getActivity(), toggleCardIndex);
        cloudsyncmessageCard.setTitle(getString(R.string.title_cloudsync));
        cloudsyncmessageCard.getSubtitleView().setVisibility(View.GONE);
        cloudsyncmessageCard.getPlaceholderText().setVisibility(View.GONE);
        cloudsyncmessageCard.getImageView().setVisibility(View.GONE);
        TextView privateMessage = (TextView) inflater.inflate(R.layout.card_privatemessage, null, false);
        privateMessage.setText(R.string.label_cloudsync_info);
        cloudsyncmessageCard.replaceContent(privateMessage);
        adapter.addItem(cloudsyncmessageCard);

        CardListItem identitiesCard = new CardListItem(getActivity(), identitiesCardIndex);
        identitiesCard.setTitle(getString(R.string.title_sync_types));
        identitiesCard.getSubtitleView().setVisibility(View.GONE);
        identitiesCard.showTextResource(R.string.message_sync_types);

        // Turning cloud sync on when User.isG25Set is true asks for a password change; if that
        // fails the toggle is switched back off, which saves false and disables the dependents
        // again.
        mainSection = new SettingsSection(getActivity(), inflater, R.string.setting_cloudsync, R.string.setting_cloudsync_enabled, R.string.setting_cloudsync_disabled, "cloudsync:enabled", new OnToggleChangedListener() {
            @Override
            public void onToggled(boolean checked) {
                if(checked && User.isG25Set(getActivity())){
                    User.changePassword(getActivity(), R.string.message_cloudsync_password_update, new User.OnPasswordChangedListener() {
                        @Override
                        public void onChanged(boolean success) {
                            if (!success) {
                                mainSection.setChecked(false);
                            }
                        }
                    });
                }
            }
        });
        identitiesSection = new SettingsSection(getActivity(), inflater, R.string.sync_identities_title, R.string.sync_identities_summary_enabled, R.string.sync_identities_summary_disabled, "cloudsync:identities", null);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 16dp bottom margin converted to pixels for this screen, e.g. 32 px at a density of 2.0.
        layout.setMargins(0, 0, 0, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getActivity().getResources().getDisplayMetrics())));
        mainSection.view.setLayoutParams(layout);

        identitiesCard.setCustomView(identitiesSection.view);
        identitiesCard.setCustomView(mainSection.view);
        adapter.addItem(identitiesCard);

        CardListItem syncCard = new CardListItem(getActivity(), syncCardIndex);
        syncCard.setTitle(getString(R.string.title_sync));
        syncCard.showTextResource(R.string.message_sync_note);
        adapter.addItem(syncCard);
        bindSyncAction(syncCard);

        // Writes sync progress into the sync card's subtitle and placeholder and reloads the
        // counts when a sync completes; it only receives while registered between onStart and
        // onStop.
        syncReceiver = new SyncProgressReceiver(syncCard.getSubtitleView(), syncCard.getPlaceholderText(), new SyncProgressReceiver.OnSyncCompleteListener() {
            @Override
            public void onSyncComplete() {
                refresh();
            }
        });

        CardListItem statusCard = new CardListItem(getActivity(), statusCardIndex);
        statusCard.setTitle(getString(R.string.title_status));
        statusCard.setSubtitle(getString(R.string.label_showing_synced_items));
        statusCard.showTextResource(R.string.message_loading);
        adapter.addItem(statusCard);

        //Card prompting the user to set a custom password

        if(!User.isG25Set(getActivity())){
            // Added only when no password is set; its action opens the password change with no
            // callback, so nothing here reacts to the result.
            CardListItem infoCard = new CardListItem(getActivity(), loginCardIndex);
            infoCard.setTitle(getString(R.string.title_createpassword));
            infoCard.showTextResource(R.string.message_createpassword);
            infoCard.getSubtitleView().setVisibility(View.GONE);
            TextView passwordUpdateMessage = (TextView) inflater.inflate(R.layout.card_privatemessage, null, false);
            passwordUpdateMessage.setText(R.string.message_cloudsync_password_update);
            infoCard.replaceContent(passwordUpdateMessage);
            infoCard.setActionText(getString(R.string.label_settings));
            infoCard.setActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    User.changePassword(getActivity(), R.string.message_cloudsync_password_update, null);
                }
            });
            adapter.addItem(infoCard);
        }

        // Makes the whole identities section follow the main toggle; addView applies the main
        // section's current state at once, so with cloud sync off the identities toggle is
        // unchecked and its preference saved as false.
        mainSection.addView(identitiesSection.view);
        mainSection.addView(identitiesSection.toggle);
        mainSection.addView(identitiesSection.titleView);
        mainSection.addView(identitiesSection.summaryView);

        // The sync card is hidden while cloud sync is off.
        mainSection.addItem(syncCard);

        updateLastSyncText();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only broadcasts with this action reach the receiver; registering here and unregistering
        // in onStop keeps the pair balanced.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, new IntentFilter("com.bridavel.juicessh.cloudsync.progress"));
        // Toggles are reloaded on each start so they match preferences that may have been changed
        // while the fragment was stopped.
        resetAndRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
    }

    public void showLoading(){
        adapter.getCardItem(statusCardIndex).replaceContent(getLoadingView());
    }

    public void showError(){
        adapter.getCardItem(statusCardIndex).replaceContent(getErrorView());
    }

    /**
     * Looks up the sync card's subtitle on the calling thread and sets the last-sync summary on
     * the UI thread; returns without doing anything when there is no activity.
     */
    public final void updateLastSyncText(){
        if(getActivity() == null) return;
        final TextView subtitleTextView = adapter.getCardItem(syncCardIndex).getSubtitleView();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subtitleTextView.setText(CloudSync.getLastSyncSummary(getActivity()));
            }
        });
    }
}
