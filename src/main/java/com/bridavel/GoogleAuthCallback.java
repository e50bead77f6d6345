/*
 * Turns the API's /googleauth JSON reply into a stored User. It loads or creates the local user by
 * id, copies the profile and session fields, and brings the stored purchases in line with the
 * listed ones. It then checks the signature and the disabled flag, sets the global user, saves it
 * and reports to the listener's callback. On a 403, onFinish starts a new silent sign-in, capped
 * by the retry counter shared through SessionManager. JSON and database errors report the
 * no_google_account message.
 */
package com.bridavel;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.db.DAO;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Purchase;
import com.bridavel.juicessh.models.User;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthCallback extends JsonResponseHandler {
    public final GoogleAuthListener listener;
    public final String googleId;
    /**
     * Set only by onFailure. When no retry is started, onFinish uses it to decide whether to
     * report an error.
     */
    private boolean failed = false;

    public GoogleAuthCallback(GoogleAuthListener listener, String googleId) {
        super();
        this.listener = listener;
        this.googleId = googleId;
    }

    @Override
    public void onFailure(Throwable t, String response) {
        super.onFailure(t, response);

        Logger.error("API", "Failed to authenticate with API: " + t.getMessage());

        // Failure is reported once, from onFinish, unless sign-in is retried there. Background
        // refreshes pass no callback, so they stay silent.
        failed = true;
    }

    @Override
    public void onFinish() {
        super.onFinish();

        if(getStatusCode() != HttpURLConnection.HTTP_OK)
            Logger.debug("API", "API HTTP Response code: " + getStatusCode());


        //restart google signin if the API responds with 403, up to three attempts
        if(getStatusCode() == 403 && SessionManager.getRetryCount().get() < 3) {
            // The counter is static and shared by every sign-in. Counts 0, 1 and 2 each allow a
            // retry, so a fourth 403 in a row, at count 3, falls through to the else branch.
            SessionManager.getRetryCount().incrementAndGet();
            Logger.debug("API", "Retrying authentication (attempt " + SessionManager.getRetryCount().get() + "/3)...");

            // The retry passes a null session id, so the new API request carries no session
            // cookie. It keeps the listener's callback, so the result still reaches the original
            // caller.
            SessionManager.signIn(this.listener.context, this.googleId, null, this.listener.callback);
        } else {
            // Any non-403 outcome, or a 403 after the cap, resets the counter, so the next sign-in
            // again has three retries.
            SessionManager.getRetryCount().set(0);

            if(failed && listener.callback != null)
                listener.callback.onError(listener.context.getString(R.string.no_google_account));
        }
    }

    @Override
    public void onObjectSuccess(JSONObject response) {
        super.onObjectSuccess(response);

        User user;


        try {
            // A missing email key throws JSONException, which the catch below handles. An empty
            // email takes the else branch as a failed sign-in.
            if(response.getString("email").length() > 0) {

                // The API's _id is used as the local primary key, so createOrUpdate below updates
                // the row for this account instead of adding another.
                user = DB.createDao(User.class, listener.context).queryForId(UUID.fromString(response.getString("_id")));

                if(user == null) {
                    Logger.debug("API", "User not found in local DB - creating...");

                    user = new User();
                    user.id = UUID.fromString(response.getString("_id"));
                    user.purchases = DB.createDao(User.class, listener.context).getEmptyForeignCollection("purchases");
                }

                user.email = response.getString("email");

                // The name, given_name and family_name keys are optional and fall back to an empty
                // string. An absent picture keeps whatever value the user already had.
                try {
                    user.name = response.getString("name");
                } catch(JSONException e) {
                    user.name = "";
                }

                try {
                    user.given_name = response.getString("given_name");
                } catch(JSONException e) {
                    user.given_name = "";
                }

                try {
                    user.family_name = response.getString("family_name");
                } catch(JSONException e) {
                    user.family_name = "";
                }

                try {
                    user.picture = response.getString("picture");
                } catch(JSONException e) { }

                // These keys are required. A missing one throws JSONException, which skips the
                // purchase reconciliation and the save below.
                user.sessionIdentifier = response.getJSONObject("session").getString("identifier");
                user.sessionExpires = Long.parseLong(response.getJSONObject("session").getString("expires"));
                user.passwordUpdated = Long.parseLong(response.getString("passwordUpdated"));
                user.signature = response.getString("signature");
                user.disabled = response.getBoolean("disabled");
                user.encryptionTest = response.getString("encryptionTest");

                //process purchases and create/remove local records so they match

                final DAO purchasesDao = DB.createDao(Purchase.class, listener.context);
                // Builds the list of purchases the API reports, each tied to this user. The
                // product, state, time and order keys are all required for every entry.
                ArrayList<Purchase> purchases = new ArrayList<>();
                JSONArray purchaseJson = response.getJSONArray("purchases");

                for(int i = 0; i < purchaseJson.length(); i++) {
                    JSONObject json = purchaseJson.getJSONObject(i);
                    String data = json.getString("product");
                    Integer state = json.getInt("state");
                    Long time = json.getLong("time");
                    String signature = json.getString("order");

                    purchases.add(new Purchase(signature, data, state, time, user));

                }

                // Reconciles in two passes keyed on order. Local purchases the API still lists go
                // into matches and the others are deleted; then API purchases absent from matches
                // are added. Example: local A, B and API B, C leave B untouched, delete A and add
                // C.
                ArrayList<Purchase> matches = new ArrayList<>();
                // Iterates over a copy because the loop removes entries from user.purchases.
                for(Purchase existing : new ArrayList<>(user.purchases)) {
                    boolean found = false;

                    for(Purchase purchase : purchases) {
                        if(existing.order.equals(purchase.order))
                            found = true;
                    }

                    if(found)
                        matches.add(existing); //don't touch this purchase because we already have it stored
                    else {
                        //the API no longer lists this purchase, so it is deleted from the local database
                        purchasesDao.deleteRaw(existing);
                        user.purchases.remove(existing);
                    }
                }


                for (Purchase purchase : purchases) {
                    boolean found = false;

                    for (Purchase match : matches) {
                        if(match.order.equals(purchase.order))
                            found = true;
                    }

                    if(!found){
                        //this is an unknown purchase, so we should store it on the account
                        user.purchases.add(purchase);
                    }
                }

                //validate the returned signature and that the account isn't disabled
                if(!user.isSignatureValid() || user.disabled) {
                    // The check runs on the user after the fields and purchases above are applied.
                    // A failing user is neither made current nor saved.
                    Logger.error("API", "User failed signature verification or disabled");

                    //logout if we have an existing user
                    if(SessionManager.getCurrentUser() != null) {
                        SessionManager.setCurrentUser(null);
                        SessionManager.logout(listener.context);
                    }

                    if(listener.callback != null)
                        listener.callback.onError(listener.context.getString(R.string.signature_failed));

                    return; //don't process any more of the response from API
                }

                // updateEncryptionTest sets encryptionTest and passwordUpdated on this same user
                // object, so the save below stores them.
                if(user.encryptionTest == null || user.encryptionTest.length() < 1) {
                    SessionManager.updateEncryptionTest(user, listener.context);
                }

                //set global session user object
                SessionManager.setCurrentUser(user);

                //store account on device for later use
                DB.createDao(User.class, listener.context).createOrUpdate(user);

                // The callback hears of success only after the user is current and saved.
                if(listener.callback != null)
                    listener.callback.onSuccess(user);
            } else {
                Logger.error("API", "Unable to parse session identifier from API response");

                if(listener.callback != null)
                    listener.callback.onError(listener.context.getString(R.string.no_google_account));
            }
        } catch (JSONException e) {
            // Every JSON read comes before the user is made current, so this path leaves the
            // global user and the stored row as they were.
            Logger.error("API", "Failed to parse API JSON: " + e.getMessage());

            if(listener.callback != null)
                listener.callback.onError(listener.context.getString(R.string.no_google_account));
        } catch (SQLException e) {
            // The user lookup, purchase deletion and the save can each throw SQLException. All of
            // them report the same message as a JSON failure.
            Logger.error("API", "SQL Error: " + e.getMessage());

            if(listener.callback != null)
                listener.callback.onError(listener.context.getString(R.string.no_google_account));
        }
    }
}
