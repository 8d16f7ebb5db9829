/*
 * Runs a PS2 emulation session on top of SDLActivity. Before the base class starts, prepare reads the
 * chosen game and its disc, unpacks the toolchain and renews a game cache left by another installed
 * version. getArguments then passes these and the saved settings to the native side as positional
 * strings. The touch pad and the settings panel sit over the SDL layout; settings that the native side
 * reads only at start are saved and the game is started again.
 */
package io.github.lordelix.spike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

import org.libsdl.app.SDLActivity;

public class Ps2Activity extends SDLActivity {

    /** Settings in the "ps2play" preferences, beside Ps2Setup's PREF_ keys. */
    static final String PREF_WIDESCREEN = "ps2.widescreen";
    static final String PREF_DISPLAY = "ps2.display";
    static final String PREF_FPS = "ps2.fps";
    static final String PREF_GLES = "ps2.gles";
    static final String PREF_PERF_LOG = "ps2.perflog";

    /** Display modes: the game's own 4:3, or filling the screen. */
    static final int DISPLAY_4_3 = 0;
    static final int DISPLAY_FILL = 1;

    private SharedPreferences prefs;
    private String game;
    private File disc;
    private Ps2Pad pad;
    private Ps2Settings settings;

    static String tr(String key) {
        return Tr.tr(key);
    }

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "ps2host" };
    }

    @Override
    protected String[] getArguments() {
        // The native side reads these by position: disc, game, cache folder, clang, clang flags,
        // scale percent, renderer, widescreen, display mode, FPS counter, performance log.
        return new String[] {
            disc.getPath(), game, Ps2Toolchain.gameCache(this, game).getPath(),
            Ps2Toolchain.clang(this).getPath(), Ps2Toolchain.flags(this),
            String.valueOf(scalePercent()), gles() ? "opengl" : "vulkan",
            String.valueOf(widescreen()), String.valueOf(displayMode()),
            String.valueOf(showFps()), String.valueOf(perfLog()),
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tr and prepare run before super.onCreate, as in Ps1Activity.
        Tr.init(this);
        boolean ready = prepare();
        super.onCreate(savedInstanceState);
        if (!ready || mLayout == null) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        pad = new Ps2Pad(this, this::openSettings);
        settings = new Ps2Settings(this, this, pad);
        RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout.addView(pad, full);
        mLayout.addView(settings, new RelativeLayout.LayoutParams(full));
        Ps2Pad.nativeDisplayMode(displayMode());
    }

    /** Finds the disc and readies the toolchain and game cache; false (and finishing) without a disc. */
    private boolean prepare() {
        prefs = getSharedPreferences("ps2play", Context.MODE_PRIVATE);
        game = prefs.getString(Ps2Setup.PREF_GAME, Ps2Setup.GAMES[0][0]);
        File dir = Ps2Setup.defaultDir(game);
        disc = Ps2Setup.resolveDisc(prefs.getString(Ps2Setup.PREF_DISC + game, null),
                prefs.getString(Ps2Setup.PREF_FOLDER + game, null), dir);
        if (disc == null) {
            Toast.makeText(this, tr("No PS2 disc found in ") + dir, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        Ps2Toolchain.ensure(this);
        if (!Ps2Toolchain.prepared(this, game)) {
            File cache = Ps2Toolchain.gameCache(this, game);
            Ps2Toolchain.deleteTree(cache);
            cache.mkdirs();
            Ps2Toolchain.markPrepared(this, game);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back opens the settings, or closes them when they are open; the menu acts on key-up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && settings != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (settings.isOpen()) settings.hide(); else openSettings();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void openSettings() {
        pad.setShown(false);
        settings.show();
    }

    void settingsClosed() {
        pad.setShown(true);
    }

    void editLayout() {
        pad.startEdit(null);
    }

    /** Starts the game again, so that the native side reads the saved settings. */
    private void restart() {
        startActivity(new Intent(this, Ps2Activity.class));
        finish();
    }

    int scalePercent() {
        return Ps2Setup.clampScale(prefs.getInt(Ps2Setup.PREF_SCALE, 50));
    }

    void applyScalePercent(int percent) {
        int scale = Ps2Setup.clampScale(percent);
        if (scale == scalePercent()) return;
        prefs.edit().putInt(Ps2Setup.PREF_SCALE, scale).apply();
        restart();
    }

    /** {factor over the PS2's 640-pixel line, factor over its 448 lines, internal width, internal height}. */
    float[] internalScale(int percent) {
        DisplayMetrics m = getResources().getDisplayMetrics();
        float w = m.widthPixels * percent / 100f, h = m.heightPixels * percent / 100f;
        return new float[] { w / 640f, h / 448f, w, h };
    }

    boolean widescreen() {
        return prefs.getBoolean(PREF_WIDESCREEN, false);
    }

    void switchWidescreen() {
        prefs.edit().putBoolean(PREF_WIDESCREEN, !widescreen()).apply();
        restart();
    }

    int displayMode() {
        return prefs.getInt(PREF_DISPLAY, DISPLAY_4_3);
    }

    String displayLabel() {
        return displayMode() == DISPLAY_FILL ? tr("Fill the screen") : tr("Original 4:3");
    }

    void cycleDisplay() {
        int mode = displayMode() == DISPLAY_FILL ? DISPLAY_4_3 : DISPLAY_FILL;
        prefs.edit().putInt(PREF_DISPLAY, mode).apply();
        Ps2Pad.nativeDisplayMode(mode);
    }

    boolean showFps() {
        return prefs.getBoolean(PREF_FPS, false);
    }

    void setShowFps(boolean on) {
        prefs.edit().putBoolean(PREF_FPS, on).apply();
    }

    boolean gles() {
        return prefs.getBoolean(PREF_GLES, true);
    }

    void switchRenderer() {
        prefs.edit().putBoolean(PREF_GLES, !gles()).apply();
        restart();
    }

    boolean perfLog() {
        return prefs.getBoolean(PREF_PERF_LOG, false);
    }

    void setPerfLog(boolean on) {
        prefs.edit().putBoolean(PREF_PERF_LOG, on).apply();
    }
}
