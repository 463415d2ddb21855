/*
 * Robolectric tests drive MainActivity and MainActivity2 against a local HTTP server that returns
 * the files each test writes into a temporary folder. The tests cover the version check, the
 * install and storage permission prompts, the download and the installer intent. Each test first
 * writes what it needs with serve, then launches through launch, which sets the update URLs before
 * the activity is created. It then polls the main looper with idleUntil, so work posted by the
 * app's background threads runs on the test thread. The server, its base URL and the external
 * directories are new for every test, so FileProvider's static cache is emptied in startServer.
 */
package dk.selnera.autoupdatedemo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // nothing listens on port 9 here: the app finds no server
    private static final String NO_SERVER = "http://127.0.0.1:9/autoupdate/";

    /**
     * JUnit creates this folder before startServer and deletes it after the test, so no served
     * file carries over to the next test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the real port the server
        // got.
        server = UpdateServer.start(0, served.getRoot().toPath());
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/autoupdate/";
        // androidx FileProvider caches its roots, and each test has new external dirs
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is static, hence get(null); if androidx has no sCache field, getDeclaredField
        // throws and every test fails here in setup.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String name, String content) throws Exception {
        // Files.write replaces an existing file, so a test can change version.json between two
        // checks.
        Files.write(served.getRoot().toPath().resolve(name), content.getBytes(UTF_8));
    }

    /**
     * controller.get() returns the activity before onCreate has run, so fields set in the consumer
     * are already in place when setup() creates, starts and resumes it; the version check on
     * launch would use the old URLs if they were set afterwards.
     */
    private static <T extends Activity> T launch(Class<T> type, Consumer<T> pointAtServer) {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        pointAtServer.accept(controller.get());
        return controller.setup().get();
    }

    private static MainActivity launch(String serverBase) {
        return launch(MainActivity.class, a -> {
            a.updateVersion = serverBase + "version.json";
            a.updateUrl = serverBase + "autoupdate.apk";
        });
    }

    /**
     * The condition is tested first, so a condition that already holds returns without idling;
     * otherwise it sleeps 20 ms and idles up to 500 times, about 10 seconds, and then fails with
     * "timed out".
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // waits for a line that the app logs on a background thread, then runs what that thread posted
    private static void idleUntilLogged(String tag, String message) throws InterruptedException {
        idleUntil(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> message.equals(log.msg)));
        // The log line can appear before the thread has posted its result, so this fixed wait plus
        // one more idle lets that post run; nothing checks that it did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        // peek leaves the intent queued, so the following get returns that same intent and removes
        // it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void allowUpdates(Activity activity) {
        // With both the install-from-unknown-sources allowance and both storage permissions
        // granted, an update click passes both checks tested in
        // updateAsksLeaveToInstallThenStoragePermissions and goes straight to the download.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void assertInstallerStartedFor(Intent installer, String path, File apk) throws Exception {
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // path is the FileProvider path segment plus the file name, for example "cache/<name>" or
        // "dcim_data/autoupdateapp.apk".
        assertEquals("content://dk.selnera.autoupdatedemo.provider/" + path, installer.getDataString());
        // Comparing the bytes proves that the file handed to the installer is the one the server
        // returned.
        assertEquals("new apk", new String(Files.readAllBytes(apk.toPath()), UTF_8));
    }

    @Test
    public void launchShowsInstalledVersionAndHidesUpdateButton() {
        MainActivity activity = launch(NO_SERVER);

        // The text shows the installed version code 18 and name 4.0.18; NO_SERVER means no check
        // can reveal the update button.
        assertEquals("ver: 18 4.0.18", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.updateButton).getVisibility());
    }

    @Test
    public void checkVersionOnLaunchAndByButton() throws Exception {
        // Code 18 equals the installed 18, so the app reports it is current; 19 later counts as
        // newer and shows the update button.
        serve("version.json", "{\"versionCode\": 18}");
        MainActivity activity = launch(base);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Newest version running", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.updateButton).getVisibility());

        serve("version.json", "{\"versionCode\": 19, \"versionName\": \"4.0.19\"}");
        activity.findViewById(R.id.button2).performClick();
        // A toast already exists at this point, so the wait matches the exact new text rather than
        // any toast.
        idleUntil(() -> "new version available for download".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateButton).getVisibility());
    }

    @Test
    public void checkVersionWithoutServerOrJsonChangesNothing() throws Exception {
        MainActivity down = launch(NO_SERVER);
        // Neither failure produces a toast or changes the view, so each launch is awaited through
        // the line the app logs when its check ends.
        idleUntilLogged("country", "DDDDDDDDDDDDDDDDDDDD");
        serve("version.json", "not json");
        MainActivity garbled = launch(base);
        idleUntilLogged("country", "FFFFFFFFFFFFFFFF");

        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, down.findViewById(R.id.updateButton).getVisibility());
        assertEquals(View.GONE, garbled.findViewById(R.id.updateButton).getVisibility());
    }

    @Test
    public void updateAsksLeaveToInstallThenStoragePermissions() {
        MainActivity activity = launch(NO_SERVER);
        View update = activity.findViewById(R.id.updateButton);

        // The unknown-sources check comes first and opens the settings screen for this package
        // instead of asking for permissions.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        update.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:dk.selnera.autoupdatedemo", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        update.performClick();
        // Only missing permissions are requested, WRITE before READ; once READ is granted, only
        // WRITE is asked for, and the button stays enabled because no download started.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        update.performClick();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(update.isEnabled());
    }

    @Test
    public void updateDownloadsIntoCacheAndStartsInstaller() throws Exception {
        serve("autoupdate.apk", "new apk");
        MainActivity activity = launch(base);
        allowUpdates(activity);

        activity.findViewById(R.id.updateButton).performClick();
        // The button is disabled as soon as the download begins, before any network reply.
        assertFalse(activity.findViewById(R.id.updateButton).isEnabled());
        Intent installer = waitForStartedActivity(activity);

        // The cached file's name is not fixed, so the test expects exactly one file and reads its
        // name back.
        File[] cached = activity.getExternalCacheDir().listFiles();
        assertEquals(1, cached.length);
        assertInstallerStartedFor(installer, "cache/" + cached[0].getName(), cached[0]);
    }

    @Test
    public void failedDownloadStartsNoInstaller() throws Exception {
        // No autoupdate.apk is served, so the request gets a 404; the test waits for the app's
        // error log line and then checks that no installer was started.
        MainActivity activity = launch(base);
        allowUpdates(activity);

        activity.findViewById(R.id.updateButton).performClick();
        idleUntilLogged("au", "EEEEEEEEEEEEEEERRRRRRRRRRRRR");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void secondScreenButtonOpensMainActivity2() {
        MainActivity activity = launch(NO_SERVER);
        // the test2 button has no id: it is the last view of the layout
        ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.button3).getParent();
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), started.getComponent().getClassName());

        // The started intent is passed on, so MainActivity2 receives the same intent that
        // MainActivity sent.
        MainActivity2 second = Robolectric.buildActivity(MainActivity2.class, started).setup().get();
        assertEquals("ver: 18 4.0.18", ((TextView) second.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.updateButton).getVisibility());
    }

    @Test
    public void mainActivity2UpdateSavesIntoDcimData() throws Exception {
        serve("autoupdate.apk", "new apk");
        MainActivity2 activity = launch(MainActivity2.class, a -> {
            a.updateVersion = base + "version.json";
            a.updateUrl = base + "autoupdate.apk";
        });
        allowUpdates(activity);

        activity.findViewById(R.id.updateButton).performClick();
        Intent installer = waitForStartedActivity(activity);

        // MainActivity2 saves to a fixed name under data/ in the DCIM external files directory,
        // which the provider exposes as dcim_data.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DCIM), "data/autoupdateapp.apk");
        assertInstallerStartedFor(installer, "dcim_data/autoupdateapp.apk", apk);
    }

    @Test
    public void resultShowsToastAndExitFinishes() {
        MainActivity activity = launch(NO_SERVER);

        // The result is delivered directly with request code 1 and no data Intent, without any
        // activity having run.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("updated app", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button3).performClick();
        assertTrue(activity.isFinishing());
    }
}
