/*
 * Draws a full-screen settings overlay with three tabbed pages and turns touches on it into
 * changes on the activity and the pad. onSizeChanged derives the layout units, panel, header
 * buttons, tabs, footer and scrolling viewport from the view size, then layoutPage asks layoutRows
 * to place the current tab's row targets at the current scroll offset. onDraw paints the fixed
 * header, tabs and footer, then the page clipped to the viewport, or only the help card when that
 * is open. onTouchEvent routes a touch-down to the header buttons, a tab, the resolution slider or
 * the page; moves either drag the slider or scroll; a lift either applies the slider or hands the
 * down point to contentTap. The widescreen, renderer and quit rows need a second tap, held in
 * flags that show, setTab and every page tap clear.
 */
package io.github.lordelix.spike;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** The on-screen settings panel: a full-screen custom view with three tabbed pages, laid out in
 *  code against the real pixels and drawn on a canvas. The page under the tabs scrolls and is
 *  clipped to its viewport. */
public final class Ps2Settings extends View {

    /**
     * Read for the display and renderer values shown on the pages, and called for every action on
     * them; hide reports the close to it through settingsClosed.
     */
    private final Ps2Activity activity;
    /**
     * Holds the control-pad settings that the Controls page shows and changes.
     */
    private final Ps2Pad pad;
    /**
     * Distance in pixels a finger must move vertically on the page before the gesture counts as a
     * scroll instead of a tap: 8 dp, so 22 px at a density of 2.75.
     */
    private final float slop;
    /**
     * Shown after the product name in the footer strip.
     */
    private final String version;

    static String tr(String s) { return Tr.tr(s); }

    /**
     * The panel starts GONE and unfocusable and stays that way until show(); the tab rectangles
     * are allocated here because onSizeChanged only fills them in.
     */
    public Ps2Settings(Context context, Ps2Activity activity, Ps2Pad pad) {
        super(context);
        this.activity = activity;
        this.pad = pad;
        slop = context.getResources().getDisplayMetrics().density * 8f;
        version = LogReport.version(context);
        for (int i = 0; i < TABS; i++) tabRects[i] = new RectF();
        fill.setStyle(Paint.Style.FILL);
        line.setStyle(Paint.Style.STROKE);
        titlePaint.setColor(0xFFFFFFFF); titlePaint.setFakeBoldText(true);
        sectionPaint.setColor(GOLD); sectionPaint.setFakeBoldText(true);
        sectionPaint.setLetterSpacing(0.12f);
        rowPaint.setColor(0xFFFFFFFF);
        subPaint.setColor(MUTED);
        valuePaint.setColor(GOLD);
        setVisibility(GONE);
        setFocusable(false);
    }

    boolean isOpen() { return open; }

    /**
     * Each opening starts with help closed, no armed two-tap confirmation and the page scrolled to
     * the top; the tab is kept, so the last page viewed comes back. Before the first size change
     * layoutPage does nothing, and onSizeChanged lays the page out later.
     */
    void show() {
        open = true;
        helpOpen = false;
        wideAsk = quitAsk = rendererAsk = false;
        scrollY = 0;
        setVisibility(VISIBLE);
        layoutPage();
        invalidate();
    }

    /**
     * open is cleared first, so onDraw and onTouchEvent ignore the view from now on, even before
     * the activity handles settingsClosed.
     */
    void hide() {
        open = false;
        setVisibility(GONE);
        activity.settingsClosed();
    }

    /** Layout units: lh scales heights and positions, lu scales text and strokes. */
    private float lh, lu;
    /** Number of tabbed pages. */
    private static final int TABS = 3;

    /**
     * Vertical anchors in view pixels: headerY and dividerY are fixed in onSizeChanged, while the
     * section, slider and content values come from layoutRows and already include the scroll
     * offset.
     */
    private float headerY, secLeftY, secRightY, dividerY, sliderLabelY, sliderY, contentH;
    /**
     * Left column runs from colL0 to colL1 and right column from colR0 to colR1; they meet at the
     * panel centre with a gap of pad0 between them.
     */
    private float colL0, colL1, colR0, colR1;
    /** The content below the tabs scrolls; the header band stays put. */
    private final RectF viewport = new RectF();
    /**
     * scrollY stays within 0..maxScroll after layoutPage; scroll0 and touchY hold the scroll and
     * finger height at touch-down so a drag can be measured from them, and tapX/tapY keep the down
     * point for a tap.
     */
    private float scrollY, maxScroll, scroll0, touchY, tapY, tapX;
    /**
     * Ends of the slider track, copied from the left column's inset edges in layoutRows and used
     * both to draw the knob and to map a touch back to a percentage.
     */
    private float sliderX0, sliderX1;
    private boolean open;
    /**
     * scrolling becomes true once a page drag passes slop; each *Ask flag means the matching row
     * was tapped once and the next tap on it carries out the action.
     */
    private boolean scrolling, wideAsk, quitAsk, rendererAsk, helpOpen;
    private final RectF[] tabRects = new RectF[TABS];
    /**
     * Current page: 0 Display, 1 Controls, anything else Game.
     */
    private int tab;

