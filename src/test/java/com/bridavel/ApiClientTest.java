package com.bridavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bridavel.juicessh.models.Plugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.bridavel.juicessh.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.api.ApiServer;

/**
 * The app's HTTP client against the stand-in API server: the plug-in list, and no server.
 * Run: mvn -B test -Dtest=ApiClientTest
 */
@RunWith(AppHost.Runner.class)
public class ApiClientTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(0);
        System.setProperty("app.api.url", "http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        ApiServer.stop();
        System.clearProperty("app.api.url");
    }

    private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from the API stand-in", ref.get());
    }

    @Test
    public void pluginListComesFromTheServer() throws Exception {
        final AtomicReference<List<Plugin>> loaded = new AtomicReference<>();
        SessionManager.loadPluginList(context, new SessionManager.PluginListCallback() {
            @Override
            public void onLoaded(List<Plugin> items) {
                loaded.set(items);
            }
        });
        waitFor(loaded);
        assertEquals(2, loaded.get().size());
    }

    @Test
    public void noServerMeansStatusZero() throws Exception {
        ApiServer.stop();
        final AtomicReference<String> failure = new AtomicReference<>();
        final int[] code = {-1};
        new ApiRequest().get(SessionManager.apiUrl() + "/plugins", new EmptyResponseHandler() {
            @Override
            public void onFailure(Throwable error, String response) {
                code[0] = getStatusCode();
                failure.set(String.valueOf(error));
            }
        });
        waitFor(failure);
        assertEquals(0, code[0]);
        assertTrue(failure.get().length() > 0);
    }
}
