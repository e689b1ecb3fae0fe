package com.minoto.tripr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.AccessToken;
import com.minoto.tripr.controllers.TriprApplication;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackendServer;

/**
 * Runs the app in Robolectric against the backend stand-in on 127.0.0.1, started afresh from the
 * bundled data before each test, always on the same port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendServer server;

    /** Before the app starts, since Backend reads its URL setting once. */
    @BeforeClass
    public static void pointAppAtBackend() throws Exception {
        if (server == null) {
            server = BackendServer.start(0, null);
            server.pointAppHere("fb-alice");
        }
    }

    /** Each test starts from the bundled data, on the same port. */
    @Before
    public void restartBackend() throws Exception {
        String url = server.url();
        server.stop();
        server = BackendServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), null);
        server.pointAppHere("fb-alice");
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void signOutOfChat() {
        if (TriprApplication.getLayerController() != null) {
            TriprApplication.getLayerController().getLayerClient().deauthenticate();
        }
    }

    /** Signs in to the backend as the data's user with this Facebook token, as MainActivity does. */
    protected void signIn(String facebookToken) {
        AtomicReference<String> result = new AtomicReference<>();
        TriprApplication.getBackend().userLogin(facebookToken,
                (success, error) -> result.set(success ? "ok" : String.valueOf(error)));
        waitFor(() -> result.get() != null);
        if (!"ok".equals(result.get())) {
            throw new AssertionError("login failed: " + result.get());
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