    /**
     * lh is the height unit, capped so the panel, at most 2.1 lh wide, fits in 94 % of the width.
     * On a 2400×1080 view, lh = min(1080, 2400·0.94/2.1 = 1074.3) = 1074.3, lu = 1074.3, the panel
     * is 2256 × 966.9 and centred. On a 1080×2400 view lh and lu both drop to 483.4, so the panel
     * is 1015.2 × 435.1.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        lh = Math.min(h, w * 0.94f / 2.1f);
        lu = Math.min(Math.min(w, h), lh);
        float pw = Math.min(w * 0.94f, lh * 2.1f), ph = Math.min(lh * 0.9f, h);
        panel.set(w / 2f - pw / 2f, h / 2f - ph / 2f, w / 2f + pw / 2f, h / 2f + ph / 2f);
        // Horizontal margin inside the panel, 3.5 % of its width; it also sets the gap between the
        // two columns.
        float pad0 = pw * 0.035f;
        headerY = panel.top + lh * 0.10f;
        dividerY = panel.top + lh * 0.145f;
        colL0 = panel.left + pad0;
        colL1 = panel.centerX() - pad0 / 2f;
        colR0 = panel.centerX() + pad0 / 2f;
        colR1 = panel.right - pad0;

        // The three header buttons hang from the right column edge: Done is a pill 17 % of the
        // panel wide, and the help and link buttons are squares of side btn, each placed to the
        // left of the previous one with a small gap.
        float btn = lh * 0.09f, by = panel.top + lh * 0.025f;
        closeBtn.set(colR1 - pw * 0.17f, by, colR1, by + btn);
        helpBtn.set(closeBtn.left - pw * 0.018f - btn, by, closeBtn.left - pw * 0.018f, by + btn);
        telegramBtn.set(helpBtn.left - pw * 0.012f - btn, by, helpBtn.left - pw * 0.012f, by + btn);

        // Three pages; the tabs stay under the header while the page below them scrolls.
        float tabH = lh * 0.085f, tabW = pw * 0.2f, gap = pw * 0.012f;
        // Tabs sit just under the header divider; each is 20 % of the panel wide, so the three
        // with their gaps take about 62 % of it, starting at the left column.
        float tabTop = dividerY + lh * 0.02f;
        for (int i = 0; i < TABS; i++)
            tabRects[i].set(colL0 + i * (tabW + gap), tabTop, colL0 + i * (tabW + gap) + tabW, tabTop + tabH);
        // The footer strip is 0.07 lh tall and ends 0.015 lh above the panel bottom.
        versionRect.set(colL0, panel.bottom - lh * 0.015f - lh * 0.07f, colR1, panel.bottom - lh * 0.015f);
        // The viewport spans from below the tabs to just above the footer; its top is where page
        // content starts at scroll 0, and everything outside it is clipped in onDraw.
        viewport.set(panel.left + gap, tabTop + tabH + lh * 0.02f, panel.right - gap, versionRect.top - lh * 0.005f);
        setPaintSizes(lu);
        // Needed here because the viewport and columns just changed, and show() may have run while
        // the width was still 0.
        layoutPage();
    }

    /** Section headings of the current page's two columns. */
    private String leftSection = "", rightSection = "";

    /**
     * Text sizes scale with lu only, so the text keeps its proportion to the panel on any screen;
     * onDraw and drawHelp reapply them every frame.
     */
    private void setPaintSizes(float u) {
        titlePaint.setTextSize(u * 0.058f);
        sectionPaint.setTextSize(u * 0.030f);
        rowPaint.setTextSize(u * 0.044f);
        subPaint.setTextSize(u * 0.031f);
        valuePaint.setTextSize(u * 0.041f);
    }

    /** Lays out the current page and clamps the scroll to its content. */
    private void layoutPage() {
        // Without a size lh and the viewport are still zero, so laying out would place every
        // target at nothing.
        if (getWidth() == 0) return;
        // Content height is the longer column's end minus the shifted top, which makes it
        // independent of the scroll. With contentH 500 and a viewport 400 tall, maxScroll is 100.
        float endLeft = layoutRows(viewport.top - scrollY);
        contentH = endLeft - (viewport.top - scrollY);
        maxScroll = Math.max(0, contentH - viewport.height());
        // A second pass is needed only when the scroll had to be clamped, because the first pass
        // placed the targets at the unclamped offset; for example scrollY 150 becomes 100 and the
        // rows move 50 px down.
        if (scrollY > maxScroll || scrollY < 0) {
            scrollY = Math.max(0, Math.min(maxScroll, scrollY));
            layoutRows(viewport.top - scrollY);
        }
    }

    /**
     * What the current touch gesture drives; it stays NONE when the touch began on the header, a
     * tab, or a spot outside the slider and viewport.
     */
    private enum Role { NONE, SLIDER, PANEL }
    private Role role = Role.NONE;
    /**
     * Id of the finger that began the gesture, so moves and the lift follow that finger even when
     * others touch; -1 when no gesture is running.
     */
    private int pointer = -1;
    /** The slider drags the shown scale, but it is only applied on release. */
    private int pendingScale;

