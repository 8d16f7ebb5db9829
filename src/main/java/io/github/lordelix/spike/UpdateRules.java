package io.github.lordelix.spike;

import java.util.List;
import java.util.Locale;

/**
 * Update decisions that need no Android or network: version parsing, asset and release
 * selection, check timing and release note excerpts.
 */
final class UpdateRules {

    static final String TAG_PREFIX = "android-v";

    static final String APK_NAME = "lordelix-droid.apk";

    private UpdateRules() { }

    /**
     * Up to four dot-separated numbers from the first digit on; null if there is none.
     * Parsing stops at a part that is empty or longer than nine digits.
     */
    static int[] parseVersion(String text) {
        if (text == null) return null;
        int i = 0;
        while (i < text.length() && !Character.isDigit(text.charAt(i))) i++;
        int[] version = new int[4];
        int parts = 0;
        while (i < text.length() && parts < 4) {
            int start = i;
            while (i < text.length() && Character.isDigit(text.charAt(i))) i++;
            // Nine digits at most keeps Integer.parseInt within int range; parts read before the
            // break are kept.
            if (i == start || i - start > 9) break;
            version[parts++] = Integer.parseInt(text.substring(start, i));
            // For example "android-v1.2.3-beta" gives {1, 2, 3, 0}, stopping at '-'.
            if (i < text.length() && text.charAt(i) == '.') i++;
            else break;
        }
        // Missing parts stay 0, so "1.2" and "1.2.0" compare equal.
        if (parts == 0) return null;
        return version;
    }

    /** Whether the candidate's version is above the installed one; an unparseable installed version counts as older. */
    static boolean newer(String candidateTag, String installedVersion) {
        int[] candidate = parseVersion(candidateTag);
        int[] installed = parseVersion(installedVersion);
        if (candidate == null) return false;
        if (installed == null) return true;
        // Both arrays always have four parts; the first differing part, from the most significant,
        // decides.
        for (int i = 0; i < candidate.length; i++) {
            if (candidate[i] != installed[i]) return candidate[i] > installed[i];
        }
        return false; // equals
    }

    /** Whether the asset is an installable APK of this app. */
    static boolean isApkAsset(String assetName) {
        if (assetName == null) return false;
        String name = assetName.toLowerCase(Locale.ROOT);
        return name.endsWith(".apk") && name.startsWith("lordelix-droid")
                && !name.contains("selfpack");
    }

    /**
     * The highest non-draft release tagged with {@link #TAG_PREFIX} that has an APK, if it
     * is newer than the installed version; otherwise null.
     */
    static Candidate pick(List<Candidate> candidates, String installedVersion) {
        Candidate best = null;
        for (Candidate c : candidates) {
            // An empty apkUrl means the release has no APK.
            if (c.draft || !c.tag.startsWith(TAG_PREFIX) || c.apkUrl.isEmpty()) continue;
            if (parseVersion(c.tag) == null) continue;
            // Among equal versions the earlier candidate is kept.
            if (best == null || newer(c.tag, best.tag)) best = c;
        }
        // The best release is compared with the installed version only after the scan.
        return best != null && newer(best.tag, installedVersion) ? best : null;
    }

    /** Whether a check is due: never checked, clock went back, or the interval has passed. */
    static boolean due(long nowMillis, long lastCheckMillis, long intervalMillis) {
        return lastCheckMillis <= 0 || nowMillis < lastCheckMillis
                || nowMillis - lastCheckMillis >= intervalMillis;
    }

    /** Shortens the notes to about maxChars, preferring a cut at a line break past the half. */
    static String excerpt(String notes, int maxChars) {
        if (notes == null) return "";
        String text = notes.replace("\r", "").trim();
        if (text.length() <= maxChars) return text;
        // The cut falls at a line break only if it lies past half of maxChars; otherwise the text
        // is cut at maxChars. The "\n..." suffix can make the result longer than maxChars.
        int cut = text.lastIndexOf('\n', maxChars);
        return text.substring(0, cut > maxChars / 2 ? cut : maxChars).trim() + "\n...";
    }

    /** What we need of a release. */
    static final class Candidate {
        boolean draft;
        long size;
        String tag = "", name = "", notes = "";
        String apkUrl = "";
        String sha256 = "";

        String version() {
            return tag.startsWith(TAG_PREFIX) ? tag.substring(TAG_PREFIX.length()) : tag;
        }
    }
}
