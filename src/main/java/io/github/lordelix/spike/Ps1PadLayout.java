package io.github.lordelix.spike;

/**
 * Geometry and hit-testing for the on-screen PS1 pad - the pure, no-graphics part of the layout
 * (anchor positions, button placement, touch hit-testing) with no Android dependencies, so it is
 * JVM-testable. Pure computation over a screen width/height.
 *
 * <p>Custom layout is stored as six groups {@link #G_DPAD} {@link #G_FACE} {@link #G_LEFT}
 * {@link #G_RIGHT} {@link #G_MIDDLE} {@link #G_MENU} (the D-pad, the four face buttons, the L1/L2
 * shoulders, the R1/R2 shoulders, SELECT/START, and the menu button) - each entry a relative
 * {@code {dx, dy, scale}} offset from that group's anchor, stretched about it by a scale in
 * {@link #SCALE_MIN}..{@link #SCALE_MAX} quantised to {@link #SCALE_STEP}.
 *
 * <p>Elements are moved a whole group at once.
 *
 * <p>The menu button is not a pad button: {@link #groupOf} has no answer for it, it has its own
 * group {@link #G_MENU}.
 */
public final class Ps1PadLayout {

    private final float w;
    private final float h;

    // Button ids - each one's bit position in the mask returned by maskAt.
    public static final int UP = 4, RIGHT = 7, DOWN = 5, LEFT = 6;   // D-pad directions
    public static final int SELECT = 2, START = 3;
    public static final int X = 9, Y = 1, A = 8, B = 0;              // face buttons
    public static final int L1 = 10, R1 = 11, L2 = 12, R2 = 13;     // shoulders

    /** The label a button carries; the four shoulders and SELECT/START are named, the rest carry none. */
    public static String label(int button) {
        switch (button) {
            case L1: return "L1";
            case R1: return "R1";
            case L2: return "L2";
            case R2: return "R2";
            case SELECT: return "SELECT";
            case START: return "START";
            default: return "";
        }
    }

    // Movable groups: the D-pad, the four face buttons, the left shoulder pair, the right shoulder
    // pair, SELECT/START and the menu button.
    public static final int G_DPAD = 0, G_FACE = 1, G_LEFT = 2, G_RIGHT = 3, G_MIDDLE = 4, G_MENU = 5;

    /** The number of on-screen element groups the custom layout stores an entry for. */
    public static final int GROUPS = 6;
    // The individually hit-tested buttons (everything but the D-pad directions).
    private static final int[] BUTTONS = {
            B, A, Y, X, L1, R1, L2, R2, START, SELECT};

    /** Custom layout: one {@code {dx, dy, scale}} offset-from-anchor entry per group. */
    private final float[][] groups = new float[GROUPS][3];

    public Ps1PadLayout(float w, float h) {
        this.w = w;
        this.h = h;
        // Every group starts at zero offset and scale 1.
        resetGroups();
    }

    public float width()  { return w; }

    public float height() { return h; }

    private static final float HIT_SLOP = 1.3f;      // tolerated overshoot past a shape's edge (slop)
    private static final float DPAD_DEAD = 0.04f;    // centre dead zone, fraction of h at scale 1
    private static final float DPAD_AXIS = 0.38f;    // |sin| cutoff for a cardinal bit
    private static final float DPAD_SLOP = 1.25f;    // D-pad tolerance radius, fraction of dpadRadius - a thumb resting just outside the disc still presses it

    // Per-group custom scale bounds, and the step each +/- nudge changes it by (0.1 -> e.g. 1.0 +/- 0.1).
    public static final float SCALE_MIN = 0.6f, SCALE_MAX = 1.8f, SCALE_STEP = 0.1f;

    /** Resets every group/element to its default position and size. */
    public void resetGroups() {
        for (float[] g : groups) {
            g[0] = 0f;
            g[1] = 0f;
            g[2] = 1f;
        }
    }

    /**
     * Restores a saved offset for {@code group}, with the scale clamped to the valid range.
     */
    public void setGroup(int group, float dx, float dy, float scale) {
        // The offsets are stored as given; only the scale is clamped.
        groups[group][0] = dx;
        groups[group][1] = dy;
        groups[group][2] = clampScale(scale);
    }

    /** The saved x offset for {@code group}. */
    public float groupDx(int group) { return groups[group][0]; }

    /** The saved y offset for {@code group}. */
    public float groupDy(int group) { return groups[group][1]; }

    /** The saved scale for {@code group}. */
    public float groupScale(int group) { return groups[group][2]; }

