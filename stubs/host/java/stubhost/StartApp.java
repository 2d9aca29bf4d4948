/*
 * Stand-in for the Android device and its launcher: starts the replacement server, then launches
 * the app's launcher activity (SplashActivity) under Robolectric as a tap on the app icon would,
 * lets the splash pass, prints which screen is showing and saves it as target/start-screen.png.
 * Run with `mvn -B test -Pstart` (README). It makes no assertions: it is the host, not a test.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.startFresh();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // As Android does at app start: create the manifest's content providers.
            for (ProviderInfo p : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
            }
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<?> launcher = Class.forName(launch.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();
            System.out.println("Launched: " + shown.getClass().getSimpleName());

            // The splash waits two seconds, then starts the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Class<?> type = Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Showing: " + shown.getClass().getSimpleName());

            View root = shown.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
