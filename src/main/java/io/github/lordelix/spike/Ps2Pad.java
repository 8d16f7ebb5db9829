/*
 * Draws a touch gamepad overlay and turns multi-touch input into a button bitmask plus two 0–255
 * stick axes for native code. Touches are routed in onTouchEvent: the menu control fires the
 * Listener, a stick touch drives moveStick, and any other finger is captured into `held`; the
 * union of held masks becomes `buttons` and publish() forwards changes through nativeSet. There
 * are two skins: a plain one drawn with Paint and sized in dp, and a vector-art one laid out in a
 * 1376×768 reference space scaled to the screen. Edit mode lets the user drag and resize controls,
 * with positions and sizes saved to SharedPreferences and reapplied by layoutAll. Holding R1 can
 * animate the stick to a smaller spot away from the face buttons.
 */
package io.github.lordelix.spike;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public final class Ps2Pad extends View {

    /**
     * Receives the menu-control tap; called from onTouchEvent on touch-down, and only when a
     * non-null listener was given.
     */
    public interface Listener { void onMenu(); }

    /**
     * Receives the full pad state: a bitmask built from the constants below, plus stick X and Y
     * where 128 is centered.
     */
    static native void nativeSet(int buttons, int lx, int ly);
    static native void nativeDisplayMode(int mode);

    /**
     * Single-bit masks, so a pad state is just an OR of the pressed ones and `buttons & mask`
     * tests one control.
     */
    static final int SELECT = 1, START = 8;
    static final int UP = 16, RIGHT = 32, DOWN = 64, LEFT = 128;
    static final int L2 = 256, R2 = 512, L1 = 1024, R1 = 2048;
    static final int TRI = 4096, CIRCLE = 8192, CROSS = 16384, SQUARE = 32768;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int DARK  = 0xFF1A1A1A;

    /**
     * One on-screen control: the fixed anchor layout from its constructor plus the mutable screen
     * rect, saved placement and vector art.
     */
    private static final class Control {
        /**
         * `key` names the saved preference entries, so the two skins keep separate layouts even
         * where labels match (for example "X" and "fancy_X").
         */
        final String label, key; final int mask; final boolean round;
        /**
         * Anchor fractions of the view size (ax, ay) and the offset of the top-left corner from
         * that anchor (dx, dy), in dp or reference px depending on `mock`.
         */
        final float ax, ay, dx, dy;
        final float w, h;
        /**
         * When true, place() scales by the reference-to-screen factor instead of dp.
         */
        final boolean mock;
        final RectF box = new RectF();
        /**
         * cx and cy are a normalized free-placed center, negative while the control is anchored;
         * size is a multiplier applied about the center.
         */
        float cx  = -1f, cy = -1f, size = 1f;
        String artName, glyphName; Ps2Svg art, glyph; final RectF glyphBox = new RectF();
        Control(String l, int m, boolean r, float ax, float ay, float dx, float dy, float w, float h) {
            this(l, l, m, r, ax, ay, dx, dy, w, h, false);
        }
        Control(String l, String key, int m, boolean r, float ax, float ay, float dx, float dy,
                       float w, float h, boolean mock) {
            label = l; this.key = key; mask = m; round = r;
            this.ax = ax; this.ay = ay; this.dx = dx; this.dy = dy; this.w = w; this.h = h;
            this.mock = mock;
        }
    }

    private static final float REF_W = 1376f, REF_H = 768f;
    /**
     * Plain skin in dp: face buttons hang from the bottom-right corner, shoulders from the top
     * corners, SELECT/START from the bottom middle.
     */
    private static final Control[] PS2_CONTROLS = {
            new Control("X",        CROSS,  true, 1f, 1f, -130, -110, 70, 70),
            new Control("O",        CIRCLE, true, 1f, 1f,  -62, -176, 70, 70),
            new Control("□",        SQUARE, true, 1f, 1f, -198, -176, 70, 70),
            new Control("△",        TRI,    true, 1f, 1f, -130, -242, 70, 70),
            new Control("L1",       L1,     false, 0f, 0f, 20, 64, 76, 44),
            new Control("L2",       L2,     false, 0f, 0f, 20, 14, 76, 44),
            new Control("R1",       R1,     false, 1f, 0f, -96, 64, 76, 44),
            new Control("R2",       R2,     false, 1f, 0f, -96, 14, 76, 44),
            new Control("SELECT",   SELECT, false, 0.5f, 1f, -92, -52, 84, 40),
            new Control("START",    START,  false, 0.5f, 1f,   8, -52, 84, 40),
    };
    private static final Control PS2_MENU =
            new Control("≡", 0, false, 0.5f, 0f, -30, 10, 60, 40);
    private static final Control PS2_STICK =
            new Control("STICK", 0, true, 0f, 1f, 28, -184, 156, 156);
    /**
     * Order is controls, then stick, then menu; edit-mode hit testing keeps the last match, so the
     * stick and menu win where they overlap a button.
     */
    private static final Control[] PS2_ALL = join(PS2_CONTROLS, PS2_STICK, PS2_MENU);

    // Fancy skin: positions are centers in the 1376×768 reference, converted
    // to offsets from the given anchor.
    private static Control fancy(String l, int m, boolean rnd,
                                 float ax, float ay, float cxFrac, float cyFrac,
                                 float w, float h, String art, String glyph) {
        // Turns a reference center into an offset from the anchor's top-left. For X with anchor
        // (1,1): dx = 1110 − 1376 − 100 = −366 and dy = 598 − 768 − 100 = −270.
        float dx = (ax == 0f ? cxFrac : cxFrac - (ax == 1f ? REF_W : REF_W / 2f)) - w / 2f;
        float dy = (ay == 0f ? cyFrac : cyFrac - (ay == 1f ? REF_H : REF_H / 2f)) - h / 2f;
        // The "fancy_" prefix keeps these preference keys apart from the plain skin's controls
        // with the same labels.
        Control c = new Control(l, "fancy_" + l, m, rnd, ax, ay, dx, dy, w, h, true);
        c.artName = art; c.glyphName = glyph;
        return c;
    }
    private static final Control[] FANCY_CONTROLS = {
            fancy("X", CROSS, true, 1f, 1f, 1110, 598, 200, 200, "round", "glyph_cross"),
            fancy("O", CIRCLE, true, 1f, 1f, 1267, 532, 116, 116, "round", "glyph_circle"),
            fancy("□", SQUARE, true, 1f, 1f, 953, 532, 116, 116, "round", "glyph_square"),
            fancy("△", TRI,    true, 1f, 1f, 1112, 428, 110, 110, "round", "glyph_triangle"),
            fancy("L1", L1,     true, 0f, 0f, 96, 205, 104, 104, "round", "glyph_l1"),
            fancy("L2", L2,     true, 1f, 0f, 1280, 205, 104, 104, "round", "glyph_l2"),
            fancy("R1", R1,     true, 1f, 0f, 945, 333, 144, 144, "round", "glyph_r1"),
            fancy("R2", R2,     true, 1f, 0f, 1280, 323, 104, 104, "round", "glyph_r2"),
            fancy("SELECT", SELECT, false, 1f, 0f, 1077, 75, 180, 72, "pill_wide", "glyph_select"),
            fancy("START",  START,  false, 1f, 0f, 1258, 75, 150, 72, "pill_narrow", "glyph_start"),
    };
    private static final Control FANCY_MENU =
            fancy("≡", 0, false, 0.5f, 0f, 688, 52, 117, 56, "pill_narrow", "glyph_menu");
    private static final Control FANCY_STICK =
            fancy("STICK", 0, true, 0f, 1f, 245, 525, 330, 330, "stick", null);
    private static final Control[] FANCY_ALL = join(FANCY_CONTROLS, FANCY_STICK, FANCY_MENU);

    private static Control[] join(Control[] a, Control b, Control c) {
        // Two extra slots, for the stick and the menu, after a copy of the control array.
        Control[] r = new Control[a.length + 2];
        System.arraycopy(a, 0, r, 0, a.length);
        r[a.length] = b; r[a.length + 1] = c;
        return r;
    }
    /**
     * The fields below hold the active skin's arrays and controls, swapped as a group by
     * useSkin().
     */
    private boolean fancy;
    private Control[] controls, all;
    private Control menu, stick;
    /**
     * The cross button's box is where the fan art is drawn; it stays null if the active controls
     * have no CROSS.
     */
    private Control crossCtl;
    private Ps2Svg knobArt, dpadArt, fanArt;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Listener listener;
    private final float dp;
    /**
     * Current OR of pressed masks, including D-pad direction bits while the stick is held in D-pad
     * mode.
     */
    private int buttons;
    /**
     * Stick axes on a 0–255 scale, 128 meaning centered.
     */
    private int lx = 128, ly = 128;

    /**
     * `prefs` ("ps2pad") holds layout, opacity and D-pad mode; `skinPrefs` ("ps2play") holds the
     * skin choice and the R1 stick option.
     */
    private final SharedPreferences prefs, skinPrefs;
    private int opacity = 50;
    /**
     * artAlpha = opacity * 256 / 50, so 10 → 51 and 100 → 512; pressed art uses at least 256, and
     * glyphs are capped at 256.
     */
    private int artAlpha = 256;  // opacity 50 → 1.0; the glyph/art alpha factor, *256 int math

    // When enabled, holding R1 slides the stick to a smaller spot out of the way.
    private boolean awayOn;
    private float nCx, nCy, nR;   // normal spot (drag-editable)
    private float tCx, tCy, tR;   // away spot (auto)
    // What is drawn this frame (interpolates between the two).
    private float stickCx, stickCy, stickR;
    private final RectF stickDraw = new RectF();
    // knob position drawn on screen, clamped to the ring edge.
    private float knobX, knobY;
    // stick animation: 0 = normal spot, 1 = away; position = n→t smoothstep
    // blend by ease. Fixed duration, direction-aware (out vs back), retarget-safe.
    private float anim;
    /**
     * Time of the last slide step, reset whenever the target changes so the first step is not
     * inflated by idle time.
     */
    private long  animLast;
    private boolean stickAway;   // current target (auto)
    /**
     * Full 0→1 slide takes about 130 ms; each frame advances anim by elapsed ms / 130.
     */
    private static final float STICK_AWAY_MS    = 130f;
    private static final float STICK_AWAY_SCALE = 0.6f;  // away joystick is 60% of normal
    private static final float STICK_AWAY_FROM_BOTTOM_DP = 100f; // away offset from the bottom edge
    private static final float STICK_AWAY_FROM_RIGHT_DP  = 280f; // away offset from the right edge
    // Away offsets for the fancy skin in reference px (of 1376×768),
    // scaled by the mockup→screen factor at layout.
    private static final float STICK_AWAY_FROM_BOTTOM = 228f;
    private static final float STICK_AWAY_FROM_RIGHT  = 646f;
    private boolean dpadMode;
    /**
     * Pointer id that owns the stick, −1 when the stick is free; while it is set the stick never
     * changes its slide target.
     */
    private int stickPointer = -1;
    // pointer → control captured at touch-down; follows the finger while down.
    private final HashMap<Integer, Control> held = new HashMap<>();
    /**
     * Initialized to −1, which no real state matches, so the first publish() always reaches native
     * code.
     */
    private int lastButtons = -1, lastLx = -1, lastLy = -1;

    // edit mode
    private boolean editing;
    private Runnable editDone;
    private Control selected;
    /**
     * Pointer id dragging the selected control in edit mode, −1 when none.
     */
    private int editPointer = -1;
    /**
     * Offset from the control center to the grab point, so the control does not jump to sit under
     * the finger.
     */
    private float editDx, editDy;
    private final RectF leMinus = new RectF(), lePlus = new RectF(), leReset = new RectF(),
                        leDone = new RectF(), lePanel = new RectF();

    public Ps2Pad(Context ctx, Listener l) {
        super(ctx);
        listener = l;
        dp = ctx.getResources().getDisplayMetrics().density;
        // Layout keys in this file are "x_", "y_" and "s_" plus the control key.
        prefs = ctx.getSharedPreferences("ps2pad", Context.MODE_PRIVATE);
        skinPrefs = ctx.getSharedPreferences("ps2play", Context.MODE_PRIVATE);
        dpadMode = prefs.getBoolean("dpad", false);
        awayOn = skinPrefs.getBoolean("r1stick", true);
        opacity = prefs.getInt("opacity", 50);
        // Derives the art alpha factor from the saved opacity; setOpacity() keeps the two in step
        // afterwards.
        artAlpha = fancyFactor(opacity);
        // saved layout (normalized center + size) overrides the default
        // anchor math
        for (Control[] g : new Control[][] {PS2_ALL, FANCY_ALL})
            for (Control c : g) {
                // Positions are saved as value×10000, so the default −1 loads as −0.0001, which
                // counts as anchored because place() needs cx and cy ≥ 0.
                c.cx = prefs.getInt("x_" + c.key, -1) / 10000f;
                c.cy = prefs.getInt("y_" + c.key, -1) / 10000f;
                // Size is saved in percent; 100 loads as 1.0.
                c.size = prefs.getInt("s_" + c.key, 100) / 100f;
            }
        // Only the vector skin's controls carry art names; the plain skin draws shapes instead.
        for (Control c : FANCY_ALL) {               // load art once at startup
            c.art = Ps2Svg.get(ctx, c.artName);
            c.glyph = c.glyphName == null ? null : Ps2Svg.get(ctx, c.glyphName);
        }
        knobArt = Ps2Svg.get(ctx, "knob");
        dpadArt = Ps2Svg.get(ctx, "dpad");
        fanArt = Ps2Svg.get(ctx, "fan");
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f * dp);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        // Default skin: Fancy PS2, except when the stick art is missing it
        // falls back to the original PS2. A user's explicit "ps2" choice sticks.
        useSkin(!"ps2".equals(skinPrefs.getString("skin", "fancy")) && Ps2Svg.get(ctx, "stick").ok);
        setFocusable(false);
    }

    private void useSkin(boolean f) {
        // Switching only repoints these fields; callers must run layoutAll afterwards for the new
        // controls' boxes to be valid.
        fancy = f;
        controls = f ? FANCY_CONTROLS : PS2_CONTROLS;
        menu = f ? FANCY_MENU : PS2_MENU;
        stick = f ? FANCY_STICK : PS2_STICK;
        all = f ? FANCY_ALL : PS2_ALL;
        crossCtl = null;
        // Keeps the last control carrying the CROSS mask.
        for (Control c : controls) if (c.mask == CROSS) crossCtl = c;
    }

    boolean fancySkin() { return fancy; }

    void setFancySkin(boolean f) {
        // Without loaded stick art the vector skin cannot draw, so the request falls back to the
        // plain skin, and that fallback is what gets saved.
        if (f && !Ps2Svg.get(getContext(), "stick").ok) f = false; // no kit → stay PS2
        skinPrefs.edit().putString("skin", f ? "fancy" : "ps2").apply();
        if (f == fancy) return;
        // Clears held buttons first, since the `held` map points at controls of the skin being
        // replaced.
        releaseAll();                           // no button stuck across the switch
        useSkin(f);
        // Before the first layout the width is 0, and onSizeChanged will lay out later.
        if (getWidth() > 0) layoutAll(getWidth(), getHeight());
        invalidate();
    }

    // D-pad mode: the stick emits discrete directions instead of analog values.
    boolean dpadMode() { return dpadMode; }
    void setDpadMode(boolean on) {
        dpadMode = on;
        prefs.edit().putBoolean("dpad", on).apply();
        // Centers the stick and drops any direction bits, so nothing produced in the old mode
        // stays latched.
        releaseStick();
        invalidate();
    }

    int opacity() { return opacity; }

    // Pure alpha (never brightness); values are on the OPACITY SCALE (10-100)
    // used by the slider and the saved value — NOT the internal alpha scale.
    void setOpacity(int o) {
        // Clamped to 10–100; for example 150 becomes 100 and 0 becomes 10.
        opacity = Math.max(10, Math.min(100, o));
        artAlpha = fancyFactor(opacity);
        prefs.edit().putInt("opacity", opacity).apply();
        invalidate();
    }

    private static int fancyFactor(int o) { return Math.max(10, Math.min(100, o)) * 256 / 50; }

    void startEdit(Runnable onDone) {
        editing = true; editDone = onDone; selected = stick;
        // Clears every input and publishes the zero state before editing begins.
        releaseStick(); held.clear(); buttons = 0;
        publish();
        // Jumps straight to the normal spot without animating, so the stick is edited where it
        // really lives.
        stickAway = false; anim = 0f; applyStickGeom();  // back to the normal spot
        invalidate();
    }
    boolean editing() { return editing; }

    /** Clear all held input. */
    void releaseAll() {
        // The stick is released before `buttons` is zeroed; updateStickPlace() then sees R1 gone
        // and heads the stick back.
        held.clear(); releaseStick(); buttons = 0;
        publish(); updateStickPlace();
        invalidate();
    }

    /**
     * Every layout pass goes through here, so control boxes and the stick spots track the view
     * size.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { layoutAll(w, h); }

    // Ease curve + position blend computed from the current `anim`; while the
    // finger is down on the stick (stickPointer>=0) the knob keeps its position.
    private void applyStickGeom() {
        // Smoothstep e = anim²(3 − 2·anim): anim 0.25 gives 0.156, 0.5 gives 0.5, with zero slope
        // at both ends.
        float e = anim * anim * (3f - 2f * anim);
        stickCx = nCx + (tCx - nCx) * e;
        stickCy = nCy + (tCy - nCy) * e;
        stickR  = nR  + (tR  - nR)  * e;
        stickDraw.set(stickCx - stickR, stickCy - stickR, stickCx + stickR, stickCy + stickR);
        // A held knob keeps its finger-driven position instead of being re-centered on the moving
        // ring.
        if (stickPointer < 0) { knobX = stickCx; knobY = stickCy; }
    }

    private void updateStickPlace() {
        // Away only when the option is on, edit mode is off and R1 is pressed.
        boolean away = awayOn && !editing && (buttons & R1) != 0;
        // The target never changes under a held stick; that waits for the finger to lift and the
        // next touch event.
        if (stickPointer < 0 && away != stickAway) {
            stickAway = away;
            animLast = SystemClock.uptimeMillis();
            // Starts the redraw loop, which onDraw keeps going through stepStickSlide().
            invalidate();
        }
    }

    private void finishStickSlide() {
        // Snaps the slide to its end so the touch-down hit test below uses the final stick
        // position, not a mid-slide one.
        float target = stickAway ? 1f : 0f;
        if (anim != target) { anim = target; applyStickGeom(); }
    }

    // Advance the slide toward anim's target (called by onDraw, self-paced by
    // postInvalidateOnAnimation); a mid-slide retarget blends from the current
    // anim, so no snap, and the return leg is a backward ease.
    private void stepStickSlide() {
        float target = stickAway ? 1f : 0f;
        if (anim == target) return;
        long now = SystemClock.uptimeMillis();
        // At least 1 ms per step, so a zero-length frame still makes progress; a 16 ms frame moves
        // anim by about 0.12.
        float step = Math.max(1, now - animLast) / STICK_AWAY_MS;
        animLast = now;
        // Moves toward the target and clamps at it, so a reversed target continues from the
        // current anim with no snap.
        anim = anim < target ? Math.min(target, anim + step) : Math.max(target, anim - step);
        applyStickGeom();
        // Asks for another frame; the early return above ends the loop once anim reaches the
        // target.
        postInvalidateOnAnimation();
    }

    boolean stickFollowsR1() { return awayOn; }
    void setStickFollowsR1(boolean on) {
        awayOn = on;
        skinPrefs.edit().putBoolean("r1stick", on).apply();
        // Turning the option off while R1 is held also sends the stick back.
        updateStickPlace(); invalidate();
    }

    private void layoutAll(int w, int h) {
        for (Control c : controls) place(c, w, h);
        place(menu, w, h);
        place(stick, w, h);
        // Normal spot comes from the stick's laid-out box; the away spot is 60% of its radius.
        nR = stick.box.width() / 2f;
        nCx = stick.box.centerX(); nCy = stick.box.centerY();
        tR = nR * STICK_AWAY_SCALE;
        // Away spot: fixed offset from the bottom-right corner, clamped to stay
        // on screen.
        tCx = Math.max(tR, Math.min(w - tR, w - (fancy ? Math.min(w / REF_W, h / REF_H) * STICK_AWAY_FROM_RIGHT : STICK_AWAY_FROM_RIGHT_DP * dp)));
        tCy = Math.max(tR, Math.min(h - tR, h - (fancy ? Math.min(w / REF_W, h / REF_H) * STICK_AWAY_FROM_BOTTOM : STICK_AWAY_FROM_BOTTOM_DP * dp)));
        applyStickGeom();
        // Recenters the knob even while the stick is held, because the geometry changed.
        knobX = stickCx; knobY = stickCy;
        if (fancy) {
            for (Control c : controls) layoutGlyph(c);
            layoutGlyph(menu);
        }
        // Edit-panel buttons centered at the bottom.
        float barH = Math.min(w, h);
        float uw = 0.120f * barH;
        float uh = 0.075f * barH, m = 0.04f * barH;
        float ecx = w / 2f, by = h - m - uh;
        // Panel spans ±2.6 button widths around the center and holds, left to right, minus, plus,
        // reset and done.
        lePanel.set(ecx - uw * 2.6f, by - barH * 0.17f, ecx + uw * 2.6f, h - m + barH * 0.03f);
        leMinus.set(ecx - uw * 2.4f, by, ecx - uw * 1.4f, by + uh);
        lePlus.set(ecx - uw * 1.3f, by, ecx - uw * 0.3f, by + uh);
        leReset.set(ecx - uw * 0.2f, by, ecx + uw * 1.1f, by + uh);
        leDone.set(ecx + uw * 1.2f, by, ecx + uw * 2.4f, by + uh);
    }

    private void place(Control c, int w, int h) {
        // Fancy geometry is reference px scaled by the mockup→screen factor
        // (min of the two axes) — uniform factor, no distortion. PS2 keeps dp +
        // anchored/free (.cx) placement.
        float s = c.mock ? Math.min(w / REF_W, h / REF_H) : dp;
        float bw = c.w * s * c.size, bh = c.h * s * c.size;
        float left, top;
        // A saved free center wins over the anchor; both coordinates must be non-negative.
        if (c.cx >= 0f && c.cy >= 0f) {
            // free-placed (from the movement editor), pure normalized pixels
            left = c.cx * w - bw / 2f;
            top  = c.cy * h - bh / 2f;
        } else {
            float ax = c.ax * w + c.dx * s, ay = c.ay * h + c.dy * s;
            // Resizes about the anchored box center: a 70 dp button at size 1.2 with dp 2 is 168
            // px wide and moves left by (140 − 168)/2 = 14 px.
            left = ax + (c.w * s - bw) / 2f;             // size about the
            top  = ay + (c.h * s - bh) / 2f;             // anchored center
        }
        c.box.set(left, top, left + bw, top + bh);
    }

    /**
     * Scales an alpha in percent by opacity/50 and maps it to 0–255: at opacity 50, 60 gives 153;
     * at opacity 100 it would be 306 and clamps to 255.
     */
    private int alpha(int a) { return Math.max(0, Math.min(255, a * opacity / 50 * 255 / 100)); }

    private void layoutGlyph(Control c) {
        // Round buttons get a glyph 62.5% of their shorter side (200 → 125); pills get 72% of
        // their height. The box is square and centered.
        float gh = c.round ? Math.min(c.box.width(), c.box.height()) * 0.625f : c.box.height() * 0.72f;
        c.glyphBox.set(c.box.centerX() - gh / 2f, c.box.centerY() - gh / 2f,
                       c.box.centerX() + gh / 2f, c.box.centerY() + gh / 2f);
    }

    private void drawFancy(Canvas cv) {
        // Only when the fan sits at its native spot — a moved face control hides
        // its fan quadrant, so drawing a static fan would paint it back.
        if (crossCtl != null) {
            boolean fanInPlace = true;
            // 0xF000 selects the four face-button bits; any of them moved or resized hides the
            // fan.
            for (Control c : controls) if ((c.mask & 0xF000) != 0 && (c.cx >= 0 || c.size != 1f)) fanInPlace = false;
            if (fanInPlace) fanArt.draw(cv, crossCtl.box, "base", artAlpha, 0);
        }
        stick.art.draw(cv, stickDraw, "base", artAlpha, 0);
        // Glow layer drawn at full factor 256 while the stick is touched.
        if (stickPointer >= 0) stick.art.draw(cv, stickDraw, "glow", 256, 0);
        if (dpadMode) {
            if (stickPointer >= 0) {                 // only the active directions
                // Pressed parts use at least factor 256, so they stay visible at low opacity.
                if ((buttons & UP)    != 0) dpadArt.draw(cv, stickDraw, "up", Math.max(artAlpha, 256), 0);
                if ((buttons & DOWN)  != 0) dpadArt.draw(cv, stickDraw, "down", Math.max(artAlpha, 256), 0);
                if ((buttons & LEFT)  != 0) dpadArt.draw(cv, stickDraw, "left", Math.max(artAlpha, 256), 0);
                if ((buttons & RIGHT) != 0) dpadArt.draw(cv, stickDraw, "right", Math.max(artAlpha, 256), 0);
            }
        } else {
            // Knob radius is 40% of the ring, and its offset is scaled by 0.6 so it stays inside
            // the ring art.
            float kr = stickR * 0.40f;
            float kx = stickCx + (knobX - stickCx) * 0.6f;   // nipple moves, not the whole knob
            float ky = stickCy + (knobY - stickCy) * 0.6f;
            knobBox.set(kx - kr, ky - kr, kx + kr, ky + kr);
            knobArt.draw(cv, knobBox, "base", artAlpha, 0);
        }
        drawFancyControl(cv, menu, false);
        // Menu drawn first, buttons on top, each pressed when its mask bit is set.
        for (Control c : controls) drawFancyControl(cv, c, (buttons & c.mask) != 0);
    }

    private final RectF knobBox = new RectF();

    // When held, scale the button to 94% about its center and draw the pressed art.
    private void drawFancyControl(Canvas cv, Control c, boolean pressed) {
        RectF b = c.box;
        // save/restore keeps the press scale from leaking into later drawing.
        cv.save();
        if (pressed) cv.scale(0.94f, 0.94f, b.centerX(), b.centerY());
        c.art.draw(cv, b, pressed ? "down" : "base", pressed ? Math.max(artAlpha, 256) : artAlpha, 0);
        if (c.glyph != null)            // tint the glyph dark when held
            c.glyph.draw(cv, c.glyphBox, "base", Math.min(256, pressed ? Math.max(artAlpha, 256) : artAlpha),
                pressed ? DARK : WHITE);
        cv.restore();
    }

    @Override protected void onDraw(Canvas cv) {
        // Runs first so the stick is drawn at this frame's slide position.
        stepStickSlide();   // self-paced while the slide animates, no-op at rest
        if (fancy) {
            drawFancy(cv);
            if (editing) drawEdit(cv);
            return;
        }
        // plate
        fill.setStyle(Paint.Style.FILL);
        // Alpha goes in the top byte over white: (alpha(20) << 24) | 0xFFFFFF.
        fill.setColor(alpha(20) << 24 | 0xFFFFFF);
        cv.drawCircle(stickCx, stickCy, stickR, fill);
        line.setColor(alpha(53) << 24 | 0xFFFFFF);
        cv.drawCircle(stickCx, stickCy, stickR, line);
        if (dpadMode) {
            fill.setColor(alpha(33) << 24 | 0xFFFFFF);
            // D-pad cross drawn as two bars, each 0.68 of the radius wide and 1.8 of it long.
            float bw = stickR * 0.34f;
            cv.drawRect(stickCx - bw, stickCy - stickR * 0.9f, stickCx + bw, stickCy + stickR * 0.9f, fill);
            cv.drawRect(stickCx - stickR * 0.9f, stickCy - bw, stickCx + stickR * 0.9f, stickCy + bw, fill);
        } else {
            fill.setColor(alpha(47) << 24 | 0xFFFFFF);
            cv.drawCircle(knobX, knobY, stickR * 0.42f, fill);
        }
        // buttons (follow layout)
        drawControl(cv, menu, false);
        for (Control c : controls) drawControl(cv, c, (buttons & c.mask) != 0);
        if (editing) drawEdit(cv);
    }

    private void drawControl(Canvas cv, Control c, boolean on) {
        fill.setColor((on ? alpha(60) : alpha(25)) << 24 | 0xFFFFFF);
        line.setColor(alpha(60) << 24 | 0xFFFFFF);
        if (c.round) {
            cv.drawOval(c.box, fill);
            cv.drawOval(c.box, line);
        } else {
            // Corner radius grows with the control's size multiplier.
            float cr = 10f * dp * c.size;
            cv.drawRoundRect(c.box, cr, cr, fill);
            cv.drawRoundRect(c.box, cr, cr, line);
        }
        // Unpressed label alpha never drops below 60 of 255, keeping labels readable at low
        // opacity.
        text.setColor(on ? 0xFF000000 : (Math.max(60, alpha(87)) << 24 | 0xFFFFFF));
        // Labels longer than two characters (SELECT, START) get a smaller font: 34% instead of 50%
        // of the shorter side.
        text.setTextSize(Math.min(c.box.width(), c.box.height()) * (c.label.length() > 2 ? 0.34f : 0.5f));
        // Shifting the baseline down by 0.35 of the text size roughly centers the text vertically.
        cv.drawText(c.label, c.box.centerX(), c.box.centerY() + text.getTextSize() * 0.35f, text);
    }

    private void drawEdit(Canvas cv) {
        float side = Math.min(getWidth(), getHeight());  // scale-consistent panel UI
        for (Control c : all) {
            // Outlines every control, even unselected ones, slightly outset so the frame does not
            // cover the control.
            RectF r = new RectF(c.box);
            r.inset(-side * 0.012f, -side * 0.012f);
            line.setColor(c == selected ? 0xFFE8C15A : 0x66FFFFFF);
            line.setStrokeWidth(c == selected ? 5f : 2f);
            cv.drawRoundRect(r, side * 0.03f, side * 0.03f, line);
        }
        // Resets the shared stroke width changed by the outlines above.
        line.setStrokeWidth(2f * dp);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xF2181722);
        cv.drawRoundRect(lePanel, side * 0.03f, side * 0.03f, fill);
        line.setColor(0x33FFFFFF);
        line.setStrokeWidth(2);
        cv.drawRoundRect(lePanel, side * 0.03f, side * 0.03f, line);
        line.setStrokeWidth(2f * dp);
        text.setColor(WHITE);
        // Bold is switched off for panel text and turned back on at the end for the controls drawn
        // next frame.
        text.setFakeBoldText(false);
        text.setTextSize(side * 0.034f);
        cv.drawText(Tr.tr("Drag a control to move it"), lePanel.centerX(), lePanel.top + side * 0.055f, text);
        text.setColor(0x99FFFFFF);
        text.setTextSize(side * 0.026f);
        // Stick and menu get translated names; other controls show their label.
        String name = (selected == stick ? Tr.tr("Stick") :
                selected == menu ? Tr.tr("Menu") : selected.label);
        cv.drawText(name + Tr.tr("  ·  size ") + Math.round(selected.size * 100f) + "%",
                lePanel.centerX(), lePanel.top + side * 0.10f, text);
        fill.setColor(0x33FFFFFF);
        for (RectF r : new RectF[] {leMinus, lePlus, leReset}) {
            cv.drawRoundRect(r, r.height() / 2f, r.height() / 2f, fill);
        }
        fill.setColor(0xFFE8C15A);
        cv.drawRoundRect(leDone, leDone.height() / 2f, leDone.height() / 2f, fill);
        text.setColor(WHITE);
        text.setTextSize(side * 0.034f);
        float ty = text.getTextSize() * 0.35f;
        cv.drawText("–", leMinus.centerX(), leMinus.centerY() + ty, text);
        cv.drawText("+", lePlus.centerX(), lePlus.centerY() + ty, text);
        cv.drawText(Tr.tr("Reset"), leReset.centerX(), leReset.centerY() + ty, text);
        text.setColor(DARK);
        cv.drawText(Tr.tr("Done"), leDone.centerX(), leDone.centerY() + ty, text);
        text.setFakeBoldText(true);
    }

    private static boolean hit(Control c, float x, float y, float slop) {
        if (c.round) {
            // Round controls use an ellipse test with the slop added to both semi-axes: a 70 dp
            // circle with 8 dp slop accepts up to 43 dp from the center.
            float ox = c.box.width() / 2f + slop, oy = c.box.height() / 2f + slop;
            float nx = (x - c.box.centerX()) / ox, ny = (y - c.box.centerY()) / oy;
            return nx * nx + ny * ny <= 1f;
        }
        return x >= c.box.left - slop && x <= c.box.right + slop
                && y >= c.box.top - slop && y <= c.box.bottom + slop;
    }

    private void saveControl(Control c) {
        // Stores the inverse of the constructor's scaling: position ×10000 and size ×100, rounded.
        prefs.edit()
            .putInt("x_" + c.key, Math.round(c.cx * 10000f))
            .putInt("y_" + c.key, Math.round(c.cy * 10000f))
            .putInt("s_" + c.key, Math.round(c.size * 100f))
            .apply();
    }

    // Store the current center as the free position if the control is still
    // anchored, then save it.
    private void remember(Control c) {
        // Freezes the current anchored center as a free position so it survives the change being
        // saved.
        if (c.cx < 0) {  // just becoming free-placed
            c.cx = c.box.centerX() / getWidth();
            c.cy = c.box.centerY() / getHeight();
        }
        saveControl(c);
    }

    // Size rounded to 0.05 steps, clamped to 0.6–1.8.
    private void resize(Control c, float ds) {
        // Example: 1.0 + 0.05 → 21/20 = 1.05; repeated presses stop at 1.8 and at 0.6.
        c.size = Math.max(0.6f, Math.min(1.8f, Math.round((c.size + ds) * 20f) / 20f));
        // Converts the control to free placement from its pre-resize center, which place() keeps
        // because it sizes about the center.
        remember(c);
        layoutAll(getWidth(), getHeight());
        invalidate();
    }

    private boolean editTouch(MotionEvent e) {
        int a = e.getActionMasked(), idx = e.getActionIndex();
        float x = e.getX(idx), y = e.getY(idx);
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            // Leaves edit mode first, then runs the callback, which can rely on editing() being
            // false.
            if (leDone.contains(x, y)) { editing = false; selected = null; editPointer = -1; invalidate();
                if (editDone != null) editDone.run(); return true; }
            if (leMinus.contains(x, y)) { if (selected != null) resize(selected, -0.05f); return true; }
            if (lePlus.contains(x, y))  { if (selected != null) resize(selected, 0.05f); return true; }
            if (leReset.contains(x, y)) {
                // Reset all touch areas to default (position+size).
                SharedPreferences.Editor ed = prefs.edit();
                for (Control c : all) { c.cx = -1; c.cy = -1; c.size = 1f;
                    ed.remove("x_" + c.key).remove("y_" + c.key).remove("s_" + c.key); }
                ed.apply();
                layoutAll(getWidth(), getHeight()); invalidate(); return true; }
            if (editPointer < 0) {
                Control hit = null;
                // Loops without breaking, so the last hit control in `all` order is selected.
                for (Control c : all) if (hit(c, x, y, 8f * dp)) hit = c;
                if (hit != null) {
                    selected = hit; editPointer = e.getPointerId(idx);
                    // Stores the grab point as an offset from the control center.
                    editDx = x - hit.box.centerX(); editDy = y - hit.box.centerY();
                    invalidate();
                }
            }
        } else if (a == MotionEvent.ACTION_MOVE && editPointer >= 0 && selected != null) {
            int pi = e.findPointerIndex(editPointer);
            if (pi >= 0) {
                float w = getWidth(), h = getHeight();
                // Keeps the center between 3% and 97% of the width and 5% and 95% of the height so
                // a control cannot be dragged fully off screen.
                selected.cx = Math.max(0.03f, Math.min(0.97f, (e.getX(pi) - editDx) / w));
                selected.cy = Math.max(0.05f, Math.min(0.95f, (e.getY(pi) - editDy) / h));
                // Relayout per move; this also recomputes the stick spots if the stick is the
                // control being dragged.
                layoutAll((int) w, (int) h);
                invalidate();
            }
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP || a == MotionEvent.ACTION_CANCEL) {
            if (editPointer == e.getPointerId(idx) || a == MotionEvent.ACTION_CANCEL) {
                // Only a control that became free-placed is saved; a tap that selects without
                // dragging writes nothing.
                if (selected != null && selected.cx >= 0) saveControl(selected);
                editPointer = -1;
            }
        }
        // Every event is consumed while editing, so no game input gets through.
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (editing) return editTouch(e);
        int a = e.getActionMasked();
        int idx = e.getActionIndex();

        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            int id = e.getPointerId(idx);
            float x = e.getX(idx), y = e.getY(idx);
            // The menu is checked first and returns at once, so it never presses a button or takes
            // the stick.
            if (hit(menu, x, y, 6f * dp)) {
                if (listener != null) listener.onMenu();
                return true;
            }
            if (stickPointer < 0) finishStickSlide();    // snap any running slide before hit-testing
            float dxs = x - stickCx, dys = y - stickCy;
            // Touchable circle: enlarged around the disc when in place, disc + 4dp while slid away.
            float hitR = stickAway ? stickR + 4 * dp : stickR * 1.4832f;
            // Only one finger can own the stick; a second finger on it falls through to the
            // buttons.
            if (stickPointer < 0 && dxs * dxs + dys * dys <= hitR * hitR) {
                stickPointer = id;
            } else {
                // Takes the first control in array order within 8 dp slop; a finger that hits
                // nothing is not tracked.
                for (Control c : controls) {
                    if (hit(c, x, y, 8f * dp)) {
                        held.put(id, c);
                        break;
                    }
                }
            }
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP
                || a == MotionEvent.ACTION_CANCEL) {
            int id = e.getPointerId(idx);
            // Cancel drops all fingers at once; a single lift releases only that pointer's stick
            // or control.
            if (a == MotionEvent.ACTION_CANCEL) {
                held.clear();
                releaseStick();
            } else if (id == stickPointer) {
                releaseStick();
            } else {
                held.remove(id);
            }
        }

        // Runs for every event, so MOVE updates the knob from the stick pointer's current
        // position.
        if (stickPointer >= 0) {
            int pi = e.findPointerIndex(stickPointer);
            if (pi >= 0) moveStick(e.getX(pi) - stickCx, e.getY(pi) - stickCy);
        }

        // Sliding: re-"press" the control currently under each finger; a
        // 14dp slop keeps the current control while the finger stays close.
        for (Map.Entry<Integer, Control> en : held.entrySet()) {
            int pi = e.findPointerIndex(en.getKey());
            if (pi < 0) continue;
            float x = e.getX(pi), y = e.getY(pi);
            Control cur = en.getValue();
            // 14 dp of slop lets the finger wobble without leaving its control; outside it, the
            // first control hit exactly takes over.
            if (hit(cur, x, y, 14f * dp)) continue;   // finger still close: keep
            for (Control c : controls) {
                // If no control is under the finger, the previous one stays held.
                if (hit(c, x, y, 0f)) { en.setValue(c); break; }
            }
        }
        int b = 0;
        for (Control c : held.values()) b |= c.mask;
        // Direction bits come from the clamped knob offset, so they only appear while the stick is
        // held in D-pad mode.
        buttons = (dpadMode && stickPointer >= 0) ? b | dpadBits(knobX - stickCx, knobY - stickCy) : b;
        // Runs after `buttons` is rebuilt, so pressing or sliding onto R1 starts the slide in the
        // same event.
        updateStickPlace();   // R1 (incl. mid-press slides) moves the stick
        publish();
        invalidate();
        return true;
    }

    // Knob follows the finger, clamped to the ring; maps to analog values
    // unless in D-pad mode.
    private void moveStick(float dx, float dy) {
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // Scales the offset back onto the ring, keeping the direction but limiting the length to
        // stickR.
        if (d > stickR) { dx *= stickR / d; dy *= stickR / d; }
        knobX = stickCx + dx;   // the knob follows the finger around the ring
        knobY = stickCy + dy;
        if (dpadMode) {
            lx = 128; ly = 128;          // discrete dirs come in via dpadBits
        } else {
            // Maps −R..R to 1..255 about 128: half a radius right gives round(191.5) = 192.
            lx = Math.max(0, Math.min(255, Math.round(dx / stickR * 127f + 128f)));
            ly = Math.max(0, Math.min(255, Math.round(dy / stickR * 127f + 128f)));
        }
    }

    private int dpadBits(float dx, float dy) {
        int b = 0;
        // Each axis needs more than 35% of the radius, so diagonals set two bits and the center
        // sets none.
        float t = stickR * 0.35f;        // center deadzone / dir threshold
        if (dx >  t) b |= RIGHT;
        if (dx < -t) b |= LEFT;
        if (dy >  t) b |= DOWN;          // screen-down = +Y = DualShock down
        if (dy < -t) b |= UP;
        return b;
    }

    private void releaseStick() {
        stickPointer = -1;
        lx = 128; ly = 128;
        knobX = stickCx; knobY = stickCy;   // knob back to center
        // Only direction bits are cleared; face and shoulder buttons held by other fingers stay.
        buttons &= ~(UP | DOWN | LEFT | RIGHT);
        publish();
        invalidate();
    }

    private void publish() {
        // Skips native calls when nothing changed, since every touch event ends in publish().
        if (buttons == lastButtons && lx == lastLx && ly == lastLy) return;
        lastButtons = buttons; lastLx = lx; lastLy = ly;
        // A missing native library is ignored, so the view still draws and takes touches without
        // it.
        try { nativeSet(buttons, lx, ly); } catch (UnsatisfiedLinkError ignored) { }
    }

    /** Show/hide with the view; hiding clears held input so the pad state
     *  never sticks with the overlay away. */
    void setShown(boolean show) {
        // INVISIBLE rather than GONE keeps the view's size and layout.
        setVisibility(show ? VISIBLE : INVISIBLE);
        if (!show) {
            held.clear(); releaseStick(); buttons = 0;
            // Publishing the cleared state makes native code see all buttons up; the stick then
            // returns from the away spot.
            publish(); updateStickPlace();
        }
    }
}