    /** The panel, its header buttons and the row targets of all pages. */
    private final RectF panel = new RectF(), closeBtn = new RectF(), helpBtn = new RectF();
    private final RectF versionRect = new RectF();
    private final RectF telegramBtn = new RectF();
    private final RectF segStick = new RectF(), segDpad = new RectF(), segAll = new RectF();
    private final RectF layoutBtn = new RectF(), skinBtn = new RectF(), r1StickBtn = new RectF();
    private final RectF opacityBtn = new RectF(), pictureBtn = new RectF(), wideBtn = new RectF();
    private final RectF fpsBtn = new RectF();
    private final RectF rendererBtn = new RectF(), perfBtn = new RectF();
    private final RectF quitBtn = new RectF();

    /** Lays out the current tab starting at top and returns where its longer column ends. */
    private float layoutRows(float top) {
        // Every row target on every page; tabs and header buttons are not listed because they
        // never move with the scroll.
        RectF[] all = { segStick, segDpad, layoutBtn, skinBtn, r1StickBtn, opacityBtn,
                pictureBtn, wideBtn, fpsBtn, rendererBtn, perfBtn, quitBtn };
        for (RectF r : all) r.setEmpty(); // a stale target on another tab must never catch a tap
        // Rows are rowH tall and each following row starts one step (rowH plus gap) lower.
        float rowH = lh * 0.115f, gap = lh * 0.02f;
        float x0 = colL0 + lu * 0.026f, x1 = colL1 - lu * 0.026f; // inset so the knob stays inside the column
        sliderX0 = x0;
        sliderX1 = x1;
        // The section headings sit in the first 0.08 lh of the page, and the rows begin below
        // them.
        float y = top + lh * 0.01f;
        secLeftY = y + lh * 0.045f;
        secRightY = secLeftY;
        y += lh * 0.08f;
        float step = rowH + gap;
        float leftEnd, rightEnd;
        // The slider label and track take the top of the left column, so the Game view row starts
        // 0.14 lh lower; the right column holds two rows.
        if (tab == 0) { // DISPLAY: size and shape of the picture
            leftSection = tr("DISPLAY");
            rightSection = tr("VIEW");
            sliderLabelY = y + lh * 0.06f;
            sliderY = sliderLabelY + lh * 0.052f;
            float wy = y + lh * 0.14f;
            wideBtn.set(colL0, wy, colL1, wy + rowH);
            leftEnd = wy + step;
            pictureBtn.set(colR0, y, colR1, y + rowH);
            float ry = y + step;
            fpsBtn.set(colR0, ry, colR1, ry + rowH);
            rightEnd = ry + step;
        } else if (tab == 1) { // CONTROLS: what you touch
            leftSection = tr("CONTROLS");
            rightSection = tr("LOOK");
            // The stick and arrow segments split the first left row at the column's midpoint, and
            // drawSegments draws them as one control.
            segStick.set(colL0, y, (colL0 + colL1) / 2f, y + rowH);
            segDpad.set((colL0 + colL1) / 2f, y, colL1, y + rowH);
            float y2 = y + step;
            layoutBtn.set(colL0, y2, colL1, y2 + rowH);
            leftEnd = y2 + step;
            skinBtn.set(colR0, y, colR1, y + rowH);
            r1StickBtn.set(colR0, y2, colR1, y2 + rowH);
            // Opacity becomes the right column's third row, starting at the height where the left
            // column ends.
            opacityBtn.set(colR0, leftEnd, colR1, leftEnd + rowH);
            rightEnd = leftEnd + step;
        } else { // GAME: renderer, performance log, quit
            leftSection = tr("GAME");
            rightSection = tr("MORE");
            // Renderer is the only left row here, while the right column holds the performance log
            // and quit rows.
            rendererBtn.set(colL0, y, colL1, y + rowH);
            leftEnd = y + step;
            perfBtn.set(colR0, y, colR1, y + rowH);
            quitBtn.set(colR0, leftEnd, colR1, leftEnd + rowH);
            rightEnd = leftEnd + step;
        }
        // The content height follows whichever column reaches lower.
        return Math.max(leftEnd, rightEnd);
    }

    /**
     * Switching page drops any armed confirmation and the scroll; layoutPage then empties the old
     * page's targets so they can't catch taps.
     */
    private void setTab(int t) {
        tab = t;
        scrollY = 0;
        wideAsk = quitAsk = rendererAsk = false;
        layoutPage();
        invalidate();
    }

