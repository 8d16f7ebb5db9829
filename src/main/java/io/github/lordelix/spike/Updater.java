/*
 * Checks a release list and offers a newer release from the main thread. On a worker thread,
 * checkIfDue fetches the list from the saved address or the default one and parses it into
 * candidates. It records the check time only after that succeeds, then lets UpdateRules pick a
 * release newer than the installed version. Install runs on a second thread: it downloads the APK
 * to the cache, compares its size and SHA-256 with the release asset's values, and only then
 * writes it into a PackageInstaller session. The session is committed with a broadcast to
 * UpdateReceiver, and failures are only logged or shown as toasts.
 */
package io.github.lordelix.spike;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the release list once a day, offers a newer release and installs its APK through a
 * PackageInstaller session that reports to {@link UpdateReceiver}.
 */
final class Updater {

    /** The "update" preferences: the release list's address and the time of the last answered check. */
    static final String PREF_URL = "url";
    /**
     * Milliseconds of the last check whose list was fetched and parsed; a failed check leaves it
     * unchanged, so the next call tries again.
     */
    static final String PREF_LAST_CHECK = "lastCheck";
    static final String DEFAULT_URL = "https://api.github.com/repos/lordelix/spike/releases";
    /**
     * 24 hours in milliseconds, 86,400,000.
     */
    static final long CHECK_INTERVAL = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Worker threads post dialogs and toasts through this handler, since those need the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    Updater(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    /** When a check is due, fetches the release list in the background and offers a newer release. */
    void checkIfDue() {
        // The time is taken before the fetch, and this value is what gets saved as the check time.
        long now = System.currentTimeMillis();
        if (!UpdateRules.due(now, prefs.getLong(PREF_LAST_CHECK, 0), CHECK_INTERVAL)) return;
        String url = prefs.getString(PREF_URL, DEFAULT_URL);
        new Thread(() -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(open(url), body);
                List<UpdateRules.Candidate> releases = parse(body.toString("UTF-8"));
                // The time is saved even when no newer release exists, so the list is not fetched
                // again until the interval has passed.
                prefs.edit().putLong(PREF_LAST_CHECK, now).apply();
                UpdateRules.Candidate pick = UpdateRules.pick(releases, LogReport.version(activity));
                // A null pick means nothing qualifies, so no dialog appears.
                if (pick != null) main.post(() -> offer(pick));
            } catch (Exception e) {
                Log.w("lordelix", "update check: " + e);
            }
        }, "update-check").start();
    }

    /** The releases of a list in the form of GitHub's releases API. */
    private static List<UpdateRules.Candidate> parse(String json) throws Exception {
        // A body that is not a JSON array throws here, and checkIfDue logs it without saving a
        // check time.
        JSONArray array = new JSONArray(json);
        List<UpdateRules.Candidate> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject release = array.getJSONObject(i);
            UpdateRules.Candidate c = new UpdateRules.Candidate();
            c.draft = release.optBoolean("draft");
            c.tag = release.optString("tag_name");
            // isNull is checked first so that a JSON null body becomes empty notes rather than
            // text from optString.
            c.notes = release.isNull("body") ? "" : release.optString("body");
            JSONArray assets = release.optJSONArray("assets");
            // Only the first asset that UpdateRules accepts as an APK is used.
            for (int j = 0; assets != null && j < assets.length(); j++) {
                JSONObject asset = assets.getJSONObject(j);
                if (!UpdateRules.isApkAsset(asset.optString("name"))) continue;
                c.apkUrl = asset.optString("browser_download_url");
                c.size = asset.optLong("size");
                String digest = asset.optString("digest");
                // A digest of the form "sha256:" plus hex keeps the hex after its 7-character
                // prefix; any other form leaves "", which can never equal a computed hash, so
                // install refuses it.
                c.sha256 = digest.startsWith("sha256:") ? digest.substring(7) : "";
                break;
            }
            out.add(c);
        }
        return out;
    }

    private void offer(UpdateRules.Candidate pick) {
        // The dialog is skipped if the activity began finishing before the posted offer ran.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(Tr.tr("Update available: ") + pick.version())
                .setMessage(UpdateRules.excerpt(pick.notes, 600))
                .setPositiveButton(Tr.tr("Install"), (dialog, which) ->
                        new Thread(() -> install(pick), "update-install").start())
                .setNegativeButton(Tr.tr("Later"), null)
                .show();
    }

    /** Downloads and checks the APK, then installs it; a failed download or check installs nothing. */
    private void install(UpdateRules.Candidate pick) {
        // A fixed name in the cache, so each attempt overwrites the previous download.
        File apk = new File(activity.getCacheDir(), UpdateRules.APK_NAME);
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // The hash is computed while the bytes stream to the file, so the file is not read a
            // second time.
            copy(new DigestInputStream(open(pick.apkUrl), sha256), new FileOutputStream(apk));
            // Both the byte count and the hash must match; the hex comparison ignores case.
            if (apk.length() != pick.size || !pick.sha256.equalsIgnoreCase(hex(sha256.digest()))) {
                apk.delete();
                toast(Tr.tr("The update did not pass its check and was not installed."));
                return;
            }
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            // The session id also serves as the PendingIntent request code, giving each session
            // its own PendingIntent.
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                OutputStream out = session.openWrite("update.apk", 0, apk.length());
                // copy closes the session's stream, which must be closed before commit.
                copy(new FileInputStream(apk), out);
                Intent status = new Intent(activity, UpdateReceiver.class).setAction(UpdateReceiver.ACTION);
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast intent.
                session.commit(PendingIntent.getBroadcast(activity, id, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (Exception e) {
            // Any failure in download, session or commit ends here with a toast, and nothing is
            // installed.
            toast(Tr.tr("The update could not be downloaded: ") + e.getMessage());
        }
    }

    private void toast(String text) {
        // Safe to call from worker threads, since the toast is shown through the main handler.
        main.post(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    private static InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // A response other than 200 throws with its code, and the caller's catch turns that into a
        // log line or a toast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }

    /** Copies and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write fails.
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = i.read(buffer)) > 0) o.write(buffer, 0, n);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, with a negative byte formatted as unsigned,
        // so -1 gives "ff".
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
