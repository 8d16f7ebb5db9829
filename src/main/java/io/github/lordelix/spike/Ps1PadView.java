/*
 * Touches in play mode become a button mask, the OR of layout.maskAt over every finger that is
 * down except the finger on the menu button and the finger being lifted. send passes the mask on
 * only when it changes, and onDraw reads the same mask to light the pressed buttons. In edit mode,
 * touches go to editTouch instead: the panel's buttons scale the selected group, reset the groups
 * or finish editing, and any other touch selects a group and drags it with one finger.
 * onSizeChanged rebuilds the layout for the new size, applies the saved groups and places the
 * panel. Done writes every group's offset and scale back.
 */
package io.github.lordelix.spike;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The on-screen PS1 pad over the game, drawn and hit-tested through {@link Ps1PadLayout}. The OR of
 * every finger's buttons goes to the core through {@link Ps1Activity#nativeSetPad} when it changes.
 * It also holds the layout editor, whose groups are saved in the "ps1pad" preferences.
 */
public final class Ps1PadView extends View {

    /**
     * onMenu fires when a finger lands on the menu button; onEditDone fires after Done has saved
     * the layout.
     */
    public interface Listener {
        void onMenu();

        void onEditDone();
    }

    private final Listener listener;
    private final SharedPreferences prefs;
    /**
     * Null until the first onSizeChanged; touch and draw do nothing before that.
     */
    private Ps1PadLayout layout;
    /** The mask last sent to the core. */
    int mask;
    /**
     * hidden is set by real controller input and cleared by the next touch; while it is set
     * nothing is drawn.
     */
    private boolean hidden, editing;
    /**
     * Id of the finger that pressed the menu button, or -1; that finger adds no buttons until it
     * lifts or the gesture is cancelled.
     */
    private int menuPointer = -1;
    /**
     * selected is the group index being edited, or -1; dragPointer is the id of the finger
     * dragging it, or -1.
     */
    private int selected = -1, dragPointer = -1;
    /**
     * Last position of the dragging finger, so each move shifts the group by the distance since
     * the previous event.
     */
    private float lastX, lastY;
    /**
     * Editor panel and button rectangles in view coordinates, set in onSizeChanged and hit-tested
     * by editTouch.
     */
    private final RectF panel = new RectF(), minus = new RectF(), plus = new RectF(),
            reset = new RectF(), done = new RectF();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Ps1PadView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        prefs = context.getSharedPreferences("ps1pad", Context.MODE_PRIVATE);
        // Outlines use a stroke, and centred text lets drawText take a button's centre as x.
        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
    }

    boolean isEditing() {
        return editing;
    }

    void startEditing() {
        editing = true;
        selected = -1;
        menuPointer = -1;
        // Releases every button so that the core does not keep holding one while the overlay acts
        // as an editor.
        send(0);
        invalidate();
    }

    /** A real controller is in use: the overlay hides and releases every button until a touch. */
    void onRealPadInput() {
        hidden = true;
        send(0);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The layout is rebuilt from defaults, so edits not yet saved with Done are lost on a
        // resize.
        layout = new Ps1PadLayout(w, h);
        for (int g = 0; g < Ps1PadLayout.GROUPS; g++) {
            // A group is restored only if its "scale" key exists; save writes that key for every
            // group, with dx and dy falling back to 0 and scale to 1.
            if (prefs.contains("scale" + g)) {
                layout.setGroup(g, prefs.getFloat("dx" + g, 0f), prefs.getFloat("dy" + g, 0f),
                        prefs.getFloat("scale" + g, 1f));
            }
        }
        // The editor's panel sits in the middle of the screen, between the D-pad and the face buttons.
        float side = Math.min(w, h), uw = 0.12f * side, uh = 0.075f * side;
        // With a 2000 by 1000 view: side is 1000, uw 120, uh 75 and the centre is (1000, 500); the
        // panel spans x 688 to 1312 and y 370 to 605; minus, plus, reset and done sit at y 500 to
        // 575 and x 712 to 832, 844 to 964, 976 to 1132 and 1144 to 1288.
        float cx = w / 2f, by = h / 2f;
        panel.set(cx - uw * 2.6f, by - side * 0.13f, cx + uw * 2.6f, by + uh + side * 0.03f);
        minus.set(cx - uw * 2.4f, by, cx - uw * 1.4f, by + uh);
        plus.set(cx - uw * 1.3f, by, cx - uw * 0.3f, by + uh);
        reset.set(cx - uw * 0.2f, by, cx + uw * 1.1f, by + uh);
        done.set(cx + uw * 1.2f, by, cx + uw * 2.4f, by + uh);
    }

    private void send(int m) {
        // Skipping an unchanged mask keeps the native call to real changes; invalidate redraws the
        // lit buttons.
        if (m == mask) return;
        mask = m;
        Ps1Activity.nativeSetPad(m);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The event is still consumed before the first layout exists, so touches do not fall
        // through to the views underneath.
        if (layout == null) return true;
        if (hidden) {
            hidden = false;
            invalidate();
        }
        if (editing) return editTouch(e);
        int a = e.getActionMasked(), idx = e.getActionIndex();
        // Only a finger that comes down on the menu button opens the menu; sliding onto it does
        // nothing.
        if ((a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN)
                && layout.isMenu(e.getX(idx), e.getY(idx))) {
            menuPointer = e.getPointerId(idx);
            listener.onMenu();
        }
        boolean lifting = a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP;
        int m = 0;
        // On ACTION_CANCEL the loop does not run, so the mask becomes 0 and every button is
        // released.
        for (int i = 0; a != MotionEvent.ACTION_CANCEL && i < e.getPointerCount(); i++) {
            // The lifting finger is skipped because its position is still reported in its UP
            // event, and the menu finger is skipped so that sliding it onto a button presses
            // nothing.
            if (lifting && i == idx || e.getPointerId(i) == menuPointer) continue;
            m |= layout.maskAt(e.getX(i), e.getY(i));
        }
        // The menu finger is forgotten only when it lifts itself or the gesture is cancelled.
        if (a == MotionEvent.ACTION_CANCEL || lifting && e.getPointerId(idx) == menuPointer) {
            menuPointer = -1;
        }
        send(m);
        return true;
    }

    /**
     * Only finger-down events act on the panel buttons; moves drag the selected group and lifts
     * end the drag.
     */
    private boolean editTouch(MotionEvent e) {
        int a = e.getActionMasked(), idx = e.getActionIndex();
        float x = e.getX(idx), y = e.getY(idx);
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            if (done.contains(x, y)) {
                editing = false;
                dragPointer = -1;
                save();
                listener.onEditDone();
            } else if (minus.contains(x, y) || plus.contains(x, y)) {
                // With no group selected, minus and plus do nothing.
                if (selected >= 0) {
                    layout.stepScale(selected, plus.contains(x, y) ? 1 : -1);
                    // After scaling or moving, the group is pulled back inside the view bounds.
                    layout.keepInside(selected, 0, 0, getWidth(), getHeight());
                }
            } else if (reset.contains(x, y)) {
                layout.resetGroups();
            } else if (dragPointer < 0) {
                selected = layout.groupAt(x, y);
                if (selected >= 0) {
                    dragPointer = e.getPointerId(idx);
                    lastX = x;
                    lastY = y;
                }
            }
        } else if (a == MotionEvent.ACTION_MOVE && dragPointer >= 0) {
            // findPointerIndex gives -1 when the dragging finger is not in this event.
            int pi = e.findPointerIndex(dragPointer);
            if (pi >= 0) {
                layout.moveGroup(selected, e.getX(pi) - lastX, e.getY(pi) - lastY);
                layout.keepInside(selected, 0, 0, getWidth(), getHeight());
                lastX = e.getX(pi);
                lastY = e.getY(pi);
            }
        } else if (a == MotionEvent.ACTION_CANCEL || (a == MotionEvent.ACTION_UP
                || a == MotionEvent.ACTION_POINTER_UP) && e.getPointerId(idx) == dragPointer) {
            dragPointer = -1;
        }
        invalidate();
        return true;
    }

    private void save() {
        SharedPreferences.Editor ed = prefs.edit();
        // Every group is written, even an untouched one, so each is restored on the next
        // onSizeChanged.
        for (int g = 0; g < Ps1PadLayout.GROUPS; g++) {
            ed.putFloat("dx" + g, layout.groupDx(g)).putFloat("dy" + g, layout.groupDy(g))
                    .putFloat("scale" + g, layout.groupScale(g));
        }
        ed.apply();
    }

    @Override
    protected void onDraw(Canvas c) {
        // While hidden nothing is drawn at all, the menu button included.
        if (layout == null || hidden) return;
        float h = getHeight();
        // The outline width follows the view height: 0.6 percent, so 6 pixels at a height of 1000.
        line.setStrokeWidth(h * 0.006f);
        line.setColor(0x99FFFFFF);
        // D-pad: the disc, and a mark per direction that brightens while pressed.
        float r = layout.dpadRadius();
        fill.setColor(0x33FFFFFF);
        c.drawCircle(layout.dpadX(), layout.dpadY(), r, fill);
        c.drawCircle(layout.dpadX(), layout.dpadY(), r, line);
        // Each row holds the direction's mask bit and its x and y sign; with r = 100, UP's mark
        // sits 60 pixels above the centre with a radius of 22.
        int[][] dirs = { { Ps1PadLayout.UP, 0, -1 }, { Ps1PadLayout.DOWN, 0, 1 },
                { Ps1PadLayout.LEFT, -1, 0 }, { Ps1PadLayout.RIGHT, 1, 0 } };
        for (int[] d : dirs) {
            fill.setColor(pressed(d[0]) ? 0xCCFFFFFF : 0x55FFFFFF);
            c.drawCircle(layout.dpadX() + d[1] * r * 0.6f, layout.dpadY() + d[2] * r * 0.6f, r * 0.22f, fill);
        }
        for (int b : layout.buttons()) {
            float x = layout.centerX(b), y = layout.centerY(b);
            float hw = layout.halfWidth(b), hh = layout.halfHeight(b);
            boolean on = pressed(b);
            fill.setColor(on ? 0xAAFFFFFF : 0x33FFFFFF);
            if (Ps1PadLayout.isPill(b)) {
                // A corner radius equal to the half height rounds the short ends into semicircles.
                c.drawRoundRect(x - hw, y - hh, x + hw, y + hh, hh, hh, fill);
                c.drawRoundRect(x - hw, y - hh, x + hw, y + hh, hh, hh, line);
            } else {
                c.drawCircle(x, y, hw, fill);
                c.drawCircle(x, y, hw, line);
            }
            int ink = on ? 0xFF1A1A1A : 0xDDFFFFFF;
            String label = Ps1PadLayout.label(b);
            // An empty label means a face button, which draws its symbol instead of text.
            if (label.isEmpty()) {
                drawSymbol(c, b, x, y, hw * 0.45f, ink);
            } else {
                text.setColor(ink);
                // Labels longer than two characters get smaller text so they fit; the 0.35 offset
                // lowers the baseline to centre the text vertically.
                text.setTextSize(hh * (label.length() > 2 ? 0.9f : 1.1f));
                c.drawText(label, x, y + text.getTextSize() * 0.35f, text);
            }
        }
        float mr = layout.menuRadius();
        fill.setColor(0x33FFFFFF);
        c.drawCircle(layout.menuX(), layout.menuY(), mr, fill);
        c.drawCircle(layout.menuX(), layout.menuY(), mr, line);
        text.setColor(0xDDFFFFFF);
        text.setTextSize(mr * 1.2f);
        c.drawText("≡", layout.menuX(), layout.menuY() + text.getTextSize() * 0.35f, text);
        // The editor is drawn last so it sits over the pad.
        if (editing) drawEditor(c);
    }

    private boolean pressed(int button) {
        // A button's index is its bit in the mask, so button 3 is lit when bit value 8 is set.
        return (mask & (1 << button)) != 0;
    }

    /** The PlayStation symbol of a face button: B cross, A circle, Y square, X triangle. */
    private void drawSymbol(Canvas c, int b, float x, float y, float s, int ink) {
        line.setColor(ink);
        if (b == Ps1PadLayout.B) {
            c.drawLine(x - s, y - s, x + s, y + s, line);
            c.drawLine(x - s, y + s, x + s, y - s, line);
        } else if (b == Ps1PadLayout.A) {
            c.drawCircle(x, y, s, line);
        } else if (b == Ps1PadLayout.Y) {
            c.drawRect(x - s, y - s, x + s, y + s, line);
        } else {
            // Any button that is not B, A or Y gets the triangle, with its apex at the top and its
            // base 0.8 s below the centre.
            Path t = new Path();
            t.moveTo(x, y - s);
            t.lineTo(x + s, y + s * 0.8f);
            t.lineTo(x - s, y + s * 0.8f);
            t.close();
            c.drawPath(t, line);
        }
        // line is shared with the outlines, so its usual colour is put back after the symbol.
        line.setColor(0x99FFFFFF);
    }

    private void drawEditor(Canvas c) {
        float side = Math.min(getWidth(), getHeight());
        if (selected >= 0) {
            // The bounds are read as left, top, right, bottom and outlined to show the selection.
            float[] b = layout.groupBounds(selected);
            line.setColor(0xFFE8C15A);
            c.drawRect(b[0], b[1], b[2], b[3], line);
        }
        fill.setColor(0xF2181722);
        c.drawRoundRect(panel, side * 0.03f, side * 0.03f, fill);
        text.setColor(0xFFFFFFFF);
        text.setTextSize(side * 0.034f);
        c.drawText(Tr.tr("Drag a group to move it"), panel.centerX(), panel.top + side * 0.07f, text);
        fill.setColor(0x33FFFFFF);
        for (RectF r : new RectF[] { minus, plus, reset }) {
            c.drawRoundRect(r, r.height() / 2f, r.height() / 2f, fill);
        }
        fill.setColor(0xFFE8C15A);
        c.drawRoundRect(done, done.height() / 2f, done.height() / 2f, fill);
        float ty = text.getTextSize() * 0.35f;
        // Button labels use the same 0.35 baseline offset as the pad labels, centring them in each
        // rounded button.
        c.drawText("–", minus.centerX(), minus.centerY() + ty, text);
        c.drawText("+", plus.centerX(), plus.centerY() + ty, text);
        c.drawText(Tr.tr("Reset"), reset.centerX(), reset.centerY() + ty, text);
        text.setColor(0xFF1A1A1A);
        c.drawText(Tr.tr("Done"), done.centerX(), done.centerY() + ty, text);
    }
}
