package com.bridavel.juicessh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.connections.ConnectionManagerService;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.User;

import dratevo.androidterm.emulatorview.EmulatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Duration;

/**
 * Starts the app the way Android does, with Robolectric as the host: the manifest's Application,
 * then the launcher activity, or the activity the manifest routes -Dstart.uri to. The host's part
 * is the store's billing service, which it binds to the billing stand-in. Writes the screen to
 * -Dstart.png (default target/screen.png) and prints the texts it shows.
 * Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.uri=...]
 */
@RunWith(AppHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * The host for the app and every test. android-all carries the platform's old org.apache.http
     * classes, which shadow the served httpclient 4.5 that the AWS SDK needs; this runner takes that
     * package from the class path.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            // The app's API is the stand-in on this machine unless -Dapp.api.url says otherwise.
            if (System.getProperty("app.api.url") == null) System.setProperty("app.api.url", "http://127.0.0.1:8085");
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http").build();
        }
    }

    /**
     * The state a sign-in leaves: the account, its User row with an API session for an hour, and
     * that user as SessionManager's session user. Tests that start a cloud sync leave it set: the
     * sync thread may still read it after the test ends.
     */
    public static User signedIn(android.content.Context context, String email, String session) throws SQLException {
        User.getAccount(context); // the local account and its password come first
        User.setAccount(email, context);
        User user = new User();
        user.name = email;
        user.email = email;
        user.disabled = false;
        user.sessionIdentifier = session;
        user.sessionExpires = System.currentTimeMillis() / 1000 + 3600;
        user.modified = System.currentTimeMillis();
        DB.createDao(User.class, context).create(user);
        return SessionManager.currentUser = DB.createDao(User.class, context).queryForId(user.id);
    }

    /** Idles the main thread while the app works on, until the condition holds (at most 30 s). */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            org.junit.Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < until);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Installing the package puts its native binaries in place; the host's bash and mosh-client
     * stand in for the packaged ones.
     */
    public static void installNativeBinaries(android.app.Application app) throws java.io.IOException {
        File nativeDir = new File(app.getFilesDir(), "native-lib");
        nativeDir.mkdirs();
        Files.createSymbolicLink(new File(nativeDir, "libcom_bridavel_bash.so").toPath(), Paths.get("/bin/bash"));
        Files.createSymbolicLink(new File(nativeDir, "libcom_bridavel_mosh-client.so").toPath(), Paths.get("/usr/bin/mosh-client"));
        app.getApplicationInfo().nativeLibraryDir = nativeDir.getPath();
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(store), store, new UnpaidBillingService());
        // Binding to its own session service gives its binder.
        installNativeBinaries(app);
        ConnectionManagerService sessions = Robolectric.buildService(ConnectionManagerService.class).create().get();
        ComponentName session = new ComponentName(app, ConnectionManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(session), session, sessions.onBind(null));

        String uri = System.getProperty("start.uri", "");
        Intent intent = uri.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, target.activityInfo.name);
        Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();

        long until = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 3);
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + target.activityInfo.name + ":");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof EmulatorView && ((EmulatorView) view).getTermSession() != null) {
            System.out.println(((EmulatorView) view).getTermSession().getTranscriptText().replaceAll("\\s+$", ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
