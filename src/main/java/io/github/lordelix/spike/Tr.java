package io.github.lordelix.spike;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's text. English text is the key; a translation for the device language is read from the
 * assets as tr/&lt;language&gt;.properties where the app holds one, and a key without a translation is
 * shown as it is.
 */
final class Tr {

    private static Properties strings = new Properties();

    private Tr() { }

    /** Loads the translation for the context's language, or none. */
    static synchronized void init(Context context) {
        Properties loaded = new Properties();
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        try (InputStream in = context.getAssets().open("tr/" + locale.getLanguage() + ".properties")) {
            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // No translation for this language: the English keys are shown.
        }
        strings = loaded;
    }

    static String tr(String key) {
        return strings.getProperty(key, key);
    }
}
