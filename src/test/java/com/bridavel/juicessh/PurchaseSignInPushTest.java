/*
 * Tests purchase, sign-in, session and push handling under Robolectric. Billing binds through the
 * shadow package manager to an in-process UnpaidBillingService. Sign-in screens get their answer
 * by building SignInHubActivity from the intent each screen started and passing its result back.
 * API calls go to an ApiServer that each test starts on a free port. The tests share static state:
 * SessionManager.currentUser, the app.signin.email property and the app.api.url property. Each
 * test sets the properties before it builds a screen, and clearAccount resets all of it after
 * every test.
 */
package com.bridavel.juicessh;

import static com.bridavel.juicessh.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.UnpaidBillingService;
import com.bridavel.GcmRegistrar;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.SettingsFragment;
import com.bridavel.juicessh.activities.AuthenticationMigrationActivity;
import com.bridavel.juicessh.activities.ChangelogActivity;
import com.bridavel.juicessh.activities.MainActivity;
import com.bridavel.juicessh.activities.PurchaseActivity;
import com.bridavel.juicessh.activities.ReauthenticateActivity;
import com.bridavel.juicessh.activities.SettingsActivity;
import com.bridavel.juicessh.activities.ThankYouForPurchasingActivity;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.receivers.PushNotificationReceiver;
import com.bridavel.juicessh.services.BillingService;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.PushNotification;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Purchase, sign-in and push against the stand-ins for the Play Store billing service, Google
 * sign-in, GCM and the app's API.
 */
@RunWith(AppHost.Runner.class)
public class PurchaseSignInPushTest {

    /**
     * JUnit fixes no order for the tests. Resetting here keeps a signed-in user, either property
     * or a running ApiServer from reaching the next test.
     */
    @After
    public void clearAccount() {
        SessionManager.currentUser = null;
        System.clearProperty("app.signin.email");
        System.clearProperty("app.api.url");
        ApiServer.stop();
    }

    /** The store's part of the host: the billing bind answers with the given service. */
    private static BillingService connectedBilling(Activity activity, IBinder store) {
        // Registering the component and an intent filter for the BIND action lets an implicit bind
        // intent resolve. setComponentNameAndServiceForBindService then makes bindService hand
        // back the given binder, so the app talks to this object in-process.
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindService(name, store);

        // A lambda may capture only effectively final locals, so the flag sits in a one-element
        // array that the callback can write.
        final boolean[] connected = {false};
        BillingService billing = new BillingService(activity);
        billing.connect(() -> connected[0] = true);
        // Robolectric delivers the service connection on the main looper. Without idling, the
        // callback has not run yet and the assertion below fails.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected[0]);
        return billing;
    }

    @Test
    public void unpaidStoreGivesPriceButNoPurchase() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingService billing = connectedBilling(activity, new UnpaidBillingService());

        // Fetching the price works even though nothing can be bought, so the price row can be
        // shown before any purchase.
        assertEquals("$4.99", billing.getProductDetails(PurchaseVerifier.getProductId()).price);

        try {
            // The request code is handed to the flow as given. The test passes only if the flow
            // throws BillingException.
            billing.launchPurchaseFlow(PurchaseVerifier.getProductId(), 19597);
            fail("the stand-in store sold something");
        } catch (BillingService.BillingException expected) {
            // The buy flow ends cancelled
        }

        // With no owned purchases, checking subscriptions must not start any screen, and
        // getNextStartedActivity returns null.
        billing.checkSubscriptions();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void ownedPurchaseOpensThankYouScreen() throws Exception {
        // Only test code can make the store own a purchase.
        UnpaidBillingService paidStore = new UnpaidBillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle response = super.getPurchases(apiVersion, packageName, type, continuationToken);
                ArrayList<String> data = new ArrayList<>();
                data.add("{\"orderId\":\"o-1\",\"productId\":\"p\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t-1\"}");
                ArrayList<String> signatures = new ArrayList<>();
                signatures.add("sig");
                response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return response;
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingService billing = connectedBilling(activity, paidStore);

        // Given one owned record, checkSubscriptions starts ThankYouForPurchasingActivity on the
        // activity the billing service was built with.
        billing.checkSubscriptions();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ThankYouForPurchasingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void signInWithoutAccountIsCancelledAndCanBeRetried() {
        // Clicking sign-in starts the hub for a result with request code 10368, and the next two
        // assertions check both values.
        ReauthenticateActivity screen = Robolectric.buildActivity(ReauthenticateActivity.class).setup().get();
        screen.findViewById(R.id.sign_in_button).performClick();

        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(10368, request.requestCode);
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());

        // No sign-in email property is set here. The hub finishes during create with
        // RESULT_CANCELED.
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get();
        assertTrue(hub.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hub).getResultCode());

