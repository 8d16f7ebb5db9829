package io.github.lordelix.spike;

import java.io.File;
import java.util.Locale;

/** PS1 launch settings with no Android dependency: the upscale factor, the renderer and the game's folder. */
final class Ps1Setup {

    /** Bounds of the core's internal upscale factor. */
    static final int SCALE_MIN = 1;
    static final int SCALE_MAX = 16;

    private static final String[] RENDERERS = { "opengl", "vulkan", "software" };

    private Ps1Setup() { }

    /** Clamps the upscale factor to 1..16. */
    static int clampScale(int scale) {
        return Math.max(SCALE_MIN, Math.min(SCALE_MAX, scale));
    }

    /** The renderer by its name, "opengl" for null or an unknown name. */
    static String renderer(String name) {
        if (name != null) {
            String low = name.toLowerCase(Locale.ROOT);
            for (String known : RENDERERS) if (known.equals(low)) return known;
        }
        return "opengl";
    }

    /** The game's folder under {@link Ps1Activity#ROOT}, named in upper case. */
    static File defaultDir(String game) {
        return new File(Ps1Activity.ROOT, game.toUpperCase(Locale.ROOT));
    }
}