    /**
     * The paints are shared by all drawing helpers; each helper that changes alignment, colour,
     * boldness, cap or stroke puts back what the others expect afterwards.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Shared colours: dark card, gold accent, muted text, row background.
    static final int CARD = 0xF2181722;
    static final int GOLD = 0xFFE8C15A;
    static final int MUTED = 0x99FFFFFF;
    static final int ROW = 0x14FFFFFF;

    /**
     * Layers in order: dimmed backdrop, panel card, header, divider, tabs and footer outside any
     * clip, then the page inside the viewport clip. The help card, when open, replaces all of it.
     */
    @Override protected void onDraw(Canvas c) {
        if (!open) return;
        if (helpOpen) { drawHelp(c); return; }
        // Paint sizes are reapplied every frame because drawing can run before onSizeChanged has
        // set them.
        setPaintSizes(lu);
        fill.setColor(0xB8000000);
        c.drawRect(0, 0, getWidth(), getHeight(), fill);
        float corner = lu * 0.035f;
        fill.setColor(CARD);
        c.drawRoundRect(panel, corner, corner, fill);
        line.setColor(0x33FFFFFF);
        line.setStrokeWidth(2f);
        c.drawRoundRect(panel, corner, corner, line);

        // Header: gold bar, title, Telegram and help icons, Done.
        fill.setColor(GOLD);
        // A thin gold accent bar left of the title, spanning from above the title baseline to just
        // below it.
        c.drawRoundRect(colL0, headerY - lh * 0.05f, colL0 + lu * 0.008f, headerY + lh * 0.008f, 4f, 4f, fill);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(tr("Settings"), colL0 + lu * 0.025f, headerY, titlePaint);
        drawIconButton(c, telegramBtn, true);
        drawIconButton(c, helpBtn, false);
        fill.setColor(GOLD);
        c.drawRoundRect(closeBtn, closeBtn.height() / 2f, closeBtn.height() / 2f, fill);
        rowPaint.setTextAlign(Paint.Align.CENTER);
        rowPaint.setColor(0xFF1A1A1A);
        rowPaint.setFakeBoldText(true);
        // Adding 0.35 of the text size to the centre puts the baseline low enough that the label
        // looks vertically centred in the pill.
        c.drawText(tr("Done"), closeBtn.centerX(), closeBtn.centerY() + rowPaint.getTextSize() * 0.35f, rowPaint);
        // Restores rowPaint to white, regular, left-aligned text, which the tab and row drawing
        // relies on.
        rowPaint.setFakeBoldText(false);
        rowPaint.setColor(0xFFFFFFFF);
        rowPaint.setTextAlign(Paint.Align.LEFT);

        line.setColor(0x22FFFFFF);
        line.setStrokeWidth(2f);
        c.drawLine(colL0, dividerY, colR1, dividerY, line);
        // The three pages.
        String[] tabNames = { tr("Display"), tr("Controls"), tr("Game") };
        for (int i = 0; i < TABS; i++) {
            RectF r = tabRects[i];
            boolean on = (i == tab);
            fill.setColor(on ? GOLD : 0x22FFFFFF);
            c.drawRoundRect(r, r.height() / 2f, r.height() / 2f, fill);
            rowPaint.setTextAlign(Paint.Align.CENTER);
            rowPaint.setColor(on ? 0xFF1A1A1A : 0xFFFFFFFF);
            c.drawText(tabNames[i], r.centerX(), r.centerY() + rowPaint.getTextSize() * 0.35f, rowPaint);
            rowPaint.setColor(0xFFFFFFFF);
            rowPaint.setTextAlign(Paint.Align.LEFT);
        }
        // Footer: a divider and the version line below it.
        line.setColor(0x22FFFFFF);
        line.setStrokeWidth(2f);
        c.drawLine(colL0, versionRect.top, colR1, versionRect.top, line);
        subPaint.setTextAlign(Paint.Align.CENTER);
        // The product line is cut with an ellipsis to the strip width, so a long version string
        // cannot spill past the panel.
        c.drawText(fit(tr("Lordelix for Android ") + version, subPaint, versionRect.width()),
                versionRect.centerX(), versionRect.centerY() + subPaint.getTextSize() * 0.35f, subPaint);
        subPaint.setTextAlign(Paint.Align.LEFT);

        // Two columns under the tabs, clipped to the scrolling viewport.
        c.save();
        // Rows scrolled above or below the viewport are cut off here instead of drawing over the
        // tabs or the footer; restore at the end removes the clip.
        c.clipRect(viewport);
        line.setColor(0x22FFFFFF);
        line.setStrokeWidth(2f);
        // Vertical divider between the two columns, drawn inside the clip so it only covers the
        // page area.
        c.drawLine(panel.centerX(), viewport.top, panel.centerX(), viewport.bottom, line);
        sectionPaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(leftSection, colL0, secLeftY, sectionPaint);
        c.drawText(rightSection, colR0, secRightY, sectionPaint);

        if (tab == 0) {
            drawSlider(c);
            // When armed, the subtitle names the view a second tap would switch to, which is the
            // opposite of the current one, and the row gets the gold confirmation style.
            drawValueRow(c, wideBtn, tr("Game view"), wideAsk
                            ? tr("Tap again: restart with ") + (activity.widescreen() ? tr("Original 4:3") : tr("Widescreen"))
                            : tr("Widescreen shows more of the world at the sides"),
                    // The value shows the current view, not the one a tap would switch to.
                    activity.widescreen() ? tr("Widescreen") : tr("Original 4:3"), wideAsk);
            drawValueRow(c, pictureBtn, tr("Picture"), tr("The game's own 4:3, or filling the screen"),
                    activity.displayLabel(), false);
            drawSwitchRow(c, fpsBtn, tr("FPS counter"), tr("Frames per second by the toolbar"),
                    activity.showFps(), false);
        } else if (tab == 1) {
            drawSegments(c);
            drawValueRow(c, layoutBtn, tr("Control layout"), tr("Move and resize the buttons"), tr("Edit"), false);
            drawValueRow(c, skinBtn, tr("Controls skin"),
                    tr("Fancy art, or the console's PS2 buttons"), pad.fancySkin() ? tr("Fancy") : tr("PS2 buttons"), false);
            drawSwitchRow(c, r1StickBtn, tr("Stick moves right with R1"),
                    tr("While R1 is held: smaller, so one thumb can do both"), pad.stickFollowsR1(), false);
            drawValueRow(c, opacityBtn, tr("Button opacity"), tr("How see-through the pad is"), pad.opacity() + "%", false);
        } else {
            // Same two-tap pattern as the view row: the subtitle names the renderer a second tap
            // would switch to, and the value shows the one in use now.
            drawValueRow(c, rendererBtn, tr("Renderer"),
                    rendererAsk ? tr("Tap again: restart with ") + (activity.gles() ? "Vulkan" : "OpenGL ES")
                               : tr("Try the other one if the picture is wrong"),
                    activity.gles() ? "OpenGL ES" : "Vulkan", rendererAsk);
            drawSwitchRow(c, perfBtn, tr("Performance log"),
                    tr("Frame timings in the log, to send (next start)"), activity.perfLog(), false);
            // The subtitle key is chosen first and then translated, so both wordings go through
            // the same lookup.
            drawValueRow(c, quitBtn, tr("Quit game"), tr(quitAsk ? "Tap again to quit" : "Back to the launcher"),
                    tr("Quit"), quitAsk);
        }
        c.restore();
    }