    /**
     * Quantises a requested scale to {@link #SCALE_STEP} and clamps it into
     * {@link #SCALE_MIN}..{@link #SCALE_MAX}, so a size never persists as an arbitrary float between
     * the +/- steps.
     *
     * <p>"Out of range" is ambiguous for a NaN, so a NaN scale resolves to the identity 1.0, never to
     * an end of the range.
     */
    public static float clampScale(float scale) {
        if (Float.isNaN(scale)) return 1f;
        // The factor 10 quantises to tenths and must match SCALE_STEP. 1.26 -> 1.3, 2.5 -> 1.8,
        // 0.3 -> 0.6, and an infinity lands on an end of the range.
        return Math.max(SCALE_MIN, Math.min(SCALE_MAX, Math.round(scale * 10f) / 10f));
    }

    /** Moves {@code group} by a pixel drag (converted to the group's fractional offset). */
    public void moveGroup(int group, float dxPx, float dyPx) {
        // Pixel drags are stored as fractions of w/h, so the offset still applies after the screen
        // size changes.
        groups[group][0] += dxPx / w;
        groups[group][1] += dyPx / h;
    }

    /** Changes {@code group}'s scale by {@code steps} {@link #SCALE_STEP}s (negative = smaller), clamped. */
    public void stepScale(int group, int steps) {
        // Adding the step and then clamping leaves a scale already at SCALE_MAX or SCALE_MIN
        // unchanged.
        groups[group][2] = clampScale(groups[group][2] + steps * SCALE_STEP);
    }

    /** The group a button belongs to (the one that moves together). */
    public static int groupOf(int button) {
        switch (button) {
            case UP: case DOWN: case LEFT: case RIGHT: return G_DPAD;
            case L1: return G_LEFT;
            case R1: return G_RIGHT;
            case L2: return G_LEFT;
            case R2: return G_RIGHT;
            case X: case Y: case A: case B: return G_FACE;
            case SELECT: case START: return G_MIDDLE;
            // The menu button and any other id throw, so every per-button accessor rejects them
            // too.
            default: throw new IllegalArgumentException("not a button: " + button);
        }
    }

    // Unscaled anchors (fractions of w/h) the group offsets + scales are measured from.
    private float anchorX(int group) {
        switch (group) {
            // These x anchors are measured in h, not w, so the clusters keep the same distance
            // from the side edges whatever the aspect ratio.
            case G_DPAD: return h * 0.34f;
            case G_FACE: return w - h * 0.34f;
            case G_LEFT: return h * 0.30f;
            case G_RIGHT: return w - h * 0.30f;
            // Covers G_MIDDLE and G_MENU, both centred horizontally.
            default: return w / 2f;
        }
    }

    private float anchorY(int group) {
        switch (group) {
            case G_DPAD: case G_FACE: return h * 0.68f;
            case G_LEFT: case G_RIGHT: return h * 0.19f;
            case G_MIDDLE: return h * 0.92f;
            // The default covers G_MENU near the top edge.
            default: return h * 0.08f;
        }
    }

    // A group point scaled about its anchor, then translated by the group's offset.
    private float tx(int g, float x) { return anchorX(g) + groups[g][0] * w + (x - anchorX(g)) * groups[g][2]; }

    private float ty(int g, float y) { return anchorY(g) + groups[g][1] * h + (y - anchorY(g)) * groups[g][2]; }

    // A group size, scaled.
    private float ts(int g, float s) { return s * groups[g][2]; }

    public float dpadX() { return tx(G_DPAD, anchorX(G_DPAD)); }  // the D-pad is centred at its anchor position

    public float dpadY() { return ty(G_DPAD, anchorY(G_DPAD)); }

    public float dpadRadius() { return ts(G_DPAD, h * 0.20f); }

    /** The menu button's centre (the {@link #G_MENU} group's anchor). */
    public float menuX() { return tx(G_MENU, anchorX(G_MENU)); }

    public float menuY() { return ty(G_MENU, anchorY(G_MENU)); }

    public float menuRadius() { return ts(G_MENU, h * 0.05f); }

    // The unscaled button centre; the D-pad directions have none.
    private float defaultX(int b) {
        switch (b) {
            // SELECT and START mirror each other about w / 2, the G_MIDDLE anchor.
            case SELECT: return w / 2f - h * 0.11f;
            case START:  return w / 2f + h * 0.11f;
            case L1:
            case L2:     return anchorX(G_LEFT);
            case R1:
            case R2:     return anchorX(G_RIGHT);
            case B:      return anchorX(G_FACE);
            case Y:      return anchorX(G_FACE) - h * 0.12f;   // left point of the face diamond
            case A:      return anchorX(G_FACE) + h * 0.12f;   // right point of the face diamond
            case X:      return anchorX(G_FACE);
            default: throw new IllegalArgumentException("not a button: " + b);
        }
    }

