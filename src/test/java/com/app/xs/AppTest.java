package com.app.xs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Runs the app under Robolectric against a fresh replacement server (stubs/server) per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Each test gets an empty store, so seeded records and clocks never carry over.
        server = StubServer.startFresh();
        app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers at app start (FirebaseInitProvider
        // initialises Firebase there); Robolectric leaves that to the test.
        for (ProviderInfo p : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider is created from the manifest's class name under its own authority.
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
    }

    @After
    public void stopServer() throws InterruptedException {
        server.stop();
        // Replies still in flight fail now; let their callbacks run while this test's app exists,
        // so none lands in the next test.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(15);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper run until the condition holds (network replies arrive on OkHttp threads). */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // Each wait is capped at 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Callbacks that OkHttp threads post to the main looper run only here, so idle comes
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The short sleep lets the network threads make progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of the newest toast, also for the app's custom-view toasts. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A view-less toast was made from plain text; the app's custom toasts carry it in a
        // TextView.
        if (toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return firstText(toast.getView());
    }

    private static String firstText(View v) {
        // Depth-first: the first TextView wins even when its text is empty.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    protected void waitForToast(String text) {
        waitUntil("toast \"" + text + "\"", () -> text.equals(lastToast()));
    }

    /** Waits for the activity that {@code from} starts next and brings it up. */
    protected <T extends Activity> T nextActivity(Class<T> type) {
        Intent[] next = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            // Taking an intent removes it from the queue, so starts of other activities seen while
            // waiting are dropped.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent() != null
                    && i.getComponent().getClassName().equals(type.getName())) {
                next[0] = i;
            }
            return next[0] != null;
        });
        // setup() takes the activity through create, start and resume with the captured intent.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Logs in through LoginActivity as a user would and returns the MainActivity it opens. */
    protected MainActivity login(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUser)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        MainActivity main = nextActivity(MainActivity.class);
        assertNotNull(main);
        // Login must finish itself so Back does not return to it.
        assertEquals(true, login.isFinishing());
        return main;
    }
}
