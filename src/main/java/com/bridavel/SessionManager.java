package com.bridavel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.ApplicationClass;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Book;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.DeletedItem;
import com.bridavel.juicessh.models.Plugin;
import com.bridavel.juicessh.models.Purchase;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.CloudSync;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the authentication and API calls between the app and the JuiceSSH session API
 *
 * */
 
public class SessionManager {

    /**
     * Process-wide session user shared by every request path. It stays null until a sign-in
     * succeeds or a valid user is loaded from disk, and logout sets it back to null.
     */
    public static User currentUser;
    /**
     * Counts consecutive 403 retries of Google sign-in across callbacks. GoogleAuthCallback stops
     * retrying at 3 and resets the count to 0 on any other outcome.
     */
    public static final AtomicInteger retryCount = new AtomicInteger(0);

    public static AtomicInteger getRetryCount() {
        return retryCount;
    }

    /**
     * Base URL of the API: the system property app.api.url when set, else the production host.
     */
    public static String apiUrl() {
        return System.getProperty("app.api.url", "https://api.bridavel.com");
    }

    /**
     * Google Sign-In entry point
     * @param context application or context
     * @param googleSignInAccount token from Google Sign-In (not used by the request)
     * @param sessionId string that identifies a session on API, or null
     * @param callback listener for success or failure of auth request
     *
     * */
    public static void signIn(Context context, String googleSignInAccount, String sessionId, SessionCallback callback) {
        requestGoogleAuth(context, googleSignInAccount, sessionId, callback);
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static User setCurrentUser(User user) {
        SessionManager.currentUser = user;
        return SessionManager.currentUser;
    }

    /**
     * Accept response from Google Sign-In and exchange valid token for API session
     *
     * @param context application context
     * @param googleId not used by the request
     * @param sessionId string that identifies a session on API, or null
     * */
    public static void requestGoogleAuth(final Context context, String googleId, String sessionId, SessionCallback callback) {
        ApplicationClass ac = (ApplicationClass)context.getApplicationContext();

        // The listener gets the session id so that the API call can reuse an existing session
        // cookie; when sessionId is null no cookie is sent.
        ac.getSignInClient().silentSignIn().addOnCompleteListener(new GoogleAuthListener(context, sessionId, callback));
    }

    public static void sendCloudSync(final Context context, final User user, final JSONObject cloud, final CloudSync.CompletionCallback completionCallback, final ActionCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Progress broadcast type 3 marks the upload as started. Types 4, 7 and 8 below mark the
        // response as received, success and failure or cancel.
        broadcastManager.sendBroadcast(new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 3));

        ApiRequest request = new ApiRequest();
        request.setUserAgent(buildUserAgent(context));
        request.addHeader("Cookie", "session="+user.sessionIdentifier);
        ByteArrayEntity entity = new ByteArrayEntity(cloud.toString().getBytes());
        // The timeout is 60 seconds, longer than the 30 seconds used elsewhere, since a sync body
        // can be large.
        request.setTimeout(60000);

        request.postEntity(context, apiUrl() + "/cloudsync", entity, "application/json", new JsonResponseHandler() {
            // This is set only after the import and the timestamp write both complete, so onFinish
            // can choose between broadcasting 7 and 8.
            boolean succeeded = false;
            @Override public void onFailure(Throwable throwable, String JSONObject) {
                super.onFailure(throwable, JSONObject);
                succeeded = false;

                Logger.error("API", "CloudSync failed: " + throwable.getMessage());
            }

            @Override public void onSuccess(String responseString) {
                super.onSuccess(responseString);

                Intent intent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 4);
                broadcastManager.sendBroadcast(intent);

                //toss deleted items once the sync response has arrived
                DB.createDao(DeletedItem.class, context).wipeTable();

                JSONObject response;
                try {
                    response = new JSONObject(responseString);

                    CloudSync.importSyncData(response, user, context, completionCallback);


                    // The last sync time is stored in seconds, not milliseconds.
                    Config.setValue("last:cloudsync", String.valueOf(System.currentTimeMillis() / 1000), context);

                    Logger.debug("API", "Cloudsync completed successfully");
                    succeeded = true;

                    if (callback != null)
                        callback.onSuccess();
                } catch (JSONException e) {
                    Logger.debug("API", "Could not parse CloudSync JSON response");
                } catch (CloudSync.SyncAbortedException e) {
                    Logger.debug("API", "CloudSync cancelled");
                    succeeded = false;
                }

            }

            @Override public void onFinish() {
                super.onFinish();

                // A 401 means the server rejected the session cookie, so the local session is
                // dropped and the sync counts as failed.
                if(getStatusCode() == 401) {
                    succeeded = false;
                    SessionManager.logout(context);
                }

                if(succeeded) {
                    Intent intent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 7);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.bridavel.juicessh.cloudsync.progress").putExtra("type", 8);
                    broadcastManager.sendBroadcast(intent);
                }

                // This runs once on every finish, including after onSuccess has already called
                // callback.onSuccess: onCancel is the end-of-upload signal (SyncCompletionListener).
                if (callback != null)
                    callback.onCancel();

            }

            @Override public void onObjectFailure(Throwable e, JSONObject errorResponse) {
                super.onObjectFailure(e, errorResponse);

                succeeded = false;

                Logger.error("API", "Cloudsync failed: " + e.getMessage());
            }

        });
    }

    /**
     * Load the list of books available on BookClub, from cache first and then from the API
     *
     * @param context application context
     * @param callback receives the loaded list, or an empty/error notification
     * */
    public static void loadBookList(final Context context, final BookListCallback callback)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The "new" badge flag is cleared as soon as the list is opened, whatever the load result.
        prefs
            .edit()
            .putBoolean("bookclub:new", false)
            .apply();

        final String fromCache = prefs.getString("bookclub_list", "");
        final AtomicBoolean fetchedFromCache = new AtomicBoolean(false);

        //cache first
        if(!fromCache.isEmpty()) {
            try {
                JSONArray json = new JSONArray(fromCache);
                ArrayList<Book> bookItems = new ArrayList<>();

                for (int i = 0; i < json.length(); i++) {
                    JSONObject bookJson = json.getJSONObject(i);
                    bookItems.add(Book.fromJson(bookJson));
                }

                // Once the cache has been delivered, the network refresh below only rewrites the
                // cache and does not call the callback again.
                fetchedFromCache.set(true);

                Logger.debug("API", "Loaded book list from cache");

                callback.onLoaded(bookItems);
            } catch (JSONException e) {
                Logger.error("API", "Cached book list corrupt/invalid");
                fetchedFromCache.set(false);
            }
        } else {
            Logger.debug("API", "No cached version of book list available - fetching from API...");
            fetchedFromCache.set(false);
        }

        // The device locale's country code is sent so that the server can pick region-specific
        // books; it may be an empty string.
        String country = context.getResources().getConfiguration().locale.getCountry();
        ApiRequest http = new ApiRequest();
        http.setUserAgent(buildUserAgent(context));
        http.addHeader("requested-location", country);
        http.getWithContext(context, apiUrl() + "/bookclub", null, new JsonResponseHandler() {
            boolean parsed = false;
            boolean emptyIsValid = true; //weather an empty list response is a valid response
            ArrayList<Book> bookItems = new ArrayList<>();

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);

                int code = getStatusCode();

                // A status code of 0 means no HTTP response was received, so emptyIsValid stays
                // true and the caller gets onEmpty instead of onError.
                if(code > 0 && code != 200)
                    this.emptyIsValid = false;

                if(e instanceof JSONException)
                    this.emptyIsValid = false; //we really need to make sure it's empty because the response is garbage
            }

            @Override
            public void onArraySuccess(JSONArray bookList) {
                super.onArraySuccess(bookList);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("bookclub_list", bookList.toString());
                // commit writes synchronously, so the cache is stored before the list is parsed.
                edit.commit();

                Logger.debug("API", "Successfully updated cached bookclub list from API");

                try {
                    for(int i = 0; i < bookList.length(); i++) {
                        JSONObject json = bookList.getJSONObject(i);
                        bookItems.add(Book.fromJson(json));
                    }

                    parsed = true;
                } catch (JSONException e) {
                    Logger.error("API", "Could not parse JSON response from API bookclub list");
                }
            }

            @Override
            public void onFinish() {

                super.onFinish();
                // When nothing was served from the cache, the outcome is chosen in order: the
                // parsed list, then empty, then error.
                if(!fetchedFromCache.get()) {
                    if(this.parsed)
                        callback.onLoaded(this.bookItems);
                    else if(this.emptyIsValid)
                        callback.onEmpty();
                    else
                        callback.onError();
                }

            }
        });
    }



    public static void syncCloudSettings(Context context, SyncCallback callback) {
        // Sync only starts after a valid session exists; CloudSyncStarter turns a session error
        // into SyncCallback.onError.
        ensureSession(context, new CloudSyncStarter(context, callback));
    }

    public static void loadPluginList(final Context context, final PluginListCallback callback) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs
            .edit()
            .putBoolean("plugins:new", false)
            .apply();

        final String fromCache = prefs.getString("plugins_list", "");
        final AtomicBoolean fetchedFromCache = new AtomicBoolean(false);

        //cache first
        if(!fromCache.isEmpty()) {
            try {
                JSONArray json = new JSONArray(fromCache);
                ArrayList<Plugin> pluginItems = new ArrayList<>();

                for (int i = 0; i < json.length(); i++) {
                    pluginItems.add(Plugin.fromJson(json.getJSONObject(i)));
                }

                fetchedFromCache.set(true);

                Logger.debug("API", "Loaded plugin list from cache");

                callback.onLoaded(pluginItems);
            } catch (JSONException e) {
                Logger.error("API", "Cached plugin list corrupt/invalid");
                fetchedFromCache.set(false);
            }
        } else {
            Logger.debug("API", "No cached version of plugin list available - fetching from API...");
            fetchedFromCache.set(false);
        }

        ApiRequest http = new ApiRequest();
        http.setUserAgent(buildUserAgent(context));
        http.getWithContext(context, apiUrl() + "/plugins", null, new JsonResponseHandler() {
            boolean parsed = false;
            boolean emptyIsValid = true; //weather an empty list response is a valid response
            ArrayList<Plugin> pluginItems = new ArrayList<>();

            @Override
            public void onFailure(Throwable e, String s) {
                super.onFailure(e, s);

                int code = getStatusCode();

                // The same failure rules apply as for the book list: a non-200 status or garbage
                // JSON means error, and no response means empty.
                if(code > 0 && code != 200)
                    this.emptyIsValid = false;

                if(e instanceof JSONException)
                    this.emptyIsValid = false; //we really need to make sure it's empty because the response is garbage
            }

            @Override
            public void onArraySuccess(JSONArray bookList) {
                super.onArraySuccess(bookList);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("plugins_list", bookList.toString());
                edit.commit();

                Logger.debug("API", "Successfully updated cached plugin list from API");

                try {
                    for(int i = 0; i < bookList.length(); i++) {
                        JSONObject json = bookList.getJSONObject(i);
                        pluginItems.add(Plugin.fromJson(json));
                    }

                    parsed = true;
                } catch (JSONException e) {
                    Logger.error("API", "Could not parse JSON response from API plugins list");
                }
            }

            @Override
            public void onFinish() {

                super.onFinish();
                if(!fetchedFromCache.get()) {
                    if(this.parsed)
                        callback.onLoaded(this.pluginItems);
                    else if(this.emptyIsValid)
                        callback.onEmpty();
                    else
                        callback.onError();
                }

            }
        });
    }

    /**
     * Ensures a valid session exists for the current application account
     * If there is no account, or the account is a new account, the callback receives an error
     * @param context for intent handling
     * @param callback called after current account has been checked for a valid session
     * */
    public static void ensureSession(final Context context, final SessionCallback callback) {
        // A null account or the "New User" placeholder cannot get a session, so the caller gets an
        // error without any network call.
        String account = User.getAccount(context);

        if(account == null) {
            callback.onError(context.getString(R.string.no_google_account));
            return;
        } else if (account.equals("New User")) {
            callback.onError("New User");
            return;
        }

        if(currentUser != null && !currentUser.disabled) {
            //if a user is current we callback with it straight away, and refresh the server session
            //once the user object is older than an hour
            long age = System.currentTimeMillis() - currentUser.modified;
            // These relative-time strings are computed but not used in the checks below.
            CharSequence expires = DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() + (currentUser.getSessionTimeRemaining() * 1000), System.currentTimeMillis(), 0, 0);
            CharSequence requested = DateUtils.getRelativeTimeSpanString(System.currentTimeMillis() + (3600000 - age), System.currentTimeMillis(), 0, 0);

            //if the current user's API session has expired already, we have to get a new one
            if(currentUser.getSessionTimeRemaining() <= 0) {
                Logger.debug("API", "Cached user's API session has expired - refreshing session...");

                requestGoogleAuth(context, null, currentUser.sessionIdentifier, callback);
            } else {
                // The caller gets the in-memory user at once; any refresh below happens in the
                // background with no callback.
                callback.onSuccess(currentUser);

                //if current user's API session still valid but the user object is older than one hour, we will refresh the API session
                if(age > 3600000 && context != null && currentUser != null) {
                    // The background refresh passes a null callback, so its result only updates
                    // currentUser and the database.
                    requestGoogleAuth(context, null, currentUser.sessionIdentifier, null);
                }
            }

            return;
        }

        //if no global user is logged in, we check to see if there is one on disk from which we can generate a session
        User cachedUser = User.getCurrentUser(context);

        // Without a valid stored signature, the old session id is not reused and a new session is
        // requested with no cookie.
        if(cachedUser == null || cachedUser.disabled || !cachedUser.isSignatureValid()) {
            //if the stored User object is missing, flagged as disabled or fails signature verification,
            //we request a fresh session from the API
            requestGoogleAuth(context, null, null, callback);
        } else {
            //if the stored user object is valid, we check the remaining time of its session
            currentUser = cachedUser;

            if(currentUser.getSessionTimeRemaining() <= 0) {
                //if the cached user's API session isn't valid we have to request new credentials
                requestGoogleAuth(context, null, currentUser.sessionIdentifier, callback);
            } else {
                //if the cached user session is good, return the current user
                callback.onSuccess(currentUser);

                //if current user's API session still valid we will refresh the API session
                if (context != null && currentUser != null) {
                    // A user loaded from disk always gets a background refresh, whatever its age,
                    // unlike the one-hour rule for the in-memory user.
                    requestGoogleAuth(context, null, currentUser.sessionIdentifier, null);
                }
            }
        }


    }

    /**
     * Return user agent string for requests to API
     *
     * Example: JuiceSSH/89 (Android 23; Nexus 5; en_US) JuiceSSH (http://bridavel.com)
     *
     * @return String user agent for current request
     * */
    public static String buildUserAgent(Context context) {

        // The version code is -1 if the package info cannot be read.
        String agent = "JuiceSSH/" + getAppVersionCode(context);
        agent += " (Android " + Build.VERSION.SDK_INT + "; " + Build.MODEL + "; " + Locale.getDefault().toString() + ")";
        agent += " JuiceSSH (http://bridavel.com)";

        return agent;

    }

    public static int getAppVersionCode(Context context) {
        int version = -1;

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("API" , "Could not determin application version");
        }

        return version;
    }

    /**
     * Blocks the current thread and returns weather the session manager has an existing remote session
     * @param context
     * @return weather current User has a valid session
     */
    public static boolean hasValidSession(Context context) {
        // Capacity 1: the first result ensureSession delivers is kept; offer drops any later one
        // (a failed sign-in can report twice) instead of blocking the thread that reports it.
        final BlockingQueue<User> queue = new ArrayBlockingQueue<>(1);
        User sessionUser = new User();

        ensureSession(context, new SessionCallback() {
            @Override
            public void onError(String error) {
                super.onError(error);

                // A blank User stands in for failure so that the wait always ends;
                // hasActivePurchase then judges that blank user.
                queue.offer(new User());
            }

            @Override
            public void onSuccess(User user) {
                super.onSuccess(user);

                queue.offer(user);
            }
        });

        try {
            // This blocks until a callback fires, for at most a minute; no answer counts as failure.
            User answer = queue.poll(60, TimeUnit.SECONDS);
            if (answer != null)
                sessionUser = answer;
        } catch(InterruptedException ignore) {}

        return PurchaseVerifier.hasActivePurchase(sessionUser);
    }

    public static void logout(Context context) {

        User user = User.getCurrentUser(context);

        if(user != null) {
            // An expiry of -1 makes the stored session count as expired, so the next ensureSession
            // requests a new one.
            user.sessionExpires = -1;

            ApiRequest http = new ApiRequest();
            http.setUserAgent(buildUserAgent(context));
            http.addHeader("Cookie", "session="+user.sessionIdentifier);

            // The logout request is sent and its response is not awaited or checked.
            http.get(apiUrl() + "/logout", new EmptyResponseHandler() {}); //request that API deauthenticates this session

            try {
                DB.createDao(User.class, context).update(user);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The in-memory user is cleared even when no stored user exists.
        currentUser = null;
    }

    /**
     * Register current device's updated GCM code with API for push notifications
     *
     * @param context
     * @param gcmCode
     * */
    public static void registerDevice(Context context, String gcmCode) {
        Logger.debug("API", "Registering device for cloud notifications...");

        ensureSession(context, new DeviceRegistrar(gcmCode, context));

    }

    public static void submitPurchase(final Context context, final Purchase purchase, User user, final ActionCallback callback) {

        Logger.debug("API", "Submitting new purchase: " + purchase.order);

        if(currentUser != null) {
            try {
                // IllegalStateException is ignored; purchases may be a collection that rejects
                // additions when detached.
                currentUser.purchases.add(purchase);
            } catch (IllegalStateException ignore) {}
        }

        ApiRequest request = new ApiRequest();
        request.setUserAgent(buildUserAgent(context));
        request.addHeader("Cookie", "session="+user.sessionIdentifier);
        RequestParams params = new RequestParams();
        params.e("transaction", purchase.data);
        params.e("signature", purchase.signature);

        request.postWithContext(context, apiUrl() + "/purchase", params, new JsonResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();

                Logger.debug("API", "Submitted purchase to API for verification (response: " + getStatusCode() + ")");

                if(getStatusCode() == 200) {
                    //clear the current session
                    SessionManager.logout(context);
                    if(callback != null)
                        callback.onSuccess();
                } else {
                    if(callback != null)
                        callback.onFailure();
                }


            }
        });
    }

    public static void updateEncryptionTest(User user, Context context) {
        ApiRequest request = new ApiRequest();
        request.setUserAgent(buildUserAgent(context));
        request.setTimeout(30000);
        request.addHeader("Cookie", "session="+user.sessionIdentifier);

        // The fixed plaintext is encrypted with the user's password, so a later decryption can
        // check whether an entered password is correct.
        String encryptionTest = Crypto.encrypt("JuiceSSH", User.getPassword(context));
        long now = System.currentTimeMillis();

        user.encryptionTest = encryptionTest;
        // Local, in-memory and server copies all get the same timestamp, taken once.
        user.passwordUpdated = now;

        try {
            user.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if(currentUser != null) {
            currentUser.encryptionTest = encryptionTest;
            currentUser.passwordUpdated = now;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("encryptionTest", user.encryptionTest);
            body.put("passwordUpdated", user.passwordUpdated);
        } catch (JSONException ignore) {}

        ByteArrayEntity entity = new ByteArrayEntity(body.toString().getBytes());

        request.putEntity(context, apiUrl() + "/users/" + user.id, entity, "application/json", new EmptyResponseHandler() {});
    }

    public static void deleteUser(final Context context, final User user) {
        deleteUserRemote(context, user, null);
    }

    public static void deleteUserRemote(final Context context, final User user, final ActionCallback callback) {
        if(currentUser != null) {
            //clear the cached encryption test
            currentUser.encryptionTest = "";
        }

        ApiRequest request = new ApiRequest();
        request.setUserAgent(buildUserAgent(context));
        request.setTimeout(30000);
        request.addHeader("Cookie", "session=" + user.sessionIdentifier);

        request.delete(context, apiUrl() + "/users/" + user.id, new EmptyResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String JSONObject) {
                super.onFailure(throwable, JSONObject);

                if(callback != null)
                    callback.onFailure();
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                if(callback != null)
                    callback.onSuccess();
            }
        });
    }


    /**
     * All methods have empty defaults, so subclasses override only the outcomes they need.
     */
    public abstract static class SessionCallback {
        public void onSuccess(User user) {

        }
        public void onError(String error) {

        }
    }

    public abstract static class ActionCallback {
        public void onFailure() {

        }
        public void onCancel() {

        }
        public void onSuccess() {

        }
    }


    public abstract static class BookListCallback {
        public void onEmpty() {}
        public void onError() {}
        public void onLoaded(List<Book> items) {}
    }

    public abstract static class PluginListCallback {
        public void onEmpty() {}
        public void onError() {}
        public void onLoaded(List<Plugin> items) {}
    }

    public abstract static class SyncCallback {
        public void onError() {}
        public void onSynced(JSONObject items) {}
    }

}