    private float defaultY(int b) {
        switch (b) {
            case START:
            case SELECT: return anchorY(G_MIDDLE);
            case L1:
            // L1/R1 at 0.27 and L2/R2 at 0.11 sit symmetrically about the shoulder anchor at 0.19,
            // so scaling spreads both rows evenly.
            case R1:     return h * 0.27f;
            case L2:
            case R2:     return h * 0.11f;   // shoulder row above L1/R1
            case Y:
            case A:      return anchorY(G_FACE);            // Y|A sit on the face cluster's middle row
            case B:      return anchorY(G_FACE) + h * 0.12f;   // bottom point of the face diamond
            case X:      return anchorY(G_FACE) - h * 0.12f;   // top point of the face diamond
            default: throw new IllegalArgumentException("not a button: " + b);
        }
    }

    public float centerX(int b) { return tx(groupOf(b), defaultX(b)); }

    public float centerY(int b) { return ty(groupOf(b), defaultY(b)); }

    /** Whether {@code b} is one of the elongated shapes (the L/R bars, the START/SELECT pills). */
    public static boolean isPill(int b) {
        return b == L1 || b == L2 || b == R1 || b == R2 || b == START || b == SELECT;
    }

    // Each button's owning group is fixed and each of its sizes is an unscaled fraction of h, so its
    // extents are one expression.
    public float halfWidth(int b) {
        float s;
        switch (b) {
            case B, Y, A, X: s = h * 0.08f; break;       // the uniform face buttons
            case START, SELECT: s = h * 0.085f; break;   // the middle pills
            case L1, L2, R1, R2: s = h * 0.15f; break;   // the shoulder bars
            default: throw new IllegalArgumentException("not a button: " + b);
        }
        return ts(groupOf(b), s);
    }

    public float halfHeight(int b) {
        float s;
        switch (b) {
            case B, Y, A, X: s = h * 0.08f; break;
            case START, SELECT: s = h * 0.04f; break;
            case L1, L2, R1, R2: s = h * 0.055f; break;
            default: throw new IllegalArgumentException("not a button: " + b);
        }
        return ts(groupOf(b), s);
    }

    /** A button's radius (its half width). */
    public float buttonRadius(int b) {
        // For a pill this is the long half, not the cap radius.
        return halfWidth(b);
    }

    /** The individually hit-tested buttons, in a stable order. */
    public int[] buttons() {
        // A copy, so a caller cannot reorder BUTTONS, which decides hit-test ties.
        return BUTTONS.clone();
    }

    /** Whether {@code (x, y)} is on the menu button. */
    public boolean isMenu(float x, float y) {
        // The menu gets the same HIT_SLOP overshoot as the buttons.
        return dist(x, y, menuX(), menuY()) <= menuRadius() * HIT_SLOP;
    }

    /**
     * A button's reach at {@code (x, y)}: 1 at the shape's edge, below 1 inside it, above 1 past it.
     * A pill reaches to its rounded arc, not its box corner, so a point outside both end-caps is
     * measured from the nearer cap.
     */
    private float reach(int b, float x, float y) {
        float dx = Math.abs(x - centerX(b));
        float dy = Math.abs(y - centerY(b));
        // Round buttons use halfWidth as radius; the face buttons' width and height are equal.
        if (!isPill(b)) return (float) Math.sqrt(dx * dx + dy * dy) / halfWidth(b);
        float hw = halfWidth(b);
        float hh = halfHeight(b);
        // A pill is a stadium: end-cap radius hh, with a straight run of hw - hh either side of
        // centre. With h = 1000, START has hw 85 and hh 40, so a touch at dx 100, dy 0 gives ex 55
        // and reach 1.375, which misses at HIT_SLOP 1.3.
        float inner = hw - hh;
        float ex = Math.max(0f, dx - inner);
        return (float) Math.sqrt(ex * ex + dy * dy) / hh;
    }

