package app.testing;

import com.android.volley.RequestQueue;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.auth.RequestQueueHolder;
import app.util.PaymentState;
import backend.BackendServer;
import start.App;

/**
 * JUnit rule: starts the backend stand-in on a free port for each test, points the app's server
 * URL at it, makes the phone as the start does (start.App) with Play services' statics anew, and afterwards ends the app the test ran
 * and drops the shared request queue (it keeps the first test's context).
 * await() runs the main looper, where Volley delivers answers, until a condition holds; start() and
 * logIn(...) run the app against the stand-in, as the start does.
 */
public class Backend extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws IOException {
        server = BackendServer.start(0);
        PaymentState.baseUrl = server.url();
        new App(server.url());
        GmsStatics.reset();   // a new process: Play services keep nothing of an earlier test's
    }

    @Override
    protected void after() {
        RequestQueue queue = RequestQueueHolder.getRequestQueue();
        if (queue != null) queue.stop();
        RequestQueueHolder.setRequestQueue(null);
        App.end();
        server.stop();
    }

    /** Taps the app's launcher icon. */
    public App start() {
        return new App(server.url()).start();
    }

    /** Starts the app and logs in, declining fingerprint login; the phone's location is not found: all stations. */
    public App logIn(String user, String password) {
        App app = start().type("username_text_field", user).type("password_text_field", password)
                .click("login_button").click("alert_negative_button");
        return locationNotFound(app);
    }

    /** A stations screen shown: without Play services the phone's location is not found, which the app says. */
    public static App locationNotFound(App app) {
        return app.screen().contains("Your location could not be found") ? app.click("alert_positive_button") : app;
    }

    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer within 10 s");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
