/*
 * Handles GCM push messaging. registerPush checks for GCM support, starts registration when no id
 * is stored, and hands the id to SessionManager. onRegistered hands over a new id once
 * registration finishes. onMessage reads a numeric "type" extra: type 1 handles a team membership
 * invite carried as three JSON strings, and type 2 starts a CloudSync run. Any other value is
 * ignored or logged.
 */
package com.bridavel.juicessh.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridavel.GcmBaseService;
import com.bridavel.GcmRegistrar;
import com.bridavel.Logger;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.models.TeamMembership;
import com.bridavel.juicessh.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification extends GcmBaseService {
    public static void registerPush(Context context) {
        // An UnsupportedOperationException from these checks is treated as GCM being absent; it is
        // logged as a warning and push stays off.
        try {
            GcmRegistrar.checkDevice(context);
            GcmRegistrar.checkManifest(context);
            // An empty stored id means the device is not registered yet. Registration finishes
            // asynchronously, and onRegistered then passes the new id to SessionManager as well.
            if (GcmRegistrar.getRegistrationId(context).equals("")) {
                GcmRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            }
            SessionManager.registerDevice(context, GcmRegistrar.getRegistrationId(context));
        } catch (UnsupportedOperationException e) {
            Logger.warn("Services/PushNotification", "Push notifications not supported - GCM not present");
        }
    }

    @Override
    public String[] getSenderIds(Context context) {
        try {
            // If the base class throws IllegalStateException, the fixed sender id used for
            // registration is returned instead.
            return super.getSenderIds(context);
        } catch (IllegalStateException e) {
            return new String[]{"YOUR_GCM_SENDER_ID"};
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Logger.debug("Services/PushNotification", "GDM onError: " + errorId);
    }

    @Override
    public void onMessage(final Context context, Intent data) {
        Bundle bundle = data.getExtras();
        // A message without extras has nothing to act on and is dropped.
        if (bundle == null) {
            Logger.warn("Services/PushNotification", "Recieved a push notification with on bundled data");
            return;
        }
        int type;
        try {
            // When "type" is absent the cast yields null, and Integer.parseInt(null) throws
            // NumberFormatException, so a missing type and a non-numeric type both end in this
            // catch.
            type = Integer.parseInt((String) bundle.get("type"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.warn("Services/PushNotification", "Recieved a push notification without a set type");
            return;
        }
        // Zero and negative types are rejected in the same way as a missing type.
        if (type < 1) {
            Logger.warn("Services/PushNotification", "Recieved a push notification without a set type");
            return;
        }
        switch (type) {
            case 1:
                Logger.debug("Services/PushNotification", "Recieved a team membership request");
                try {
                    // All three extras must hold JSON object text. A missing or malformed one ends
                    // in one of the catches below, and the invite is dropped with a warning.
                    final JSONObject team = new JSONObject(bundle.getString("team"));
                    final JSONObject requestor = new JSONObject(bundle.getString("requestor"));
                    final JSONObject membershipJson = new JSONObject(bundle.getString("membership"));
                    // The invite is handled only once a signed-in User is available, because
                    // handleInviteRequest needs that user.
                    SessionManager.ensureSession(context, new SessionManager.SessionCallback() {
                        @Override
                        public void onSuccess(User user) {
                            TeamMembership.handleInviteRequest(membershipJson, team, requestor, user, context);
                            super.onSuccess(user);
                        }
                    });
                    return;
                } catch (NullPointerException npe) {
                    Logger.warn("Services/PushNotification", "Invalid teamshare request (npe)");
                    npe.printStackTrace();
                    return;
                } catch (JSONException je) {
                    Logger.warn("Services/PushNotification", "Invalid teamshare request (json)");
                    je.printStackTrace();
                    return;
                }
            case 2:
                Logger.debug("Services/PushNotification", "Received a remote CloudSync request");
                CloudSync.startSync(context);
                return;
            // Positive types other than 1 and 2 are ignored without logging.
            default:
                return;
        }
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Logger.debug("Services/PushNotification", "Got registration");
        SessionManager.registerDevice(context, registrationId);
    }

    @Override
    public void onUnregistered(Context context, String data) {
        Logger.debug("Services/PushNotification", "GDM onUnregistered: " + data);
    }
}