    /** The internal resolution slider, 20 % to 100 %, with the resulting size and factor. */
    private void drawSlider(Canvas c) {
        // During a drag the knob and text follow pendingScale; otherwise they show the stored
        // percentage from the activity.
        boolean dragging = open && role == Role.SLIDER;
        float f = (dragging ? pendingScale : activity.scalePercent()) / 100f;
        // Entries 2 and 3 of the returned array are printed as width × height and entry 0 as the
        // factor with one decimal; Locale.US keeps the decimal point a dot in every language.
        float[] size = activity.internalScale(Math.round(100f * f));
        String shown = Math.round(100f * f) + "%  \u00b7  " + Math.round(size[2]) + "\u00d7" + Math.round(size[3])
                + String.format(Locale.US, " (%.1fx)", size[0]);
        rowPaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(tr("Internal resolution"), colL0, sliderLabelY, rowPaint);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        c.drawText(shown, colL1, sliderLabelY, valuePaint);
        valuePaint.setTextAlign(Paint.Align.LEFT);

        // Maps 20 %..100 % onto the track: at 60 %, (0.6 − 0.2) / 0.8 = 0.5, so the knob sits at
        // the track's midpoint.
        float knobX = sliderX0 + (f - 0.2f) / 0.8f * (sliderX1 - sliderX0);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeWidth(lu * 0.010f);
        line.setColor(0x33FFFFFF);
        c.drawLine(sliderX0, sliderY, sliderX1, sliderY, line);
        line.setColor(GOLD);
        c.drawLine(sliderX0, sliderY, knobX, sliderY, line);
        // The round cap is only for the track, and the shared line paint goes back to butt caps
        // for other strokes.
        line.setStrokeCap(Paint.Cap.BUTT);
        // The knob grows while it is being dragged.
        float knob = lu * (role == Role.SLIDER ? 0.030f : 0.024f);
        fill.setColor(0xFFFFFFFF);
        c.drawCircle(knobX, sliderY, knob, fill);
        line.setColor(GOLD);
        line.setStrokeWidth(lu * 0.005f);
        c.drawCircle(knobX, sliderY, knob, line);
        line.setStrokeWidth(4f);
    }

