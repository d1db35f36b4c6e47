package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.welnetra.piggy.king.free.ids.IDs;
import com.welnetra.piggy.king.free.ids.IDsProvider;
import com.welnetra.piggy.king.free.piggysession.ISessionListener;
import com.welnetra.piggy.king.free.piggysession.SessionManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example: under Robolectric it does what the app and Unity's C# do with the project's parts and
 * prints what comes back. Start it with {@code mvn -q test-compile exec:java}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static void main(String[] args) {
        final Result result = new JUnitCore().run(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        sessions(app);
        ids(app);
    }

    /** The app's part for sessions: init, a listener, one activity that starts and stops. */
    private static void sessions(Application app) {
        SessionManager.getInstance().init(app);
        SessionManager.getInstance().setEndDelay(1_000);
        SessionManager.getInstance().addSessionListener(new ISessionListener() {
            @Override
            public void onStartSession(@NonNull String sessionId) {
                System.out.println("session: start " + sessionId);
            }

            @Override
            public void onEndSession(long sessionDuration) {
                System.out.println("session: end after " + sessionDuration + " ms");
            }

            @Override
            public void onEnterForeground() {
                System.out.println("session: foreground");
            }

            @Override
            public void onEnterBackground() {
                System.out.println("session: background");
            }
        });
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        idleSessionThread(0);
        System.out.println("session: current id " + SessionManager.getInstance().getCurrentSessionId());
        activity.pause().stop();
        idleSessionThread(1_000);
        System.out.println("session: current id " + SessionManager.getInstance().getCurrentSessionId());
    }

    /** Runs what the session controller's thread has due once the clock has moved on by {@code ms}. */
    private static void idleSessionThread(long ms) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("DefaultSessionControl".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofMillis(ms));
            }
        }
    }

    /** The app's part for IDs: the device's Android ID, the provider its process starts, then init. */
    private static void ids(Application app) throws InterruptedException {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app.getContentResolver().getType(IDsProvider.getUri(app));
        IDs.instance.init(app);
        final CountDownLatch fetched = new CountDownLatch(1);
        IDs.instance.getAppInstallIDAsync(val -> fetched.countDown());
        fetched.await(10, TimeUnit.SECONDS);
        System.out.println("ids: device install id " + IDs.instance.getDeviceInstallId());
        System.out.println("ids: CUID " + IDs.instance.getCUID());
        System.out.println("ids: GAID " + IDs.instance.getGAID());
        System.out.println("ids: app install id " + IDs.instance.getAppInstallID());
    }
}
