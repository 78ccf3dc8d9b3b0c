/*
 * Shared setup for the app's Robolectric tests. A FaxServer is started once per JVM and its URL is
 * put in the photofax.server.url system property. Before each test the static singletons left from
 * the previous test are cleared, and after each test the app's background threads are awaited.
 * Helpers launch MainActivity, idle the main looper, read the error dialog, collect visible texts,
 * and run the Intents sent to PhotoFaxService one at a time, each in its own service instance.
 */
package ru.melvizo.photofax;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import faxserver.FaxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.melvizo.photofax.activity.MainActivity;
import ru.melvizo.photofax.controller.NotificationHelper;
import ru.melvizo.photofax.service.PhotoFaxService;
import ru.melvizo.photofax.system.AppPreferences;
import ru.melvizo.photofax.system.PhotoFaxApplication;

/**
 * Starts the app as Android does (the manifest's launcher Intent) against the stand-in fax server
 * on a loopback port (unless the setting photofax.server.url names one), and runs what the app hands to PhotoFaxService, as the host would.
 */
public abstract class AppTestBase {

    /**
     * Static, so every test class extending this base in the same class loader reuses one server.
     */
    protected static FaxServer server;
    /**
     * Grows across all runServices calls, so every startCommand gets a distinct start id.
     */
    private static int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // A server given by the setting is used as it is.
        if (server == null && System.getProperty("photofax.server.url") == null) {
            // Runs only when no URL is set and no server has been started yet, so the server and
            // the property are set together once.
            server = FaxServer.start(0);
            System.setProperty("photofax.server.url", server.url());
        }
    }

    @Before
    public void freshStart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process for each test: the database helper, the notification helper and the local
        // broadcasts (with the receivers of screens gone) kept from the test before are let go.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        // Reset together with helper, so the next getHelper builds a new helper for the new
        // application.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The app's unnamed worker threads end before the next test starts, as they would with the
     * process: a late post of one would otherwise reach the next test's main looper.
     */
    @After
    public void workersEnded() throws InterruptedException {
        // One 5-second deadline is shared by all the threads, not given to each thread.
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads made without a name are called Thread-N, so named threads, such as the test
            // runner's, are not waited for.
            if (thread.getName().matches("Thread-\\d+")) {
                // join(0) would wait forever, so each join waits at least 1 ms once the deadline
                // has passed. A thread still running after that is left alone.
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    protected static PhotoFaxApplication app() {
        return (PhotoFaxApplication) RuntimeEnvironment.getApplication();
    }

    protected static AppPreferences settings() {
        return app().getSettings();
    }

    /** The message of BaseActivity's error dialog, which is then closed with OK. */
    protected static String errorShown(MainActivity activity) {
        idleMain();
        // Looked up by the tag the app's dialog uses. A missing dialog fails the assertion with
        // its message.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG_TAG");
        assertNotNull("no error dialog", fragment);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Pressing OK and idling closes the dialog, so the test goes on with no dialog in front.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMain();
        return message;
    }

    /** MainActivity through the MAIN/LAUNCHER Intent of the manifest. */
    protected static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() drives the activity through create, start, resume and being made visible.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the Intents started at PhotoFaxService one after another, then delivers their results. */
    protected static void runServices() {
        ShadowApplication shadowApp = shadowOf(app());
        // Idles first so work the app posted to the main thread has started its services before
        // the queue is read.
        idleMain();
        Intent intent;
        // Loops until the queue is empty, so Intents started by a service while it ran are handled
        // too.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Each Intent gets a freshly built PhotoFaxService, created and started with the next
            // start id.
            PhotoFaxService service = Robolectric.buildService(PhotoFaxService.class, intent)
                    .create().startCommand(0, ++startId).get();
            // The service's own Looper, read from its field looper, is idled so the work queued on
            // it runs now. The main looper then receives the results.
            Looper looper = ReflectionHelpers.getField(service, "looper");
            shadowOf(looper).idle();
            idleMain();
        }
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers an account on the stand-in through the app's own request, and stores the login. */
    protected static void loggedIn(String login, String password) {
        // Registers through the app's own request class and services, then stores the login and
        // password locally without logging in, so no balance is stored.
        new ru.melvizo.photofax.soaprequest.SubmitRegistrationRequest(app(), login, password, login + "@mail.example").startAtService();
        runServices();
        settings().setCredentials(login, password);
    }

    /** The texts of the visible TextViews below the view, in layout order. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // Empty texts are left out. A TextView is added before its children, which gives a
        // depth-first layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }
}
