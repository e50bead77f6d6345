/*
 * Receives the result of SessionManager.ensureSession for one SyncRunnable and, on success, sends
 * the outgoing half of a sync. onSuccess runs a fixed series of checks: the purchase, the
 * CloudSync enabled flag, the user's encryption test, then each team's test. A failed check posts
 * a small runnable that completes the callback through the run's handler. Once all checks pass it
 * builds a JSON payload of config, deleted items and one array per model class keyed by class
 * name, and hands it to SessionManager.sendCloudSync along with the callback.
 */
package com.bridavel.juicessh.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.Crypto;
import com.bridavel.Crypto.CryptoException;
import com.bridavel.Logger;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.ConnectionCounter;
import com.bridavel.juicessh.models.ConnectionGroup;
import com.bridavel.juicessh.models.ConnectionGroupMembership;
import com.bridavel.juicessh.models.ConnectionIdentity;
import com.bridavel.juicessh.models.DeletedItem;
import com.bridavel.juicessh.models.Host;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Share;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.Team;
import com.bridavel.juicessh.models.TeamEncryption;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.models.ec2link.Ec2Filter;
import com.bridavel.juicessh.models.ec2link.Ec2GroupMapping;
import com.bridavel.juicessh.models.ec2link.Ec2Mapping;
import com.bridavel.juicessh.models.ec2link.Ec2Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncResultHandler extends SessionManager.SessionCallback {
    public final SyncRunnable syncRunnable;

    public SyncResultHandler(SyncRunnable syncRunnable) {
        this.syncRunnable = syncRunnable;
    }

    @Override
    public void onError(String error) {
        super.onError(error);
        // Posting instead of calling directly runs the callback on the thread that called
        // startSyncWithCallback.
        syncRunnable.handler.post(new ErrorCallbackRunnable(SyncResultHandler.this));
    }

    @Override
    public void onSuccess(User user) {
        // Defaults are written before any of the Config flags below are read.
        Config.createDefaults(syncRunnable.context);

        if (!PurchaseVerifier.hasActivePurchase(user)) {
            syncRunnable.handler.post(new NotAllowedRunnable(SyncResultHandler.this));
            return;
        }

        // Stop if CloudSync is disabled in Config
        if (!Config.getBoolean(syncRunnable.context, "cloudsync:enabled")) {
            Logger.debug("CloudSync", "CloudSync requested but not enabled - ignoring");

            syncRunnable.handler.post(new DisabledSyncRunnable(SyncResultHandler.this));
            return;
        }

        // Progress type 1 is broadcast only after the purchase and enabled checks pass.
        Intent progressIntent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 1);
        LocalBroadcastManager.getInstance(syncRunnable.context).sendBroadcast(progressIntent);

        String userEncryptionTest = user.encryptionTest;
        // A user whose encryption test is null or empty skips this check and goes straight to the
        // team tests.
        if (userEncryptionTest != null && userEncryptionTest.length() > 0) {
            Logger.debug("CloudSync", "Checking encryption password for user");
            try {
                // The stored test, decrypted with the locally stored user password, must give the
                // marker; a null result counts as a failure.
                String test = Crypto.decrypt(user.encryptionTest, User.getPassword(syncRunnable.context));
                if (test == null || !test.equals("JuiceSSH"))
                    throw new CryptoException();
            } catch (CryptoException e) {
                Logger.warn("CloudSync", "Encryption test failed for user");
                // Returns without exporting anything, and the prompt is requested from the
                // handler's thread with a null team.
                syncRunnable.handler.post(new EncryptionFailedRunnable(SyncResultHandler.this, user));
                return;
            }
        }

        // verifyTeamEncryption has already requested the team prompt or notification from this
        // thread, so the posted runnable only completes the callback.
        if (!CloudSync.verifyTeamEncryption(user, syncRunnable.context, syncRunnable.callback)) {
            syncRunnable.handler.post(new TeamEncryptionFailedRunnable(SyncResultHandler.this));
            return;
        }

        // Reached only after every team test has passed, and before the TeamEncryption rows are
        // exported.
        TeamEncryption.createForUser(user, syncRunnable.context);

        // Resync
        JSONObject data = new JSONObject();
        try {
            JSONObject objects = new JSONObject();
            // Read once, so both identity tables are included or left out together; the import
            // side checks the same flag.
            boolean syncIdentities = Config.getBoolean(syncRunnable.context, "cloudsync:identities");

            JSONArray config = Config.exportConfig(user, syncRunnable.context);
            data.put("config", config);
            JSONArray deleted = DeletedItem.exportDeletedItems(syncRunnable.context);
            data.put("deleted", deleted);

            // Export join tables, Teams, and other table-based resources
            objects.put(Team.class.getName(), DB.exportToJson(Team.class, user, syncRunnable.context, false));
            objects.put(TeamMembership.class.getName(), DB.exportToJson(TeamMembership.class, user, syncRunnable.context, false));
            objects.put(Share.class.getName(), DB.exportToJson(Share.class, user, syncRunnable.context, false));
            objects.put(ConnectionGroupMembership.class.getName(), DB.exportToJson(ConnectionGroupMembership.class, user, syncRunnable.context, false));
            objects.put(TeamEncryption.class.getName(), DB.exportToJson(TeamEncryption.class, user, syncRunnable.context, false));
            objects.put(ConnectionCounter.class.getName(), DB.exportToJson(ConnectionCounter.class, user, syncRunnable.context, false));

            if (syncIdentities) {
                objects.put(ConnectionIdentity.class.getName(), DB.exportToJson(ConnectionIdentity.class, user, syncRunnable.context, false));
            }

            if (syncIdentities)
                objects.put(Identity.class.getName(), DB.exportToJson(Identity.class, user, syncRunnable.context, true));

            // From here on the exports pass true as the last argument, unlike the join and team
            // tables above.
            objects.put(Connection.class.getName(), DB.exportToJson(Connection.class, user, syncRunnable.context, true));
            objects.put(ConnectionGroup.class.getName(), DB.exportToJson(ConnectionGroup.class, user, syncRunnable.context, true));
            objects.put(Host.class.getName(), DB.exportToJson(Host.class, user, syncRunnable.context, true));
            objects.put(Snippet.class.getName(), DB.exportToJson(Snippet.class, user, syncRunnable.context, true));
            objects.put(Ec2Filter.class.getName(), DB.exportToJson(Ec2Filter.class, user, syncRunnable.context, true));
            objects.put(Ec2GroupMapping.class.getName(), DB.exportToJson(Ec2GroupMapping.class, user, syncRunnable.context, true));
            objects.put(Ec2Mapping.class.getName(), DB.exportToJson(Ec2Mapping.class, user, syncRunnable.context, true));
            objects.put(Ec2Profile.class.getName(), DB.exportToJson(Ec2Profile.class, user, syncRunnable.context, true));
            objects.put(PortForward.class.getName(), DB.exportToJson(PortForward.class, user, syncRunnable.context, true));

            data.put("objects", objects);
            // Seconds since the epoch; for example a millisecond clock of 5000 gives 5.
            data.put("date", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
        }

        // The callback goes to sendCloudSync together with SyncCompletionListener, whose onCancel
        // posts the completion.
        SessionManager.sendCloudSync(syncRunnable.context, user, data, syncRunnable.callback, new SyncCompletionListener(SyncResultHandler.this));
    }

}