        // Feeding the cancelled result back must leave the screen ready for another try: the
        // button shows again and the status view stays gone.
        shadowOf(screen).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.status).getVisibility());
    }

    /** The sign-in stand-in answers the sign-in request the screen started with the request code. */
    private static void signInFrom(Activity screen, int requestCode) {
        // Precondition: the screen has already started the sign-in request, or the request is null
        // and reading its code throws. Checking the code first makes a request from the wrong
        // screen fail here. The hub is then expected to succeed, and its result intent is passed
        // back unchanged.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request.intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
        shadowOf(screen).receiveResult(request.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    @Test
    public void signInWithoutPurchaseResetsTheAccount() throws Exception {
        // ApiServer.start(0) lets the system pick a free port, which port() reads back. Both
        // properties are set before the screen is built.
        System.setProperty("app.signin.email", "ann@example.com");
        System.setProperty("app.api.url", "http://127.0.0.1:" + ApiServer.start(0).port());
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        screen.findViewById(R.id.use_account_button).performClick();
        signInFrom(screen, 19600);
        // The account name is stored as soon as the sign-in result arrives, before the API has
        // answered.
        assertEquals("ann@example.com", User.getAccount(screen));

        // The API answers the stand-in token with a user record it never signs: no purchase.
        waitFor("the account reset", () -> "New User".equals(User.getAccount(screen)));
        assertEquals(screen.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        // Only the sign-in screen was started: no way into the main screen as a buyer.
        assertEquals(SignInHubActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void upgradeFromBefore124AsksForSignInAndWithoutPurchaseResetsTheAccount() throws Exception {
        System.setProperty("app.signin.email", "old@example.com");
        System.setProperty("app.api.url", "http://127.0.0.1:" + ApiServer.start(0).port());
        Application app = RuntimeEnvironment.getApplication();
        User.getAccount(app);
        User.setAccount("old@example.com", app); // the account an old version kept
        // previous_version 120 is below 124, the release named by the test. Pressing OK must
        // therefore start AuthenticationMigrationActivity, whose intent is reused to build it.
        ChangelogActivity changelog = Robolectric.buildActivity(ChangelogActivity.class,
                new Intent(app, ChangelogActivity.class).putExtra("previous_version", 120)).setup().get();
        changelog.okButton.performClick();
        Intent next = shadowOf(changelog).getNextStartedActivity();
        assertEquals(AuthenticationMigrationActivity.class.getName(), next.getComponent().getClassName());

        AuthenticationMigrationActivity migration = Robolectric.buildActivity(AuthenticationMigrationActivity.class, next).setup().get();
        migration.signInButton.performClick();
        // The migration screen uses its own request code, 12277, which signInFrom checks.
        signInFrom(migration, 12277);
        // No purchase: the account resets and the sign-in button comes back; the main screen stays shut
        waitFor("the account reset", () -> "New User".equals(User.getAccount(migration)));
        assertEquals(View.VISIBLE, migration.signInButton.getVisibility());
        assertEquals(SignInHubActivity.class.getName(), shadowOf(migration).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(migration).getNextStartedActivity());
    }

    /** GET from the API stand-in as any client would: the status code and the body. */
    private static String api(String path, String session) {
        try {
            // The URL comes from app.api.url, so callers must set that property first. A null
            // session sends no Cookie header.
            HttpURLConnection get = (HttpURLConnection) new URL(System.getProperty("app.api.url") + path).openConnection();
            if (session != null) get.setRequestProperty("Cookie", "session=" + session);
            int status = get.getResponseCode();
            // For codes of 400 and above, HttpURLConnection's input stream throws, so the error
            // stream holds the body. The result is the code, a space, then the body, for example
            // "401 ...". Callers match on startsWith("200 ") or cut four characters, which assumes
            // a three-digit code.
            try (InputStream in = status < 400 ? get.getInputStream() : get.getErrorStream()) {
                return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Wrapping the IOException unchecked lets the lambdas passed to waitFor call this
            // without a throws clause.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void sessionIsKeptUntilTheApiAnswers401() throws Exception {
        System.setProperty("app.api.url", "http://127.0.0.1:" + ApiServer.start(0).port());
        Application app = RuntimeEnvironment.getApplication();
        // The stored session identifier is one the API has never issued, so the first call that
        // uses it gets 401.
        User me = AppHost.signedIn(app, "kim@example.com", "ended-at-the-server");
        final List<User> served = new ArrayList<>();
        // ensureSession calls onSuccess before returning, with the stored user and without asking
        // the API. That is why the list is checked at once, with no waiting.
        SessionManager.ensureSession(app, new SessionManager.SessionCallback() {
            @Override
            public void onSuccess(User user) {
                served.add(user);
            }
        });
        assertEquals(Arrays.asList(me), served); // the live session, without asking the API

        // The 401 from the device registration logs the user out in the background. Reading the
        // row again with queryForId shows the stored sessionExpires set to -1, not the in-memory
        // copy.
        PushNotification.registerPush(app); // POST /devices with the session: 401
        waitFor("the logout", () -> SessionManager.currentUser == null);
        assertEquals(-1, DB.createDao(User.class, app).queryForId(me.id).sessionExpires);
    }

    @Test
    public void logoutInSettingsEndsTheSessionAndForgetsTheAccount() throws Exception {
        System.setProperty("app.api.url", "http://127.0.0.1:" + ApiServer.start(0).port());
        Application app = RuntimeEnvironment.getApplication();
        // substring(4) drops the "200 " prefix. The session identifier sits at session.identifier
        // in the JSON body.
        String answer = api("/googleauth/stub-token:lee@example.com", null); // "200 {...}"
        String session = new JSONObject(answer.substring(4)).getJSONObject("session").getString("identifier");
        User me = AppHost.signedIn(app, "lee@example.com", session);
        // Proving the session works before the logout shows the later 401 comes from the logout.
        assertTrue(api("/cloudsync", session).startsWith("200 "));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the fragment attach and fill its list before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)).getListView();
        // Every row is checked, and the one keyed action:logout is clicked with a null view.
        for (int i = 0; i < list.getCount(); i++) {
            if ("action:logout".equals(((Preference) list.getItemAtPosition(i)).getKey())) list.performItemClick(null, i, i);
        }
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertNull(SessionManager.currentUser);
        assertEquals("New User", User.getAccount(app));
        assertEquals(-1, DB.createDao(User.class, app).queryForId(me.id).sessionExpires);
        // The server ends the session asynchronously, so the test polls until /cloudsync answers
        // 401 with the old cookie.
        waitFor("the API to end the session", () -> api("/cloudsync", session).startsWith("401 "));
    }

    @Test
    public void registrationAndPushMessagesReachThePushService() {
        Application app = RuntimeEnvironment.getApplication();
        // Before registration, the stored id is the empty string.
        assertEquals("", GcmRegistrar.getRegistrationId(app));

        // Registering, then idling the main looper, stores a non-empty id and starts the
        // PushNotification service with that id in registration_id.
        GcmRegistrar.register(app, "YOUR_GCM_SENDER_ID");
        shadowOf(Looper.getMainLooper()).idle();
        String id = GcmRegistrar.getRegistrationId(app);
        assertFalse(id.isEmpty());
        Intent registration = shadowOf(app).getNextStartedService();
        assertNotNull(registration);
        assertEquals(PushNotification.class.getName(), registration.getComponent().getClassName());
        assertEquals(id, registration.getStringExtra("registration_id"));

        // A push message delivered by hand
        new PushNotificationReceiver().onReceive(app, new Intent(GcmRegistrar.ACTION_RECEIVE).putExtra("type", "2"));
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(PushNotification.class.getName(), message.getComponent().getClassName());
        assertEquals("2", message.getStringExtra("type"));
    }
}
