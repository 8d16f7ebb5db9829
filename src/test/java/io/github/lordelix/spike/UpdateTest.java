/*
 * Serves a one-release JSON list and an APK from a local HTTP server and points the update
 * preferences at that server with no last-check time. The first three tests launch
 * LauncherActivity and follow the check through the offer dialog to an install session, a failure
 * toast, or no request at all. The rest call UpdateReceiver and the UpdateRules helpers directly
 * with hand-built inputs.
 */
package io.github.lordelix.spike;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The payload's SHA-256 becomes digest and its length becomes the advertised size.
     */
    private final byte[] apk = "an APK".getBytes();
    /**
     * Counts hits on /releases so a test can prove that no check was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * The /releases handler reads this at request time, so a test can change it before the
     * activity starts.
     */
    private String digest;

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
        digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        // Port 0 lets the system pick a free port, which is why base is built from getAddress
        // after binding.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/releases", exchange -> {
            requests.incrementAndGet();
            // The JSON holds one non-draft release tagged android-v1.2.0 whose single asset
            // carries the current size, download URL and digest.
            byte[] body = ("[{\"draft\":false,\"tag_name\":\"android-v1.2.0\",\"body\":\"Faster.\",\"assets\":["
                    + "{\"name\":\"lordelix-droid.apk\",\"size\":" + apk.length + ",\"browser_download_url\":\""
                    + base + "/app.apk\",\"digest\":\"sha256:" + digest + "\"}]}]").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // commit() writes synchronously, so the URL is stored and the last check cleared before
        // any activity reads them, which makes a check due.
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                .putString(Updater.PREF_URL, base + "/releases").remove(Updater.PREF_LAST_CHECK).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, calling Fixtures.idle between
     * polls; the final assert fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Fixtures.idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The title shows the version with the android-v prefix removed, and the message is the
     * release body; clicking the positive button accepts the offer.
     */
    private void installOffer() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available: 1.2.0", shadowOf(offer).getTitle().toString());
        assertEquals("Faster.", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    @Test
    public void aNewerReleaseIsOfferedAndInstalledThroughASession() throws Exception {
        // Accepting should end with a broadcast carrying UpdateReceiver.ACTION, exactly one
        // installer session, and a stored last-check time.
        installOffer();
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> UpdateReceiver.ACTION.equals(i.getAction())));
        assertEquals(1, sessions().size());
        assertTrue(app.getSharedPreferences("update", Context.MODE_PRIVATE).getLong(Updater.PREF_LAST_CHECK, 0) > 0);
    }

    @Test
    public void aWrongChecksumInstallsNothing() throws Exception {
        // Alters hex digits in the advertised checksum so it is read by the handler in place of
        // the real one.
        digest = digest.replace('a', 'b').replace('0', '1');
        installOffer();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not installed"));
        assertEquals(0, sessions().size());
    }

    @Test
    public void noRequestBeforeADayHasPassed() throws Exception {
        // 23 × 3600 × 1000 = 82,800,000 ms, which is 23 hours and so less than a day since the
        // last check.
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
                .putLong(Updater.PREF_LAST_CHECK, System.currentTimeMillis() - 23 * 3600 * 1000L).commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The sleep gives any background request time to arrive before requests is read.
        Thread.sleep(300);
        Fixtures.idle();
        assertEquals(0, requests.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Intent status(int status) {
        return new Intent(UpdateReceiver.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    @Test
    public void theReceiverConfirmsReportsAndStaysSilentOnSuccess() {
        UpdateReceiver receiver = new UpdateReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action status must start the confirmation intent carried in EXTRA_INTENT.
        receiver.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        receiver.onReceive(app, status(PackageInstaller.STATUS_SUCCESS));
        assertEquals(0, ShadowToast.shownToastCount());
        // An aborted install reports a cancellation, while a conflict appends the installer's
        // status message to the failure text.
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("The update was cancelled.", ShadowToast.getTextOfLatestToast());
        receiver.onReceive(app, status(PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"));
        assertEquals("The update could not be installed: signatures differ", ShadowToast.getTextOfLatestToast());
    }

    private static UpdateRules.Candidate release(String tag, boolean draft, String apkUrl) {
        UpdateRules.Candidate c = new UpdateRules.Candidate();
        c.tag = tag;
        c.draft = draft;
        c.apkUrl = apkUrl;
        return c;
    }

    @Test
    public void parseVersionStopsAtALongPartOrNoDigit() {
        // Versions fill four slots padded with zeros, so 1.2.3 gives {1,2,3,0}; a ten-digit part
        // ends parsing, and a string whose first part is missing or too long gives null.
        assertTrue(Arrays.equals(new int[] {1, 2, 3, 0}, UpdateRules.parseVersion("android-v1.2.3-beta")));
        assertTrue(Arrays.equals(new int[] {1, 0, 0, 0}, UpdateRules.parseVersion("1.1234567890")));
        assertNull(UpdateRules.parseVersion("android-v"));
        assertNull(UpdateRules.parseVersion("v1234567890"));
    }

    @Test
    public void pickSkipsDraftsOtherTagsAndReleasesWithoutAnApkAndKeepsTheEarlierOfEquals() {
        // The draft, the ios-v tag and the empty apkUrl are skipped; android-v1.1 and
        // android-v1.1.0 parse equal, so the earlier one wins against 1.0.9, and nothing is newer
        // than 1.1.
        UpdateRules.Candidate first = release("android-v1.1", false, "a");
        List<UpdateRules.Candidate> list = Arrays.asList(release("android-v9", true, "d"), release("ios-v8", false, "i"),
                release("android-v7", false, ""), first, release("android-v1.1.0", false, "b"));
        assertTrue(first == UpdateRules.pick(list, "1.0.9"));
        assertNull(UpdateRules.pick(list, "1.1"));
    }

    @Test
    public void excerptCutsAtALineBreakPastTheHalf() {
        // With a limit of 10, the break at index 7 lies past half the limit, so the text is cut
        // there; in the second case the break at 3 does not, so the text is cut at 10 characters
        // before "\n..." is added.
        assertEquals("aaaaaaa\n...", UpdateRules.excerpt("aaaaaaa\nbbbbbbbb", 10));
        assertEquals("aaa\nbbbbbb\n...", UpdateRules.excerpt("aaa\nbbbbbbbbbbbb", 10));
        // Surrounding whitespace is trimmed, and text within the limit comes back unchanged.
        assertEquals("short", UpdateRules.excerpt(" short\r\n", 10));
    }
}
