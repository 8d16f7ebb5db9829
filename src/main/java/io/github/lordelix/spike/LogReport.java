package io.github.lordelix.spike;

import android.content.Context;

/** What a report names of the installed app. */
final class LogReport {

    private LogReport() { }

    /** The installed versionName, or "?" when the package cannot be read. */
    static String version(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }
}