    /**
     * The two segments are drawn as one pill: a row-coloured background over both, the selected
     * half filled gold and inset by 8 % of the height, and the label colours swapped so the
     * selected text stays dark on gold.
     */
    private void drawSegments(Canvas c) {
        segAll.set(segStick.left, segStick.top, segDpad.right, segDpad.bottom);
        float corner = segAll.height() / 2f;
        fill.setColor(ROW);
        c.drawRoundRect(segAll, corner, corner, fill);
        boolean left = !pad.dpadMode();
        RectF sel = left ? segStick : segDpad;
        float inset = segAll.height() * 0.08f;
        fill.setColor(GOLD);
        c.drawRoundRect(sel.left + inset, sel.top + inset, sel.right - inset, sel.bottom - inset,
                corner - inset, corner - inset, fill);
        rowPaint.setTextAlign(Paint.Align.CENTER);
        float ty = rowPaint.getTextSize() * 0.35f;
        rowPaint.setColor(left ? 0xFF1A1A1A : 0xFFFFFFFF);
        c.drawText(tr("Floating stick"), segStick.centerX(), segStick.centerY() + ty, rowPaint);
        rowPaint.setColor(left ? 0xFFFFFFFF : 0xFF1A1A1A);
        c.drawText(tr("Arrow buttons"), segDpad.centerX(), segDpad.centerY() + ty, rowPaint);
        rowPaint.setColor(0xFFFFFFFF);
        rowPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Inner horizontal padding of a row, used on both sides of the text and to the right of the
     * value or switch.
     */
    private float rowPad(RectF r) { return (colR1 - colR0) * 0.01f + r.height() * 0.36f; }

    /**
     * Returns the text as is when it fits; otherwise it drops characters from the end until the
     * prefix plus an ellipsis fits. At least one character is kept, so a very narrow width can
     * still yield text wider than asked.
     */
    private String fit(String text, Paint paint, float width) {
        if (paint.measureText(text) <= width) return text;
        int n = text.length();
        while (n > 1 && paint.measureText(text, 0, n) + paint.measureText("\u2026") > width) n--;
        return text.substring(0, n) + "\u2026";
    }

    /**
     * The switch track is 0.72 × the row height wide (sw × 1.8) and 0.4 × tall, so the title and
     * subtitle give up 0.96 × the height to leave room for it; the knob sits at the right end when
     * on and at the left when off.
     */
    private void drawSwitchRow(Canvas c, RectF r, String title, String sub, boolean on, boolean ask) {
        drawRowBase(c, r, ask);
        drawRowTexts(c, r, title, sub, ask, r.height() * (0.72f + 0.24f));
        float sw = r.height() * 0.40f, sx = r.right - rowPad(r), sx0 = sx - sw * 1.8f;
        float sy = r.centerY(), sh = sw / 2f;
        fill.setColor(on ? GOLD : 0x33FFFFFF);
        c.drawRoundRect(sx0, sy - sh, sx, sy + sh, sh, sh, fill);
        fill.setColor(0xFFFFFFFF);
        c.drawCircle(on ? sx - sh : sx0 + sh, r.centerY(), sw * 0.38f, fill);
    }

    /** label · description · value: the value is right-aligned and cut to half the row, so a
     *  long value cannot hide the row's title. */
    private void drawValueRow(Canvas c, RectF r, String title, String sub, String value, boolean ask) {
        drawRowBase(c, r, ask);
        String shown = fit(value, valuePaint, r.width() * 0.5f);
        drawRowTexts(c, r, title, sub, ask, valuePaint.measureText(shown + "  \u203A") + r.height() * 0.2f);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(shown + "  \u203A", r.right - rowPad(r) - valuePaint.measureText(shown + "  \u203A"),
                r.centerY() + valuePaint.getTextSize() * 0.35f, valuePaint);
    }

    /**
     * An armed row gets a faint gold fill and a gold outline instead of the plain row colour.
     */
    private void drawRowBase(Canvas c, RectF r, boolean ask) {
        float corner = r.height() * 0.25f;
        fill.setColor(ask ? 0x22E8C15A : ROW);
        c.drawRoundRect(r, corner, corner, fill);
        if (ask) {
            line.setColor(GOLD);
            line.setStrokeWidth(2f);
            c.drawRoundRect(r, corner, corner, line);
        }
    }

    /**
     * Title and subtitle are stacked as one block centred vertically in the row; both are cut to
     * the width left between the paddings after the space reserved for the value or switch.
     */
    private void drawRowTexts(Canvas c, RectF r, String title, String sub, boolean ask, float reserved) {
        float x = r.left + rowPad(r), avail = r.width() - rowPad(r) * 2f - reserved;
        float textH = rowPaint.getTextSize() + subPaint.getTextSize() * 0.10f + subPaint.getTextSize();
        float ty = r.centerY() - textH / 2f;
        rowPaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(fit(title, rowPaint, avail), x, ty + rowPaint.getTextSize() * 0.82f, rowPaint);
        subPaint.setTextAlign(Paint.Align.LEFT);
        subPaint.setColor(ask ? GOLD : MUTED);
        c.drawText(fit(sub, subPaint, avail), x, ty + rowPaint.getTextSize() + subPaint.getTextSize() * 0.10f + subPaint.getTextSize() * 0.85f, subPaint);
        subPaint.setColor(MUTED);
    }

    /** A round icon button: the Telegram paper plane, or the help question mark. */
    private void drawIconButton(Canvas c, RectF r, boolean telegram) {
        float cx = r.centerX(), cy = r.centerY(), rad = r.width() / 2f;
        fill.setColor(telegram ? 0x334A9EE8 : 0x33E8C15A);
        c.drawCircle(cx, cy, rad, fill);
        line.setColor(telegram ? 0x884A9EE8 : 0x88E8C15A);
        line.setStrokeWidth(2f);
        c.drawCircle(cx, cy, rad - 1f, line);

        if (telegram) {
            // The plane is a four-point shape in units of half the radius, and a line in the card
            // colour drawn across it marks the fold.
            float s = rad * 0.5f; // paper plane
            Path plane = new Path();
            plane.moveTo(cx - s, cy + s * 0.05f);
            plane.lineTo(cx + s, cy - s * 0.85f);
            plane.lineTo(cx + s * 0.25f, cy + s * 0.9f);
            plane.lineTo(cx - s * 0.05f, cy + s * 0.2f);
            plane.close();
            fill.setColor(0xFF8CC8FF);
            c.drawPath(plane, fill);
            line.setColor(CARD);
            line.setStrokeWidth(rad * 0.06f);
            c.drawLine(cx - s * 0.05f, cy + s * 0.2f, cx + s, cy - s * 0.85f, line);
        } else {
            rowPaint.setTextAlign(Paint.Align.CENTER);
            rowPaint.setColor(GOLD);
            rowPaint.setFakeBoldText(true);
            c.drawText("?", cx, cy + rowPaint.getTextSize() * 0.35f, rowPaint);
            rowPaint.setFakeBoldText(false);
            rowPaint.setColor(0xFFFFFFFF);
            rowPaint.setTextAlign(Paint.Align.LEFT);
        }
        // Leaves the line stroke at 4 px after the icon's thinner strokes.
        line.setStrokeWidth(4f);
    }

    /**
     * Uses the same panel geometry as the settings page. Label and description rows are spaced
     * evenly between just below the divider and 0.12 lh above the panel bottom, with descriptions
     * starting at 27 % of the content width and cut to fit; onTouchEvent closes this card on the
     * next touch.
     */
    private void drawHelp(Canvas c) {
        setPaintSizes(lu);
        fill.setColor(0xDD000000);
        c.drawRect(0, 0, getWidth(), getHeight(), fill);
        fill.setColor(CARD);
        c.drawRoundRect(panel, lu * 0.035f, lu * 0.035f, fill);
        line.setColor(0x33FFFFFF);
        line.setStrokeWidth(2f);
        c.drawRoundRect(panel, lu * 0.035f, lu * 0.035f, line);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        c.drawText(tr("How to play"), colL0, headerY, titlePaint);
        String[][] rows = {
                { tr("Left thumb"), tr("The stick walks (or the arrow buttons, if Settings > Controls has them)") },
                { tr("X O \u25A1 \u25B3"), tr("The game's own buttons: X confirms and jumps, O goes back, the others as on the console") },
                { tr("L1 L2 R1 R2"), tr("The shoulder buttons, at the top corners") },
                { tr("START SELECT"), tr("At the bottom middle: START pauses and skips a movie") },
                { tr("\u2261 button"), tr("At the top: this settings panel. The back key opens it too") },
                { tr("Control layout"), tr("Settings > Controls > Control layout: drag the buttons where you want them, and resize them") },
                { tr("Internal resolution"), tr("What the game is drawn at, in percent of your screen (the game restarts). 25 % is about the PS2's own; higher is sharper but heavier") },
        };
        float ry = dividerY + lh * 0.07f;
        // With 7 rows, each gets a seventh of that height; labels take the left 27 % and
        // descriptions the rest.
        float step = (panel.bottom - lh * 0.12f - ry) / rows.length;
        for (String[] row : rows) {
            rowPaint.setTextAlign(Paint.Align.LEFT);
            rowPaint.setColor(GOLD);
            c.drawText(row[0], colL0, ry, rowPaint);
            subPaint.setTextAlign(Paint.Align.LEFT);
            subPaint.setColor(0xDDFFFFFF);
            c.drawText(fit(row[1], subPaint, colR1 - colL0 - (colR1 - colL0) * 0.27f), colL0 + (colR1 - colL0) * 0.27f, ry, subPaint);
            ry += step;
        }
        subPaint.setColor(MUTED);
        subPaint.setTextAlign(Paint.Align.CENTER);
        c.drawText(tr("Touch anywhere to close"), panel.centerX(), panel.bottom - lh * 0.04f, subPaint);
        subPaint.setTextAlign(Paint.Align.LEFT);
        rowPaint.setColor(0xFFFFFFFF);
    }

    /**
     * The grab zone reaches 0.055 lu above and below the track and 0.05 lu past its ends; it only
     * counts on the Display tab and inside the viewport, so a slider scrolled out of view can't be
     * grabbed.
     */
    private boolean onSlider(float x, float y) {
        return tab == 0 && viewport.contains(x, y) && Math.abs(y - sliderY) < lu * 0.055f
                && x > sliderX0 - lu * 0.05f && x < sliderX1 + lu * 0.05f;
    }

    /** Snaps to 5 % steps between 20 % and 100 %; the scale is applied only on release. */
    private void setSliderFromX(float x, boolean release) {
        float f = (x - sliderX0) / (sliderX1 - sliderX0);
        f = Math.max(0f, Math.min(1f, f));
        // The outer round turns float results such as 50.000004 back into a whole percentage.
        pendingScale = Math.round(Math.round((0.2f + 0.8f * f) / 0.05f) * 0.05f * 100f);
        if (release) activity.applyScalePercent(pendingScale);
        invalidate();
    }

    /**
     * While closed it returns false so touches pass to the views below; while open it consumes
     * every touch, including ones that hit nothing.
     */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (!open) return false;
        int action = ev.getActionMasked();
        int idx = ev.getActionIndex();
        // Only ACTION_DOWN, MOVE, UP and CANCEL are acted on; a second finger's down falls to the
        // default branch and starts nothing.
        float x = ev.getX(idx), y = ev.getY(idx);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // While help is shown, a touch-down only closes the help card and reaches no other
                // target.
                if (helpOpen) {
                    helpOpen = false;
                    invalidate();
                } else if (closeBtn.contains(x, y) || !panel.contains(x, y)) {
                    hide();
                } else if (helpBtn.contains(x, y)) {
                    helpOpen = true;
                    invalidate();
                } else if (telegramBtn.contains(x, y)) {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity;
                        // a missing handler app raises a runtime exception, which is caught here
                        // so the touch just does nothing.
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://t.me/example_channel")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (RuntimeException ignored) {} // no app to open the link
                } else {
                    // The tab row sits above the scrolling page and is checked first.
                    for (int i = 0; i < TABS; i++)
                        if (tabRects[i].contains(x, y)) { setTab(i); return true; }
                    // The finger is recorded before the slider or page test; if neither matches,
                    // role stays NONE and later events for this finger have no effect.
                    pointer = ev.getPointerId(idx);
                    if (onSlider(x, y)) {
                        role = Role.SLIDER;
                        // The drag starts from the stored value, and setSliderFromX then moves it
                        // straight to the touch point.
                        pendingScale = activity.scalePercent();
                        setSliderFromX(x, false);
                    } else if (viewport.contains(x, y)) {
                        // Either a scroll or a tap on the page; decided by how far the finger moves.
                        role = Role.PANEL;
                        touchY = y;
                        scroll0 = scrollY;
                        tapX = x;
                        tapY = y;
                        scrolling = false;
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Moves follow only the recorded finger; if it is no longer in the event, the move
                // is ignored.
                int i = ev.findPointerIndex(pointer);
                if (i < 0) return true;
                float mx = ev.getX(i), my = ev.getY(i);
                if (role == Role.SLIDER) setSliderFromX(mx, false);
                else if (role == Role.PANEL) {
                    // Once past slop the gesture stays a scroll. Down at y 600 and moved to 560
                    // with scroll0 0 gives scrollY 40, which layoutPage then clamps and uses to
                    // move the rows.
                    if (!scrolling && Math.abs(my - touchY) > slop) scrolling = true;
                    if (scrolling) {
                        scrollY = scroll0 - (my - touchY); // drag up scrolls down
                        layoutPage();
                        invalidate();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The slider value is applied only on ACTION_UP; after a CANCEL role drops to
                // NONE, so the next frame shows the stored percentage again and the drag is
                // discarded.
                if (role == Role.SLIDER) {
                    if (action == MotionEvent.ACTION_UP) {
                        // When the slider finger lifted before this last one, its dragged value
                        // stands.
                        int i = ev.findPointerIndex(pointer);
                        if (i >= 0) setSliderFromX(ev.getX(i), true); else activity.applyScalePercent(pendingScale);
                    }
                } else if (role == Role.PANEL && !scrolling && action == MotionEvent.ACTION_UP) {
                    // A page tap only fires when the finger never passed slop, so a scroll never
                    // presses a row.
                    contentTap(tapX, tapY); // the tap where the finger went down, not where it ended
                }
                // Every lift or cancel ends the gesture, whatever its role was.
                role = Role.NONE;
                pointer = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * The armed flags are copied and then all cleared, so a row acts only if it was armed before
     * this tap, and a tap on any other row disarms it. Targets of other tabs are empty, so only
     * the current page's rows can match.
     */
    private void contentTap(float x, float y) {
        boolean renAsk = rendererAsk, qAsk = quitAsk, wAsk = wideAsk;
        wideAsk = quitAsk = rendererAsk = false; // any pending confirmation is dropped by the next tap
        if (segStick.contains(x, y)) pad.setDpadMode(false);
        else if (segDpad.contains(x, y)) pad.setDpadMode(true);
        else if (layoutBtn.contains(x, y)) {
            // The panel closes, notifying the activity, before the layout editor is started.
            hide();
            activity.editLayout();
        } else if (skinBtn.contains(x, y)) pad.setFancySkin(!pad.fancySkin());
        else if (r1StickBtn.contains(x, y)) pad.setStickFollowsR1(!pad.stickFollowsR1());
        else if (opacityBtn.contains(x, y)) {
            int o = pad.opacity();
            // Steps up through 30, 50, 70 and 100 and wraps back to 30: a value of 45 goes to 50,
            // and 100 goes to 30.
            pad.setOpacity(o < 30 ? 30 : o < 50 ? 50 : o < 70 ? 70 : o < 100 ? 100 : 30);
        } else if (wideBtn.contains(x, y)) {
            if (wAsk) activity.switchWidescreen(); else wideAsk = true;
        } else if (pictureBtn.contains(x, y)) activity.cycleDisplay();
        else if (fpsBtn.contains(x, y)) activity.setShowFps(!activity.showFps());
        else if (rendererBtn.contains(x, y)) {
            if (renAsk) activity.switchRenderer(); else rendererAsk = true;
        } else if (perfBtn.contains(x, y)) activity.setPerfLog(!activity.perfLog());
        else if (quitBtn.contains(x, y)) {
            // A second tap on the armed quit row finishes the activity; a first tap only arms it.
            if (qAsk) activity.finish(); else quitAsk = true;
        }
        // Redraws so toggled values, armed rows and the cleared confirmations show at once.
        invalidate();
    }
}