    /**
     * Hit-tests one touch point: inside the D-pad it yields the pressed direction bits, elsewhere the
     * bit of the single nearest button within reach, or 0 for none.
     */
    public int maskAt(float x, float y) {
        // D-pad: the whole circle (plus a slop) resolves only the four arrow cardinals, by the sin/cos
        // of the angle against the cutoff DPAD_AXIS; two cardinals at once give a diagonal.
        float dx = x - dpadX(), dy = y - dpadY();
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // The D-pad is tested first. Any touch within 1.25 radii of its centre is consumed here,
        // even where it overlaps a button.
        if (d <= dpadRadius() * DPAD_SLOP) {
            int m = 0;
            // The dead zone is DPAD_DEAD of h at scale 1, rescaled by the group scale: dividing by
            // 0.2 undoes the h * 0.20 inside dpadRadius(). With h = 1000 and scale 1 that is 200 *
            // 0.04 / 0.2 = 40 px. A touch inside it returns 0 and never reaches the buttons, and
            // it also keeps d away from zero before the divisions below.
            if (d > (dpadRadius() * DPAD_DEAD) / 0.2f) {
                // sx/sy are the cosine and sine of the touch angle. sin 45 deg is about 0.71, well
                // past 0.38, so a diagonal sets two bits. Only within about 22 deg of an axis does
                // a single cardinal bit fire.
                float sy = dy / d, sx = dx / d;
                if (sy < -DPAD_AXIS) m |= 1 << UP;
                if (sy > DPAD_AXIS) m |= 1 << DOWN;
                if (sx < -DPAD_AXIS) m |= 1 << LEFT;
                if (sx > DPAD_AXIS) m |= 1 << RIGHT;
            }
            return m;
        }
        // Every button tolerates the same overshoot past its edge (HIT_SLOP); the nearest button by
        // reach wins a tie.
        int best = -1;
        float bestReach = Float.MAX_VALUE;
        for (int b : BUTTONS) {
            float r = reach(b, x, y);
            // The strict < means an exact tie goes to the button listed earlier in BUTTONS.
            if (r <= HIT_SLOP && r < bestReach) { bestReach = r; best = b; }
        }
        return best >= 0 ? 1 << best : 0;
    }

    /**
     * Nudges {@code group}'s offset by the smallest shift keeping its whole footprint inside the rect
     * as far as possible: wider than the rect -> centred horizontally; narrow enough but hanging over
     * a rim -> just pulled in over that rim. Vertically the same.
     */
    public void keepInside(int group, float l, float t, float r, float bot) {
        float[] b = groupBounds(group);
        // Example: rect 0..1000, footprint 950..1100 (150 wide, fits) -> dx = 1000 - 1100 = -100
        // px. moveGroup turns pixels back into fractions, so the shift is exact.
        float dx = (b[2] - b[0]) > (r - l) ? (l + r) / 2f - (b[0] + b[2]) / 2f
                : (b[0] < l ? l - b[0] : (b[2] > r ? r - b[2] : 0f));
        float dy = (b[3] - b[1]) > (bot - t) ? (t + bot) / 2f - (b[1] + b[3]) / 2f
                : (b[1] < t ? t - b[1] : (b[3] > bot ? bot - b[3] : 0f));
        moveGroup(group, dx, dy);
    }

    /** The axis-aligned bounds {l, t, r, bot} of {@code group}'s on-screen footprint. */
    public float[] groupBounds(int group) {
        // The D-pad footprint is its plain disc; DPAD_SLOP widens only the touch test, not the
        // bounds.
        if (group == G_DPAD) {
            float pad = dpadRadius();
            return new float[] {dpadX() - pad, dpadY() - pad, dpadX() + pad, dpadY() + pad};
        }
        if (group == G_MENU) {
            float r = menuRadius();
            return new float[] {menuX() - r, menuY() - r, menuX() + r, menuY() + r};
        }
        // Starts inverted so the first button of the group sets every edge.
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, bot = -Float.MAX_VALUE;
        for (int b : BUTTONS) {
            if (groupOf(b) != group) continue;
            l = Math.min(l, centerX(b) - halfWidth(b));
            r = Math.max(r, centerX(b) + halfWidth(b));
            t = Math.min(t, centerY(b) - halfHeight(b));
            bot = Math.max(bot, centerY(b) + halfHeight(b));
        }
        return new float[] {l, t, r, bot};
    }

    /** The group whose footprint the point {@code (x, y)} touches (nearest centre wins), or -1 for none. */
    public int groupAt(float x, float y) {
        int best = -1;
        float bestD = Float.MAX_VALUE;
        // With h = 1000 the margin is 30 px.
        float pad = h * 0.03f;   // a forgiving margin around each footprint
        for (int g = 0; g < GROUPS; g++) {
            float[] b = groupBounds(g);
            if (x < b[0] - pad || x > b[2] + pad || y < b[1] - pad || y > b[3] + pad) continue;
            float cx = (b[0] + b[2]) / 2f;
            float cy = (b[1] + b[3]) / 2f;
            // Squared distance is enough for comparing; on an exact tie the lower group index
            // wins.
            float d = (x - cx) * (x - cx) + (y - cy) * (y - cy);
            if (d < bestD) { bestD = d; best = g; }
        }
        return best;
    }

    private static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }
}
